/*
 * Turns byte arrays into text with the project's Base64 encoder and back; other handlers reuse it
 * for binary payloads.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;
import com.lf.commons.io.Base64;

/**
 * The Class ByteArrayHandler.
 */
public class ByteArrayHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return byte[].class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			// ISO-8859-1 maps each byte value 0 to 255 to exactly one char, so the encoded bytes
			// become a string without loss, and getBytes with the same charset recovers them.
			return new String(Base64.encodeBase64((byte[])value), "ISO-8859-1");
		} catch(Exception e) {
			throw new IllegalArgumentException();
		}
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#deserialize(java.lang.String)
	 */
	@Override
	public Object deserialize(String value) throws IllegalArgumentException {
		try {
			// A null string throws NullPointerException at getBytes, which is reported as
			// IllegalArgumentException.
			return Base64.decodeBase64(value.getBytes("ISO-8859-1"));
		} catch(Exception e) {
			throw new IllegalArgumentException();
		}
	}

}
