/*
 * Holds static GUI helpers: shared colors, the URL of an empty 16-pixel icon resource, a data
 * flavor for lists of URLs in drag and drop or clipboard transfers, and a routine that copies an
 * ImageIcon into a buffered image. Every member is static and final, so no state changes after
 * class loading. The constructor throws InstantiationException unless Beans.isDesignTime() reports
 * a GUI builder, so normal code only uses the static members. The constructor's Localize
 * annotation lists the class's default localizable texts.
 */
package com.lf.commons.gui;

import com.lf.commons.i18n.Localize;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.beans.Beans;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.plaf.ColorUIResource;

/**
 * A collection of GUI related tools.
 */
public class GUIUtils
{
	// ================================================================
	// Color constants.
	// ================================================================
	public final static Color COLOR_LF_GREEN = new Color(223, 245, 37);

	/**
	 * Like the green above, this is a plain Color, unlike the ColorUIResource values below.
	 */
	public final static Color COLOR_LF_BLUE = new Color(90, 160, 254);

	/**
	 * ColorUIResource marks a look-and-feel default, so Swing may replace it when a look and feel
	 * is installed or updated on a component holding it, while plain Color values stay.
	 */
	public final static Color COLOR_LIGHT_GREEN = new ColorUIResource(197, 225, 113);

	public final static Color COLOR_LIGHT_YELLOW = new ColorUIResource(255, 255, 193);

	public final static Color COLOR_LIGHT_RED = new ColorUIResource(251, 132, 125);

	public final static Color COLOR_LIGHT_BLUE = new ColorUIResource(125, 178, 251);

	public final static Color COLOR_LIGHT_VIOLET = new ColorUIResource(207, 164, 225);

	public final static Color COLOR_LIGHT_GRAY = new ColorUIResource(220, 220, 220);

	// ================================================================
	// Resources
	// ================================================================
	/** Repository for "undefined" icon. */
	public final static URL COMBO_BOX_ICON_EMPTY = GUIUtils.class.getResource("/com/lf/commons/resource/empty_16.png");

	// ================================================================
	// Special data.
	// ================================================================
	/** URI list flavor. */
	public final static DataFlavor javaURLListFlavor = new DataFlavor("application/x-java-url-list;class=java.util.List", null);

	// ================================================================
	// Toolkit methods
	// ================================================================
	/**
	 * This is not to be instantiated.
	 * Carries the localizable texts of the GUI tools.
	 */
	@Localize({@Localize.Variable(name="ITEM_ALL", value="Select all"),
		       @Localize.Variable(name="ITEM_NONE", value="Select none"),
		       @Localize.Variable(name="ITEM_THIS", value="Select only this"),
		       @Localize.Variable(name="IMAGE_BMP", value="Windows or OS/2 Bitmap"),
		       @Localize.Variable(name="IMAGE_JPEG", value="JPEG - JFIF Compatible"),
		       @Localize.Variable(name="IMAGE_WBMP", value="Wireless Bitmap"),
		       @Localize.Variable(name="IMAGE_PNG", value="Portable Network Graphics"),
		       @Localize.Variable(name="IMAGE_GIF", value="CompuServe Graphics Interchange"),
		       @Localize.Variable(name="IMAGE_PDF", value="Portable Document Format"),
		       @Localize.Variable(name="ITEM_RES_VGA", value="640 x 480 (VGA)"),
		       @Localize.Variable(name="ITEM_RES_SVGA", value="800 x 600 (SVGA)"),
		       @Localize.Variable(name="ITEM_RES_XGA", value="1024 x 768 (XGA)"),
		       @Localize.Variable(name="ITEM_RES_SXGA", value="1280 x 1024 (SXGA)"),
		       @Localize.Variable(name="ITEM_RES_UXGA", value="1600 x 1200 (UXGA)"),
		       @Localize.Variable(name="ITEM_RES_HD1080", value="1920 x 1080 (HD 1080)"),
		       @Localize.Variable(name="ITEM_RES_WUXGA", value="1920 x 1200 (WUXGA)"),
		       @Localize.Variable(name="WINDOW_SIZE", value="Window size is %width% x %height% pixels"),
		       @Localize.Variable(name="ITEM_AUTOSCROLL", value="Auto-scroll to Last Line"),
		       @Localize.Variable(name="ITEM_CLEAR_TEXT", value="Clear Text"),
		       @Localize.Variable(name="ITEM_COPY_TO_CLIPBOARD", value="Copy to Clipboard"),
		       @Localize.Variable(name="MESSAGE_SYSTEM_OPEN", value="Opening %file% via operating system, done"),
		       @Localize.Variable(name="TOOLBAR_POPUP_HIDE", value="Hide Tool Bar"),
		       @Localize.Variable(name="TOOLBAR_POPUP_HIDE_LABELS", value="Hide Labels"),
		       @Localize.Variable(name="TOOLBAR_POPUP_SHOW_LABELS", value="Show Labels"),
		       @Localize.Variable(name="MESSAGE_SYSTEM_EDIT", value="Editing %file% via operating system, done")})
	public GUIUtils() throws InstantiationException
	{
		// For graphical user interface (GUI) builders, no exception.
		if (!Beans.isDesignTime())
			throw new InstantiationException("Do not use this constructor!");
	}

	/**
	 * Get the buffered image of the given image icon.
	 * 
	 * @param icon  the image icon to get a buffered image for.
	 * @return the buffered image.
	 */
	public static BufferedImage getBufferedImage(ImageIcon icon) 
	{
		// If the image's width or height is not yet known, getWidth or getHeight returns -1 and
		// createCompatibleImage throws IllegalArgumentException.
		Image image = icon.getImage(); 
		// In a headless runtime, asking for the screen device throws HeadlessException, so this
		// method needs a display.
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gs = ge.getDefaultScreenDevice();
		GraphicsConfiguration gc = gs.getDefaultConfiguration();
		// The image matches the default screen's pixel layout; this two-argument form makes an
		// opaque image, so alpha is lost.
		BufferedImage result = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null));
		Graphics g = result.createGraphics();       
		// The white background fills transparent pixels, e.g. a fully transparent pixel becomes
		// pure white; with a null observer only pixels already loaded are drawn.
		g.drawImage(image, 0, 0, Color.WHITE, null);
		// Disposing frees only the Graphics object; the drawn image stays valid and is returned.
		g.dispose();
		return result;
	}
}
