/*
 * Writes Float values with toString and parses them back.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

/**
 * The Class FloatHandler.
 */
public class FloatHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return Float.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			Float floatobj = (Float)value;
			// A Double or a null value fails the cast or toString and is reported as
			// IllegalArgumentException.
			return floatobj.toString();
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
			// Out-of-range text does not fail: "1e40" parses to Infinity and "1e-50" to 0.0. Null
			// and non-numeric text become IllegalArgumentException.
			return Float.parseFloat(value);
		} catch(Exception e) {
			throw new IllegalArgumentException();
		}
	}

}
