package com.lf.vfslib.dropbox;

import org.apache.commons.vfs2.provider.FileNameParser;
import org.apache.commons.vfs2.provider.URLFileNameParser;

/**
 * <p>
 * The URL file name parser for Dropbox file names.
 * </p>
 * @see     org.apache.commons.vfs2.provider.URLFileNameParser
 * @see     com.lf.vfslib.dropbox.DbxClientWrapper
 * @see     com.lf.vfslib.dropbox.DbxFileObject
 * @see     com.lf.vfslib.dropbox.DbxFileProvider
 * @see     com.lf.vfslib.dropbox.DbxFileSystem
 * @see     com.lf.vfslib.dropbox.DbxFileSystemConfigBuilder
 */
public class DbxFileNameParser extends URLFileNameParser {

    //
    // properties
    //
    /**
     * A shared unique instance of this file name parser.
     * @see     #DbxFileNameParser()
     * @see     #getSharedInstance()
     */
    protected static DbxFileNameParser sharedInstance = null;

    /**
     * <p>
     * The default port is set to <code>80</code>.
     * </p>
     * @see     org.apache.commons.vfs2.provider.URLFileNameParser#URLFileNameParser(int) URLFileNameParser(...)
     */
    public DbxFileNameParser() {
        // Port 80 is the default that URLFileNameParser assumes when a Dropbox URL gives no
        // explicit port.
        super(80);
    }
    
    /**
     * <p>
     * This method returns a unique instance of this URL parser.
     * </p>
     * @see     #DbxFileNameParser() DbxFileNameParser()
     * @see     #sharedInstance
     */
    public synchronized static FileNameParser getSharedInstance() {
        // The method is synchronized, so threads racing on the first call still get one and the
        // same parser.
        if (sharedInstance==null) {
            sharedInstance = new DbxFileNameParser();
        }
        return sharedInstance;
    }

}
