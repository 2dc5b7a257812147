package com.lf.vfslib.dropbox;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxEntry;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxWriteMode;
import com.lf.commons.config.ConfigUtils;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.core.VFSLibSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.MonitorInputStream;
import org.apache.commons.vfs2.util.MonitorOutputStream;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * VFS file object backed by one entry of the Dropbox account; relPath is the entry's Dropbox
 * path, "/" for the root.
 */
public class DbxFileObject extends AbstractFileObject<DbxFileSystem> implements FileObject {
    // >> General
    protected final DbxFileSystem fileSystem;
    protected String relPath = null;
    // << General
    
    // >> Specific
    protected DbxEntry dbxEntry = null;
    /**
     * Built lazily from dbxEntry and cleared whenever dbxEntry is cleared.
     */
    protected Map<String, Object> attributes = null;
    // << Specific
    
    public DbxFileObject(AbstractFileName name, DbxFileSystem filesystem) throws FileSystemException {
        super(name, filesystem);
        fileSystem = filesystem;
        
        // Path relative to the file system root, decoded; the root itself is "." and becomes "/",
        // every other path gets the leading "/" that Dropbox paths need.
        relPath = UriParser.decode(filesystem.getRootName().getRelativeName(name));
        if (relPath.equals("."))
            relPath = "";
        
        // Leading slashes are stripped before one is added, so "a/b" and "//a/b" both become
        // "/a/b", and the root becomes "/".
        relPath = "/" + relPath.replaceAll("^[/]+", "");
    }
    
    protected void doDetach() throws Exception {
        // A refresh fetches the metadata again.
        dbxEntry = null;
        attributes = null;
    }
    
    protected FileType doGetType() throws Exception {
        statSelf();
        
        // No entry means the path does not exist yet; such an object can still be created or
        // written.
        if (dbxEntry == null)
            return FileType.IMAGINARY;
        else if (dbxEntry.isFolder())
            return FileType.FOLDER;
        else
            return FileType.FILE;
    }
    
    /**
     * Fetches the metadata of relPath, or leaves dbxEntry null if there is no such entry.
     * Returns early once fetched, so onChange must clear dbxEntry to force a fresh lookup.
     */
    protected void statSelf() throws Exception {
        if (dbxEntry != null)
            return;
        
        DbxClientWrapper client = fileSystem.getClient();
        try {
            // getMetadata answers null for a missing entry, so only server failures throw.
            dbxEntry = client.getClient().getMetadata(relPath);
        } finally {
            // Each getClient must be matched by putClient, or the wrapper stays locked.
            fileSystem.putClient(client);
        }
    }
    
    /**
     * attributes are dropped together with dbxEntry, so doGetAttributes rebuilds them from the
     * newly fetched entry.
     */
    protected void onChange() throws Exception {
        dbxEntry = null;
        attributes = null;
        statSelf();
    }
    
    protected void doCreateFolder() throws Exception {
        // The client is returned in finally, even if the folder cannot be created.
        DbxClientWrapper client = fileSystem.getClient();
        try {
            client.getClient().createFolder(relPath);
        } finally {
            fileSystem.putClient(client); 
        }
    }
    
    protected long doGetLastModifiedTime() throws Exception {
        statSelf();
        
        // A missing entry leaves dbxEntry null, and the resulting exception ends in the same
        // error.
        try {
            // Dropbox keeps modification times for files only, so folders end up in the error.
            return dbxEntry.asFile().lastModified.getTime();
        } catch (Exception e) {
            throw new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class, "UNKNOWN_MOD_TIME_ERROR"));
        }
    }
    
    protected void doDelete() throws Exception {
        DbxClientWrapper client = fileSystem.getClient();
        try {
            // Deletes a folder together with everything below it.
            client.getClient().delete(relPath);
        } finally {
            fileSystem.putClient(client); 
        }
    }
    
    protected void doRename(FileObject newfile) throws Exception {
        statSelf();
        
        // Only existing files and folders can be moved; an imaginary object is refused before any
        // request is sent.
        FileType type = getType();
        if (!type.equals(FileType.FILE) && !type.equals(FileType.FOLDER))
            throw new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class, "RENAME_ERROR"));
        
        // newfile must be a DbxFileObject, because its relPath is the target of the move.
        DbxClientWrapper client = fileSystem.getClient();
        try {
            // A folder moves with everything below it.
            client.getClient().move(relPath, ((DbxFileObject) newfile).relPath);
        } finally {
            fileSystem.putClient(client); 
        }
    }
    
    protected FileObject[] doListChildrenResolved() throws Exception {
        FileObject[] array = null;
        
        DbxClientWrapper client = fileSystem.getClient();
        FileSystemManager fsmanager = getFileSystem().getFileSystemManager();
        
        try {
            // One request lists the folder together with each child's metadata.
            List<DbxEntry> children = client.getClient().getMetadataWithChildren(relPath).children;
            
            int size = children.size();
            array = new FileObject[size];
            for (int i = 0; i < size; i++) {
                DbxEntry child = children.get(i);
                
                // Names are URI-encoded before they are resolved, so characters such as spaces or
                // # stay part of the child's name.
                array[i] = fileSystem.resolveFile(fsmanager.resolveName(
                    getName(), UriParser.encode(child.name), NameScope.CHILD));
                
                // The listing already holds each child's metadata, so it is not fetched again.
                ((DbxFileObject) array[i]).dbxEntry = child;
            }
        } finally {
            fileSystem.putClient(client);
        }
        
        return array;
    }
    
    protected String[] doListChildren() throws Exception {
        // Builds on doListChildrenResolved, so it costs the same single listing request.
        FileObject[] childs = doListChildrenResolved();
        String[] result = new String[childs.length];
        
        for (int i = 0; i < childs.length; i++) 
            result[i] = childs[i].getName().getBaseName();
        
        return result;
    }
    
    protected long doGetContentSize() throws Exception {
        statSelf();
        
        try {
            // Folders have no byte count, and a missing entry leaves dbxEntry null; both end in
            // the error below.
            return dbxEntry.asFile().numBytes;
        } catch (Exception e) {
            throw new FileSystemException(VFSLibSettings.getUserText(DbxClientWrapper.class, "UNKNOWN_SIZE_ERROR"));
        }
    }
    
    protected RandomAccessContent doGetRandomAccessContent(RandomAccessMode mode) throws Exception {
        // Each call gets a new content object with its own file pointer, starting at 0.
        return new DbxRandomAccessContent(this, mode);
    }
    
    @SuppressWarnings("resource")
    protected InputStream doGetInputStream() throws Exception {
        // Fetch The File Object Data 
        statSelf();
        
        // Folders and missing entries are refused before a client is taken from the pool.
        if (!getType().hasContent()) {
            String text = VFSLibSettings.getUserText(DbxClientWrapper.class, "READ_NOT_FILE_ERROR");
            throw new FileSystemException(text, getName());
        }
        
        DbxClientWrapper client = fileSystem.getClient();
        try {
            DbxClient.Downloader downloader = client.getClient().startGetFile(relPath, null);
            
            // The wrapped stream returns the client on close, so the client stays locked until the
            // caller closes it.
            return new DbxInputStream(client, downloader.body);
        } catch (Exception e) {
            // No stream exists yet to return the client on close, so a failure returns it here.
            fileSystem.putClient(client);
            throw e;
        }
    }
    
    @SuppressWarnings("resource")
    protected OutputStream doGetOutputStream(boolean append) throws Exception {
        DbxClientWrapper client = fileSystem.getClient();
        try {
            // Uploads go in chunks of the configured size; without one the SDK's own chunk size is
            // used. The size is not known in advance (-1), and an existing file is overwritten.
            Integer chunksize = DbxFileSystemConfigBuilder.getSharedInstance().getChunkSize(fileSystem.getFileSystemOptions());
            DbxClient.Uploader uploader = chunksize != null
                ? client.getClient().startUploadFileChunked(chunksize, relPath, DbxWriteMode.force(), -1)
                : client.getClient().startUploadFileChunked(relPath, DbxWriteMode.force(), -1);
            
            return new DbxOutputStream(client, uploader);
        } catch (Exception e) {
            // No stream exists yet to return the client on close, so a failure returns it here.
            fileSystem.putClient(client);
            throw e;
        }
    }
    
    private class DbxInputStream extends MonitorInputStream {
        private DbxClientWrapper client = null;
        
        public DbxInputStream(DbxClientWrapper client, InputStream in) {
            super(in);

            this.client = client;
        }

        protected void onClose() throws IOException {
            // Release Reference Of Dropbox Client Wrapper
            fileSystem.putClient(client);
        }
    }
    
    private class DbxOutputStream extends MonitorOutputStream {
        private DbxClientWrapper client = null;
        private DbxClient.Uploader uploader = null;
        
        public DbxOutputStream(DbxClientWrapper client, DbxClient.Uploader uploader) {
            super(uploader.getBody());

            this.client = client;
            this.uploader = uploader;
        }

        /**
         * The uploader is closed and the client returned even if finish fails; that failure then
         * reaches the caller as an IOException.
         */
        protected void onClose() throws IOException {
            try {
                // Closing sends the last chunk and commits the upload.
                uploader.finish();
            } catch (DbxException e) {
                throw new IOException(e);
            } finally {
                uploader.close();
                
                // Release Reference Of Dropbox Client Wrapper
                fileSystem.putClient(client);
            }
        }
    }
    
    public VFSLib getVFSLib() {
        return fileSystem.getVFSLib();
    }
    
    @Override
    protected Map<String, Object> doGetAttributes() throws Exception {
        statSelf();
        
        // The lock ensures concurrent callers build the map once and share that same instance.
        synchronized (this) {
            if (attributes == null) {
                // A missing entry caches an empty map, which stays until doDetach or onChange
                // clears it.
                attributes = new HashMap<String, Object>(0);
                
                // The entry's fields, such as numBytes or rev, as text.
                if (dbxEntry != null) {
                    Properties props = ConfigUtils.convertFromDbxEntry(dbxEntry);
                    for (String key: props.stringPropertyNames())
                        attributes.put(key, props.getProperty(key));
                }
            }
            
            return attributes;
        }
    }
}
