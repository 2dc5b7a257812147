/*
 * Stores a String array as one string by writing it into a nested Configuration, set to gzipped
 * compression and UTF-8, which the Configuration type handler from ConfigFactory then serializes.
 * deserialize undoes those steps in reverse order and reads the same key layout, so both methods
 * must change together.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.ConfigFactory;
import com.lf.commons.config.Configuration;
import com.lf.commons.config.TypeHandler;

public class StringArrayHandler implements TypeHandler {
	
	@Override
	public String getType() {
		return String[].class.getName();
	}
	
	@Override
	public String serialize( Object value ) throws IllegalArgumentException {
		try {
			// First write elements into a configuration
			Configuration config = new Configuration();
			config.setCompression( Configuration.COMPRESSION_GZIPPED );
			config.setEncoding( "UTF-8" );
			String[] array = (String[]) value;
			// COUNT sizes the array on read; a three-element array gives COUNT=3 and keys FIELD_1
			// to FIELD_3, numbered from one.
			config.setInt( "COUNT", array.length );
			for( int i = 0; i < array.length; i++ ) {
				config.setObject( "FIELD_" + (i + 1), array[i] );
			}
			
			// Then serialize the inner configuration
			TypeHandler typeHandler = ConfigFactory.createTypeHandler( Configuration.class );
			return typeHandler.serialize( config );
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public Object deserialize( String value ) throws IllegalArgumentException {
		try {
			// Deserialize the inner configuration
			TypeHandler typeHandler = ConfigFactory.createTypeHandler( Configuration.class );
			Configuration config = (Configuration) typeHandler.deserialize( value );
			
			// Then read elements from the inner configuration
			int count = config.getInt( "COUNT" );
			// A count of zero yields an empty array; a negative count makes the allocation throw,
			// which is rethrown as IllegalArgumentException.
			String[] result = new String[count];
			for( int i = 1; i <= count; i++ ) {
				// The index shifts back by one because the keys start at FIELD_1.
				result[i - 1] = (String) config.getObject( "FIELD_" + i, String.class );
			}
			return result;
		} catch( Exception e ) {
			throw new IllegalArgumentException();
		}
	}
}
