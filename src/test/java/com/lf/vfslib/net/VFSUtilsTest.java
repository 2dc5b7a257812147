package com.lf.vfslib.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lf.commons.io.FileTypeFactory;
import com.lf.commons.io.IOUtils;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.s3.S3FileSystemConfigBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VFSUtilsTest {

    private final VFSFileSystemManager manager = VFSLibSettings.getManagerNetwork();

    @Test
    void writesCollectsArchivesAndClearsATree(@TempDir File dir) throws Exception {
        FileObject root = manager.resolveFile(dir.toURI().toString());
        FileObject file = root.resolveFile("a/b/data.txt");
        byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
        assertTrue(VFSUtils.writeFile(file, new ByteArrayInputStream(data), data.length));
        assertArrayEquals(data, IOUtils.readData(file));
        byte[] shorter = "hi".getBytes(StandardCharsets.UTF_8);
        assertTrue(VFSUtils.writeFile(file, new ByteArrayInputStream(shorter), shorter.length));
        assertArrayEquals(shorter, IOUtils.readData(file));
        // a read failure partway still closes the file's output stream
        InputStream failing = new SequenceInputStream(new ByteArrayInputStream(data), new InputStream() {
            public int read() throws IOException { throw new IOException("broken"); }
        });
        assertFalse(VFSUtils.writeFile(file, failing, -1));
        assertFalse(file.getContent().isOpen());
        root.resolveFile("top.txt").createFile();

        Vector<FileObject> entries = new Vector<>();
        VFSUtils.collectEntries(root, entries);
        assertEquals(Arrays.asList("a", "b", "data.txt", "top.txt"),
                entries.stream().map(e -> e.getName().getBaseName()).sorted().toList());
        assertTrue(entries.indexOf(root.resolveFile("a")) < entries.indexOf(root.resolveFile("a/b")));
        assertEquals(2, VFSUtils.getChildren(root).length);
        assertTrue(VFSUtils.isExistingFile(file));

        assertTrue(VFSUtils.moveToArchive(file, null));
        assertFalse(file.exists());
        assertTrue(root.resolveFile("a/b/ARCHIVE/data.txt").exists());
        assertTrue(VFSUtils.delete(root.resolveFile("top.txt")));

        VFSUtils.clearDirectory(root);
        assertEquals(0, root.getChildren().length);
        assertTrue(root.exists());
    }

    @Test
    void parentsAndChildren(@TempDir File dir) throws Exception {
        FileObject root = manager.resolveFile(dir.toURI().toString());
        FileObject child = root.resolveFile("x/y/z.txt");
        assertTrue(VFSUtils.isChildOf(child, root));
        assertTrue(VFSUtils.isParentOf(root, child));
        assertFalse(VFSUtils.isChildOf(root, child));
        assertEquals(child.getParent(), VFSUtils.getParents(child).firstElement());
        assertTrue(VFSUtils.getParents(child).contains(root));

        VFSURI parent = new VFSURI("ftp://host/a/");
        assertTrue(VFSUtils.isChildOf(new VFSURI("ftp://host/a/b/c"), parent));
        assertFalse(VFSUtils.isChildOf(new VFSURI("ftp://host/b/c"), parent));
        assertEquals("ftp://host/a/b/", String.valueOf(VFSUtils.getParent(new VFSURI("ftp://host/a/b/c"))));
        assertNull(VFSUtils.getParent(new VFSURI("ftp://host")));
    }

    @Test
    void entryTypesFromAFileTypeFactory(@TempDir File dir) throws Exception {
        FileTypeFactory factory = new FileTypeFactory();
        FileObject root = manager.resolveFile(dir.toURI().toString());
        FileObject file = root.resolveFile("f.txt");
        file.createFile();
        assertEquals("File", VFSUtils.getEntryType(file, factory));
        assertEquals("Directory", VFSUtils.getEntryType(root, factory));
        assertEquals("", VFSUtils.getEntryType(root.resolveFile("missing"), factory));
        assertTrue(VFSUtils.isDirectory(new VFSURI(dir.toURI().toString()), false));
        assertTrue(VFSUtils.isFile(new VFSURI(file.toString()), false));
    }

    @Test
    void credentialsAndDisplayUris() throws Exception {
        VFSConnection vfsconn = new VFSConnection(manager, "id");
        vfsconn.setUser("user");
        vfsconn.setPassword("pw");
        assertEquals("ftp://user:pw@host:21/dir", VFSUtils.addMissingCredentials("ftp://host:21/dir", vfsconn));
        assertEquals("ftp://user:pw@host/dir", VFSUtils.addMissingCredentials("ftp://other@host/dir", vfsconn));
        assertEquals("ftp://me:mine@host/dir", VFSUtils.addMissingCredentials("ftp://me:mine@host/dir", vfsconn));
        vfsconn.setPassword("");
        assertEquals("ftp://host/dir", VFSUtils.addMissingCredentials("ftp://host/dir", vfsconn));

        assertEquals("ftp://user@host/dir", VFSUtils.getDisplayURIUsernameOnly("ftp://user:pw@host/dir", null));
        assertEquals("null", VFSUtils.getDisplayURIUsernameOnly("not a uri", null));
        assertEquals("ftp://host/dir", VFSUtils.getDisplayURIWithoutCredentials(new VFSURI("ftp://user:pw@host/dir"), null));
        FileObject remote = manager.resolveFile("http4://user:pw@example.com/dir/a");
        assertEquals("http4://example.com/dir/a", VFSUtils.getDisplayURIWithoutCredentials(remote, null));
        assertTrue(VFSUtils.isSameServer(remote, manager.resolveFile("http4://example.com/other")));
        assertFalse(VFSUtils.isSameServer(remote, manager.resolveFile("http4://example.com:8080/dir/a")));
        assertEquals(21, VFSUtils.getDefaultPort("ftp"));
        assertEquals(22, VFSUtils.getDefaultPort("sftp"));
        assertEquals(-1, VFSUtils.getDefaultPort("gdrive"));
    }

    @Test
    void optionDumpsAndConnectionLookup() {
        FileSystemOptions options = new FileSystemOptions();
        S3FileSystemConfigBuilder.getSharedInstance().setBucketName(options, "bucket");
        S3FileSystemConfigBuilder.getSharedInstance().setAccessKeyID(options, "key");
        String dump = VFSUtils.debugPrint(options);
        assertTrue(dump.contains("Total variable count (org.apache.commons.vfs2.FileSystemOptions): 2"), dump);
        assertTrue(dump.indexOf("ACCESS_KEY_ID=key") < dump.indexOf("BUCKET_NAME=bucket"), dump);

        VFSFileSystemManager local = new VFSFileSystemManager();
        VFSConnection wildcard = new VFSConnection(local, "wildcard");
        wildcard.setProtocol("http4");
        wildcard.getCache().setObject(VFSConnection.PARAM_HOST, "example.com");
        VFSConnection strict = new VFSConnection(local, "strict");
        strict.setProtocol("http4");
        strict.getCache().setObject(VFSConnection.PARAM_HOST, "example.com");
        strict.setUser("user");
        local.addConnection(wildcard);
        local.addConnection(strict);
        assertArrayEquals(new VFSConnection[] { strict, wildcard },
                VFSUtils.findVFSConnections(local, "http4://user@example.com/x"));
        assertArrayEquals(new VFSConnection[] { wildcard, strict },
                VFSUtils.findVFSConnections(local, "http4://example.com/x"));
        assertEquals(0, VFSUtils.findVFSConnections(local, "http4://example.org/x").length);
        assertNull(VFSUtils.findVFSConnection(local, "missing"));
    }
}
