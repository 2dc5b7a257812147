package com.lf.commons.info;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Implements a generic visibility JAR client.
 * </p>
 *  
 * The JAR client can be used for visibility to the JAR files of a product.
 * <p>
 */
public class JarInfo implements ListSelectionListener {	
	
	//======================================================================
	// Members.
	//======================================================================
	
	protected URL manifestURL;
	protected Properties props = null;
	protected DefaultMutableTreeNode rootNode = null;
	protected DefaultTreeModel treeModel = null;

	//======================================================================
	// Class construction.
	//======================================================================
	
	/**
	 * Creates the JAR Info client.
	 */
	public JarInfo() {
		
		//==================================================================
		// Create GUI components.
		//==================================================================
		
		if (!GraphicsEnvironment.isHeadless()) {
			// In headless mode the GUI fields stay null, so every later use of them sits behind
			// the same isHeadless check.
			initComponents();
		}		
		// In a GUI builder only the components are wanted. Returning here skips property loading,
		// resource lookup and every System.exit below.
		if (Beans.isDesignTime()) return;

		//==================================================================
		// Initial setup.
		//==================================================================
		
		// Initialize properties.
		props = new Properties();
		props.setProperty("JAVAINFO_LOCALE", "auto");
		props.setProperty("JAVAINFO_PLAF", "auto");
		props.setProperty("JAVAINFO_WINDOW_TITLE", "JarInfo");
		props.setProperty("JAVAINFO_WINDOW_ICON", "");
		props.setProperty("JAVAINFO_WINDOW_WIDTH", "580");
		props.setProperty("JAVAINFO_WINDOW_HEIGHT", "420");
		props.setProperty("JAVAINFO_WINDOW_LOCATION_X", "center");
		props.setProperty("JAVAINFO_WINDOW_LOCATION_Y", "center");
		props.setProperty("JAVAINFO_INITIAL_TAB", "");
		props.setProperty("JAVAINFO_SHOW_FILENAME", "true");
		props.setProperty("JAVAINFO_FILENAME_MODE", "fullpath");
		props.setProperty("JAVAINFO_SHOW_COPYRIGHT", "true");
		props.setProperty("JAVAINFO_COPYRIGHT", "");
		props.setProperty("JAVAINFO_SHOW_TAB_NOTICE", "false");
		props.setProperty("JAVAINFO_NOTICE", "");
		props.setProperty("JAVAINFO_SHOW_TAB_MANIFEST", "true");
		props.setProperty("JAVAINFO_MANIFEST_MODE", "plain_unwrapped");
		props.setProperty("JAVAINFO_SHOW_TAB_ENTRIES", "true");
		props.setProperty("JAVAINFO_ENTRIES_MODE", "text");
		props.setProperty("JAVAINFO_ENTRIES_EXPAND_TREE", "false");
		props.setProperty("JAVAINFO_ENTRIES_SHOW_EXTRACT", "false");
		props.setProperty("JAVAINFO_SHOW_TAB_SERVICES", "auto");
		props.setProperty("JAVAINFO_SERVICES_AUTO_SELECT", "");

		// Read the properties file.
		Properties temp = new Properties();
		try {
			// Entries from the packaged properties file override the defaults above, key by key.
			// If the file is absent the stream is null, load throws, and the defaults stay in
			// force.
			temp.load(JarInfo.class.getResourceAsStream("resource/jarinfo.properties"));
			if (!temp.isEmpty()) {
				Enumeration en = temp.keys();
				while (en.hasMoreElements()) {
					String key = (String)en.nextElement();
					props.setProperty(key, temp.getProperty(key));
				}
			}
		} catch (Exception ex) {} finally {
			temp.clear();
		}
		
		//==================================================================
		// Runtime Resources Loading.
		//==================================================================
		
		// Determine runtime JAR file.
		String jarFile = null;
		try {
			String clazz = JarInfo.class.getName();
			// This lookup needs JarInfo.properties beside the class, which is the same file the
			// default resource bundle is loaded from. Without it getResource yields null, and the
			// catch below leaves jarFile and manifestURL null.
			String bundleFile = clazz.substring(clazz.lastIndexOf('.') + 1) + ".properties";
			String target = JarInfo.class.getResource(bundleFile).toString();
			String packg = JarInfo.class.getPackage().getName().replaceAll("([\\.])", "/");
			// The manifest URL and the JAR path are both derived from the URL of the class's own
			// base bundle file. For com.lf.commons.info.JarInfo loaded from
			// "jar:file:/opt/x.jar!/com/lf/commons/info/JarInfo.properties", the manifest becomes
			// "jar:file:/opt/x.jar!/META-INF/MANIFEST.MF".
			manifestURL = new URL(target.replaceFirst('(' + packg + '/' + bundleFile + ')', "META-INF/MANIFEST.MF"));
			// Cutting "!/" plus the package path and file name leaves "jar:file:/opt/x.jar". The
			// next steps strip "jar:" and let File decode the "file:" URI (a "%20" becomes a
			// space) into "/opt/x.jar" with the platform's separators.
			jarFile = target.replaceFirst("([\\!]/" + packg + '/' + bundleFile + ')', "");
			// When run from anything other than a local JAR, such as a class directory, the
			// program ends here with status 0 and no message.
			if (!jarFile.startsWith("jar:file:")) System.exit(0);
			jarFile = jarFile.replaceFirst("(^jar:)", "");
			jarFile = new File(new URI(jarFile)).toString();
		} catch (Exception ex) {}
		
		// Load the localized resource bundle.
		ResourceBundle bundle = null;
		String language = props.getProperty("JAVAINFO_LOCALE", "auto");
		if (!language.equals("auto")) {
			try {
				Locale locale = new Locale(language);
				// "en" maps to the base bundle name, so English comes from JarInfo.properties
				// itself and not from a JarInfo_en file.
				ResourceBundle.Control control = new ResourceBundle.Control() {
					public String toBundleName(String baseName, Locale locale) {
						if (locale.getLanguage().equals("en")) return baseName;
						return super.toBundleName(baseName, locale);
					}					
				};
				bundle = ResourceBundle.getBundle(JarInfo.class.getName(), locale, control);
				// A bundle for another locale means ResourceBundle fell back to a different one.
				// It is dropped so that the default-locale lookup below decides instead.
				if (bundle != null && !bundle.getLocale().equals(locale)) bundle = null;
			} catch (Exception ex) {}			
		}
		if (bundle == null) {
			// This throws MissingResourceException when no base bundle exists, which aborts
			// construction.
			bundle = ResourceBundle.getBundle(JarInfo.class.getName());
		}		
		
		//==================================================================
		// Presentation.
		//==================================================================
		
		if (!GraphicsEnvironment.isHeadless()) {
			
			// Translation.
			btnExtract.setText(bundle.getString("JarInfo.btnExtract.text"));
			btnClose.setText(bundle.getString("JarInfo.btnClose.text"));
			// Titles are set by component index while all four tabs are still present. showWindow
			// removes tabs later, so this must run first.
			tabbedPane.setTitleAt(tabbedPane.indexOfComponent(tabNotice), bundle.getString("JarInfo.tabNotice.title"));
			tabbedPane.setTitleAt(tabbedPane.indexOfComponent(tabManifest), bundle.getString("JarInfo.tabManifest.title"));
			tabbedPane.setTitleAt(tabbedPane.indexOfComponent(tabEntries), bundle.getString("JarInfo.tabEntries.title"));
			tabbedPane.setTitleAt(tabbedPane.indexOfComponent(tabServices), bundle.getString("JarInfo.tabServices.title"));
			
			// Show mode.
			showWindow(jarFile,bundle);
		} else {
			
			// Print mode.
			printInfo(jarFile,bundle);
			
			// Exit mode.
			try {Thread.sleep(500);}catch(Exception ex){}
			// In print mode the process always ends here, after a 500 ms pause.
			System.exit(0);
		}		
	}

	//======================================================================
	// Visiblity on standard output.
	//======================================================================
	
	/**
	 * Displays infos on the standard output.
	 * <p>
	 * 
	 * @param jarFile Target JAR file.
	 */
	private void printInfo(String jarFile, ResourceBundle bundle) {
		
		// Get notice if any.
		boolean nameonly = props.getProperty("JAVAINFO_FILENAME_MODE", "fullpath").equals("nameonly");
		File fileref = new File(jarFile);
		String msg = null;
		boolean showTabNotice = props.getProperty("JAVAINFO_SHOW_TAB_NOTICE", "false").equals("true");
		if (showTabNotice) {
			msg = replaceLinks(props.getProperty("JAVAINFO_NOTICE", ""));
			if (msg.trim().length() == 0) {
				msg = bundle.getString("JarInfo.notice");
			}	
		}
		
		// File name and location.
		System.out.println(""); // Blank line.
		System.out.println(nameonly ? fileref.getName() : fileref.getAbsolutePath());
		System.out.println("");
		if (msg != null) {
			System.out.println(msg);
			System.out.println("");
		}
		
		// Get manifest.
		boolean showTabManifest = props.getProperty("JAVAINFO_SHOW_TAB_MANIFEST", "auto").equals("true");
		boolean showTabAuto = props.getProperty("JAVAINFO_SHOW_TAB_MANIFEST", "auto").equals("auto");
		String manifest = loadEntry(manifestURL);
		if (!(showTabManifest || (showTabAuto && (manifest != null)))) return;
		boolean unwrapped = props.getProperty("JAVAINFO_MANIFEST_MODE", "plain_unwrapped").equals("plain_unwrapped");
		// Manifest continuation lines start with one space after a line break. Removing the break
		// and the space rejoins them, so "Class-Path: a.jar b\n .jar" reads "Class-Path: a.jar
		// b.jar".
		if (unwrapped && manifest != null) manifest = manifest.replaceAll("(([\r][\n]|[\n]|[\r])[ ])","");
		System.out.println(manifest != null ? manifest : "");
	}
	
	//======================================================================
	// GUI for visibility.
	//======================================================================
	
	/**
	 * Shows the GUI window.
	 * 
	 * @param jarFile Target JAR file.
	 */
	private void showWindow(String jarFile,ResourceBundle bundle) {
		
		// Create frame.
		final JFrame frame = new JFrame();
		frame.setContentPane(pnlMain);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);		
		// Clears the design-time "Status" text and resets the label to the default colour.
		setMessage(frame, lblStatus, "", null, 1);
		
		// Set frame title.
		String clazz = this.getClass().getName();
		clazz = clazz.substring(clazz.lastIndexOf('.') + 1);
		String proptitle = props.getProperty("JAVAINFO_WINDOW_TITLE");
		frame.setTitle((proptitle == null || proptitle.trim().length() < 1) ? clazz : proptitle);
		
		// Set frame icon.
		try {
			String iconpath = props.getProperty("JAVAINFO_WINDOW_ICON", "");
			// Any failure while resolving the icon leaves the platform default icon in place.
			frame.setIconImage(new ImageIcon(this.getClass().getResource(iconpath)).getImage());
		} catch (Exception ex) {}
		
		// Listener for close button.
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				System.exit(0);
			}
		});
		
		// Listener for extract button.
		btnExtract.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Extraction runs on its own named thread instead of the event dispatch thread, so
				// status updates can repaint while entries are copied.
				new Thread(new Runnable() {
					public void run() {
						
						// Ask for target directory.
						JFileChooser chooser = new JFileChooser();
						chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						chooser.setMultiSelectionEnabled(false);
						chooser.setDialogTitle(bundle.getString("JarInfo.chooser.title"));
						Dimension dims = chooser.getSize();
						chooser.setLocation(centerForWindow(frame,dims.width,dims.height));
						int retval = chooser.showSaveDialog(frame);
						if (retval != JFileChooser.APPROVE_OPTION) {
							setMessage(frame, lblStatus, bundle.getString("JarInfo.extract.cancelled"), null, 10000);
							return;
						}
						File targetdir = chooser.getSelectedFile();
						try {
							
							// Decide whether to override or use existing.
							if (!targetdir.exists()) {
								// mkdir creates only the last path level. Its result is not
								// checked here, because the exists test below reports a failed
								// creation with the "nodir" message.
								targetdir.mkdir();
							} else {
								final String[] buttons = new String[] {
									bundle.getString("JarInfo.override.ok"),
									bundle.getString("JarInfo.override.cancel")
								};
								// The cancel button is the default choice. Only the first button
								// returns YES_OPTION, and closing the dialog counts as cancel.
								retval = JOptionPane.showOptionDialog(frame,
									bundle.getString("JarInfo.override.msg"),
									bundle.getString("JarInfo.override.title"),
									JOptionPane.DEFAULT_OPTION,
									JOptionPane.WARNING_MESSAGE,
									null,
									buttons,
									buttons[1]
								);
								if (retval != JOptionPane.YES_OPTION) {
									setMessage(frame, lblStatus, bundle.getString("JarInfo.extract.cancelled"), null, 10000);
									return;
								}
							}
							
							// Do the extraction.
							if (targetdir.exists()) {
								// Existing files under targetdir are overwritten without further
								// question.
								if (extractZipArchive(frame, new File(jarFile), targetdir, bundle)) {
									setMessage(frame, lblStatus, bundle.getString("JarInfo.extract.success"), true, 10000);
								} else {
									setMessage(frame, lblStatus, bundle.getString("JarInfo.extract.error"), false, 10000);
								}
							} else {
									setMessage(frame, lblStatus, bundle.getString("JarInfo.extract.nodir"), false, 10000);
							}							
						} catch (Exception ex) {
							setMessage(frame, lblStatus, bundle.getString("JarInfo.extract.error"), false, 10000);
						}
					}
				}, "JAR Info Extractor").start();
			}
		});
		
		// Notice if any.
		boolean showTabNotice = props.getProperty("JAVAINFO_SHOW_TAB_NOTICE", "false").equals("true");
		if (showTabNotice) {
			String msg = replaceLinks(props.getProperty("JAVAINFO_NOTICE", ""));
			if (msg.trim().length() == 0) {
				msg = bundle.getString("JarInfo.notice");
			}	
			// The notice is inserted as HTML as it stands; the first table cell only indents it.
			StringBuffer builder = new StringBuffer(100);
			builder.append("<html><br>");
			builder.append("<table>");
			builder.append("<tr><td>&nbsp;&nbsp;</td><td>" + msg + "</td></tr>");
			builder.append("</table>");
			builder.append("</html>");
			epNotice.setText(builder.toString());
		} else {
			tabbedPane.remove(tabNotice);
		}		
		
		// File name and location.
		boolean showFileName = props.getProperty("JAVAINFO_SHOW_FILENAME", "true").equals("true");
		boolean nameonly = props.getProperty("JAVAINFO_FILENAME_MODE", "fullpath").equals("nameonly");
		lblFileName.setVisible(showFileName);
		File fileref = new File(jarFile);
		lblFileName.setText("<html><font size='4'><i>" + (nameonly ? fileref.getName() : fileref.getAbsolutePath()) + "</i></font></html>");
		
		// Copyright text.
		boolean showCopyright = props.getProperty("JAVAINFO_SHOW_COPYRIGHT", "true").equals("true");
		String copyright = props.getProperty("JAVAINFO_COPYRIGHT", "");
		if (copyright.trim().length() == 0) copyright = "JarInfo &copy; 2005-2015 Example Vendor. All rights reserved.";
		lblCopyright.setVisible(showCopyright);
		lblCopyright.setText("<html><i><font size='2'>" + copyright + "</font></i></html>");
		
		// Manifest.
		boolean showTabManifest = props.getProperty("JAVAINFO_SHOW_TAB_MANIFEST", "auto").equals("true");
		boolean showTabAuto = props.getProperty("JAVAINFO_SHOW_TAB_MANIFEST", "auto").equals("auto");
		String manifest = loadEntry(manifestURL);
		if (showTabManifest || (showTabAuto && (manifest != null))) {
			boolean unwrapped = props.getProperty("JAVAINFO_MANIFEST_MODE", "plain_unwrapped").equals("plain_unwrapped");
			if (unwrapped && manifest != null) manifest = manifest.replaceAll("(([\r][\n]|[\n]|[\r])[ ])","");
			taManifest.setText(manifest);
		} else {
			tabbedPane.remove(tabManifest);
		}		
		
		// Files listing.
		final Vector entryNames = new Vector(0);
		final Vector services = new Vector(0);
		boolean showTabEntries = props.getProperty("JAVAINFO_SHOW_TAB_ENTRIES", "true").equals("true");
		if (showTabEntries) {
			Vector entries = searchFilesInZIP(jarFile);
			int size = entries.size();
			if (size > 0) {
				ZipEntry next = null;
				for (int i = 0; i < size; i++) {
					next = (ZipEntry)entries.elementAt(i);
					// Only files directly under META-INF/services/ (18 characters) count as
					// services. For example, "META-INF/services/java.sql.Driver" yields
					// "java.sql.Driver"; nested paths and directories are skipped.
					entryNames.addElement(next.getName());
					if (next.getName().startsWith("META-INF/services/") &&
						(!next.isDirectory()) &&
						(next.getName().substring(18).indexOf('/') == -1)) {
						services.addElement(next.getName().substring(18));
					}
				}
				// Name order puts every directory entry before its contents, since a prefix sorts
				// first. The tree builder depends on this to find parent nodes.
				Collections.sort(entryNames);
				boolean textmode = props.getProperty("JAVAINFO_ENTRIES_MODE", "text").equals("text");
				if (textmode) {
					CardLayout lay = (CardLayout)tabEntries.getLayout();
					lay.show(tabEntries, "text");
					StringBuffer builder = new StringBuffer(0);
					for (int i = 0; i < size; i++) {
						builder.append(entryNames.elementAt(i));
						builder.append('\n');
					}
					textAreaEntries.setText(builder.toString());
				} else {
					CardLayout lay = (CardLayout)tabEntries.getLayout();
					lay.show(tabEntries, "tree");
					treeEntries.setShowsRootHandles(true);
					rootNode = new DefaultMutableTreeNode();
					treeModel = new DefaultTreeModel(rootNode);
					treeEntries.setRootVisible(false);
					treeEntries.setModel(treeModel);
					// The tree is filled later on the event thread. populateTree empties entryNames
					// when it is done, so entryNames must not be read after this point.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							boolean expand = props.getProperty("JAVAINFO_ENTRIES_EXPAND_TREE", "false").equals("true");
							populateTree(rootNode, entryNames, expand);
						}
					});
				}
				// The names were already copied into entryNames, so the ZipEntry list is no longer
				// needed.
				entries.removeAllElements();
			}
			boolean showExtract = props.getProperty("JAVAINFO_ENTRIES_SHOW_EXTRACT", "false").equals("true");
			btnExtract.setVisible(showExtract);
		} else {
			tabbedPane.remove(tabEntries);
		}
		
		// Services.
		boolean showTabServices = props.getProperty("JAVAINFO_SHOW_TAB_SERVICES", "auto").equals("true");
		showTabAuto = props.getProperty("JAVAINFO_SHOW_TAB_SERVICES", "auto").equals("auto");
		// "auto" shows the tab only when at least one service file was found; "true" shows it even
		// when the list is empty.
		if (showTabServices || (showTabAuto && services.size() >= 1)) {
			listServices.setListData(services);
			// The listener is added before the auto-selection, so selecting the configured service
			// immediately loads its provider file.
			listServices.addListSelectionListener(this);
			String autoselect = props.getProperty("JAVAINFO_SERVICES_AUTO_SELECT", "");
			if (autoselect.trim().length() >= 1) {
				String nextitem = null;
				int size = services.size();
				for (int i = 0; i < size; i++) {
					nextitem = (String)services.elementAt(i);
					if (nextitem.equals(autoselect)) {
						listServices.setSelectedIndex(i);
						break;
					}
				}
			}
		} else {
			tabbedPane.remove(tabServices);
		}
		
		// Select initial GUI state.
		frame.pack();
		Toolkit toolkit = frame.getToolkit();
		Dimension dims = toolkit.getScreenSize();
		int defaultWidth = -1;
		try {defaultWidth = Integer.parseInt(props.getProperty("JAVAINFO_WINDOW_WIDTH"));} catch (Exception ex){}
		if (defaultWidth <= 0) defaultWidth = 580;
		int defaultHeight = -1;
		try {defaultHeight = Integer.parseInt(props.getProperty("JAVAINFO_WINDOW_HEIGHT"));} catch (Exception ex){}
		if (defaultHeight <= 0) defaultHeight = 420;
		int defaultX = -1;
		// A non-numeric value, such as the default "center", fails to parse and stays -1, which
		// means centring. Negative numbers centre too.
		try {defaultX = Integer.parseInt(props.getProperty("JAVAINFO_WINDOW_LOCATION_X"));} catch (Exception ex){}
		if (defaultX < 0) {
			// For example, a 1920x1080 screen and a 580x420 window give x = 670 and y = 330 - 10 =
			// 320, so the window sits 10 pixels above true centre.
			defaultX = (int)((dims.width - defaultWidth) / 2.0);
		}
		int defaultY = -1;
		try {defaultY = Integer.parseInt(props.getProperty("JAVAINFO_WINDOW_LOCATION_Y"));} catch (Exception ex){}
		if (defaultY < 0) {
			defaultY = ((int)((dims.height - defaultHeight) / 2.0)) - 10;
		}
		// The configured size replaces the size computed by pack.
		frame.setSize(defaultWidth, defaultHeight);
		frame.setLocation(defaultX, defaultY);
		splitPaneServices.setDividerLocation(130);		
		try {
			// The first tab is chosen first. setSelectedComponent throws for a tab that was
			// already removed, and the catch then keeps that first tab.
			tabbedPane.setSelectedIndex(0);
			String value = props.getProperty("JAVAINFO_INITIAL_TAB", "");
			if (value.equals("notice")) {
				tabbedPane.setSelectedComponent(tabNotice);
			} else if (value.equals("manifest")) {
				tabbedPane.setSelectedComponent(tabManifest);
			} else if (value.equals("entries")) {
				tabbedPane.setSelectedComponent(tabEntries);
			} else if (value.equals("services")) {
				tabbedPane.setSelectedComponent(tabServices);
			}
		} catch (Exception ex) {}
		
		// Set the look-and-feel.
		String plaf = props.getProperty("JAVAINFO_PLAF", "auto");
		if (!plaf.equals("auto")) {
			try {
				// The value must be a LookAndFeel class name. Because the frame is already built,
				// updateComponentTreeUI restyles its components. On failure the current look
				// stays.
				UIManager.setLookAndFeel(plaf);
				SwingUtilities.updateComponentTreeUI(frame);
			} catch (Exception ex) {}
		}
		
		// Show window.
		frame.setVisible(true);
	}
	
	//======================================================================
	// Utilities.
	//======================================================================
	
	/**
	 * Returns the text result of the entry in the given URL or null, if not present.
	 * 
	 * @param target Target URL entry.
	 * @return The text result of the entry, or null.
	 */
	private static String loadEntry(URL target) {
		// connect() makes a missing entry fail before reading starts, so callers get null. Lines
		// are read as ISO-8859-1 and rejoined with the platform line separator, which is also
		// appended after the last line. An empty entry yields an empty string, not null.
		try {
			URLConnection connect = target.openConnection();
			connect.connect();
			String newline = System.getProperty("line.separator");
			StringBuffer buffer = new StringBuffer(0);
			InputStreamReader isreader = new InputStreamReader(target.openStream(), "ISO-8859-1");
			LineNumberReader reader = new LineNumberReader(isreader);
			String line = null;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append(newline);
			}
			reader.close();
			return buffer.toString();
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Returns a listing of all files in a ZIP archive, sorted by their name. The vector contains elements of the class {@link ZipEntry ZipEntry}.
	 * 
	 * @param zipfile Name of the ZIP archive file with full absolute path.
	 */
	private static Vector searchFilesInZIP(String zipfile) {
		
		Vector result = new Vector(0);
		try (ZipFile zip = new ZipFile(zipfile)) {
			Enumeration enumeration = zip.entries();
			ZipEntry entry;
			while (enumeration.hasMoreElements()) {
				entry = (ZipEntry)enumeration.nextElement();
				result.addElement(entry);

			}
			// ZipEntry is not Comparable, so the names give the order.
			result.sort(Comparator.comparing(ZipEntry::getName));
			return result;
		} catch (Exception ex) {}
		return result;
	}
	
	/**
	 * Populate the tree with files hierarchies.
	 */
	private void populateTree(DefaultMutableTreeNode rootnode, Vector entryNames, boolean expand) {
		Hashtable folders = new Hashtable(0); // File / DefaultMutableTreeNode.
		try {
			int count = entryNames.size();
			for (int i = 0; i < count; i++) {
				// A leading "/" gives every entry a parent File. Top-level entries have the parent
				// "/", which is never a folder key, so they hang off the root. "com/lf/" is stored
				// under File "/com/lf", which is the parent of "/com/lf/A.class".
				String entry = "/" + (String)entryNames.elementAt(i);
				File file = new File(entry);
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(file.getName());
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode)folders.get(file.getParentFile());
				if (parent == null) parent = rootnode;
				parent.add(node);
				if (entry.endsWith("/")) folders.put(file, node);
			}
			// The root is hidden, so it is expanded explicitly to show the top-level nodes.
			TreePath path = new TreePath(rootNode.getPath());
			treeEntries.expandPath(path);
			treeEntries.makeVisible(path);
			if (expand) {
				Enumeration en = folders.keys();
				while (en.hasMoreElements()) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)folders.get(en.nextElement());
					path = new TreePath(node.getPath());
					treeEntries.expandPath(path);
					treeEntries.makeVisible(path);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			folders.clear();
			// Both collections are emptied even on failure, so the caller's entryNames is used up by
			// this call.
			entryNames.removeAllElements();
		}
	}
	
	/**
	 * Returns a centered point if a window relative to another one.
	 * 
	 * @param parent Parent window.
	 * @param width Width of the window, if not yet resized.
	 * @param height Height of the window, if not yet resized.
	 * @return Centered point if that window relative to another one.
	 */
	public static Point centerForWindow(Window parent, int width, int height) {
		
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension size = (parent!=null) ? parent.getSize() : toolkit.getScreenSize();
		Point pos = (parent!=null) ? parent.getLocation() : new Point(0,0);
		// The centre is taken from the parent, or from the screen when parent is null. For
		// example, a parent at (100,100) sized 600x400 and a 300x200 window give (250,200).
		// Results are clamped to 0, so no coordinate is ever negative.
		int centerX = pos.x + size.width/2;
		int centerY = pos.y + size.height/2;
		int locationX = Math.max(0, centerX - (width/2));
		int locationY = Math.max(0, centerY - (height/2));
		return new Point(locationX, locationY);
	}	

	/**
	 * Extracts the ZIP archive for the directory and returns true for success.
	 */
	public boolean extractZipArchive(JFrame frame, File zipfile, File targetdir, ResourceBundle bundle) {
		
		boolean success = false;
		
		// Get all zip entries.
		ZipFile zip = null;
		File newfile = null;
		ZipEntry next = null;
		if (zipfile != null && targetdir != null) {
			// The button is disabled during extraction and re-enabled in finally on every exit.
			btnExtract.setEnabled(false);
			try {
				zip = new ZipFile(zipfile);
				Enumeration enumeration = zip.entries();

				// Iterate through all zip entries.
				while (enumeration.hasMoreElements()) {
					next = (ZipEntry)enumeration.nextElement();
					// Entries are written in archive order. A file's parent directory must already
					// exist, either from an earlier directory entry or as the target itself;
					// otherwise the write fails and the whole extraction returns false.
					newfile = new File(targetdir + File.separator + next.getName());
					if (next.isDirectory()) {
						if (!newfile.exists()) {
							if (!newfile.mkdir()) throw new Exception();
						}
					} else {
						if (!saveZIPEntry(zip, next, newfile)) throw new Exception();
						// A timeout of -1 keeps each progress message until the next one replaces
						// it.
						setMessage(frame, lblStatus, bundle.getString("JarInfo.extract.entry") + " " + next.getName(), null, -1);
					}
				}
				zip.close();
				success = true;				
			} catch (Exception ex) {
			} finally {
				if (zip != null) try {zip.close();} catch (Exception ex) {}
				btnExtract.setEnabled(true);
			}
		}
		return success;
	}	
	
	/**
	 * Copies out a ZIP archive entry to the file system.
	 * 
	 * @param archive ZIP archive, which contains the target.
	 * @param entry ZIP entry, which must be copied.
	 * @param target Target file.
	 * @return True for success.
	 */
	public static boolean saveZIPEntry(ZipFile archive, ZipEntry entry, File target) {
		
		boolean error = false;
		InputStream in = null;
		FileOutputStream out = null;	
		byte[] buffer = new byte[1024];
		// Missing arguments count as success, with nothing written.
		if (archive == null || entry == null || target == null) return true;		

		// Open stream.
		try {
			in = archive.getInputStream(entry);
		} catch(Exception ex) {
			error = true;
		}
		if (error) return false;
		
		// Open stream.
		try {
			out = new FileOutputStream(target);
		} catch(Exception ex) {
			error = true;
		}
		if (error) {
			try {in.close();} catch (Exception ex) {}
			return false;
		}
		
		// Do the copy job.
		int count = 1;
		while(count > 0 && !error) {
			
			// Read.
			try {
				count = in.read(buffer);
			} catch(Exception ex) {
				error = true;
			}
			
			// Write.
			if (!error && count > 0) {
				try {
					out.write(buffer, 0, count);
				} catch(Exception ex) {
					error = true;
				}
			}
		}
		
		// Clean up.
		try {in.close();} catch (Exception ex) {}
		try {out.close();} catch (Exception ex) {}
		
		// Remove file in case of error.
		if (error) try {target.delete();} catch (Exception ex) {}

		// Return success value.
		return !error;
	}
	
	/**
	 * Sets the text and color of a status label.
	 * 
	 * @param frame Parent frame.
	 * @param label Status label.
	 * @param text Text to be displayed.
	 * @param success True for a successful state, false for erroneous, null for clear.
	 * @param millis Time to clear in milliseconds or -1 for no clearing.
	 */
	private static void setMessage(Frame frame, final JLabel label, final String text, final Boolean success, final int millis) {
		
		// null resets the label to the look-and-feel colour, true shows dark green, and false
		// shows red.
		if (success == null) {
			label.setForeground(UIManager.getColor("Label.foreground"));
		} else if (success) {
			label.setForeground(Color.green.darker());
		} else {
			label.setForeground(Color.red);
		}
		label.setText(text);
		// A non-negative delay blanks the text on the event thread after millis milliseconds,
		// unless a newer message has replaced it; the colour is not reset.
		if (millis >= 0) {
			new Thread(new Runnable() {
				public void run() {
					try{Thread.sleep(millis);} catch (Exception ex) {return;}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (text.equals(label.getText())) label.setText("");
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Replaces links with resource bundle URLs.
	 * 
	 * @param text Source text.
	 * @return Replaced text.
	 */
	private String replaceLinks(String text) {
		
		// Prepare.
		StringBuffer buffer = new StringBuffer(0);
		buffer.append(text);

		// Replace links.
		try {
			// Each "%name%" token becomes the URL of resource/name next to this class. For
			// example, "%logo.png%" turns into ".../com/lf/commons/info/resource/logo.png". A
			// token whose resource is missing stays as written.
			Vector fragments = extractAll(text, "(%[^%]+%)");
			int size = fragments.size();
			for (int i = 0; i < size; i++) {
				String pattern = (String)fragments.elementAt(i);
				try {
					URL target = this.getClass().getResource("resource/" + pattern.replaceAll("(^%|%$)", ""));
					replace(buffer, pattern, target.toString());
				}catch (Exception ex) {}
			}
		} catch (Exception ex) {}
		
		// Result.
		return buffer.toString();
	}
	
	/**
	 * Returns a vector with all results matching the pattern.
	 * 
	 * @param string String to be searched.
	 * @param regex Regular expression pattern.
	 */
	public static Vector extractAll(String string, String regex) {
		
		// Prepare.
		Vector result = new Vector(0);

		// Extract all hits.
		try {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(string);
			while (matcher.find()) result.addElement(matcher.group());
		} catch (Exception ex) {}
		
		// Result.
		return result;
	}	
	
	/**
	 * Replaces a pattern with another one in the original StringBuffer.
	 * </p>
	 * Returns the number of replacements.
	 * <p>
	 * 
	 * @param buffer StringBuffer to be modified.
	 * @param pattern Pattern to replace by another one.
	 * @param substitute Substitute for the found pattern.
	 * @return Number of replacements.
	 */
	public static int replace(StringBuffer buffer, String pattern, String substitute) {
		
		// Prepare.
		int count = 0;
		boolean finished = false;
		
		// Work if possible.
		if (buffer == null) return 0;
		if (pattern == null) return 0;
		if (buffer.toString() == null) return 0;
		
		// Replace all.
		while (!finished) {
			int index = searchIndex(buffer.toString(), pattern);
			if (index == -1) {
				finished = true;
			} else {
				// searchIndex returns the index after the match, so the match starts
				// pattern.length() earlier. For example, "ab%x%cd" with "%x%" gives 5, which
				// replaces positions 2 to 5. Each search restarts from the beginning of the
				// buffer.
				buffer.replace(index - pattern.length(), index, substitute);
				count++;
			}
		}
		
		// Result.
		return count;
	}
	
	/**
	 * Returns the end position + 1 for a search pattern in a string or -1 if not found,
	 * using the Knuth-Morris-Pratt algorithm.
	 * <p>
	 * 
	 * @param tosearch String to search.
	 * @param pattern The seach pattern.
	 * @return End position (+ 1) in the string or -1 for not found.
	 */
    public static int searchIndex(String tosearch, String pattern) {
		
		// Prepare.
		if (tosearch == null || pattern == null) return -1;
        int i, j;
        int M = pattern.length();
        int N = tosearch.length();
		
		// Precompute.
        int[] next = new int[M + 1];
		
		// Work if possible.
		if (N < M) return -1;
		if (M <= 0) return -1;
		if (N <= 0) return -1;
		
		// Search pattern.
        next[0] = -1;
        // next[i] holds the length of the longest proper prefix of the first i pattern characters
        // that is also their suffix, with -1 at position 0. On a mismatch the search falls back to
        // that length instead of rescanning the text.
        for (i = 0, j = -1; i < M; )  {
			for ( ; j >= 0 && pattern.charAt(i) != pattern.charAt(j); j = next[j]);
            i++; j++;
            next[i] = j;
        }
        for (i = 0, j = 0; j < M && i < N; i++, j++) {
			for ( ; j >= 0 && tosearch.charAt(i) != pattern.charAt(j); j = next[j]);
		}
        // On a full match, i has moved past the last matched character and so is the exclusive
        // end: "xxabc" and "abc" give 5. An empty pattern returns -1.
        if (j == M) return i;
        return -1;
    }
	
	//======================================================================
	// Main.
	//======================================================================

	/**
	 * Main method for the JarInfo.
	 * 
	 * @param args Command line arguments.
	 */
	public static void main(String[] args) {
		// All work, including the exit in headless mode, happens in the constructor.
		new JarInfo();
	}
	
	//======================================================================
	// GUI.
	//======================================================================
	
	private JPanel pnlMain;
	private JLabel lblCopyright;
	private JLabel lblStatus;
	private JButton btnExtract;
	private JButton btnClose;
	private JTabbedPane tabbedPane;
	private JPanel tabNotice;
	private JEditorPane epNotice;
	private JPanel tabManifest;
	private JTextArea taManifest;
	private JPanel tabEntries;
	private JScrollPane scrEntriesText;
	private JTextArea textAreaEntries;
	private JScrollPane scrEntriesTree;
	private JTree treeEntries;
	private JPanel tabServices;
	private JSplitPane splitPaneServices;
	private JList listServices;
	private JTextArea textAreaProviders;
	private JLabel lblFileName;
	
	private void initComponents() { //GEN-BEGIN:initComponents
		pnlMain = new JPanel();
		JPanel panel2 = new JPanel();
		JPanel panel3 = new JPanel();
		lblCopyright = new JLabel();
		JPanel panel1 = new JPanel();
		lblStatus = new JLabel();
		JPanel panel4 = new JPanel();
		btnExtract = new JButton();
		btnClose = new JButton();
		tabbedPane = new JTabbedPane();
		tabNotice = new JPanel();
		JScrollPane scrNotice = new JScrollPane();
		epNotice = new JEditorPane();
		tabManifest = new JPanel();
		JScrollPane scrManifest = new JScrollPane();
		taManifest = new JTextArea();
		tabEntries = new JPanel();
		scrEntriesText = new JScrollPane();
		textAreaEntries = new JTextArea();
		scrEntriesTree = new JScrollPane();
		treeEntries = new JTree();
		tabServices = new JPanel();
		splitPaneServices = new JSplitPane();
		JScrollPane scrollPane1 = new JScrollPane();
		listServices = new JList();
		JScrollPane scrollPane2 = new JScrollPane();
		textAreaProviders = new JTextArea();
		JPanel panel5 = new JPanel();
		lblFileName = new JLabel();
		
		//======== pnlMain ========
		{
			pnlMain.setLayout(new BorderLayout(5, 5));
			
			//======== panel2 ========
			{
				panel2.setBorder(new EmptyBorder(0, 5, 5, 0));
				panel2.setLayout(new BorderLayout());
				
				//======== panel3 ========
				{
					panel3.setLayout(new BorderLayout());
					
					//---- lblCopyright ----
					lblCopyright.setText("Copyright");
					lblCopyright.setVerticalAlignment(SwingConstants.TOP);
					panel3.add(lblCopyright, BorderLayout.NORTH);
					
					//======== panel1 ========
					{
						panel1.setLayout(new BorderLayout());
						
						//---- lblStatus ----
						lblStatus.setText("Status");
						panel1.add(lblStatus, BorderLayout.CENTER);
						
						//======== panel4 ========
						{
							panel4.setLayout(new FlowLayout());
							
							//---- btnExtract ----
							btnExtract.setText("Extract");
							btnExtract.setVerticalAlignment(SwingConstants.BOTTOM);
							panel4.add(btnExtract);
							
							//---- btnClose ----
							btnClose.setText("Close");
							btnClose.setVerticalAlignment(SwingConstants.BOTTOM);
							panel4.add(btnClose);
						}
						panel1.add(panel4, BorderLayout.EAST);
					}
					panel3.add(panel1, BorderLayout.SOUTH);
				}
				panel2.add(panel3, BorderLayout.CENTER);
			}
			pnlMain.add(panel2, BorderLayout.SOUTH);
			
			//======== tabbedPane ========
			{
				tabbedPane.setBorder(new EmptyBorder(0, 5, 0, 5));
				
				//======== tabNotice ========
				{
					tabNotice.setLayout(new BorderLayout());
					
					//---- epNotice ----
					epNotice.setEnabled(true);
					epNotice.setContentType("text/html");
					epNotice.setEditable(false);
					scrNotice.setViewportView(epNotice);
					tabNotice.add(scrNotice, BorderLayout.CENTER);
				}
				// These tab titles are placeholders that the constructor replaces from the bundle.
				tabbedPane.addTab("Notice", tabNotice);
				
				//======== tabManifest ========
				{
					tabManifest.setLayout(new BorderLayout());
					
					//======== scrManifest ========
					{
						scrManifest.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
						scrManifest.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
						
						//---- taManifest ----
						taManifest.setEditable(false);
						taManifest.setFont(new Font("Monospaced", Font.PLAIN, 12));
						scrManifest.setViewportView(taManifest);
					}
					tabManifest.add(scrManifest, BorderLayout.CENTER);
				}
				tabbedPane.addTab("Manifest", tabManifest);
				
				//======== tabEntries ========
				{
					// The card names "text" and "tree" must match those passed to CardLayout.show
					// in showWindow.
					tabEntries.setLayout(new CardLayout());
					
					//======== scrEntriesText ========
					{
						
						//---- textAreaEntries ----
						textAreaEntries.setEditable(false);
						textAreaEntries.setFont(new Font("Monospaced", Font.PLAIN, 12));
						scrEntriesText.setViewportView(textAreaEntries);
					}
					tabEntries.add(scrEntriesText, "text");
					
					//======== scrEntriesTree ========
					{
						
						//---- treeEntries ----
						treeEntries.setEditable(false);
						treeEntries.setLargeModel(true);
						scrEntriesTree.setViewportView(treeEntries);
					}
					tabEntries.add(scrEntriesTree, "tree");
				}
				tabbedPane.addTab("Entries", tabEntries);
				
				//======== tabServices ========
				{
					tabServices.setLayout(new BorderLayout());
					
					//======== splitPaneServices ========
					{
						splitPaneServices.setOrientation(JSplitPane.VERTICAL_SPLIT);
						
						//======== scrollPane1 ========
						{
							
							//---- listServices ----
							listServices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
							scrollPane1.setViewportView(listServices);
						}
						splitPaneServices.setTopComponent(scrollPane1);
						
						//======== scrollPane2 ========
						{
							
							//---- textAreaProviders ----
							textAreaProviders.setEditable(false);
							textAreaProviders.setFont(new Font("Monospaced", Font.PLAIN, 12));
							scrollPane2.setViewportView(textAreaProviders);
						}
						splitPaneServices.setBottomComponent(scrollPane2);
					}
					tabServices.add(splitPaneServices, BorderLayout.CENTER);
				}
				tabbedPane.addTab("Services", tabServices);
			}
			pnlMain.add(tabbedPane, BorderLayout.CENTER);
			
			//======== panel5 ========
			{
				panel5.setBorder(new EmptyBorder(10, 10, 5, 10));
				panel5.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
				
				//---- lblFileName ----
				lblFileName.setText("commons-1.6.1.jar");
				panel5.add(lblFileName);
			}
			pnlMain.add(panel5, BorderLayout.NORTH);
		}
	} //GEN-END:initComponents
	
	//======================================================================
	// Implements ListSelectionListener.
	//======================================================================
	
	/**
	 * Shows selected service provider.
	 * 
	 * @param e List selection event.
	 */
	public void valueChanged(ListSelectionEvent e) {
		// The text is cleared first, so a selection whose file cannot be read shows nothing
		// instead of the previous providers.
		textAreaProviders.setText("");
		String name = (String)listServices.getSelectedValue();
		if (name == null) return;
		try {
			String temp = manifestURL.toString();
			// The manifest URL ends in META-INF/MANIFEST.MF, so this resolves to
			// META-INF/services/<name> in the same JAR.
			URL target = new URL(temp.replaceFirst("(MANIFEST.MF$)", "services/" + name));
			String contents = loadEntry(target);
			if (contents != null) textAreaProviders.setText(contents);
		} catch (Exception ex) {}
	}
}
