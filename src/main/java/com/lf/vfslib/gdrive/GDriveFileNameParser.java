package com.lf.vfslib.gdrive;

import org.apache.commons.vfs2.provider.FileNameParser;
import org.apache.commons.vfs2.provider.URLFileNameParser;

/**
 * The URL file name parser for Google Drive file names.
 */
public class GDriveFileNameParser extends URLFileNameParser {

    /**
     * A shared unique instance of this file name parser.
     */
    protected static GDriveFileNameParser sharedInstance = null;

    /**
     * The default port is set to <code>80</code>.
     */
    public GDriveFileNameParser() {
        super(80);
    }

    /**
     * Returns a unique instance of this URL parser.
     */
    public static synchronized FileNameParser getSharedInstance() {
        // Created on first call only; the method is synchronized, so concurrent first callers
        // still share one instance.
        if (sharedInstance == null) {
            sharedInstance = new GDriveFileNameParser();
        }
        return sharedInstance;
    }

}
