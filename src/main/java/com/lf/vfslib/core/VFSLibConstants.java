package com.lf.vfslib.core;

import java.beans.Beans;

/**
 * Some VFSLib specific constants that are needed or useful in more than one package or class.
 * The values are not language dependant.
 * 
 */
public class VFSLibConstants 
{
	/**
	 * This constant is used by VFSLib implementations to let implementations know the length of an input stream.
	 * Especially useful when uploading known contents of a {@linkplain java.io.ByteArrayInputStream}.
	 */
	public static final String ATTR_CONTENT_LENGTH = "Content-Length";
	
	/**
	 * Holds constants only. The constructor throws unless Beans.isDesignTime() is true, so only a
	 * design-time bean builder can create an instance.
	 */
	public VFSLibConstants() throws InstantiationException
	{
		if(!Beans.isDesignTime())
			throw new InstantiationException("Do not use this constructor!");
	}
}
