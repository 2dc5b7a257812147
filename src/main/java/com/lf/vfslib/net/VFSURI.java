package com.lf.vfslib.net;

import com.lf.vfslib.core.VFSLibSettings;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * An URI of a virtual file system entry (<i>scheme://userinfo@host:port/path?query#fragment</i>),
 * with its parts decoded; the text form quotes them again.
 */
public class VFSURI
{
	/** The URI as VFS writes it: host, port and path may be missing, their characters raw or quoted */
	private static final Pattern SYNTAX = Pattern.compile(
		"([a-zA-Z][a-zA-Z0-9+.-]*):(?://(?:([^/?#]*)@)?(\\[[^\\]]*\\]|[^:/?#]*)(?::([^/?#]*))?)?([^?#]*)(?:\\?([^#]*))?(?:#(.*))?");

	/** The decoded parts; a missing part is null, a missing port -1 */
	protected String scheme, userinfo, host, path, query, fragment;
	protected int port = -1;

	/**
	 * Parses an URI.
	 *
	 * @throws URISyntaxException if the text is no valid URI
	 */
	public VFSURI(String uri) throws URISyntaxException
	{
		// Groups: 1 scheme, 2 userinfo, 3 host (a bracketed IPv6 literal or text up to ':', '/',
		// '?', '#'), 4 port, 5 path, 6 query, 7 fragment.
		Matcher matcher = SYNTAX.matcher(uri);
		// The port may be empty, which gives -1 below, but must hold only digits.
		if (!matcher.matches() || (matcher.group(4) != null && !matcher.group(4).matches("[0-9]*")))
			throw new URISyntaxException(uri, "Expected scheme://userinfo@host:port/path?query#fragment");

		String[] parts = new String[7];
		for (int i = 0; i < parts.length; i++)
		{
			// A '%' that starts no escape is a raw character of the part
			String part = matcher.group(i + 1);
			// '+' becomes %2B so URLDecoder keeps it instead of making a space; "100%+x" becomes
			// "100%25%2Bx" and decodes back to "100%+x".
			parts[i] = part == null ? null : URLDecoder.decode(
				part.replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25"), StandardCharsets.UTF_8);
		}
		scheme = parts[0];
		userinfo = parts[1];
		host = parts[2] == null || parts[2].isEmpty() ? null : parts[2];
		port = parts[3] == null || parts[3].isEmpty() ? -1 : Integer.parseInt(parts[3]);
		path = parts[4];
		query = parts[5];
		fragment = parts[6];
	}

	/**
	 * Builds an URI from its parts; null parts (and port -1) are left out.
	 *
	 * @throws URISyntaxException if the parts make no valid URI
	 */
	public VFSURI(String scheme, String userinfo, String host, int port, String path, String query, String fragment) throws URISyntaxException
	{
		if (scheme == null || scheme.isEmpty())
			throw new URISyntaxException(String.valueOf(path), "Expected scheme");

		this.scheme = scheme;
		this.userinfo = userinfo;
		this.host = host;
		this.port = port;
		this.path = path;
		this.query = query;
		this.fragment = fragment;
	}

	public String getScheme()
	{
		return scheme;
	}

	public String getUserInfo()
	{
		return userinfo;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getPath()
	{
		return path;
	}

	public String getQuery()
	{
		return query;
	}

	public String getFragment()
	{
		return fragment;
	}

	/**
	 * Resolves this URI with the network manager and returns the type of the entry.
	 *
	 * @throws FileSystemException if the entry cannot be resolved
	 */
	public FileType getFileType() throws FileSystemException
	{
		return VFSLibSettings.getManagerNetwork().resolveFile(toString()).getType();
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof VFSURI) && toString().equals(obj.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	/**
	 * @return the URI text: "scheme://" always, then the parts there are, each quoted where a
	 *         character of it would end it
	 */
	@Override
	public String toString()
	{
		// "//" is always written, even for a URI parsed without it.
		StringBuilder text = new StringBuilder(scheme).append("://");
		if (userinfo != null)
			text.append(UriParser.encode(userinfo, new char[] { ' ', '/', '?', '#', '@' })).append('@');
		if (host != null)
			text.append(host);
		if (port != -1)
			text.append(':').append(port);
		if (path != null)
			text.append(UriParser.encode(path, new char[] { ' ', '?', '#' }));
		if (query != null)
			text.append('?').append(UriParser.encode(query, new char[] { ' ', '#' }));
		if (fragment != null)
			text.append('#').append(UriParser.encode(fragment, new char[] { ' ' }));
		return text.toString();
	}
}
