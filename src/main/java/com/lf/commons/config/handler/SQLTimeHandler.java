/*
 * Converts java.sql.Time values to and from hh:mm:ss text through Time.toString and Time.valueOf,
 * keyed by the class name.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

import java.sql.Time;

public class SQLTimeHandler implements TypeHandler {
	
	@Override
	public String getType() {
		return java.sql.Time.class.getName();
	}
	
	@Override
	public String serialize( Object value ) throws IllegalArgumentException {
		try {
			java.sql.Time timeValue = (java.sql.Time) value;
			// toString writes only hours, minutes and seconds, so any milliseconds in the value
			// are lost on a round trip.
			return timeValue.toString();
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public Object deserialize( String value ) throws IllegalArgumentException {
		try {
			// Text missing a field, such as "10:20", fails in valueOf and is rethrown as
			// IllegalArgumentException.
			return java.sql.Time.valueOf( value );
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
}
