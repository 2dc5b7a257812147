package com.lf.vfslib.s3;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.lf.commons.i18n.Localize;
import com.lf.vfslib.VFSLib;

import java.beans.Beans;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * <code>S3ClientFactory</code> is a class that creates
 * <code>AmazonS3Client</code> objects from AWS credentials.
 */
public class S3ClientFactory
{
	/** <b>Design-Time ONLY</b> constructor that activates Localize Editor */
	@Localize({})
	public S3ClientFactory( ) throws InstantiationException
	{
		// Outside design time this constructor always throws, so runtime code must use the static
		// factory.
		if (!Beans.isDesignTime()) {
			throw new InstantiationException("Do not use this constructor!");
		}
	}

	/* Hidden factory */
	public static AmazonS3Client createClient(final GenericFileName root, final FileSystemOptions options, final BasicAWSCredentials credentials, final VFSLib vfslib) throws FileSystemException
	{
		// The client is built from the credentials alone. No request is sent here.
		return new AmazonS3Client(credentials);
	}

}
