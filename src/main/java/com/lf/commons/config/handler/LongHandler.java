/*
 * Converts Long values to and from their decimal text for configuration storage, keyed by the Long
 * class name.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

public class LongHandler implements TypeHandler {
	
	@Override
	public String getType() {
		return Long.class.getName();
	}
	
	@Override
	public String serialize( Object value ) throws IllegalArgumentException {
		try {
			Long longValue = (Long) value;
			return longValue.toString();
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public Object deserialize( String value ) throws IllegalArgumentException {
		try {
			// Null, or text outside the long range such as "9223372036854775808", throws
			// NumberFormatException, rethrown as IllegalArgumentException; the result is autoboxed
			// to Long.
			return Long.parseLong( value );
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
}
