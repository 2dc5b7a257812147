package com.lf.vfslib.dropbox;

import com.dropbox.core.DbxClient;
import com.lf.commons.i18n.Localize;
import com.lf.vfslib.VFSLib;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.net.ClientPool;
import com.lf.vfslib.net.ClientWrapper;

import java.beans.Beans;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * <p>This class encapsules a <code>DbxClient</code> for access to the server.</p>
 * <p>Wrappers are kept in the <code>ClientPool</code>, so that identical
 * connections can be reused once they are unlocked.</p>
 * @see     org.apache.commons.vfs2.FileSystemException
 * @see     org.apache.commons.vfs2.FileSystemOptions
 * @see     org.apache.commons.vfs2.provider.GenericFileName
 * @see     com.dropbox.core.DbxClient
 * @see     com.lf.vfslib.net.ClientWrapper
 * @see     com.lf.vfslib.net.ClientPool
 */
public class DbxClientWrapper implements ClientWrapper {
    
    //
    // Properties
    //
    /**
     * The root of this connection.
     */
    protected GenericFileName root = null;
    /**
     * The connection information to the server.
     * @see     #getClient()
     */
    protected FileSystemOptions fileSystemOptions = null;
    /**
     * The VFSLib, required for threads and i18n.
     */
    protected VFSLib vfsLib = null;
    /**
     * The current Dropbox file provider, required for creating a client.
     */
    protected DbxFileProvider provider = null;
    /**
     * Dropbox client for accessing the server
     */
    protected DbxClient dbxClient = null;

    //
    // Constructors
    //
    /**
     * <p>The default constructor of this class.</p>
     * <p>The default constructor will only be invoked by Swing Form Editor
     * and thus must always throw an <code>InstantiationException</code>.</p>
     * @throws  java.lang.InstantiationException
     * @see     #DbxClientWrapper(org.apache.commons.vfs2.provider.GenericFileName, org.apache.commons.vfs2.FileSystemOptions, com.lf.vfslib.VFSLib, com.lf.vfslib.dropbox.DbxFileProvider)
     */
    @Localize({
            @Localize.Variable(
                name    = "CONNECT_ERROR",
                value   = "Could not connect to Dropbox server at %server%"
            ),
            @Localize.Variable(
                name    = "UNKNOWN_MOD_TIME_ERROR",
                value   = "Last modification time not fetched"
            ),
            @Localize.Variable(
                name    = "UNKNOWN_SIZE_ERROR",
                value   = "File size not fetched"
            ),
            @Localize.Variable(
                name    = "READ_NOT_FILE_ERROR",
                value   = "Could not read from \"{0}\" because it is a not a file"
            ),
            @Localize.Variable(
                name    = "RANDOM_ACCESS_INVALID_POSITION_ERROR",
                value   = "Invalid position: \"{0}\""
            ),
            @Localize.Variable(
                name    = "RENAME_ERROR",
                value   = "Rename is only supported for files and folders"
            )
    })
    public DbxClientWrapper() throws InstantiationException {
        // Outside design mode this constructor always throws; the regular constructor is
        // package-private and reached through getDbxClientWrapper.
        if (!Beans.isDesignTime()) throw new InstantiationException("Do not use this constructor!");
    }

    /**
     * <p>The regular constructor of this class.</p>
     * <p>Creates the client and tests the connection. Reusing of identical
     * connections is implemented in <code>getDbxClientWrapper(...)</code>.</p>
     * @param   root The URL of the Dropbox server, needed for creating a connection.
     * @param   options The access token and other options for creating a connection.
     * @param   vfslib The current VFSLib, needed for i18n.
     * @param   provider The current Dropbox file provider, needed for creating a client.
     * @throws  org.apache.commons.vfs2.FileSystemException In case the client cannot be created or the connection test fails.
     * @see     org.apache.commons.vfs2.FileSystemOptions
     * @see     com.dropbox.core.DbxClient
     * @see     com.dropbox.core.DbxRequestConfig
     * @see     com.lf.vfslib.VFSLib
     * @see     org.apache.commons.vfs2.provider.GenericFileName
     */
    DbxClientWrapper(GenericFileName root, FileSystemOptions options, VFSLib vfslib, DbxFileProvider provider) throws FileSystemException {
        this.root = root;
        this.fileSystemOptions = options;
        // A null VFSLib falls back to the shared instance, so vfsLib is never null and toString
        // can build the URL ID.
        this.vfsLib = vfslib!=null ? vfslib : VFSLib.getSharedInstance();
        this.provider = provider;
        // Creating the client here means a constructed wrapper always holds a client that has
        // already answered one request.
        createClient();
    }

    //
    // methods
    //
    protected void createClient() throws FileSystemException {
        try {
            // The metadata request for "/" is a cheap round trip, so an invalid token or an
            // unreachable server fails here at construction and not later during file access.
            dbxClient = DbxClientFactory.createClient(root, fileSystemOptions, provider.getRequestConfig(), vfsLib);
            // Test the connection
            dbxClient.getMetadata("/");
        } catch (Exception e) {
            // Every failure, including a null provider or a runtime exception from the SDK, is
            // turned into one FileSystemException with the localized CONNECT_ERROR text and the
            // cause attached.
            String text = VFSLibSettings.getUserText(DbxClientWrapper.class, "CONNECT_ERROR");
            // The root's string form is put in literally, '$' and '\' included.
            throw new FileSystemException(text.replace("%server%", String.valueOf(root)), root, e);
        }
    }
    
    /**
     * <p>This method returns the Dropbox client of this wrapper.</p>
     * @return  The <code>DbxClient</code> of this wrapper.
     * @see     com.dropbox.core.DbxClient
     * @see     #getDbxClientWrapper(org.apache.commons.vfs2.provider.GenericFileName, org.apache.commons.vfs2.FileSystemOptions, com.lf.vfslib.VFSLib, com.lf.vfslib.dropbox.DbxFileProvider) getDbxClientWrapper(...)
     */
    protected DbxClient getClient() {
        return dbxClient;
    }

    /**
     * @see ClientPool#unlockClient(com.lf.vfslib.net.ClientWrapper) unlockClient(...)
     */
    @Override
    public boolean disconnectClient() {
        // No connection is held open between requests, so there is nothing to close and the pool
        // is always told that disconnecting succeeded.
        return true;
    }
    
    /**
     * @see #getClientURLID(org.apache.commons.vfs2.provider.GenericFileName, org.apache.commons.vfs2.FileSystemOptions, com.lf.vfslib.VFSLib)
     */
    @Override
    public String getURLID() {
        // The pool matches wrappers by this ID, so it must equal getClientURLID for the same root
        // and options; it is delegated through toString.
        return toString();
    }

    /**
     * <p>This method reuses identical Dropbox connections wherever possible.</p>
     * <p>This method either returns a free client from the pool or creates a new one and adds it to the pool.</p>
     * @param   root The URL of the Dropbox server, needed for creating a connection.
     * @param   options The access token and other options for creating a connection.
     * @param   vfslib The current VFSLib; the shared instance is used if <code>null</code>.
     * @param   provider The current Dropbox file provider, needed for creating a client.
     * @return  A free or newly created <code>DbxClientWrapper</code> for the given root.
     * @throws  org.apache.commons.vfs2.FileSystemException
     * @see     org.apache.commons.vfs2.FileSystemOptions
     * @see     com.dropbox.core.DbxClient
     * @see     com.lf.vfslib.VFSLib
     * @see     org.apache.commons.vfs2.provider.GenericFileName
     */
    public static DbxClientWrapper getDbxClientWrapper(GenericFileName root, FileSystemOptions options, VFSLib vfslib, DbxFileProvider provider) throws FileSystemException {
        // The fallback is applied before building the lookup ID, so the ID uses the same scheme
        // that the new wrapper's toString will produce.
        if (vfslib==null) vfslib = VFSLib.getSharedInstance();
        ClientPool pool = ClientPool.getSharedInstance();
        // Get an unlocked client, if any
        try {
            // The ID holds only scheme, account display name and host, so two option sets with
            // different tokens but the same display name share pooled wrappers.
            ClientWrapper wrapper = pool.getFreeClient(getClientURLID(root,options,vfslib));
            // If an unlocked client exists, use it
            if (wrapper!=null) return (DbxClientWrapper)wrapper;
        } catch (Exception e) {
            // A failed pool lookup is printed and then ignored, so the method goes on to create a
            // new wrapper.
            e.printStackTrace();
        }
        // Create a new client
        DbxClientWrapper wrapper = new DbxClientWrapper(root,options,vfslib,provider);
        // Put the new client into the pool
        pool.addClient(wrapper);
        // The new wrapper is returned after addClient and is expected to be handed back with
        // unlockDbxClientWrapper so the pool can reuse it.
        return wrapper;
    }

    /**
     * Each wrapper taken from getDbxClientWrapper must be passed here exactly once after use, or
     * the pool cannot hand it out again.
     */
    public static void unlockDbxClientWrapper(DbxClientWrapper wrapper) {
        ClientPool.getSharedInstance().unlockClient(wrapper);
    }

    /**
     * @see #getClientURLID(org.apache.commons.vfs2.provider.GenericFileName, org.apache.commons.vfs2.FileSystemOptions, com.lf.vfslib.VFSLib)
     */
    @Override
    public String toString() {
        // This value is also the pool key returned by getURLID, so changing the format changes
        // which connections are treated as identical.
        return getClientURLID(root,fileSystemOptions,vfsLib);
    }
    
    //
    // static methods
    //
    /**
     * <p>This method constructs an ID out of the given parameters that identifies a connection.</p>
     * @param   root The URL of the Dropbox server.
     * @param   options The options holding the account display name and the access token.
     * @param   vfslib The current VFSLib; the shared instance is used if <code>null</code>.
     * @return  An ID of the format <code>scheme://user@host</code>, where <code>user</code> is <code>anonymous</code> if no account display name is set, followed by a digest of the access token if one is set.
     * @see     org.apache.commons.vfs2.provider.GenericFileName
     */
    public static String getClientURLID(GenericFileName root, FileSystemOptions options, VFSLib vfslib) {
        // A null VFSLib is replaced by the shared instance so the scheme can always be read.
        if (vfslib==null) vfslib = VFSLib.getSharedInstance();
        DbxFileSystemConfigBuilder builder = DbxFileSystemConfigBuilder.getSharedInstance();
        String username = builder.getAccountDisplayName(options);
        // Options without an account display name all map to the single user "anonymous" for the
        // same host.
        if (username==null) username = "anonymous";
        // The token's digest tells accounts apart, so a pooled client is never handed to another
        // token; the token itself stays out of the ID, which is logged.
        String token = builder.getAccessToken(options);
        if (token!=null) username += ':'+UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString();
        return vfslib.getSchemeDropbox()+"://"+username+'@'+root.getHostName();
    }

}
