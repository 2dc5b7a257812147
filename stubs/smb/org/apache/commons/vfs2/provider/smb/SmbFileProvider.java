/*
 * STAND-IN, not the real provider: the VFS sandbox module that holds the SMB provider is not
 * served by any registry. VFSFileSystemManager adds this class only when the JCIFS library
 * (jcifs.smb.SmbException) is on the class path, which this build does not ship; it opens no
 * SMB file system.
 */
package org.apache.commons.vfs2.provider.smb;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;

/**
 * Stand-in SMB provider: refuses every file system.
 */
public class SmbFileProvider extends AbstractOriginatingFileProvider {

    @Override
    protected FileSystem doCreateFileSystem(FileName name, FileSystemOptions options) throws FileSystemException {
        // The real provider opens SMB shares through JCIFS; this refuses every one.
        throw new FileSystemException("SMB is not available in this build: " + name);
    }

    @Override
    public Collection<Capability> getCapabilities() {
        return Collections.emptyList();
    }
}
