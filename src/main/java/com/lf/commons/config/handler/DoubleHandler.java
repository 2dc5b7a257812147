/*
 * Writes Double values with toString and parses them back, so finite values, infinities and NaN
 * all round-trip.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

/**
 * The Class DoubleHandler.
 */
public class DoubleHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return Double.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			Double doubleobj = (Double)value;
			// A null value or another Number type, such as Float, fails and becomes
			// IllegalArgumentException.
			return doubleobj.toString();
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
			// parseDouble trims surrounding whitespace and accepts "NaN" and "Infinity"; null or
			// other text is reported as IllegalArgumentException.
			return Double.parseDouble(value);
		} catch(Exception e) {
			throw new IllegalArgumentException();
		}
	}

}
