/*
 * Registers the Amazon S3 scheme with Commons VFS: it states the supported capabilities, parses
 * names with the shared S3 name parser and builds an S3FileSystem for each root name and option
 * set. Construction requires a VFSLib and passes two checks first, one on how the provider is
 * being added and one through the library's license manager.
 */
package com.lf.vfslib.s3;

import com.lf.commons.lang.JavaUtils;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.core.VFSLibSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.GenericFileName;

public final class S3FileProvider extends AbstractOriginatingFileProvider
{
	private VFSLib vfsLib = null;
	
	/**
	 * Shared with S3FileSystem.addCapabilities, so both report the same set; the collection is
	 * read-only.
	 */
	protected static final Collection<Capability> capabilities =
		Collections.unmodifiableCollection(
			Arrays.asList(new Capability[] 
			{	
				Capability.CREATE,
				Capability.DELETE,
				Capability.GET_LAST_MODIFIED,
				Capability.GET_TYPE,
				Capability.LIST_CHILDREN,
				Capability.RANDOM_ACCESS_READ,
				Capability.READ_CONTENT,
				Capability.RENAME,
				Capability.SET_LAST_MODIFIED_FILE,
				Capability.URI,
				Capability.WRITE_CONTENT
			}));
	
	/**
	 * Always fails, so the provider can only be built with a VFSLib.
	 */
	public S3FileProvider() throws InstantiationException
	{
		throw new InstantiationException("Do not use this constructor!");
	}
	
	public S3FileProvider(VFSLib vfslib)
	{
		super();
		
		if (vfslib == null) throw new NullPointerException();
		
		// Security - Ensure S3 Provider Is Only Used With The Appropriate Flag
		if (!JavaUtils.isMethodCalled(VFSLib.class, "addProviderAmazonS3")) 
		{	
			// Reached when JavaUtils.isMethodCalled does not report VFSLib's addProviderAmazonS3;
			// the message is logged as severe and thrown.
			VFSLibSettings.logMessage("VFSLIB-0025", Level.SEVERE);
			
			String msg = VFSLibSettings.getUserMessage("VFSLIB-0025");
			throw new IllegalArgumentException(msg);
		}
		// Security
		
		// Security - Ensure License Manager Has Validated
		try 
		{
			// Reads VFSLib's private licenseManager field and invokes its checkLicense(Object)
			// with this provider; any Throwable, from a missing member to the check's own failure,
			// becomes an IllegalStateException with its message.
			Field field = VFSLib.class.getDeclaredField("licenseManager");
			field.setAccessible(true);
			
			Object obj = field.get(vfslib);
			
			Method method = obj.getClass().getDeclaredMethod("checkLicense", Object.class);
			method.setAccessible(true);
			
			method.invoke(obj, this);
		}
		catch (Throwable ex)
		{
			throw new IllegalStateException(ex.getMessage());
		}

		vfsLib = vfslib;
		// Names are parsed only after both checks pass.
		setFileNameParser(S3FileNameParser.getSharedInstance());
	}
	
	@Override
	protected FileSystem doCreateFileSystem(FileName name, FileSystemOptions options) throws FileSystemException
	{
		// The cast relies on the name parser producing GenericFileName roots.
		GenericFileName rootName = (GenericFileName) name;
		
		// Init S3 Client (Check / Verify Accounts Here)
		S3ClientWrapper client = S3ClientWrapper.getS3ClientWrapper(rootName, options, vfsLib, this);
		
		// The wrapper is borrowed and returned at once, so the account is checked when the file
		// system is created; S3FileSystem borrows its own clients later.
		S3ClientWrapper.unlockS3ClientWrapper(client);
		
		// Return S3 File System
		return new S3FileSystem(rootName, options, vfsLib, this);
	}
	
	public FileSystemConfigBuilder getConfigBuilder()
	{
		return S3FileSystemConfigBuilder.getSharedInstance();
	}
	
	public Collection<Capability> getCapabilities()
	{
		return capabilities;
	}
}
