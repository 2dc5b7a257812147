package com.lf.vfslib.s3;

import org.apache.commons.vfs2.provider.FileNameParser;
import org.apache.commons.vfs2.provider.URLFileNameParser;

/**
 * <code>S3FileNameParser</code> is used to correctly parse directories of the
 * Amazon S3 Cloud Storage provider
 */
public class S3FileNameParser extends URLFileNameParser
{
	protected static S3FileNameParser sharedInstance = null;

	/** Default constructor with fixed default port (http) */
	public S3FileNameParser()
	{
		// Port 80 is assumed whenever the URI names no port.
		super(80);
	}

	/** Returns shared instance of S3FileNameParser */
	public static synchronized FileNameParser getSharedInstance()
	{
		// Created lazily; the synchronized method ensures concurrent callers share one instance.
		if (sharedInstance == null) {
			sharedInstance = new S3FileNameParser();
		}
		return sharedInstance;
	}
}
