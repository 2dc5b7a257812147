/*
 * Stores an ImageIcon as PNG bytes encoded with the byte-array handler, and rebuilds an icon from
 * those bytes. Serialization turns the icon into an image with GUIUtils.getBufferedImage and
 * writes it through the first PNG writer ImageIO offers. If no such writer exists, or any write
 * step fails, it throws IllegalArgumentException.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.ConfigFactory;
import com.lf.commons.config.TypeHandler;
import com.lf.commons.gui.GUIUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.ImageIcon;

/**
 * The Class ImageIconHandler.
 */
public class ImageIconHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return ImageIcon.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			ImageIcon icon = (ImageIcon)value;
			String result = null;
			try {
				// Writers are looked up by the "png" file suffix; an empty iterator leaves result
				// null.
				Iterator<ImageWriter> it = ImageIO.getImageWritersBySuffix("png");
				if (it.hasNext()) {
					ByteArrayOutputStream bostream = new ByteArrayOutputStream();
					MemoryCacheImageOutputStream iostream = new MemoryCacheImageOutputStream(bostream);
					ImageWriter writer = it.next();
					writer.setOutput(iostream);
					writer.write(GUIUtils.getBufferedImage(icon));
					// MemoryCacheImageOutputStream keeps written data in its cache, and flush and
					// close push that data into bostream. toByteArray must therefore come after
					// them, or bytes would be missing. Closing it does not close bostream.
					iostream.flush();
					iostream.close();
					TypeHandler bhandler = ConfigFactory.createTypeHandler(byte[].class);
					result = bhandler.serialize(bostream.toByteArray());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null here means either that no PNG writer existed or that writing failed and was
			// printed above.
			if (result != null) {
				return result;
			}
		} catch(Exception e) {}
		throw new IllegalArgumentException();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#deserialize(java.lang.String)
	 */
	@Override
	public Object deserialize(String value) throws IllegalArgumentException {
		try {
			TypeHandler bhandler = ConfigFactory.createTypeHandler(byte[].class);
			byte[] array = (byte[])bhandler.deserialize(value);
			ByteArrayInputStream istream = new ByteArrayInputStream(array);
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			// For a ByteArrayInputStream, available is the count of unread bytes. The loop
			// therefore stops exactly at the end, and each read returns at least one byte.
			while (istream.available() > 0) {
				int len = istream.read(buffer);
				ostream.write(buffer, 0, len);
			}
			istream.close();
			ostream.flush();
			ostream.close();
			// The copied bytes are handed to ImageIcon to decode. A null string fails in the
			// byte-array handler and is printed and rethrown as IllegalArgumentException.
			return new ImageIcon(ostream.toByteArray());
		} catch(Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException();
		}
	}

}
