package com.lf.vfslib.gdrive;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.services.drive.Drive;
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
 * <p>This class encapsules a Google Drive (v2) <code>Drive</code> client for access to the server.</p>
 * <p>Wrappers are kept in the <code>ClientPool</code>, so that identical
 * connections can be reused once they are unlocked.</p>
 * @see     com.google.api.services.drive.Drive
 * @see     com.lf.vfslib.net.ClientWrapper
 * @see     com.lf.vfslib.net.ClientPool
 */
public class GDriveClientWrapper implements ClientWrapper {

    /**
     * The root of this connection.
     */
    protected GenericFileName root = null;
    /**
     * The connection information to the server (access token, account display name).
     */
    protected FileSystemOptions fileSystemOptions = null;
    /**
     * The VFSLib, required for the scheme and i18n.
     */
    protected VFSLib vfsLib = null;
    /**
     * The current Google Drive file provider, holding the authorization flow and application name.
     */
    protected GDriveFileProvider provider = null;
    /**
     * Google Drive client for accessing the server
     */
    protected Drive driveClient = null;

    /**
     * <p>The default constructor of this class.</p>
     * <p>The default constructor will only be invoked by Swing Form Editor
     * and thus must always throw an <code>InstantiationException</code>.</p>
     * @throws  java.lang.InstantiationException
     */
    @Localize({
            // These texts are looked up by name through VFSLibSettings.getUserText with this
            // class; createClient replaces %server% in CONNECT_ERROR with the root.
            @Localize.Variable(
                name    = "CONNECT_ERROR",
                value   = "Could not connect to Google Drive server at %server%"
            ),
            @Localize.Variable(
                name    = "SET_MOD_TIME_ERROR",
                value   = "Last modification time not set"
            )
    })
    public GDriveClientWrapper() throws InstantiationException {
        // Outside design mode this constructor always throws; the regular constructor is
        // package-private and reached through getGDriveClientWrapper.
        if (!Beans.isDesignTime()) throw new InstantiationException("Do not use this constructor!");
    }

    /**
     * <p>The regular constructor of this class.</p>
     * <p>Creates the client and tests the connection. Reusing of identical
     * connections is implemented in <code>getGDriveClientWrapper(...)</code>.</p>
     * @param   root The URL of the Google Drive server, needed for creating a connection.
     * @param   options The access token and other options for creating a connection.
     * @param   vfslib The current VFSLib, needed for i18n.
     * @param   provider The current Google Drive file provider, needed for creating a client.
     * @throws  org.apache.commons.vfs2.FileSystemException In case the client cannot be created or the connection test fails.
     */
    GDriveClientWrapper(GenericFileName root, FileSystemOptions options, VFSLib vfslib, GDriveFileProvider provider) throws FileSystemException {
        this.root = root;
        this.fileSystemOptions = options;
        // Falls back the same way getClientURLID does, so toString gives the same ID that was used
        // for the pool lookup.
        this.vfsLib = vfslib!=null ? vfslib : VFSLib.getSharedInstance();
        this.provider = provider;
        // A constructed wrapper always holds a client that has already answered one request.
        createClient();
    }

    /**
     * Called from the regular constructor; if it throws, no wrapper is created and nothing enters
     * the pool.
     */
    protected void createClient() throws FileSystemException {
        try {
            // The client shares the transport and JSON factory of the provider's authorization
            // flow and sends the access token as a bearer token with every request.
            GoogleAuthorizationCodeFlow flow = provider.getAuthFlow();
            String token = GDriveFileSystemConfigBuilder.getSharedInstance().getAccessToken(fileSystemOptions);
            Credential credential = new Credential(flow.getMethod()).setAccessToken(token);
            driveClient = new Drive.Builder(flow.getTransport(), flow.getJsonFactory(), credential)
                    .setApplicationName(provider.getApplicationName()).build();
            // Test the connection: fetching the root folder fails at once for a refused token
            driveClient.files().get("root").execute();
        } catch (Exception e) {
            // Any failure, whether building the client or in the test request, becomes one
            // FileSystemException that keeps the cause.
            String text = VFSLibSettings.getUserText(GDriveClientWrapper.class, "CONNECT_ERROR");
            // String.valueOf turns a null root into the text "null" instead of throwing.
            throw new FileSystemException(text.replace("%server%", String.valueOf(root)), root, e);
        }
    }

    /**
     * <p>This method returns the Google Drive client of this wrapper.</p>
     * @return  The <code>Drive</code> client of this wrapper.
     */
    protected Drive getClient() {
        return driveClient;
    }

    /**
     * @see ClientPool#unlockClient(com.lf.vfslib.net.ClientWrapper) unlockClient(...)
     */
    @Override
    public boolean disconnectClient() {
        // No connection is held open between requests, so there is nothing to close.
        return true;
    }

    /**
     * @see #getClientURLID(org.apache.commons.vfs2.provider.GenericFileName, org.apache.commons.vfs2.FileSystemOptions, com.lf.vfslib.VFSLib)
     */
    @Override
    public String getURLID() {
        // The pool matches wrappers by this ID, so it must equal getClientURLID for the same root
        // and options.
        return toString();
    }

    /**
     * <p>This method reuses identical Google Drive connections wherever possible.</p>
     * <p>This method either returns a free client from the pool or creates a new one and adds it to the pool.</p>
     * @param   root The URL of the Google Drive server, needed for creating a connection.
     * @param   options The access token and other options for creating a connection.
     * @param   vfslib The current VFSLib; the shared instance is used if <code>null</code>.
     * @param   provider The current Google Drive file provider, needed for creating a client.
     * @return  A free or newly created (locked) <code>GDriveClientWrapper</code> for the given root.
     * @throws  org.apache.commons.vfs2.FileSystemException In case a new client cannot connect.
     */
    public static GDriveClientWrapper getGDriveClientWrapper(GenericFileName root, FileSystemOptions options, VFSLib vfslib, GDriveFileProvider provider) throws FileSystemException {
        // The same null fallback as in the constructor and getClientURLID, so the lookup ID
        // matches the ID the new wrapper reports.
        if (vfslib==null) vfslib = VFSLib.getSharedInstance();
        ClientPool pool = ClientPool.getSharedInstance();
        // Get an unlocked client, if any
        try {
            // The lookup uses the ID of root and options, so only a wrapper for the same host,
            // display name and token digest can be reused.
            ClientWrapper wrapper = pool.getFreeClient(getClientURLID(root,options,vfslib));
            // The cast relies on IDs under the Google Drive scheme belonging only to
            // GDriveClientWrappers.
            if (wrapper!=null) return (GDriveClientWrapper)wrapper;
        } catch (Exception e) {
            // A failed lookup is printed and a new client is made, instead of the whole call
            // failing.
            e.printStackTrace();
        }
        // The new wrapper connects before it is pooled, so a failed connection never enters the pool
        GDriveClientWrapper wrapper = new GDriveClientWrapper(root,options,vfslib,provider);
        pool.addClient(wrapper);
        return wrapper;
    }

    /**
     * Each wrapper taken from getGDriveClientWrapper must be passed here exactly once after use, or
     * the pool cannot hand it out again.
     */
    public static void unlockGDriveClientWrapper(GDriveClientWrapper wrapper) {
        ClientPool.getSharedInstance().unlockClient(wrapper);
    }

    /**
     * @see #getClientURLID(org.apache.commons.vfs2.provider.GenericFileName, org.apache.commons.vfs2.FileSystemOptions, com.lf.vfslib.VFSLib)
     */
    @Override
    public String toString() {
        // Built from the same root and options as at lookup, so the ID stays equal while those
        // options are unchanged.
        return getClientURLID(root,fileSystemOptions,vfsLib);
    }

    /**
     * <p>This method constructs an ID out of the given parameters that identifies a connection.</p>
     * @param   root The URL of the Google Drive server.
     * @param   options The options holding the account display name and the access token.
     * @param   vfslib The current VFSLib; the shared instance is used if <code>null</code>.
     * @return  An ID of the format <code>scheme://user@host</code>, where <code>user</code> is <code>anonymous</code> if no account display name is set, followed by a digest of the access token if one is set.
     */
    public static String getClientURLID(GenericFileName root, FileSystemOptions options, VFSLib vfslib) {
        if (vfslib==null) vfslib = VFSLib.getSharedInstance();
        String username = GDriveFileSystemConfigBuilder.getSharedInstance().getAccountDisplayName(options);
        // Without a display name all such connections share the user part anonymous, and only the
        // token digest then tells them apart.
        if (username==null) username = "anonymous";
        // The token's digest tells accounts apart, so a pooled client is never handed to another
        // token; the token itself stays out of the ID, which is logged.
        String token = GDriveFileSystemConfigBuilder.getSharedInstance().getAccessToken(options);
        // A name-based version 3 UUID (an MD5 digest) of the token's UTF-8 bytes, so the same
        // token always gives the same digest.
        if (token!=null) username += ':'+UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString();
        return vfslib.getSchemeGoogleDrive()+"://"+username+'@'+root.getHostName();
    }

}
