/*
 * Writes Boolean values as "true" or "false" and parses them back.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

/**
 * The Class BooleanHandler.
 */
public class BooleanHandler implements TypeHandler {

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return Boolean.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			Boolean boolobj = (Boolean)value;
			// String.valueOf takes the Object overload here, so a null Boolean becomes "null"
			// rather than failing.
			return String.valueOf(boolobj);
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
			// parseBoolean returns true only for "true" in any letter case and false for anything
			// else, null included, so "null" or "yes" read back as false and this never throws.
			return Boolean.parseBoolean(value);
		} catch(Exception e) {
			throw new IllegalArgumentException();
		}
	}

}
