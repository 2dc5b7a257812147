/*
 * Serializes a whole Configuration into one string. It writes the Configuration to memory under
 * COMPRESSION_GZIPPED and UTF-8, then encodes those bytes with the byte-array handler.
 * Deserializing decodes the string and reads it into a new Configuration. While holding the
 * source's lock, serialization switches the source's compression and encoding and restores them
 * afterwards.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.ConfigFactory;
import com.lf.commons.config.Configuration;
import com.lf.commons.config.TypeHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * The Class ConfigurationHandler.
 */
public class ConfigurationHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return Configuration.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			Configuration config = (Configuration)value;
			// we must be sure in some multithread situation, that only one thread can read/write to the config.
			synchronized(config) {
				String oldcompression, oldencoding;
				oldcompression = config.getCompression();
				oldencoding = config.getEncoding();
				String result = null;
				try {
					// Forcing these settings gives every stored copy the same compression and
					// encoding, whatever the caller had set.
					config.setCompression(Configuration.COMPRESSION_GZIPPED);
					config.setEncoding("UTF-8");
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					config.write(ostream);
					TypeHandler bhandler = ConfigFactory.createTypeHandler(byte[].class);
					result = bhandler.serialize(ostream.toByteArray());
					ostream.close();
				} catch (Exception e) {} finally {
					// Runs on success and on failure alike. A previous value of null is not
					// written back, so the forced setting stays in that case.
					if (oldcompression != null) config.setCompression(oldcompression);
					if (oldencoding != null) {
						try {
							config.setEncoding(oldencoding);
						} catch (Exception e) {}
					}
				}
				// Any failure inside leaves result null, and the method falls through to the
				// IllegalArgumentException below.
				if (result != null) {
					return result;
				}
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
			Configuration result = new Configuration();
			// The bytes are read into a freshly constructed Configuration. Any decode or read
			// failure is printed and rethrown as IllegalArgumentException.
			result.read(istream);
			istream.close();
			return result;
		} catch(Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException();
		}
	}

}
