package com.lf.commons.config.handler;

import com.lf.commons.config.TypeHandler;

import java.awt.Color;

/**
 * The Class ColorHandler.
 */
public class ColorHandler implements TypeHandler {
	
	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#getType()
	 */
	@Override
	public String getType() {
		return Color.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.lf.commons.config.TypeHandler#serialize(java.lang.Object)
	 */
	@Override
	public String serialize(Object value) throws IllegalArgumentException {
		try {
			Color colvalue = (Color)value;
			// getRGB packs alpha in the top byte, so opaque colours give negative numbers, for
			// example white gives -1.
			return Integer.toString(colvalue.getRGB());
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
			// hasalpha keeps the alpha byte that getRGB wrote.
			return new Color(Integer.parseInt(value), true);
		} catch(Exception e) {
			throw new IllegalArgumentException();
		}
	}

}
