/*
 * Maps one key of an S3 bucket onto a Commons VFS file object: the key, kept in relPath, is either
 * a plain object or, when it ends with "/", a folder. Most operations first call statSelf, which
 * fetches the object's metadata or, failing that, looks in the parent's listing for a matching
 * folder prefix. They then work from the cached s3Object or relPath. Each request borrows a client
 * wrapper from the file system and gives it back in a finally block, except streams, which keep it
 * until they are closed. Writes run the upload on a background thread fed through a pipe.
 */
package com.lf.vfslib.s3;

import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.lf.commons.lang.JavaUtils;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.core.VFSLibConstants;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.dropbox.DbxClientWrapper;
import com.lf.vfslib.gdrive.GDriveClientWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.MonitorInputStream;
import org.apache.commons.vfs2.util.MonitorOutputStream;
import org.apache.commons.vfs2.util.RandomAccessMode;

public class S3FileObject extends AbstractFileObject<S3FileSystem> implements FileObject
{
	// >> General
	protected final S3FileSystem fileSystem;
	/**
	 * Key of this entry inside the bucket, decoded from the file name; a trailing "/" marks a
	 * folder, and the root starts as "" and becomes "/" after its first stat.
	 */
	protected String relPath = null;
	/**
	 * Set while super.refresh runs, so a refresh reached again from inside it returns at once
	 * instead of recursing.
	 */
	protected boolean inRefresh = false;
	// << General
	
	// >> Specific
	protected Bucket s3Bucket = null;
	/**
	 * Metadata from the last successful stat, with its content already closed; it stays null for
	 * folders and for keys that do not exist.
	 */
	protected S3Object s3Object = null;
	/**
	 * Attributes set through the VFS API, held only in this object; doGetOutputStream reads the
	 * content length from here.
	 */
	protected Map<String, Object> attributes = null;
	// << Specific
	
	public S3FileObject(AbstractFileName name, S3FileSystem filesystem) throws FileSystemException
	{
		super(name, filesystem);
		fileSystem = filesystem;
		
		relPath = UriParser.decode(filesystem.getRootName().getRelativeName(name));
		if (relPath.equals(".") || relPath.equals("/"))
			relPath = "";
		
		// The pattern is anchored at both ends, so only a path made wholly of slashes, such as
		// "//", is emptied here; a key like "a/b" keeps its form.
		relPath = relPath.replaceAll("^([/]+|[/]+)$", "");
	}

	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		
		// >> Finalize S3 File Object
		if (attributes != null)
			attributes.clear();
		// << Finalize S3 File Object
	}
	
	/**
	 * Builds, once, a bucket handle from the bucket-name option; a failure is ignored and leaves
	 * the handle null, so the next call tries again. The Bucket is only a local model holding the
	 * name, and no request reaches S3.
	 */
	private Bucket getS3Bucket()
	{
		if (s3Bucket == null)
		{
			try 
			{
				// Create Bucket For Client
				FileSystemOptions fsoptions = fileSystem.getFileSystemOptions();
				String name = S3FileSystemConfigBuilder.getSharedInstance().getBucketName(fsoptions);
				
				s3Bucket = new Bucket(name);
				
			}
			catch (Exception e) 
			{
				
			}
		}
			
		return s3Bucket;
	}
	
	protected void doDetach() throws Exception
	{
		
	}
	
	@Override
	public void refresh() throws FileSystemException
	{
		if (!inRefresh)
		{
			try 
			{
				inRefresh = true;
				
				super.refresh();
			}
			finally
			{
				inRefresh = false;
			}
		}
	}
	
	protected FileType doGetType() throws Exception
	{
		statSelf();
		
		// A trailing slash is enough to call it a folder: statSelf adds it for the root and for
		// keys found as common prefixes.
		if (relPath.endsWith("/"))
			return FileType.FOLDER;
		else if (s3Object != null) 
			return FileType.FILE;
		else 
		{
			// Neither an object nor a folder, so the entry does not exist.
			FileType type = FileType.IMAGINARY;
			Field field;
			
			// Uses Reflection To Force The Imaginary Type To Report Attributes
			try 
			{
				// The field belongs to the shared FileType.IMAGINARY constant, so the change holds
				// for every use of that constant in the JVM; a failure leaves the type as it was.
				field = type.getClass().getDeclaredField("hasAttrs");
				field.setAccessible(true);
				field.set(type, true);
			}
			catch (Exception e) 
			{
				
			}
				
			return type;
		}
	}
	
	protected void statSelf() throws Exception
	{
		// Called first so the s3Bucket field is filled in; the other methods read that field
		// directly and rely on this step.
		Bucket bucket = getS3Bucket();
		
		// A known object or a folder path returns at once without a request; onChange clears only
		// s3Object, so a folder stays a folder.
		if (s3Object != null || relPath.endsWith("/"))
			return;
		
		S3ClientWrapper client = fileSystem.getClient();
		try 
		{
			// The root has no key of its own; setting "/" makes doGetType and
			// doListChildrenResolved treat it as a folder.
			if (relPath.equals(""))
			{
				relPath = "/";
				s3Object = null;
			}
			else
			{
				s3Object = null;
				
				try 
				{
					s3Object = client.s3Client.getObject(bucket.getName(), relPath);
					// Only the metadata is kept: closing the content gives its connection back to
					// the client's pool.
					s3Object.close();
				}
				catch (Exception e) 
				{
					// Not An Object, Check Whether The Parent Lists It As A Folder
					ListObjectsRequest request = new ListObjectsRequest();
					request.setBucketName(bucket.getName());
					request.setDelimiter("/");
					
					// Example: "docs/2020" lists with parent prefix "docs/" and looks for the
					// common prefix "docs/2020/"; a top-level "docs" lists with prefix "" and
					// looks for "docs/".
					int pos = relPath.lastIndexOf('/');
					String parentpath = pos != -1 
						? relPath.substring(0, pos) + "/" : "";
					
					request.setPrefix(parentpath);
					
					String folderpath = relPath + "/";
					ObjectListing listing = listObjects(client, request);
					
					for (String folder: listing.getCommonPrefixes())
					{
						if (folder.equals(folderpath))
						{
							// The key gains its trailing slash here and keeps it, so the next stat
							// returns early.
							relPath = folderpath;
							s3Object = null;
							break;
						}
					}
				}
			}	
		}
		catch (Exception e) 
		{
			// Any failure is printed and leaves s3Object null, so unless relPath already ends with
			// "/" the entry reports as imaginary.
			e.printStackTrace();
			s3Object = null;
		}
		finally
		{
			fileSystem.putClient(client);
		}
	}
	
	/**
	 * Drops the cached metadata and fetches it again after VFS reports a change.
	 */
	protected void onChange() throws Exception
	{
		s3Object = null;
		statSelf();
	}
	
	@SuppressWarnings("resource")
	protected void doCreateFolder() throws Exception
	{
		statSelf();
		
		S3ClientWrapper client = fileSystem.getClient();
		try 
		{
			// A folder is stored as an empty object whose key ends with "/", e.g. "docs/2020/"; no
			// metadata is passed.
			String folder = relPath.endsWith("/") ? relPath : relPath + "/";
			PutObjectRequest request = new PutObjectRequest(
				s3Bucket.getName(), folder, new ByteArrayInputStream(new byte[0]), null);
			
			client.s3Client.putObject(request);
		}
		finally
		{
			fileSystem.putClient(client); 
		}
	}
	
	protected long doGetLastModifiedTime() throws Exception
	{
		statSelf();
		
		try
		{
			// A folder or missing key has no s3Object, so the null access lands in the catch and
			// becomes a FileSystemException.
			return s3Object.getObjectMetadata().getLastModified().getTime();
		}
		catch (Exception e)
		{
			throw new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class, "UNKNOWN_MOD_TIME_ERROR"));
		}
	}
	
	protected boolean doSetLastModifiedTime(long modtime) throws Exception
	{
		statSelf();
		
		
		try
		{
			// Changes only the metadata held in memory; no request is sent, so the value lasts
			// until the next stat replaces s3Object.
			s3Object.getObjectMetadata().setLastModified(new Date(modtime));
			return true;
		}
		catch (Exception e)
		{
			throw new FileSystemException(VFSLibSettings.getUserText(GDriveClientWrapper.class, "SET_MOD_TIME_ERROR"));
		}
	}
	
	protected void doDelete() throws Exception
	{
		statSelf();
		
		S3ClientWrapper client = fileSystem.getClient();
		try 
		{
			// For a folder relPath ends with "/", so only the key of that name is removed, not
			// keys beneath it.
			client.s3Client.deleteObject(s3Bucket.getName(), relPath);
		}
		finally
		{
			fileSystem.putClient(client); 
		}
	}
	
	protected void doRename(FileObject newfile) throws Exception
	{
		statSelf();
		
		S3ClientWrapper client = fileSystem.getClient();
		try 
		{
			// Only plain objects are renamed: the object is copied to the target's key and then
			// the source is deleted, in that order, so a failed copy leaves the source in place.
			FileType type = getType();
			if (!type.equals(FileType.FILE))
				throw new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class, "RENAME_ERROR"));
			
			// The target must be an S3FileObject; its relPath is used as the new key in the same
			// bucket.
			client.s3Client.copyObject(s3Bucket.getName(), relPath, s3Bucket.getName(), ((S3FileObject) newfile).relPath);
			client.s3Client.deleteObject(s3Bucket.getName(), relPath);
		}
		finally
		{
			fileSystem.putClient(client); 
		}
	}
	
	@SuppressWarnings("resource")
	protected FileObject[] doListChildrenResolved() throws Exception
	{
		FileObject[] array = null;
		
		// This client is held for the whole listing; statSelf below borrows and returns a second
		// one.
		S3ClientWrapper client = fileSystem.getClient();
		FileSystemManager fsmanager = getFileSystem().getFileSystemManager();
		
		statSelf();
		
		try 
		{
			ListObjectsRequest request = new ListObjectsRequest();
			request.setBucketName(s3Bucket.getName());
			request.setDelimiter("/");
			// The root lists with an empty prefix; any other folder's relPath already ends with
			// "/", so the "/" delimiter splits its direct children into common prefixes and object
			// summaries.
			request.setPrefix(relPath.equals("/") ? "" : relPath);
			
			ObjectListing listing = listObjects(client, request);
			List<String> folders = listing.getCommonPrefixes();
			
			int size = folders.size();
			array = new FileObject[size];
			for (int i = 0; i < size; i++) 
			{
				String folder = folders.get(i);
				
				// String.split drops the trailing empty part, so "docs/2020/" yields "2020", the
				// last segment.
				String list[] = folder.split("([/])");
				folder = list[list.length - 1];
				
				array[i] = fileSystem.resolveFile(fsmanager.resolveName(
					getName(), UriParser.encode(folder), NameScope.CHILD));
				
				// Marking the child as a folder up front lets its own stat return without a
				// request.
				if (!((S3FileObject) array[i]).relPath.endsWith("/"))
					((S3FileObject) array[i]).relPath += "/";
			}
			
			List<S3ObjectSummary> children = listing.getObjectSummaries();
			
			size = children.size();
			for (int i = 0; i < size; i++) 
			{
				S3ObjectSummary summary = children.get(i);
				// Skips the folder's own marker object, such as "docs/" written by doCreateFolder,
				// which the prefix listing also returns.
				if (!summary.getKey().equals(relPath))
				{
					String file = summary.getKey();
					
					String list[] = file.split("([/])");
					file = list[list.length - 1];
						
					FileObject fileobj = fileSystem.resolveFile(
						fsmanager.resolveName(getName(), UriParser.encode(file), NameScope.CHILD));
						
					// File children come after all folder children in the result.
					array = (FileObject[]) JavaUtils.addToArray(array, fileobj);
				}
			}
		}
		finally
		{
			fileSystem.putClient(client);
		}
		
		return array;
	}
	
	/** Lists every page of the request: the later pages' prefixes and objects join the first listing's. */
	private ObjectListing listObjects(S3ClientWrapper client, ListObjectsRequest request)
	{
		// listing is the first page and collects everything; page follows the continuation from
		// one batch to the next.
		ObjectListing listing = client.s3Client.listObjects(request), page = listing;
		while (page.isTruncated())
		{
			page = client.s3Client.listNextBatchOfObjects(page);
			listing.getCommonPrefixes().addAll(page.getCommonPrefixes());
			listing.getObjectSummaries().addAll(page.getObjectSummaries());
		}
		return listing;
	}
	
	protected String[] doListChildren() throws Exception
	{
		// Each name is the string form of a child from the resolved list.
		FileObject[] childs = doListChildrenResolved();
		String[] result = new String[childs.length];
		
		for (int i = 0; i < childs.length; i++) 
			result[i] = String.valueOf(childs[i]);
		
		return result;
	}
	
	protected long doGetContentSize() throws Exception 
	{
		statSelf();
		
		try 
		{
			// Content length from the stat's metadata; folders and missing keys have none and fail
			// with a FileSystemException.
			return s3Object.getObjectMetadata().getContentLength();
		}
		catch (Exception e)
		{
			throw new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class, "UNKNOWN_SIZE_ERROR"));
		}
	}
	
	protected RandomAccessContent doGetRandomAccessContent(RandomAccessMode mode) throws Exception
	{
		// Random access is built on repeated calls to getInputStream, so reading after a seek
		// costs a new fetch.
		return new S3RandomAccessContent(this, mode);
	}
	
	@SuppressWarnings("resource")
	protected InputStream doGetInputStream() throws Exception
	{
		// Fetch The File Object Data 
		statSelf();
		
		// Folders and missing keys have no content, so only a FILE can be read.
		if (!getType().hasContent())
		{
			String text = VFSLibSettings.getUserText(DbxClientWrapper.class, "READ_NOT_FILE_ERROR");
			throw new FileSystemException(text, getName());
		}
		
		// The client stays checked out for the life of the returned stream; S3InputStream.onClose
		// gives it back.
		S3ClientWrapper client = fileSystem.getClient();
		synchronized (fileSystem)
		{
			try 
			{
				// The stat closed its object's content, so every reader gets a freshly fetched
				// object and two streams never share one.
				S3ObjectInputStream istream = client.s3Client.getObject(s3Bucket.getName(), relPath).getObjectContent();
				
				return new S3InputStream(client, istream);
			}
			catch (Throwable e)
			{
				// No stream took the client, so it is given back here.
				fileSystem.putClient(client);
				throw e;
			}
		}
	}
	
	@SuppressWarnings("resource")
	protected OutputStream doGetOutputStream(boolean append) throws Exception
	{
		// Fetch The File Object Data 
		statSelf();
		
		S3ClientWrapper client = fileSystem.getClient();
		synchronized (fileSystem)
		{
			try 
			{
				PipedOutputStream postream = new PipedOutputStream();
				// The caller writes into postream while the upload thread reads pistream; Java
				// pipes need their two ends on different threads, and with a 4096-byte buffer the
				// writer blocks until the upload drains it.
				PipedInputStream pistream = new PipedInputStream(postream, 4096);
				
				ObjectMetadata metadata = null;
				
				try 
				{
					// Uses a content length set beforehand as an attribute: a value of 1024
					// becomes "1024" and a known length, while an unset attribute becomes "null",
					// which fails to parse and leaves metadata null.
					Long len = Long.parseLong(String.valueOf(super.getContent().getAttribute(VFSLibConstants.ATTR_CONTENT_LENGTH)));
					
					metadata = new ObjectMetadata();
					metadata.setContentLength(len);
				}
				catch (Exception e) 
				{
					
				}
				
				
				final PutObjectRequest request = new PutObjectRequest(
					s3Bucket.getName(), relPath, pistream, metadata);
				// Shared with the stream so an upload error reaches the writer's close.
				final Exception[] failure = new Exception[1];
				
				Thread thread = new Thread(new Runnable() 
				{
					@Override
					public void run()
					{
						try {
							client.s3Client.putObject(request);
						} 
						catch (Exception e) 
						{
							// Kept for the writer's close, which reports it.
							failure[0] = e;
						}
					}
				}, "[vfslib] Put Object Requester");
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
				
				// The stream owns the client and waits for the thread when it closes.
				return new S3OutputStream(client, postream, thread, failure);
			}
			catch (Throwable e)
			{
				throw e;
			}
		}
	}
	
	private class S3InputStream extends MonitorInputStream
	{
		@SuppressWarnings("unused")
		private S3ClientWrapper client = null;
		
		public S3InputStream(S3ClientWrapper client, InputStream in) 
		{
			super(in);

			this.client = client;
		}

		/**
		 * Runs when the stream closes, returning the client borrowed in doGetInputStream.
		 */
		protected void onClose() throws IOException 
		{
			// Release Reference Of S3 Client Wrapper
			fileSystem.putClient(client);
		}
	}
	
	private class S3OutputStream extends MonitorOutputStream
	{
		@SuppressWarnings("unused")
		private S3ClientWrapper client = null;
		private Thread requester = null;
		/**
		 * One-slot holder that the upload thread writes on failure.
		 */
		private Exception[] failure = null;
		
		public S3OutputStream(S3ClientWrapper client, OutputStream out, Thread requester, Exception[] failure) 
		{
			super(out);

			this.client = client;
			this.requester = requester;
			this.failure = failure;
		}

		protected void onClose() throws IOException 
		{
			try
			{
				// MonitorOutputStream closes the pipe's write end before calling onClose, so the
				// upload reads end of stream and can finish; join waits for it and makes its write
				// to failure visible here. An interrupt while waiting is ignored.
				requester.join();
			}
			catch (Exception e) 
			{
				
			}
			
			// Release Reference Of S3 Client Wrapper
			fileSystem.putClient(client);
			// A failed upload fails the close, so the writer does not take the file as stored.
			if (failure[0] != null)
				throw new FileSystemException(failure[0]);
		}
	}
	
	public VFSLib getVFSLib() 
	{
		return fileSystem.getVFSLib();
	}
	
	@Override
	protected Map<String, Object> doGetAttributes() throws Exception
	{
		// Creates the map on first use under this object's lock; the map lives only in this
		// object.
		synchronized (this) 
		{
			if (attributes == null)
				attributes = new HashMap<String, Object>(0);
			
			return attributes;
		}
	}
	
	@Override
	protected void doSetAttribute(String attrName, Object value) throws Exception
	{
		// Ensures the map exists before storing the value.
		doGetAttributes();
		
		attributes.put(attrName, value);
	}
}
