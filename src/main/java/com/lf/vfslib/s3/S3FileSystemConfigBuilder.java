/*
 * Stores and reads the S3 settings carried in a FileSystemOptions: account display name, access
 * key ID, secret key, bucket name and a bucket-URI flag. Each setting is a parameter keyed by a
 * constant built from this class's name, and S3FileObject reads the bucket name through the shared
 * instance.
 */
package com.lf.vfslib.s3;

import com.lf.commons.i18n.Localize;
import com.lf.vfslib.VFSLib;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

public class S3FileSystemConfigBuilder extends FileSystemConfigBuilder
{	
	/**
	 * Created on first use by getSharedInstance, without a VFSLib.
	 */
	protected static S3FileSystemConfigBuilder sharedInstance;
	
	/**
	 * Keys are the class's full name plus a suffix, which keeps them apart from other builders'
	 * parameters in the same options.
	 */
	public static final String DISPLAY_NAME = S3FileSystemConfigBuilder.class.getName() + ".DISPLAY_NAME";
	public static final String ACCESS_KEY_ID = S3FileSystemConfigBuilder.class.getName() + ".ACCESS_KEY_ID";
	public static final String SECRET_KEY = S3FileSystemConfigBuilder.class.getName() + ".SECRET_KEY";
	
	public static final String BUCKET_NAME = S3FileSystemConfigBuilder.class.getName() + ".BUCKET_NAME";
	public static final String BUCKET_URI = S3FileSystemConfigBuilder.class.getName() + ".BUCKET_URI";
	
	protected VFSLib vfsLib = null;
	
	@Localize({})
	public S3FileSystemConfigBuilder()
	{
		this(null);
	}
	
	public S3FileSystemConfigBuilder(VFSLib vfslib)
	{
		// Prefix passed to the VFS base class for this builder's settings.
		super("s3.");
		
		// Falls back to the library's shared instance when none is given.
		vfsLib = vfslib != null 
			? vfslib : VFSLib.getSharedInstance();
	}
	
	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized S3FileSystemConfigBuilder getSharedInstance()
	{
		if (sharedInstance == null)
			sharedInstance = new S3FileSystemConfigBuilder();
		
		return sharedInstance;
	}
	
	protected Class<? extends FileSystem> getConfigClass()
	{
		// Ties these options to S3FileSystem, so VFS files them under that file system class.
		return S3FileSystem.class;
	}

	
	// >> Display Name
	public void setAccountDisplayName(FileSystemOptions options, String name)
	{
		super.setParam(options, DISPLAY_NAME, name);	
	}
	
	public String getAccountDisplayName(FileSystemOptions options)
	{
		return super.getParam(options, DISPLAY_NAME);
	}
	// << Display Name
	
	// >> Access Key ID
	public void setAccessKeyID(FileSystemOptions options, String accessKeyID)
	{
		super.setParam(options, ACCESS_KEY_ID, accessKeyID);	
	}
	
	public String getAccessKeyID(FileSystemOptions options)
	{
		return super.getParam(options, ACCESS_KEY_ID);
	}
	// << Access Key ID
	
	// >> Secret Key
	public void setSecretKey(FileSystemOptions options, String secretKey)
	{
		super.setParam(options, SECRET_KEY, secretKey);	
	}
	
	public String getSecretKey(FileSystemOptions options)
	{
		return super.getParam(options, SECRET_KEY);
	}
	// << Secret Key
	
	// >> Bucket Name
	public void setBucketName(FileSystemOptions options, String name)
	{
		super.setParam(options, BUCKET_NAME, name);	
	}
	
	public String getBucketName(FileSystemOptions options)
	{
		// Returns null when the bucket name was never set.
		return super.getParam(options, BUCKET_NAME);
	}
	// << Bucket Name
	
	// >> Bucket URI
	public void setUseBucketURI(FileSystemOptions options, Boolean enable)
	{
		super.setParam(options, BUCKET_URI, enable);	
	}

	public Boolean getUseBucketURI(FileSystemOptions options)
	{
		// Returns null, not false, when the flag was never set.
		return super.getParam(options, BUCKET_URI);
	}
	// << Bucket URI
}
