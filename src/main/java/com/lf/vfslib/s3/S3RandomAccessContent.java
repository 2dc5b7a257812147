/*
 * Gives random read access to an S3 object over plain forward streams: a seek only records the
 * position, and the next read opens a fresh stream through the file object and skips up to that
 * position. A wrapper around the stream counts bytes read so getFilePointer follows reads, and
 * close releases the stream so the next read reopens it.
 */
package com.lf.vfslib.s3;

import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.dropbox.DbxClientWrapper;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.AbstractRandomAccessStreamContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

public class S3RandomAccessContent extends AbstractRandomAccessStreamContent 
{
	/**
	 * Byte offset of the next read; moved by seek and by reads through the wrapper.
	 */
	protected long filePointer = 0;
	protected S3FileObject fileObject = null;
	
	protected DataInputStream dataInputStream = null;
	protected InputStream s3InputStream = null;
	
	/**
	 * Package-private: built by S3FileObject.doGetRandomAccessContent.
	 */
	S3RandomAccessContent(S3FileObject fileobject, RandomAccessMode mode) 
	{
		super(mode);
		
		if (fileobject == null)
			throw new NullPointerException();
		
		fileObject = fileobject;
	}
	
	public long getFilePointer() throws IOException 
	{
		return filePointer;
	}

	public void seek(long pos) throws IOException 
	{
		// Seeking to the current offset keeps the open stream.
		if (pos == filePointer)
			return;
		else if (pos < 0)
		{
			String text = VFSLibSettings.getUserText(DbxClientWrapper.class, "RANDOM_ACCESS_INVALID_POSITION_ERROR");
			throw new FileSystemException(text, new Object[] { pos });
		}
		else if (dataInputStream != null)
			close();
		
		// Any other position discards the open stream, even when moving forward; the offset is
		// applied by the skip on the next read.
		filePointer = pos;
	}
	
	protected DataInputStream getDataInputStream() throws IOException 
	{	
		if (dataInputStream != null)
			return dataInputStream;

		s3InputStream = fileObject.getInputStream();
		
		// Skip Forward To The Current File Pointer
		try
		{
			// Example: after seek(100), a readInt first makes 100 single-byte reads, then reads 4
			// bytes, leaving filePointer at 104.
			for (int i = 0; i < filePointer; i++)
				s3InputStream.read();
		}
		catch (IOException e)
		{
			// No data stream holds it yet, so close() would not reach it.
			s3InputStream.close();
			throw e;
		}

		dataInputStream = new DataInputStream(new FilterInputStream(s3InputStream)
		{
			public int read() throws IOException
			{
				// Only a byte actually read moves the pointer; end of stream (-1) leaves it.
				int ret = super.read();
				if (ret > -1)
					filePointer++;
				
				return ret;
			}
			
			public int read(byte[] b) throws IOException
			{
				int ret = super.read(b);
				if (ret > -1)
					filePointer += ret;
				
				return ret;
			}
			
			public int read(byte[] b, int off, int len) throws IOException
			{
				int ret = super.read(b, off, len);
				if (ret > -1)
					filePointer += ret;
				
				return ret;
			}
			
			public void close() throws IOException
			{
				// Closing the data stream closes this content, so the next read reopens.
				S3RandomAccessContent.this.close();
			}
		});

		return dataInputStream;
	}

	public void close() throws IOException 
	{
		if (dataInputStream != null)
		{
			// Ends the fetch started in getInputStream.
			s3InputStream.close();
			
			// The field is cleared before closing the wrapper because the wrapper's close calls
			// back into this method, which then finds nothing open and returns.
			DataInputStream oldstream = dataInputStream;
			dataInputStream = null;
			
			oldstream.close();
			s3InputStream = null;
		}
	}

	public long length() throws IOException 
	{
		// Length comes from the object's metadata through doGetContentSize.
		return fileObject.getContent().getSize();
	}
}
