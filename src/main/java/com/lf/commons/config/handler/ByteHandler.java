/*
 * Writes Byte values as decimal text and parses them back.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

/**
 * The Class ByteHandler.
 */
public class ByteHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return Byte.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			Byte byteobj = (Byte)value;
			// A null or non-Byte value fails here; an Integer, for example, throws
			// ClassCastException, reported as IllegalArgumentException.
			return byteobj.toString();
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
			// Only -128 to 127 parse: "200" throws NumberFormatException and becomes
			// IllegalArgumentException.
			return Byte.parseByte(value);
		} catch(Exception e) {
			throw new IllegalArgumentException();
		}
	}

}
