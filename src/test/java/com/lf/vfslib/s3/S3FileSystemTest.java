package com.lf.vfslib.s3;

import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.lf.vfslib.HostingProvider;
import com.lf.vfslib.core.VFSLibConstants;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.dropbox.DbxClientWrapper;
import com.lf.vfslib.net.ClientPool;
import com.lf.vfslib.net.ClientWrapper;
import com.lf.vfslib.net.VFSUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.util.RandomAccessMode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the S3 file system against s3proxy (own JVM, in-memory blob store) serving the bucket as a
 * virtual host of s3.amazonaws.com on 127.0.0.1:443; the hosts file and certificate settings in the
 * pom's argLine point the product's default AmazonS3Client there.
 */
class S3FileSystemTest {

    static final String BUCKET = "vfslib-test", KEY = "access", SECRET = "secret";
    static Process proxy;

    @BeforeAll
    static void startServer() throws Exception {
        String java = System.getProperty("java.home") + "/bin/";
        File keystore = new File("target/s3-test.jks"), config = new File("target/s3proxy.conf");
        keystore.delete();
        assertEquals(0, new ProcessBuilder(java + "keytool", "-genkeypair", "-keystore", keystore.getPath(),
                "-storepass", "password", "-keypass", "password", "-alias", "s3", "-keyalg", "RSA",
                "-dname", "CN=s3.amazonaws.com", "-ext", "SAN=dns:s3.amazonaws.com,dns:*.s3.amazonaws.com")
                .inheritIO().start().waitFor());
        Files.writeString(config.toPath(), String.join("\n", "s3proxy.secure-endpoint=https://127.0.0.1:443",
                "s3proxy.keystore-path=" + keystore.getPath(), "s3proxy.keystore-password=password",
                "s3proxy.virtual-host=s3.amazonaws.com", "s3proxy.authorization=aws-v2-or-v4",
                "s3proxy.identity=" + KEY, "s3proxy.credential=" + SECRET,
                "jclouds.provider=transient", "jclouds.identity=" + KEY, "jclouds.credential=" + SECRET));
        proxy = new ProcessBuilder(java + "java", "-jar", System.getProperty("s3proxy.jar"), "--properties", config.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/s3proxy.log")).start();
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                break;
            } catch (IOException e) {
                if (i == 300 || !proxy.isAlive()) throw e;
                Thread.sleep(100);
            }
        }
        new AmazonS3Client(new BasicAWSCredentials(KEY, SECRET)).createBucket(BUCKET);
    }

    @AfterAll
    static void stopServer() {
        proxy.destroy();
    }

    static DefaultFileSystemManager manager() throws FileSystemException {
        DefaultFileSystemManager manager = new DefaultFileSystemManager();
        manager.addProvider("s3", new HostingProvider(S3FileNameParser.getSharedInstance(), S3FileProvider.capabilities,
                (GenericFileName root, FileSystemOptions options) -> {
                    // as S3FileProvider.doCreateFileSystem: connect (pooled) first, then build the file system
                    S3ClientWrapper.unlockS3ClientWrapper(S3ClientWrapper.getS3ClientWrapper(root, options, null, null));
                    return new S3FileSystem(root, options, null, null);
                }));
        manager.init();
        return manager;
    }

    static FileSystemOptions options(String displayName, String secret) {
        FileSystemOptions options = new FileSystemOptions();
        S3FileSystemConfigBuilder builder = S3FileSystemConfigBuilder.getSharedInstance();
        builder.setAccessKeyID(options, KEY);
        builder.setSecretKey(options, secret);
        builder.setBucketName(options, BUCKET);
        builder.setAccountDisplayName(options, displayName);
        return options;
    }

    static String read(FileObject file) throws Exception {
        try (InputStream in = file.getContent().getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static boolean write(FileObject file, String text, boolean withLength) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return VFSUtils.writeFile(file, new ByteArrayInputStream(data), withLength ? data.length : -1);
    }

    @Test
    void s3Job() throws Exception {
        FileSystemOptions options = options("job", SECRET);
        FileObject folder = manager().resolveFile("s3://s3.amazonaws.com/folder", options);
        folder.createFolder();
        assertTrue(folder.isFolder());
        folder.resolveFile("sub").createFolder();
        FileObject file = folder.resolveFile("file.txt"), other = folder.resolveFile("other.txt");
        assertTrue(write(file, "Hello, S3 world", true));
        assertEquals(15L, file.getContent().getAttribute(VFSLibConstants.ATTR_CONTENT_LENGTH));
        assertTrue(write(other, "no length", false));
        assertEquals("no length", read(other));

        // a fresh file system sees what the server holds
        FileObject again = manager().resolveFile("s3://s3.amazonaws.com/folder/file.txt", options);
        assertTrue(again.isFile());
        assertEquals("Hello, S3 world", read(again));
        assertEquals(15, again.getContent().getSize());
        assertTrue(Math.abs(again.getContent().getLastModifiedTime() - System.currentTimeMillis()) < 60000);
        try (RandomAccessContent content = again.getContent().getRandomAccessContent(RandomAccessMode.READ)) {
            content.seek(7);
            assertEquals('S', content.readByte());
            assertEquals('3', content.readByte());
        }
        FileObject[] children = manager().resolveFile("s3://s3.amazonaws.com/folder", options).getChildren();
        assertEquals("[file.txt, other.txt, sub]", Arrays.toString(
                Arrays.stream(children).map(f -> f.getName().getBaseName()).sorted().toArray()));
        assertTrue(Arrays.stream(children).filter(f -> f.getName().getBaseName().equals("sub")).findFirst().get().isFolder());

        file.moveTo(folder.resolveFile("renamed.txt"));
        assertFalse(file.exists());
        assertTrue(other.delete());
        FileObject fresh = manager().resolveFile("s3://s3.amazonaws.com/folder", options);
        assertEquals("Hello, S3 world", read(fresh.resolveFile("renamed.txt")));
        assertFalse(fresh.resolveFile("file.txt").exists());
        assertFalse(fresh.resolveFile("other.txt").exists());
    }

    @Test
    void errorPaths() throws Exception {
        FileObject folder = manager().resolveFile("s3://s3.amazonaws.com/errors", options("errors", SECRET));
        folder.createFolder();
        FileSystemException e = assertThrows(FileSystemException.class, () -> folder.getContent().getInputStream());
        assertEquals(VFSLibSettings.getUserText(DbxClientWrapper.class, "READ_NOT_FILE_ERROR"), e.getCode());
        e = assertThrows(FileSystemException.class, () -> folder.moveTo(folder.resolveFile("../moved")));
        assertEquals(VFSLibSettings.getUserText(DbxClientWrapper.class, "RENAME_ERROR"), ((FileSystemException) e.getCause()).getCode());
        assertTrue(folder.exists());

        // a wrong Content-Length fails the upload, and so the write
        assertFalse(VFSUtils.writeFile(folder.resolveFile("long.txt"), new ByteArrayInputStream(new byte[10]), 100));

        // a file deleted behind its back: the failed read gives its client back
        FileObject gone = folder.resolveFile("gone.txt");
        assertTrue(write(gone, "gone", true));
        assertTrue(gone.isFile());
        assertTrue(manager().resolveFile(gone.getName().getURI(), options("errors", SECRET)).delete());
        assertThrows(FileSystemException.class, () -> gone.getContent().getInputStream());
        assertTrue(ClientPool.getSharedInstance().hasSharedInstance(
                S3ClientWrapper.getClientURLID((GenericFileName) folder.getName().getRoot(), options("errors", SECRET), null)));

        // the same account name with another secret gets no pooled client of the right one
        e = assertThrows(FileSystemException.class,
                () -> manager().resolveFile("s3://s3.amazonaws.com/errors", options("errors", "not the secret")));
        assertTrue(e.getCode().startsWith("Could not connect to Amazon S3 server at "), e.getCode());
    }

    @Test
    void aFolderOfManyFilesHoldsNoConnection() throws Exception {
        FileSystemOptions options = options("many", SECRET);
        FileObject folder = manager().resolveFile("s3://s3.amazonaws.com/many", options);
        folder.createFolder();
        for (int i = 0; i < 60; i++) {
            assertTrue(write(folder.resolveFile("f" + i + ".txt"), "file " + i, true), "f" + i);
        }
        FileObject[] children = manager().resolveFile("s3://s3.amazonaws.com/many", options).getChildren();
        assertEquals(60, children.length);
        for (FileObject child : children) {
            assertTrue(child.isFile(), child.getName().getBaseName());
        }
    }

    @Test
    void listingsBeyondOnePage() throws Exception {
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(KEY, SECRET));
        ObjectMetadata empty = new ObjectMetadata();
        empty.setContentLength(0);
        for (int i = 0; i <= 1000; i++) {   // the folder "zz" is listed on the second page
            s3.putObject(BUCKET, i < 1000 ? String.format("paged/f%04d", i) : "paged/zz/x", new ByteArrayInputStream(new byte[0]), empty);
        }
        FileSystemOptions options = options("paged", SECRET);
        assertEquals(1001, manager().resolveFile("s3://s3.amazonaws.com/paged", options).getChildren().length);
        assertTrue(manager().resolveFile("s3://s3.amazonaws.com/paged/zz", options).isFolder());
    }

    @Test
    void pooling() throws Exception {
        FileSystemOptions options = options("pool", SECRET);
        FileObject root = manager().resolveFile("s3://s3.amazonaws.com/", options);
        assertTrue(root.exists());
        String id = S3ClientWrapper.getClientURLID((GenericFileName) root.getName(), options, null);
        assertTrue(manager().resolveFile("s3://s3.amazonaws.com/", options).exists());
        assertEquals(1, Arrays.stream(ClientPool.getSharedInstance().getRegisteredObjects())
                .filter(m -> ((ClientWrapper) m.object).getURLID().equals(id)).count());
        assertTrue(ClientPool.getSharedInstance().hasSharedInstance(id));
    }
}
