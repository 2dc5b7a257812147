/*
 * Stores a char array as a string of the same characters and rebuilds a new array from that
 * string.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

/**
 * The Class CharArrayHandler.
 */
public class CharArrayHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return char[].class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			// No escaping happens, so line breaks or '=' in the array go into the string
			// unchanged. A null array fails and becomes IllegalArgumentException.
			return new String((char[])value);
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
			// Each call returns a fresh array, so a caller may change it without affecting the
			// string.
			return value.toCharArray();
		} catch(Exception e) {
			throw new IllegalArgumentException();
		}
	}

}
