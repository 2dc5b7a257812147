package com.lf.vfslib.gdrive;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.lf.commons.lang.JavaUtils;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.core.VFSLibSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * The FileProvider for the GDrive FileSystem.
 *
 */
public final class GDriveFileProvider extends AbstractOriginatingFileProvider {

    private GoogleAuthorizationCodeFlow authFlow = null;
    private String appName = null;
    private String redirectURI = null;
    private VFSLib vfsLib = null;
    /**
     * Shared by getCapabilities and GDriveFileSystem.addCapabilities, so the provider and its file
     * systems always report the same set. The collection is unmodifiable.
     */
    protected static final Collection<Capability> capabilities = Collections
            .unmodifiableCollection(Arrays.asList(
                    Capability.CREATE,
                    Capability.DELETE,
                    Capability.GET_LAST_MODIFIED,
                    Capability.GET_TYPE,
                    Capability.LIST_CHILDREN,
                    Capability.RANDOM_ACCESS_READ,
                    Capability.READ_CONTENT,
                    Capability.RENAME,
                    Capability.SET_LAST_MODIFIED_FILE,
                    Capability.SET_LAST_MODIFIED_FOLDER,
                    Capability.URI,
                    Capability.WRITE_CONTENT));

    /**
     * Construct a GDriveFileProvider.
     *
     * @throws InstantiationException always; this constructor must not be used.
     */
    public GDriveFileProvider() throws InstantiationException {
        // Only the four-argument constructor produces a usable provider.
        throw new InstantiationException("Do not use this constructor!");
    }

    /**
     * Construct a GDriveFileProvider.
     *
     * @param authflow the GoogleAuthorizationCodeFlow authorization flow
     * @param appname the Google Drive Application Name
     * @param redirecturi the Google Drive Redirect URI
     * @param vfslib the VFS Library
     */
    public GDriveFileProvider(Object authflow, String appname, String redirecturi, VFSLib vfslib) {
        if (authflow == null) {
            throw new NullPointerException();
        }
        if (appname == null) {
            throw new NullPointerException();
        }
        // authflow is typed as Object in the signature, so the concrete type is checked here and
        // the cast below cannot fail.
        if (!(authflow instanceof GoogleAuthorizationCodeFlow)) {
            throw new IllegalArgumentException("Parameter authflow must be of type GoogleAuthorizationCodeFlow");
        }
        if (redirecturi == null) {
            throw new NullPointerException();
        }
        if (vfslib == null) {
            throw new NullPointerException();
        }
        // The provider may only be built from within VFSLib.addProviderGoogleDrive; any other
        // caller is logged and rejected before the flow or names are stored.
        if (!JavaUtils.isMethodCalled(VFSLib.class, "addProviderGoogleDrive")) {
            VFSLibSettings.logMessage("VFSLIB-0021", Level.SEVERE);
            throw new IllegalArgumentException(VFSLibSettings.getUserMessage("VFSLIB-0021"));
        }
        // Reflectively reaches VFSLib's private licenseManager field and invokes its
        // checkLicense(Object) with this provider. Any failure, whether a missing member or an
        // exception from the check, becomes an IllegalStateException carrying only the message.
        try {
            Field field = VFSLib.class.getDeclaredField("licenseManager");
            field.setAccessible(true);
            Object obj = field.get(vfslib);
            Method method = obj.getClass().getDeclaredMethod("checkLicense", new Class[] { Object.class });
            method.setAccessible(true);
            method.invoke(obj, this);
        } catch (Throwable ex) {
            throw new IllegalStateException(ex.getMessage());
        }
        // Fields are assigned only after every check has passed, so a rejected construction leaves
        // no partly set provider.
        this.authFlow = (GoogleAuthorizationCodeFlow)authflow;
        this.appName = appname;
        this.redirectURI = redirecturi;
        this.vfsLib = vfslib;
        this.setFileNameParser(GDriveFileNameParser.getSharedInstance());
    }

    /**
     * Gets the GoogleAuthorizationCodeFlow authorization flow.
     *
     * @return the GoogleAuthorizationCodeFlow authorization flow
     */
    public GoogleAuthorizationCodeFlow getAuthFlow() {
        return this.authFlow;
    }

    /**
     * Gets the Google Drive Application Name.
     *
     * @return the Google Drive Application Name
     */
    public String getApplicationName() {
        return this.appName;
    }

    /**
     * Gets the Google Drive Redirect URI.
     *
     * @return the Google Drive Redirect URI
     */
    public String getRedirectURI() {
        return this.redirectURI;
    }

    /**
     * Creates a FileSystem using the supplied name and options.
     *
     * @param name the GenericFileName including auth info of the filesystem to
     * create.
     * @param options the FileSystemOptions for the FileSystem.
     * @return the constructed FileSystem.
     * @throws FileSystemException if the filesystem couldn't be created.
     */
    @Override
    protected FileSystem doCreateFileSystem(FileName name, FileSystemOptions options) throws FileSystemException {
        final GenericFileName rootName = (GenericFileName) name;
        // Fetching a client here makes file system creation fail early when no client can be
        // obtained. The wrapper comes back locked and must be unlocked before the file system is
        // returned.
        final GDriveClientWrapper client = GDriveClientWrapper.getGDriveClientWrapper(rootName, options, this.vfsLib, this);
        GDriveClientWrapper.unlockGDriveClientWrapper(client);
        return new GDriveFileSystem(rootName, options, this.vfsLib, this);
    }

    /**
     * Returns the config builder of GDriveFileProvider.
     *
     * @return the FileSystemConfigBuilder for this provider
     */
    @Override
    public FileSystemConfigBuilder getConfigBuilder() {
        return GDriveFileSystemConfigBuilder.getSharedInstance();
    }

    /**
     * Returns capabilities of GDriveFileProvider.
     *
     * @return the Capabilities of this provider
     */
    @Override
    public Collection<Capability> getCapabilities() {
        return capabilities;
    }

}
