package com.lf.commons.web.msg;

import com.lf.commons.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;

/**
 * This is an abstract representation of a XML document which can be read from a stream.
 * 
 */
public abstract class XMLMessage 
{
	/** 
	 * The document created by the SAX parser.
	 * This variable is NULL if no information could be read.
	 */
	protected Document document = null;
	
	/**
	 * A URL pointing to the location of the document type definition.
	 */
	protected URL dtd = null;
	
	/** 
	 * The document name, which is the root element of the document. This variable cannot be null. 
	 */
	protected String docname = null;
	
	/**
	 * The format which is used to format the document.
	 */
	protected Format format = Format.getPrettyFormat();
	
	/**
	 * Encoding from the XML declaration. read sets it only when the stream supports mark;
	 * otherwise, or if no declaration is found, it stays null.
	 */
	protected String encoding = null;
	
	/**
	 * Both arguments are required. A null dtd or docname throws NullPointerException before any
	 * field is assigned.
	 */
	public XMLMessage(URL dtd, String docname)
	{
		super();
		if(dtd==null) throw new NullPointerException("DTD must be specified");
		if(docname==null) throw new NullPointerException("Document root name must be specified");
		this.dtd = dtd;
		this.docname = docname;
	}
	
	/**
	 * Parses without validation and without loading external DTDs or entities. A JDOM parse error
	 * returns false; I/O errors propagate; a null stream throws.
	 */
	public boolean read(InputStream istream) throws IOException
	{
		if(istream==null) throw new NullPointerException();
		try {
			if(istream.markSupported())
			{
				try {
					// Marks the start so the parser still sees the whole document after the
					// encoding probe has read the header.
					istream.mark(Integer.MAX_VALUE);
					encoding = XMLUtils.getXMLEncoding(istream);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally {
					// Runs even when the probe fails, so parsing always begins at the marked
					// start.
					istream.reset();	
				}
			}
			SAXBuilder builder = new SAXBuilder(false);
			builder.setFeature("http://xml.org/sax/features/validation", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Assigned only on success. After a parse error the previous document is kept.
			document = builder.build(istream);
			return true;
		} catch (JDOMException e) {
			e.printStackTrace();
			return false;
		}
	}
	
}
