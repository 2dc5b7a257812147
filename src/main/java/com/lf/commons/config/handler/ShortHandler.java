/*
 * Converts Short values to and from decimal text for configuration storage, keyed by the Short
 * class name.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

public class ShortHandler implements TypeHandler {
	
	@Override
	public String getType() {
		return Short.class.getName();
	}
	
	@Override
	public String serialize( Object value ) throws IllegalArgumentException {
		try {
			Short shortValue = (Short) value;
			return shortValue.toString();
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public Object deserialize( String value ) throws IllegalArgumentException {
		try {
			// Values outside -32768..32767, such as "40000", throw NumberFormatException, which is
			// rethrown as IllegalArgumentException.
			return Short.parseShort( value );
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
}
