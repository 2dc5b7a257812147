/*
 * Converts Locale values to and from configuration text, registered under the Locale class name;
 * any failure, whether a wrong type, null or unparsable text, becomes an IllegalArgumentException.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;
import com.lf.commons.i18n.Locale;

public class LocaleHandler implements TypeHandler {
	
	@Override
	public String getType() {
		return Locale.class.getName();
	}
	
	@Override
	public String serialize( Object value ) throws IllegalArgumentException {
		try {
			Locale localeValue = (Locale) value;
			return localeValue.toString();
		} catch( Exception e ) {
			// The original cause is dropped, so a null value and a non-Locale value both surface
			// as the same bare exception.
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public Object deserialize( String value ) throws IllegalArgumentException {
		try {
			return Locale.parseLocale( value );
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
}
