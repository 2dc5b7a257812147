/*
 * Maps a fully qualified type name to a TypeHandler that converts values of that type to and from
 * strings. Each handler is built on first request and kept in a static table for later calls.
 * Lookup compares the exact name text, so a subclass or a primitive gets no handler: int.class
 * gives "int" and the result is null. Both entry points are synchronized on the class, so check,
 * create and store run for one caller at a time. The Configuration, image and options handlers
 * call back into this factory for the byte-array handler.
 */
package com.lf.commons.config;

import com.lf.commons.config.handler.BigDecimalHandler;
import com.lf.commons.config.handler.BooleanHandler;
import com.lf.commons.config.handler.ByteArrayHandler;
import com.lf.commons.config.handler.ByteHandler;
import com.lf.commons.config.handler.CharArrayHandler;
import com.lf.commons.config.handler.CharacterHandler;
import com.lf.commons.config.handler.ClassHandler;
import com.lf.commons.config.handler.ColorHandler;
import com.lf.commons.config.handler.ConfigurationHandler;
import com.lf.commons.config.handler.DateHandler;
import com.lf.commons.config.handler.DoubleHandler;
import com.lf.commons.config.handler.FileSystemOptionsHandler;
import com.lf.commons.config.handler.FloatHandler;
import com.lf.commons.config.handler.ImageIconHandler;
import com.lf.commons.config.handler.IntegerHandler;
import com.lf.commons.config.handler.LocaleHandler;
import com.lf.commons.config.handler.LongHandler;
import com.lf.commons.config.handler.SQLDateHandler;
import com.lf.commons.config.handler.SQLTimeHandler;
import com.lf.commons.config.handler.SQLTimestampHandler;
import com.lf.commons.config.handler.ShortHandler;
import com.lf.commons.config.handler.StringArrayHandler;
import com.lf.commons.config.handler.StringHandler;
import com.lf.commons.i18n.Locale;

import java.awt.Color;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import org.apache.commons.vfs2.FileSystemOptions;

/**
 * The Class ConfigFactory.
 */
public class ConfigFactory {
	
	/** The cache handler by class. */
	protected static Hashtable<String, TypeHandler> cacheHandlerByClass = new Hashtable<String, TypeHandler>(0);
	
	/**
	 * Creates the type handler.
	 *
	 * @param type the type name
	 * @return the type handler
	 */
	public synchronized static TypeHandler createTypeHandler(String type) {
		// A hit returns the instance created earlier, shared by every caller for that name, so a
		// handler must not keep per-call state. A null type throws NullPointerException here,
		// because Hashtable rejects null keys.
		TypeHandler handler = cacheHandlerByClass.get(type);
		if (handler == null) {
			if (type.equals(String.class.getName())) {
				handler = new StringHandler();
			} else if (type.equals(byte[].class.getName())) {
				handler = new ByteArrayHandler();
			} else if (type.equals(Configuration.class.getName())) {
				handler = new ConfigurationHandler();
			} else if (type.equals(String[].class.getName())) {
				handler = new StringArrayHandler();
			} else if (type.equals(Integer.class.getName())) {
				handler = new IntegerHandler();
			} else if (type.equals(Long.class.getName())) {
				handler = new LongHandler();
			} else if (type.equals(Short.class.getName())) {
				handler = new ShortHandler();
			} else if (type.equals(Byte.class.getName())) {
				handler = new ByteHandler();
			} else if (type.equals(Double.class.getName())) {
				handler = new DoubleHandler();
			} else if (type.equals(Float.class.getName())) {
				handler = new FloatHandler();
			} else if (type.equals(Boolean.class.getName())) {
				handler = new BooleanHandler();
			} else if (type.equals(Character.class.getName())) {
				handler = new CharacterHandler();
			} else if (type.equals(char[].class.getName())) {
				handler = new CharArrayHandler();
			} else if (type.equals(Date.class.getName())) {
				handler = new DateHandler();
			} else if (type.equals(Color.class.getName())) {
				handler = new ColorHandler();
			} else if (type.equals(Locale.class.getName())) {
				handler = new LocaleHandler();
			} else if (type.equals(java.sql.Date.class.getName())) {
				handler = new SQLDateHandler();
			} else if (type.equals(Time.class.getName())) {
				handler = new SQLTimeHandler();
			} else if (type.equals(Timestamp.class.getName())) {
				handler = new SQLTimestampHandler();
			} else if (type.equals(BigDecimal.class.getName())) {
				handler = new BigDecimalHandler();
			} else if (type.equals(ImageIcon.class.getName())) {
				handler = new ImageIconHandler();
			} else if (type.equals(FileSystemOptions.class.getName())) {
				handler = new FileSystemOptionsHandler();
			} else if (type.equals(Class.class.getName())) {
				handler = new ClassHandler();
			}
			// Unknown names are not cached, so each later request for them walks the whole chain
			// again and again returns null.
			if (handler != null) {
				cacheHandlerByClass.put(type, handler);
			}
		}
		return handler;
	}
	
	/**
     * Creates the type handler.
     *
     * @param clazz the class
     * @return the type handler
     */
	public synchronized static TypeHandler createTypeHandler(Class clazz) {
		// Delegates by name, so java.sql.Date.class yields the SQL date handler and not the
		// java.util.Date one. A null class throws NullPointerException.
		return createTypeHandler(clazz.getName());
	}
	
}
