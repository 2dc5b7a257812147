/*
 * Writes Integer values as decimal text and parses them back.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

/**
 * The Class IntegerHandler.
 */
public class IntegerHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return Integer.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			Integer intobj = (Integer)value;
			// A Long or a null value fails here and becomes IllegalArgumentException.
			return intobj.toString();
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
			// parseInt accepts only an optional sign and digits within int range. " 5" with a
			// space, or "2147483648", throws NumberFormatException, reported as
			// IllegalArgumentException.
			return Integer.parseInt(value);
		} catch(Exception e) {
			throw new IllegalArgumentException();
		}
	}

}
