/*
 * Stores a Date as its millisecond count since the epoch in decimal text and rebuilds it from that
 * count.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

import java.util.Date;

/**
 * The Class DateHandler.
 */
public class DateHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return Date.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			Date datevalue = (Date)value;
			// new Date(0) writes "0". A java.sql.Date also passes the cast, but reads back as a
			// plain java.util.Date.
			return Long.toString(datevalue.getTime());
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
			// Text that is not a long, such as "2.5" or a formatted date, throws
			// NumberFormatException, reported as IllegalArgumentException.
			return new Date(Long.parseLong(value));
		} catch(Exception e) {
			throw new IllegalArgumentException();
		}
	}

}
