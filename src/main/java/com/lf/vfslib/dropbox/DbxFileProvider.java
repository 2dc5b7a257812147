package com.lf.vfslib.dropbox;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxRequestConfig;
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
 * <p>This VFSLib class provides access to Dropbox by returning a new file system for a URL.</p>
 * <p>This class knows how to parse the URL and how to return the appropriate file system connected to the server.</p>
 * @see     org.apache.commons.vfs2.FileSystemException
 * @see     org.apache.commons.vfs2.FileSystemOptions
 * @see     org.apache.commons.vfs2.FileName
 * @see     org.apache.commons.vfs2.FileSystem
 * @see     org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider
 * @see     com.dropbox.core.DbxAppInfo
 * @see     com.dropbox.core.DbxRequestConfig
 * @see     com.lf.vfslib.VFSLib
 */
public final class DbxFileProvider extends AbstractOriginatingFileProvider {

    //
    // properties
    //
    private DbxAppInfo appInfo = null;
    private DbxRequestConfig reqConfig = null;
    private VFSLib vfsLib = null;

    /**
     * <p>
     * A collection of capabilities that are supported by this provider.
     * </p>
     * @see     #getCapabilities()
     */
    protected final static Collection<Capability> capabilities = Collections.unmodifiableCollection(
        Arrays.asList(new Capability[] {
            Capability.CREATE,
            Capability.DELETE,
            Capability.GET_LAST_MODIFIED,
            Capability.GET_TYPE,
            Capability.LIST_CHILDREN,
            Capability.RANDOM_ACCESS_READ,
            Capability.READ_CONTENT,
            Capability.RENAME,
            Capability.URI,
            Capability.WRITE_CONTENT
       })
    );
    
    //
    // Constructors
    //
    /**
     * <p>
     * The param-less default constructor must not be used and always throws an <code>InstantiationException</code>.
     * </p>
     * @throws  java.lang.InstantiationException
     */
    public DbxFileProvider() throws InstantiationException {
        // Unlike the other classes, this constructor throws even in design mode, so a provider
        // cannot exist without the app info and request config.
        throw new InstantiationException("Do not use this constructor!");
    }

    /**
     * <p>
     * The regular constructor sets the <code>{@link #appInfo}</code>, <code>{@link #reqConfig}</code> and <code>{@link #vfsLib}</code> members.
     * It may only be called through <code>VFSLib.addProviderDropbox</code>.
     * </p>
     * @param   appinfo The application info, which must be a <code>DbxAppInfo</code> and must not be <code>null</code>.
     * @param   reqconfig The request configuration, which must be a <code>DbxRequestConfig</code> and must not be <code>null</code>.
     * @param   vfslib The current VFSLib must not be <code>null</code>.
     * @see     com.lf.vfslib.VFSLib
     * @see     com.dropbox.core.DbxAppInfo
     * @see     com.dropbox.core.DbxRequestConfig
     */
    public DbxFileProvider(Object appinfo, Object reqconfig, VFSLib vfslib) {
        if (appinfo==null) throw new NullPointerException();
        if (!(appinfo instanceof DbxAppInfo)) throw new IllegalArgumentException("Parameter appinfo must be of type DbxAppInfo");
        if (reqconfig==null) throw new NullPointerException();
        if (!(reqconfig instanceof DbxRequestConfig)) throw new IllegalArgumentException("Parameter reqconfig must be of type DbxRequestConfig");
        if (vfslib==null) throw new NullPointerException();
        // The provider may only be built from within VFSLib.addProviderDropbox; any other caller
        // gets VFSLIB-0015 logged and an IllegalArgumentException.
        if (!JavaUtils.isMethodCalled(VFSLib.class,"addProviderDropbox")) {
            VFSLibSettings.logMessage("VFSLIB-0015",Level.SEVERE);
            throw new IllegalArgumentException(VFSLibSettings.getUserMessage("VFSLIB-0015"));
        }
        // Check the license through the license manager of the VFSLib
        try {
            // The license manager is a private field of VFSLib and is reached by reflection, so
            // renaming the field or the checkLicense method breaks provider construction.
            Field field = VFSLib.class.getDeclaredField("licenseManager");
            field.setAccessible(true);
            Object licman = field.get(vfslib);
            Method check = licman.getClass().getDeclaredMethod("checkLicense",Object.class);
            check.setAccessible(true);
            check.invoke(licman,this);
        } catch (Throwable t) {
            // Any failure of the license check, including reflection errors, ends construction
            // with an IllegalStateException that keeps only the message.
            throw new IllegalStateException(t.getMessage());
        }
        // The fields are set only after all argument and license checks pass, so a constructed
        // provider always has non-null app info, request config and VFSLib.
        this.appInfo = (DbxAppInfo)appinfo;
        this.reqConfig = (DbxRequestConfig)reqconfig;
        this.vfsLib = vfslib;
        // Set this to the URL file parsing object
        setFileNameParser(DbxFileNameParser.getSharedInstance());
    }

    //
    // getters and setters
    //
    public DbxAppInfo getAppInfo() {
        return this.appInfo;
    }
    
    /**
     * This config is passed to every DbxClient that the wrappers create for this provider.
     */
    public DbxRequestConfig getRequestConfig() {
        return this.reqConfig;
    }

    //
    // methods implementing interfaces
    //
    /**
     * <p>
     * This method returns a new Dropbox file system.
     * The URL is parsed by <code>DbxFileNameParser</code> by the caller <code>FileProvider</code>.
     * The new Dropbox file system is constructed with the given root name and file system options.
     * The connection is tested and an exception is thrown, if no connection can be made.
     * </p>
     * @param   name A <code>GenericFileName</code> object containing all information about the Dropbox server.
     * @param   opts The Dropbox file system options.
     * @throws  org.apache.commons.vfs2.FileSystemException If the file system cannot be created or if a connection test fails
     * @return  A new <code>DbxFileSystem</code> object that can perform actions on this Dropbox file system.
     * @see     org.apache.commons.vfs2.FileName
     * @see     org.apache.commons.vfs2.FileSystem
     * @see     org.apache.commons.vfs2.FileSystemException
     * @see     org.apache.commons.vfs2.FileSystemOptions
     * @see     org.apache.commons.vfs2.provider.GenericFileName
     * @see     com.dropbox.core.DbxClient
     * @see     com.lf.vfslib.VFSLib
     */
    protected FileSystem doCreateFileSystem(FileName name, FileSystemOptions opts) throws FileSystemException {
        // The cast relies on DbxFileNameParser producing GenericFileName roots for this scheme.
        GenericFileName rootName = (GenericFileName)name;
        // Getting a wrapper creates or reuses a client that has passed the connection test, so a
        // bad token or an unreachable server fails here before any file system is returned.
        DbxClientWrapper wrapper = DbxClientWrapper.getDbxClientWrapper(rootName,opts,vfsLib,this);
        // The wrapper is only needed for the test and goes straight back to the pool, so the file
        // system's first getClient call can reuse it.
        DbxClientWrapper.unlockDbxClientWrapper(wrapper);
        return new DbxFileSystem(rootName,opts,vfsLib,this);
    }

    public FileSystemConfigBuilder getConfigBuilder() {
        return DbxFileSystemConfigBuilder.getSharedInstance();
    }

    /**
     * The same unmodifiable collection is returned each time, so callers cannot change it.
     */
    public Collection<Capability> getCapabilities() {
        return capabilities;
    }

}
