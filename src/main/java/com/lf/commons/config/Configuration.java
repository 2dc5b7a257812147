package com.lf.commons.config;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A typed configuration: each variable holds the text form of its value, made and read back by
 * the type handler of {@link ConfigFactory}.
 * <p>
 * Its stream form is a <i>variable=value</i> line each, lines starting with <i>#</i> being
 * comments; backslash, line breaks, <i>=</i> and <i>#</i> are escaped with a backslash. With
 * compression <i>GZIPPED</i> the stream is gzipped; reading takes either form.
 */
public class Configuration
{
	/** No compression */
	public static final String COMPRESSION_NONE = "NONE";

	/** Gzip compression */
	public static final String COMPRESSION_GZIPPED = "GZIPPED";

	/** The text forms by variable name */
	protected Hashtable<String, String> cache = new Hashtable<String, String>(0);

	/** The compression of the stream form */
	protected String compression = COMPRESSION_NONE;

	/** The character encoding of the stream form */
	protected String encoding = "UTF-8";

	public String getCompression()
	{
		return compression;
	}

	/**
	 * @param compression <i>NONE</i> or <i>GZIPPED</i>
	 */
	public void setCompression(String compression)
	{
		// A null compression is refused too, as neither check accepts it.
		if (!COMPRESSION_NONE.equals(compression) && !COMPRESSION_GZIPPED.equals(compression)) {
			throw new IllegalArgumentException("Unknown compression " + compression);
		}
		this.compression = compression;
	}

	public String getEncoding()
	{
		return encoding;
	}

	/**
	 * @param encoding a character set name supported by this Java runtime
	 */
	public void setEncoding(String encoding)
	{
		// Stores the canonical name, e.g. "utf8" becomes "UTF-8"; an unknown name throws here,
		// before any stream is read or written.
		this.encoding = Charset.forName(encoding).name();
	}

	/**
	 * @return the text forms by variable name (the live table)
	 */
	public Hashtable<String, String> getCache()
	{
		return cache;
	}

	/**
	 * Sets the text form of a variable.
	 */
	public void setVariable(String variable, String value)
	{
		cache.put(variable, value);
	}

	/**
	 * Stores a value through the type handler of its class; a null value removes the variable.
	 *
	 * @throws IllegalArgumentException if the type is not supported
	 */
	public void setObject(String variable, Object value)
	{
		if (value == null) {
			cache.remove(variable);
			return;
		}
		// The handler is chosen by the value's runtime class.
		TypeHandler handler = ConfigFactory.createTypeHandler(value.getClass());
		if (handler == null) {
			throw new IllegalArgumentException("Type " + value.getClass().getName() + " not supported");
		}
		cache.put(variable, handler.serialize(value));
	}

	/**
	 * Reads a value through the type handler of the given class.
	 *
	 * @throws IllegalArgumentException if the variable is missing or the type not supported
	 */
	public Object getObject(String variable, Class type)
	{
		return getObject(variable, type.getName());
	}

	/**
	 * Reads a value through the type handler of the given class name.
	 *
	 * @throws IllegalArgumentException if the variable is missing or the type not supported
	 */
	public Object getObject(String variable, String type)
	{
		String value = cache.get(variable);
		if (value == null) {
			throw new IllegalArgumentException("Variable " + variable + " not found");
		}
		TypeHandler handler = ConfigFactory.createTypeHandler(type);
		if (handler == null) {
			throw new IllegalArgumentException("Type " + type + " not supported");
		}
		return handler.deserialize(value);
	}

	/**
	 * Reads a value through the type handler of the given class.
	 *
	 * @return the value, or the fallback if it is missing or cannot be read
	 */
	public Object getObject(String variable, Class type, Object fallback)
	{
		// Any exception, whether a missing variable, an unsupported type or a failure in the
		// handler, gives the fallback.
		try {
			return getObject(variable, type);
		} catch (Exception e) {
			return fallback;
		}
	}

	public boolean isTypeSupported(Class type)
	{
		return ConfigFactory.createTypeHandler(type) != null;
	}

	public boolean contains(String variable)
	{
		return cache.containsKey(variable);
	}

	public void remove(String variable)
	{
		cache.remove(variable);
	}

	public boolean isEmpty()
	{
		return cache.isEmpty();
	}

	public void clear()
	{
		cache.clear();
	}

	/**
	 * @throws IllegalArgumentException if the variable is missing or no integer
	 */
	public int getInt(String variable)
	{
		return (Integer)getObject(variable, Integer.class);
	}

	public int getInt(String variable, int fallback)
	{
		// The int fallback is boxed to an Integer, so the cast also holds when the fallback is
		// returned.
		return (Integer)getObject(variable, Integer.class, fallback);
	}

	public void setInt(String variable, int value)
	{
		setObject(variable, value);
	}

	public boolean getBoolean(String variable, boolean fallback)
	{
		return (Boolean)getObject(variable, Boolean.class, fallback);
	}

	public void setBoolean(String variable, boolean value)
	{
		setObject(variable, value);
	}

	/**
	 * Reads variables from a plain or gzipped stream and adds them to this configuration. The
	 * stream is left open.
	 */
	public synchronized void read(InputStream istream) throws IOException
	{
		InputStream in = new BufferedInputStream(istream);
		// Two bytes are marked, so reset can hand them back to whichever reader follows.
		in.mark(2);
		// A gzip stream always opens with 0x1f 0x8b; if the first byte differs, the second is not
		// read.
		boolean gzipped = in.read() == 0x1f && in.read() == 0x8b;
		in.reset();
		if (gzipped) {
			in = new GZIPInputStream(in);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
		String line;
		while ((line = reader.readLine()) != null) {
			// Only a line whose very first character is # is a comment; blanks before the # make
			// it a normal line.
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			int pos = line.indexOf('=');
			// An = after an odd number of backslashes belongs to the name. E.g. in a\=b=c the
			// split falls at the second =, giving name a\=b before unescaping and value c.
			while (pos > 0 && isEscaped(line, pos)) {
				pos = line.indexOf('=', pos + 1);
			}
			// A line without an unescaped = is skipped.
			if (pos == -1) continue;
			// The name is trimmed but the value is kept as written, so leading blanks in a value
			// survive.
			cache.put(ConfigUtils.readConvert(line.substring(0, pos).trim()), ConfigUtils.readConvert(line.substring(pos + 1)));
		}
	}

	/**
	 * Writes all variables, sorted by name, in the compression and encoding set. The stream is
	 * left open.
	 */
	public synchronized void write(OutputStream ostream) throws IOException
	{
		// GZIPOutputStream writes its header when it is built, so it is built only when
		// compressing.
		GZIPOutputStream gzip = COMPRESSION_GZIPPED.equals(compression) ? new GZIPOutputStream(ostream) : null;
		Writer writer = new OutputStreamWriter(gzip != null ? gzip : ostream, encoding);
		// A sorted copy gives a stable line order and leaves the live table untouched while
		// writing.
		for (java.util.Map.Entry<String, String> entry : new TreeMap<String, String>(cache).entrySet()) {
			writer.write(escape(entry.getKey()) + '=' + escape(entry.getValue()) + '\n');
		}
		writer.flush();
		if (gzip != null) {
			// finish writes the gzip trailer without closing the caller's stream.
			gzip.finish();
		}
		ostream.flush();
	}

	/** True if the character at pos follows an odd number of backslashes */
	private static boolean isEscaped(String line, int pos)
	{
		int count = 0;
		while (pos - count - 1 >= 0 && line.charAt(pos - count - 1) == '\\') count++;
		return count % 2 == 1;
	}

	private static String escape(String text)
	{
		// Backslashes are doubled first; doubling them later would also double those the other
		// replacements add.
		return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")
				.replace("=", "\\=").replace("#", "\\#");
	}
}
