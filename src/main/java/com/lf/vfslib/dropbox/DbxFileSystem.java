package com.lf.vfslib.dropbox;

import com.lf.vfslib.VFSLib;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * <p>This class is the file system of Dropbox file objects.</p>
 * <p>It hands out pooled Dropbox clients to its file objects.</p>
 * @see     java.io.IOException
 * @see     org.apache.commons.vfs2.FileObject
 * @see     org.apache.commons.vfs2.FileSystemException
 * @see     org.apache.commons.vfs2.FileSystemOptions
 * @see     org.apache.commons.vfs2.FileSystem
 * @see     org.apache.commons.vfs2.provider.AbstractFileName
 * @see     org.apache.commons.vfs2.provider.AbstractFileSystem
 * @see     org.apache.commons.vfs2.provider.GenericFileName
 * @see     com.lf.vfslib.VFSLib
 */
public class DbxFileSystem extends AbstractFileSystem implements FileSystem {

    //
    // properties
    //

    /**
     * The current VFSLib, required for threads and i18n.
     * @see     #getClient()
     * @see     #putClient(com.lf.vfslib.dropbox.DbxClientWrapper)
     * @see     #getVFSLib()
     */
    protected VFSLib vfsLib = null;

    /**
     * The current Dropbox file provider, required for creating a client.
     */
    protected DbxFileProvider provider = null;
    
    //
    // constructors
    //
    /**
     * <p>A filesystem on a Dropbox server uses pooled connections to the server.</p>
     * @param   rootName The URL of the Dropbox server, needed to create connections.
     * @param   opts The access token and other options for creating connections.
     * @param   vfslib The current VFSLib; the shared instance is used if <code>null</code>.
     * @param   provider The current Dropbox file provider, needed for creating a client.
     * @see     org.apache.commons.vfs2.provider.AbstractFileSystem
     * @see     com.dropbox.core.DbxClient
     */
    protected DbxFileSystem(GenericFileName rootName, FileSystemOptions opts, VFSLib vfslib, DbxFileProvider provider) {
        // The null parent layer marks this as a root file system, not one stacked over another
        // file.
        super(rootName,null,opts);
        this.vfsLib = vfslib!=null ? vfslib : VFSLib.getSharedInstance();
        this.provider = provider;
    }
    
    //
    // methods (before overriding methods)
    //
    /**
     * @see     #putClient(com.lf.vfslib.dropbox.DbxClientWrapper)
     * @see     com.lf.vfslib.dropbox.DbxClientWrapper#getDbxClientWrapper(
     *          org.apache.commons.vfs2.provider.GenericFileName,
     *          org.apache.commons.vfs2.FileSystemOptions, com.lf.vfslib.VFSLib,
     *          com.lf.vfslib.dropbox.DbxFileProvider) DbxClientWrapper.getDbxClientWrapper(...)
     */
    protected DbxClientWrapper getClient() throws IOException {
        // Each call locks a pooled wrapper or creates a new one, so every call must be matched by
        // putClient, including on error paths.
        return DbxClientWrapper.getDbxClientWrapper((GenericFileName)getRoot().getName(),getFileSystemOptions(),vfsLib,provider);
    }
    
    /**
     * @see     #getClient()
     * @see     com.lf.vfslib.dropbox.DbxClientWrapper#unlockDbxClientWrapper(com.lf.vfslib.dropbox.DbxClientWrapper) DbxClientWrapper.unlockDbxClientWrapper(...)
     */
    protected void putClient(DbxClientWrapper wrapper) {
        // Returns the wrapper to the shared pool; the wrapper must not be used after this call.
        DbxClientWrapper.unlockDbxClientWrapper(wrapper);
    }

    /**
     * <p>
     * This method copies all the capabilities that this file system supports to the given list.
     * The order of the list is unspecified and has no meaning associated with it.
     * </p>
     * @param   caps The list to where the capabilities are to be written.
     */
    protected void addCapabilities(Collection<Capability> caps) {
        // The file system reports exactly the provider's capabilities, so both lists stay in step.
        caps.addAll(DbxFileProvider.capabilities);
    }

    //
    // methods (overriding methods)
    //
    protected FileObject createFile(AbstractFileName name) throws FileSystemException {
        return new DbxFileObject(name, this);
    }

    /**
     * Last modification times are accurate to 1000 milliseconds.
     */
    public double getLastModTimeAccuracy() {
        // Timestamps are compared with a tolerance of one second, for example 10:00:00.400 and
        // 10:00:00.900 count as the same time.
        return 1000;
    }

    //
    // getters
    //
    public VFSLib getVFSLib() {
        return vfsLib;
    }

}
