/*
 * Converts a BigDecimal to its toString text and back, and turns any cast, null or parse failure
 * into IllegalArgumentException.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

import java.math.BigDecimal;

/**
 * The Class BigDecimalHandler.
 */
public class BigDecimalHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return BigDecimal.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			BigDecimal bdobj = (BigDecimal)value;
			// toString may use exponent form: a value built from "1E+3" writes "1E+3", which the
			// constructor reads back with the same scale.
			return bdobj.toString();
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
			// A null or non-numeric string fails in the constructor and is reported as
			// IllegalArgumentException with no cause attached.
			return new BigDecimal(value);
		} catch(Exception e) {
			throw new IllegalArgumentException();
		}
	}

}
