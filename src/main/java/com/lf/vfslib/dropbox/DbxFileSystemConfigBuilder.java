package com.lf.vfslib.dropbox;

import com.lf.vfslib.VFSLib;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * The FileSystemConfigBuilder for the Dropbox FileSystem.
 */
public class DbxFileSystemConfigBuilder extends FileSystemConfigBuilder {

    /**
     * The FileSystem options parameter name of the account display name.
     */
    public static final String DISPLAY_NAME = DbxFileSystemConfigBuilder.class.getName() + ".DISPLAY_NAME";
    /**
     * The FileSystem options parameter name of the Dropbox access token.
     */
    public static final String ACCESS_TOKEN = DbxFileSystemConfigBuilder.class.getName() + ".ACCESS_TOKEN";
    /**
     * The FileSystem options parameter name of the upload chunk size in bytes.
     */
    public static final String CHUNK_SIZE = DbxFileSystemConfigBuilder.class.getName() + ".CHUNK_SIZE";
    /**
     * Created lazily, under the class lock, in getSharedInstance.
     */
    protected static DbxFileSystemConfigBuilder sharedInstance;
    protected VFSLib vfsLib = null;

    /**
     * Instantiates a new builder using the shared VFSLib.
     */
    public DbxFileSystemConfigBuilder() {
        this(null);
    }

    /**
     * @param vfslib the VFSLib (or null for the shared instance)
     */
    public DbxFileSystemConfigBuilder(VFSLib vfslib) {
        super("dropbox.");
        // A null VFSLib falls back to the shared instance, so vfsLib is never null.
        this.vfsLib = (vfslib != null) ? vfslib : VFSLib.getSharedInstance();
    }

    /**
     * @return the shared instance
     */
    public static synchronized DbxFileSystemConfigBuilder getSharedInstance() {
        // The lock ensures that concurrent first calls still create only one shared builder.
        if (sharedInstance == null) {
            sharedInstance = new DbxFileSystemConfigBuilder();
        }
        return sharedInstance;
    }

    @Override
    protected Class<? extends FileSystem> getConfigClass() {
        // Options set through this builder are keyed by this class, so they apply to
        // DbxFileSystem.
        return DbxFileSystem.class;
    }

    public void setAccountDisplayName(FileSystemOptions opts, String name) {
        super.setParam(opts, DISPLAY_NAME, name);
    }

    /**
     * @return the account display name, or null if not set
     */
    public String getAccountDisplayName(FileSystemOptions opts) {
        return super.getParam(opts, DISPLAY_NAME);
    }

    public void setAccessToken(FileSystemOptions opts, String token) {
        super.setParam(opts, ACCESS_TOKEN, token);
    }

    /**
     * @return the access token, or null if not set
     */
    public String getAccessToken(FileSystemOptions opts) {
        return super.getParam(opts, ACCESS_TOKEN);
    }

    /**
     * @param size the size of the chunks uploads are sent in, in bytes
     */
    public void setChunkSize(FileSystemOptions opts, Integer size) {
        // Read by DbxFileObject.doGetOutputStream; when getChunkSize returns null, the SDK's own
        // chunk size is used.
        super.setParam(opts, CHUNK_SIZE, size);
    }

    /**
     * @return the upload chunk size in bytes, or null if not set
     */
    public Integer getChunkSize(FileSystemOptions opts) {
        return super.getParam(opts, CHUNK_SIZE);
    }

}
