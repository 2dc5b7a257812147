/*
 * Passes strings through unchanged in both directions; serialize returns a null value as null,
 * while deserialize rejects null.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

public class StringHandler implements TypeHandler {
	
	@Override
	public String getType() {
		return String.class.getName();
	}
	
	@Override
	public String serialize( Object value ) throws IllegalArgumentException {
		try {
			// A non-String value fails the cast and becomes IllegalArgumentException.
			return (String) value;
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public Object deserialize( String value ) throws IllegalArgumentException {
		try {
			if( value != null ) {
				return value;
			}
		} catch( Exception e ) {
		}
		throw new IllegalArgumentException();
	}
}
