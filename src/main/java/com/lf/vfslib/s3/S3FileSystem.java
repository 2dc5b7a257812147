/*
 * Holds one S3 root and its options and lends S3 client wrappers to its file objects: getClient
 * borrows one built from the root name, options, library and provider, and putClient gives it
 * back. Each borrow in S3FileObject is matched by a putClient, in a finally block or when a stream
 * closes.
 */
package com.lf.vfslib.s3;

import com.lf.vfslib.VFSLib;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;

public class S3FileSystem extends AbstractFileSystem implements FileSystem
{	
	protected VFSLib vfsLib = null;
	protected S3FileProvider provider = null;
	
	protected S3FileSystem(GenericFileName rootName, FileSystemOptions options, 
		VFSLib vfslib, S3FileProvider provider)
	{
		// No parent layer: an S3 root is not nested in another file.
		super(rootName, null, options);
		
		// Falls back to the library's shared instance when none is given.
		vfsLib = vfslib != null 
			? vfslib : VFSLib.getSharedInstance();
		
		this.provider = provider;
	}
	
	protected S3ClientWrapper getClient() throws IOException
	{
		return S3ClientWrapper.getS3ClientWrapper(
			(GenericFileName) getRoot().getName(), 
				getFileSystemOptions(), vfsLib, provider);
	}	
	
	protected void putClient(S3ClientWrapper client)
	{
		S3ClientWrapper.unlockS3ClientWrapper(client);
	}
	
	protected void addCapabilities(Collection<Capability> caps)
	{
		caps.addAll(S3FileProvider.capabilities);
	}

	protected FileObject createFile(AbstractFileName name) throws FileSystemException
	{
		return new S3FileObject(name, this);
	}

	@Override
	public double getLastModTimeAccuracy()
	{
		// Milliseconds: modification times are treated as accurate to one second.
		return 1000;
	}
	
	public VFSLib getVFSLib()
	{
		return vfsLib;
	}
}
