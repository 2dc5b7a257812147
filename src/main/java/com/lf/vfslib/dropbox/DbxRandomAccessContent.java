/*
 * Emulates random-access reads of a Dropbox file over the file object's sequential input stream.
 * Seek only moves the file pointer and drops any open stream; the next read through
 * getDataInputStream downloads again and skips to the pointer.
 */
package com.lf.vfslib.dropbox;

import com.lf.vfslib.core.VFSLibSettings;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.AbstractRandomAccessStreamContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * Random access read of a Dropbox file, emulated over sequential downloads; seeking closes the
 * stream and a later read downloads again and skips forward.
 */
public class DbxRandomAccessContent extends AbstractRandomAccessStreamContent {
    /**
     * Offset of the next byte to read; only the wrapping stream's reads advance it, so it survives
     * a reopen.
     */
    protected long filePointer = 0;
    protected DbxFileObject fileObject = null;
    
    protected DataInputStream dataInputStream = null;
    protected InputStream dbxInputStream = null;
    
    DbxRandomAccessContent(DbxFileObject fileobject, RandomAccessMode mode) {
        super(mode);
        
        if (fileobject == null)
            throw new NullPointerException();
        
        fileObject = fileobject;
    }
    
    public long getFilePointer() throws IOException {
        return filePointer;
    }

    public void seek(long pos) throws IOException {
        // Seeking to the current position keeps the open stream and avoids a new download.
        if (pos == filePointer)
            return;
        else if (pos < 0) {
            String text = VFSLibSettings.getUserText(DbxClientWrapper.class, "RANDOM_ACCESS_INVALID_POSITION_ERROR");
            throw new FileSystemException(text, new Object[] { pos });
        } else if (dataInputStream != null)
            close();
        
        // For example, seek(100) with a stream at 40 closes it, and the next read downloads again
        // and skips 100 bytes.
        filePointer = pos;
    }
    
    protected DataInputStream getDataInputStream() throws IOException {
        if (dataInputStream != null)
            return dataInputStream;

        // Each reopen downloads the file again and skips forward to the current file pointer.
        dbxInputStream = fileObject.getInputStream();
        // skipNBytes throws EOFException if the pointer lies past the end of the file.
        dbxInputStream.skipNBytes(filePointer);

        dataInputStream = new DataInputStream(new FilterInputStream(dbxInputStream) {
            public int read() throws IOException {
                int ret = super.read();
                // The pointer advances only by bytes actually read, so end of stream (-1) leaves
                // it unchanged.
                if (ret > -1)
                    filePointer++;
                
                return ret;
            }
            
            public int read(byte[] b, int off, int len) throws IOException {
                int ret = super.read(b, off, len);
                if (ret > -1)
                    filePointer += ret;
                
                return ret;
            }
            
            // Closing the data stream closes the whole content, so the next read opens a fresh
            // download.
            public void close() throws IOException {
                DbxRandomAccessContent.this.close();
            }
        });

        return dataInputStream;
    }

    public void close() throws IOException {
        if (dataInputStream != null) {
            dbxInputStream.close();
            
            // The field is cleared before oldstream.close() because that close calls back into
            // this method; the null check then stops the recursion.
            DataInputStream oldstream = dataInputStream;
            dataInputStream = null;
            
            oldstream.close();
            dbxInputStream = null;
        }
    }

    public long length() throws IOException {
        // Taken from the file object's size, so it needs no open stream.
        return fileObject.getContent().getSize();
    }
}
