package com.lf.vfslib.dropbox;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxRequestConfig;
import com.lf.commons.i18n.Localize;
import com.lf.vfslib.VFSLib;

import java.beans.Beans;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * <p>This class allows to create a new <code>DbxClient</code> instance.</p>
 * <p>The client is created from the request configuration and the access
 * token stored in the file system options.</p>
 * @see     org.apache.commons.vfs2.FileSystemException
 * @see     org.apache.commons.vfs2.FileSystemOptions
 * @see     org.apache.commons.vfs2.provider.GenericFileName
 * @see     com.dropbox.core.DbxClient
 * @see     com.dropbox.core.DbxRequestConfig
 * @see     com.lf.vfslib.VFSLib
 */
public class DbxClientFactory {
    
    /**
     * <p>The one and only constructor of this class.</p>
     * <p>The default constructor will only be invoked by Swing Form Editor
     * and thus must always throw an <code>InstantiationException</code>.
     * The regular <code>DbxClientFactory</code> constructor is missing,
     * because only static methods are provided by this class.</p>
     * @throws  java.lang.InstantiationException
     */
    @Localize( 
        @Localize.Variable(
            name    = "CREATING_CLIENT",
            value   = "Creating new client for connection %uri%"
        )
    )
    public DbxClientFactory() throws InstantiationException {
        // Outside a GUI builder's design mode this constructor always fails, so instances exist
        // only as design-time placeholders; callers use the static createClient instead.
        if (!Beans.isDesignTime()) throw new InstantiationException("Do not use this constructor!");
    }

    /**
     * <p>Creates a new <code>DbxClient</code> using the access token from the given options.</p>
     */
    public static DbxClient createClient(GenericFileName root, FileSystemOptions options, DbxRequestConfig reqconfig, VFSLib vfslib) throws FileSystemException {
        // The access token is read from the options through the shared config builder, so the
        // token must be set there before any client is created; root and vfslib are not used here.
        DbxFileSystemConfigBuilder builder = DbxFileSystemConfigBuilder.getSharedInstance();
        String accesstoken = builder.getAccessToken(options);
        // Building the client opens no connection, so a missing or rejected token shows up only on
        // the first request made with this client.
        return new DbxClient(reqconfig,accesstoken);
    }

    
}
