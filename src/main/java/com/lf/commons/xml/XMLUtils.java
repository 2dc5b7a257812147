package com.lf.commons.xml;

import com.lf.commons.lang.StringUtils;

import java.io.InputStream;

/**
 * Utility functions for reading or writing XML data.
 * 
 */
public final class XMLUtils 
{
	/**
	 * Reads up to 1024 bytes, resets, and returns the declared encoding or null. The stream must
	 * support mark. Any exception, including an empty stream, gives null.
	 */
	public static String getXMLEncoding(InputStream istream) 
	{
		if (istream == null)
			throw new NullPointerException();
	
		String encoding= null;
		try {
			int partlen = 1024;
			istream.mark(partlen);
			byte[] header = new byte[partlen];
			int read = istream.read(header, 0, header.length);
			istream.reset();
			// ISO-8859-1 maps each byte to one char, so ASCII declaration text survives whatever
			// the real encoding is.
			String start= new String(header, 0, read, "ISO-8859-1"); //$NON-NLS-1$
			
			encoding= XMLUtils.getXMLEncoding(start);

		} catch (Exception e) 
		{
		}
		return encoding;
	}
	
	/**
	 * Extracts XML encoding from provided string or returns <code>null</code> if this information cannot be found
	 * @param soapheader1024 a string containing (at least) the first 1 K of an XML string
	 */
	public static String getXMLEncoding(String soapheader1024)
	{
		if (soapheader1024 == null)
			throw new NullPointerException();

		try {
			// Example: encoding='UTF-8' yields UTF-8. Any exception here gives null.
			String token = StringUtils.extractFirst(soapheader1024, "(encoding=['\"][^'\"]*['\"])");
			return token.replaceFirst("(encoding=['\"])([^'\"]*)(['\"])", "$2");
		} catch (Exception e)
		{
		}

		return null;
	}
}
