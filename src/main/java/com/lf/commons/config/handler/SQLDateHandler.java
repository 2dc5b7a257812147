/*
 * Converts java.sql.Date values to and from the yyyy-mm-dd text that Date.toString writes and
 * Date.valueOf reads, keyed by the class name.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

import java.sql.Date;

public class SQLDateHandler implements TypeHandler {
	
	@Override
	public String getType() {
		return java.sql.Date.class.getName();
	}
	
	@Override
	public String serialize( Object value ) throws IllegalArgumentException {
		try {
			java.sql.Date dateValue = (java.sql.Date) value;
			return dateValue.toString();
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public Object deserialize( String value ) throws IllegalArgumentException {
		try {
			// valueOf rejects null and any other layout, such as slashes instead of dashes; both
			// end as IllegalArgumentException.
			return java.sql.Date.valueOf( value );
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
}
