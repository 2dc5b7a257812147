/*
 * Stores a Class by its name and loads it back by that name.
 */
package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

/**
 * The Class ClassHandler.
 */
public class ClassHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return Class.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			// getName gives JVM names, such as "[B" for byte[], which Class.forName accepts again.
			return ((Class)value).getName();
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
			// Class.forName uses this class's loader, so a class visible only to another loader,
			// or a primitive name such as "int", throws and is reported as
			// IllegalArgumentException; null goes straight to the throw below.
			if (value != null) {
				return Class.forName(value);
			}
		} catch (Exception e) {}
		throw new IllegalArgumentException();
	}

}
