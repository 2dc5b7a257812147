package com.lf.vfslib.s3;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.lf.commons.i18n.Localize;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.net.ClientPool;
import com.lf.vfslib.net.ClientWrapper;

import java.beans.Beans;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * <code>S3ClientWrapper</code> is a wrapper that contains one
 * <code>AmazonS3Client</code> object.
 */
public class S3ClientWrapper implements ClientWrapper
{
	protected GenericFileName root = null;
	protected FileSystemOptions fileSystemOptions = null;
	protected VFSLib vfsLib = null;
	protected S3FileProvider provider = null;
	protected AmazonS3Client s3Client = null;


	/** <b>Design-Time ONLY</b> constructor that activates Localize Editor */
	@Localize(
		{
			@Localize.Variable(name = "CONNECT_ERROR", value = "Could not connect to Amazon S3 server at %server%")
		}
	)
	public S3ClientWrapper( ) throws InstantiationException
	{
		// Outside design time this always throws. Runtime instances come from the package-private
		// constructor via getS3ClientWrapper.
		if (!Beans.isDesignTime()) {
			throw new InstantiationException("Do not use this constructor!");
		}
	}

	/** Hidden constructor */
	S3ClientWrapper(final GenericFileName root, final FileSystemOptions options, VFSLib vfslib, final S3FileProvider provider) throws FileSystemException
	{
		this.root = root;
		fileSystemOptions = options;
		// A null library falls back to the shared instance, as in getS3ClientWrapper.
		vfsLib = (vfslib != null)? vfslib : VFSLib.getSharedInstance();
		this.provider = provider;
		// Connects at once, so bad credentials or an unreachable bucket throw from construction.
		createClient();
	}

	/** Creates a new S3 client and connects it */
	protected void createClient() throws FileSystemException
	{
		try {
			S3FileSystemConfigBuilder builder = S3FileSystemConfigBuilder.getSharedInstance();
			String accesskeyid = builder.getAccessKeyID( fileSystemOptions );
			String secretkey = builder.getSecretKey( fileSystemOptions );
			BasicAWSCredentials credentials = new BasicAWSCredentials(accesskeyid, secretkey);
			s3Client = S3ClientFactory.createClient(root, fileSystemOptions, credentials, vfsLib);
			//-- Try to read from root ... just test
			String bucket =	builder.getBucketName( fileSystemOptions );
			// Fetching the empty key of the configured bucket serves as a connection test, closed
			// so that it holds no pooled connection. Any exception becomes FileSystemException
			// with the localised CONNECT_ERROR text.
			s3Client.getObject(bucket, "").close();
		} catch (Exception exc) {
			String text = VFSLibSettings.getUserText(S3ClientWrapper.class, "CONNECT_ERROR");
			// "%server%" in the localised text is replaced by the root name's string form.
			throw new FileSystemException(text.replace("%server%", String.valueOf(root)), root, exc);
		}
	}

	/** Returns s3 client wrapped in this object */
	protected AmazonS3Client getClient()
	{
		return s3Client;
	}


	/** Disconnects only this client object; the S3 client needs no closing. */
	@Override
	public boolean disconnectClient()
	{
		// Always reports success, since there is nothing to release.
		return true;
	}

	/** Returns the exact unique URL ID */
	@Override
	public String getURLID()
	{
		// This ID is the pool key, so it must stay equal to getClientURLID for the same root and
		// options.
		return toString();
	}

	/**
	 * Static method that initializes a S3 client. Before attempting to
	 * create a new <code>S3Client</code> instance this thread looks for an
	 * empty client found in the cache.
	 *
	 * The caller of this method is responsible of removing
	 * the return client fully to be a temporary field!
	 *
	 * @param root					the root URI of the file system
	 * @param options				config file to be used
	 * @param vfslib				library with localized text
	 * @param provider				current VFS provider to be used during creation
	 */
	public static S3ClientWrapper getS3ClientWrapper(final GenericFileName root, final FileSystemOptions options, VFSLib vfslib, final S3FileProvider provider) throws FileSystemException
	{
		if (vfslib == null) {
			vfslib = VFSLib.getSharedInstance();
		}

		ClientPool pool = ClientPool.getSharedInstance();

		try {
			//-- Search only by ID!
			ClientWrapper recycled = pool.getFreeClient(getClientURLID(root, options, vfslib));
			if (recycled != null) {
				return (S3ClientWrapper)recycled;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		// The new wrapper connects before it is pooled, so a failed connection never enters the
		// pool. Callers release it with unlockS3ClientWrapper.
		S3ClientWrapper wrapper = new S3ClientWrapper(root, options, vfslib, provider);
		//-- Add new client to the cache of clients (locked!)
		pool.addClient(wrapper);
		return wrapper;
	}

	/** Unlocks a client wrapper */
	public static void unlockS3ClientWrapper(final S3ClientWrapper wrapper)
	{
		ClientPool.getSharedInstance().unlockClient(wrapper);
	}

	/** Returns exact URL ID */
	@Override
	public String toString()
	{
		return getClientURLID(root, fileSystemOptions, vfsLib);
	}

	/** Returns filesystem-specific client ID */
	public static String getClientURLID(final GenericFileName root, final FileSystemOptions options, VFSLib vfslib)
	{
		if (vfslib == null) {
			vfslib = VFSLib.getSharedInstance();
		}
		// A missing display name becomes "anonymous". Example: host "myhost" with no display name
		// and no keys gives "<S3 scheme>://anonymous@myhost".
		S3FileSystemConfigBuilder builder = S3FileSystemConfigBuilder.getSharedInstance();
		String username = builder.getAccountDisplayName(options);
		if( username == null ) {
			username = "anonymous";
		}
		// A digest of the keys tells accounts apart, so a pooled client is never handed to other
		// keys; the keys themselves stay out of the ID, which is logged.
		String accesskeyid = builder.getAccessKeyID(options), secretkey = builder.getSecretKey(options);
		if( accesskeyid != null || secretkey != null ) {
			username += ':' + UUID.nameUUIDFromBytes((accesskeyid + ':' + secretkey).getBytes(StandardCharsets.UTF_8)).toString();
		}
		return vfslib.getSchemeAmazonS3() + "://" + username + '@' + root.getHostName();
	}
}
