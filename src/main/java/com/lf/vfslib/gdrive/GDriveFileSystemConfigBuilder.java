package com.lf.vfslib.gdrive;

import com.lf.vfslib.VFSLib;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * The FileSystemConfigBuilder for the Google Drive FileSystem.
 *
 */
public class GDriveFileSystemConfigBuilder extends FileSystemConfigBuilder {

    /**
     * The FileSystem options parameter name where
     * setAccountDisplayName/getAccountDisplayName store the display name.
     */
    public static final String DISPLAY_NAME = GDriveFileSystemConfigBuilder.class.getName() + ".DISPLAY_NAME";
    /**
     * The FileSystem options parameter name where
     * setAccessToken/getAccessToken store the Google Drive Access Token.
     */
    public static final String ACCESS_TOKEN = GDriveFileSystemConfigBuilder.class.getName() + ".ACCESS_TOKEN";
    /**
     * The FileSystem options parameter name where
     * setUseTrash/getUseTrash store the "use trash" option.
     */
    public static final String USE_TRASH = GDriveFileSystemConfigBuilder.class.getName() + ".USE_TRASH";
    protected static GDriveFileSystemConfigBuilder sharedInstance;
    protected VFSLib vfsLib = null;

    /**
     * Instantiates a new instance of the GDriveFileSystemConfigBuilder
     * using the shared VFSLib.
     */
    public GDriveFileSystemConfigBuilder() {
        this(null);
    }

    /**
     * Instantiates a new instance of the GDriveFileSystemConfigBuilder.
     *
     * @param vfslib the VFSLib (or null for the shared instance)
     */
    public GDriveFileSystemConfigBuilder(VFSLib vfslib) {
        // The "gdrive." prefix namespaces this builder's entries in FileSystemOptions.
        super("gdrive.");
        // Null selects the shared VFSLib, so vfsLib is never null after construction.
        this.vfsLib = (vfslib != null) ? vfslib : VFSLib.getSharedInstance();
    }

    /**
     * Gets a shared instance of GDriveFileSystemConfigBuilder.
     *
     * @return the shared instance
     */
    public static synchronized GDriveFileSystemConfigBuilder getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new GDriveFileSystemConfigBuilder();
        }
        return sharedInstance;
    }

    /**
     * Gets the GDriveFileSystem configuration class.
     *
     * @return GDriveFileSystem.class
     */
    @Override
    protected Class<? extends FileSystem> getConfigClass() {
        // Options set through this builder apply to GDriveFileSystem instances.
        return GDriveFileSystem.class;
    }

    /**
     * Sets the account display name to use for this GDriveFileSystem.
     *
     * @param opts the FileSystemOptions to set the account display name in
     * @param name the account display name to set
     */
    public void setAccountDisplayName(FileSystemOptions opts, String name) {
        super.setParam(opts, DISPLAY_NAME, name);
    }

    /**
     * Gets the account display name used for this GDriveFileSystem.
     *
     * @param opts the FileSystemOptions to get the account display name from
     * @return the account display name that is used for this GDriveFileSystem,
     * or null if not set
     */
    public String getAccountDisplayName(FileSystemOptions opts) {
        // Assumes only setAccountDisplayName wrote this key. A non-String stored under it
        // would throw ClassCastException.
        return super.getParam(opts, DISPLAY_NAME);
    }

    /**
     * Sets the Access Token to use for this GDriveFileSystem.
     *
     * @param opts the FileSystemOptions to set the access token in
     * @param token the Access Token to set
     */
    public void setAccessToken(FileSystemOptions opts, String token) {
        super.setParam(opts, ACCESS_TOKEN, token);
    }

    /**
     * Gets the Access Token used for this GDriveFileSystem.
     *
     * @param opts the FileSystemOptions to get the Access Token from
     * @return the Access Token that is used for this GDriveFileSystem, or
     * null if not set
     */
    public String getAccessToken(FileSystemOptions opts) {
        return super.getParam(opts, ACCESS_TOKEN);
    }

    /**
     * Sets/Clears the use trash option.
     *
     * @param opts the FileSystemOptions to set the option in
     * @param trash Boolean.TRUE to use trash, Boolean.FALSE not to use trash,
     * or null to use global setting
     */
    public void setUseTrash(FileSystemOptions opts, Boolean trash) {
        // A null value clears the per-system choice, so getUseTrash returns null and the global
        // setting applies.
        super.setParam(opts, USE_TRASH, trash);
    }

    /**
     * Gets the "use trash" option.
     *
     * @param opts the FileSystemOptions to get the option from
     *
     * @return the "use trash" option, or null if not set
     */
    public Boolean getUseTrash(FileSystemOptions opts) {
        // Null means the option was not set, and the caller must decide the default.
        return super.getParam(opts, USE_TRASH);
    }

}
