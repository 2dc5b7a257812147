package com.lf.vfslib.gdrive;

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

/**
 * A file system of google drive files.
 *
 */
public class GDriveFileSystem extends AbstractFileSystem implements FileSystem {

    protected VFSLib vfsLib = null;
    protected GDriveFileProvider provider = null;

    /**
     * Create a google drive filesystem.
     */
    protected GDriveFileSystem(
            final GenericFileName rootName,
            final FileSystemOptions options,
            final VFSLib vfslib,
            final GDriveFileProvider provider) {
        // No parent layer: this is an originating file system.
        super(rootName, null, options);
        // A null VFSLib falls back to the shared instance, so getVFSLib never returns null.
        this.vfsLib = vfslib != null ? vfslib : VFSLib.getSharedInstance();
        this.provider = provider;
    }

    /**
     * Get the client.
     *
     * @return the client to use
     * @throws IOException if an exception occurs
     */
    protected GDriveClientWrapper getClient() throws IOException {
        // Each call fetches a wrapper keyed on this file system's root name and options. Every
        // successful getClient must be paired with putClient, or the wrapper stays locked.
        return GDriveClientWrapper.getGDriveClientWrapper((GenericFileName) this.getRoot().getName(), this.getFileSystemOptions(), this.vfsLib, this.provider);
    }

    /**
     * Put the client.
     *
     * @param client the client to put
     */
    protected void putClient(GDriveClientWrapper client) {
        // Releases the lock taken by getClient.
        GDriveClientWrapper.unlockGDriveClientWrapper(client);
    }

    /**
     * Adds the capabilities of this file system.
     */
    @Override
    protected void addCapabilities(final Collection<Capability> caps) {
        caps.addAll(GDriveFileProvider.capabilities);
    }

    /**
     * Creates a file object. This method is called only if the requested file
     * is not cached.
     */
    @Override
    protected FileObject createFile(final AbstractFileName name) throws FileSystemException {
        return new GDriveFileObject(name, this);
    }

    /**
     * Returns the last modification time accuracy.
     *
     * @return accuracy in milliseconds
     */
    @Override
    public double getLastModTimeAccuracy() {
        // Modification times are compared at whole-second accuracy, so values within 1000 ms of
        // each other count as equal.
        return 1000;
    }

    /**
     * Gets the VFSLib in use by this GDriveFileSystem.
     *
     * @return the VFSLib in use by this GDriveFileSystem
     */
    public VFSLib getVFSLib() {
        return this.vfsLib;
    }

    /**
     * Gets the GDriveFileProvider.
     *
     * @return the GDriveFileProvider
     */
    public GDriveFileProvider getProvider() {
        return this.provider;
    }

}
