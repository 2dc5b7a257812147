package com.lf.commons.config;

/**
 * The Interface TypeHandler.
 */
public interface TypeHandler {
	
	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public abstract String getType();
	
	/**
	 * Serialize the object.
	 *
	 * @param value the value object
	 * @return the string serialized object
	 * @throws IllegalArgumentException the illegal argument exception
	 */
	public abstract String serialize(Object value) throws IllegalArgumentException;
	
	/**
	 * Deserialize the object.
	 *
	 * @param value the value (string representation of the object)
	 * @return the object
	 * @throws IllegalArgumentException the illegal argument exception
	 */
	public abstract Object deserialize(String value) throws IllegalArgumentException;
	
}
