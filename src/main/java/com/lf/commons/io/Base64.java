package com.lf.commons.io;

/**
 * Base64 encoding of binary data, as the configuration handlers store it.
 */
public class Base64
{
	/**
	 * Encodes binary data without line breaks.
	 */
	public static byte[] encodeBase64(byte[] data)
	{
		// The basic encoder pads with = and adds no line breaks; decodeBase64 reads this back.
		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * Decodes Base64 data; line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decodeBase64(byte[] data)
	{
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
