package com.lf.vfslib.net;

import com.lf.vfslib.core.VFSLibSettings;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;

/**
 * An URI of a virtual file system entry (<i>scheme://userinfo@host:port/path?query#fragment</i>),
 * with its parts decoded; the text form quotes them again.
 */
public class VFSURI
{
	/** The parsed URI */
	protected URI uri;

	/**
	 * Parses an URI.
	 *
	 * @throws URISyntaxException if the text is no valid URI
	 */
	public VFSURI(String uri) throws URISyntaxException
	{
		this.uri = new URI(uri);
	}

	/**
	 * Builds an URI from its parts; null parts (and port -1) are left out.
	 *
	 * @throws URISyntaxException if the parts make no valid URI
	 */
	public VFSURI(String scheme, String userinfo, String host, int port, String path, String query, String fragment) throws URISyntaxException
	{
		this.uri = new URI(scheme, userinfo, host, port, path, query, fragment);
	}

	public String getScheme()
	{
		return uri.getScheme();
	}

	public String getUserInfo()
	{
		return uri.getUserInfo();
	}

	public String getHost()
	{
		return uri.getHost();
	}

	public int getPort()
	{
		return uri.getPort();
	}

	public String getPath()
	{
		return uri.getPath();
	}

	public String getQuery()
	{
		return uri.getQuery();
	}

	public String getFragment()
	{
		return uri.getFragment();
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
		return (obj instanceof VFSURI) && uri.equals(((VFSURI)obj).uri);
	}

	@Override
	public int hashCode()
	{
		return uri.hashCode();
	}

	/**
	 * @return the URI text
	 */
	@Override
	public String toString()
	{
		return uri.toString();
	}
}
