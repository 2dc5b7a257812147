/*
 * Converts java.sql.Timestamp values to and from yyyy-mm-dd hh:mm:ss.fffffffff text through
 * Timestamp.toString and Timestamp.valueOf, keyed by the class name.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

import java.sql.Timestamp;

public class SQLTimestampHandler implements TypeHandler {
	
	@Override
	public String getType() {
		return java.sql.Timestamp.class.getName();
	}
	
	@Override
	public String serialize( Object value ) throws IllegalArgumentException {
		try {
			java.sql.Timestamp timestampValue = (java.sql.Timestamp) value;
			// toString keeps the fractional seconds, so valueOf reads back the same sub-second
			// precision.
			return timestampValue.toString();
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public Object deserialize( String value ) throws IllegalArgumentException {
		try {
			// A missing time part or null text makes valueOf throw.
			return java.sql.Timestamp.valueOf( value );
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
}
