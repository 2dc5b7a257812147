package com.lf.vfslib;

import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.FileNameParser;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * Test-side originating provider: hosts the file system a test builds from the provider object
 * as it stands after a passed licence check, so resolveFile drives the product's file objects.
 */
public class HostingProvider extends AbstractOriginatingFileProvider {

    /** Builds the product's file system for a root name. */
    public interface Factory {
        /**
         * The root name given is always a GenericFileName, so the parser passed to the constructor
         * must yield that type.
         */
        FileSystem create(GenericFileName root, FileSystemOptions options) throws FileSystemException;
    }

    /**
     * Kept as given and returned as is, so changes to the collection show through getCapabilities.
     */
    private final Collection<Capability> capabilities;
    private final Factory factory;

    public HostingProvider(FileNameParser parser, Collection<Capability> capabilities, Factory factory) {
        this.capabilities = capabilities;
        this.factory = factory;
        // The parser is set before the manager can resolve any name through this provider.
        setFileNameParser(parser);
    }

    @Override
    protected FileSystem doCreateFileSystem(FileName name, FileSystemOptions options) throws FileSystemException {
        // The base class reuses a created file system for the same root and options, so this is
        // not called on every resolve.
        return factory.create((GenericFileName) name, options);
    }

    @Override
    public Collection<Capability> getCapabilities() {
        return capabilities;
    }
}
