/*
 * Provides random access reads over a Google Drive file by reopening the file's input stream and
 * skipping forward to the wanted position. seek only records the new position and closes any open
 * stream. The next getDataInputStream opens a fresh stream, discards filePointer bytes, then wraps
 * it so each read advances filePointer. close releases the wrapper and the drive stream together.
 */
package com.lf.vfslib.gdrive;

import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.dropbox.DbxClientWrapper;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.AbstractRandomAccessStreamContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * The RandomAccessContent for Google Drive Files.
 *
 */
public class GDriveRandomAccessContent extends AbstractRandomAccessStreamContent {

    /**
     * Current byte offset, set directly by seek and advanced by reads through the wrapper stream.
     */
    protected long filePointer = 0;
    protected GDriveFileObject fileObject = null;
    protected DataInputStream dataInputStream = null;
    protected InputStream driveInputStream = null;

    /**
     * Constructs a new RandomAccessContent.
     */
    GDriveRandomAccessContent(final GDriveFileObject fileobject, final RandomAccessMode mode) {
        super(mode);
        if (fileobject == null) {
            throw new NullPointerException();
        }
        this.fileObject = fileobject;
    }

    /**
     * Gets the current file pointer position.
     */
    @Override
    public long getFilePointer() throws IOException {
        return this.filePointer;
    }

    /**
     * Seeks to a new position in the file.
     */
    @Override
    public void seek(final long pos) throws IOException {
        // Seeking to the current position keeps an open stream, so sequential reads continue
        // without reopening.
        if (pos == this.filePointer) {
            return;
        }
        // Negative positions are rejected before anything is closed, so a failed seek keeps the
        // current stream and pointer.
        if (pos < 0L) {
            final String text = VFSLibSettings.getUserText(DbxClientWrapper.class, "RANDOM_ACCESS_INVALID_POSITION_ERROR");
            throw new FileSystemException(text, new Object[] { pos });
        }
        // Closing forces the next read to reopen from the start. For example, seek(100) after
        // reading 500 bytes reopens the file and discards 100 bytes.
        if (this.dataInputStream != null) {
            this.close();
        }
        this.filePointer = pos;
    }

    /**
     * Gets a DataInputStream from the file.
     */
    protected DataInputStream getDataInputStream() throws IOException {
        if (this.dataInputStream != null) {
            return this.dataInputStream;
        }
        this.driveInputStream = this.fileObject.getInputStream();
        try {
            // These raw reads go straight to the drive stream, not the counting wrapper, so the
            // skip does not advance filePointer a second time.
            for (int i = 0; i < this.filePointer; ++i) {
                this.driveInputStream.read();
            }
        } catch (IOException e) {
            // No data stream holds it yet, so close() would not reach it.
            this.driveInputStream.close();
            throw e;
        }
        // The wrapper adds only bytes actually returned. A -1 at end of stream leaves filePointer
        // unchanged.
        this.dataInputStream = new DataInputStream(new FilterInputStream(this.driveInputStream) {
            @Override
            public int read() throws IOException {
                final int ret = super.read();
                if (ret > -1) {
                    ++filePointer;
                }
                return ret;
            }

            @Override
            public int read(final byte[] b) throws IOException {
                final int ret = super.read(b);
                if (ret > -1) {
                    filePointer += ret;
                }
                return ret;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                final int ret = super.read(b, off, len);
                if (ret > -1) {
                    filePointer += ret;
                }
                return ret;
            }

            // Closing the DataInputStream goes through the outer close, so both streams and the
            // cached field are reset together.
            @Override
            public void close() throws IOException {
                GDriveRandomAccessContent.this.close();
            }
        });
        return this.dataInputStream;
    }

    /**
     * Closes the random access content.
     */
    @Override
    public void close() throws IOException {
        if (this.dataInputStream != null) {
            this.driveInputStream.close();
            final DataInputStream oldstream = this.dataInputStream;
            // The field is cleared before oldstream.close(), because that close calls back into
            // this method. The null check then ends the recursion.
            this.dataInputStream = null;
            oldstream.close();
            this.driveInputStream = null;
        }
    }
    
    /**
     * Gets the length of the file.
     */
    @Override
    public long length() throws IOException {
        // Size comes from the file's content, not from the stream position.
        return this.fileObject.getContent().getSize();
    }

}
