/*
 * Writes a Character as a one-character string and reads the first character back.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

/**
 * The Class CharacterHandler.
 */
public class CharacterHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return Character.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			Character charobj = (Character)value;
			// A null or non-Character value fails and is reported as IllegalArgumentException.
			return charobj.toString();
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
			// Only the first char is kept, so "abc" gives 'a'. An empty string throws
			// StringIndexOutOfBoundsException and null throws NullPointerException, both turned
			// into IllegalArgumentException.
			return value.charAt(0);
		} catch(Exception e) {
			throw new IllegalArgumentException();
		}
	}

}
