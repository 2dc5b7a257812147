package com.lf.vfslib.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lf.commons.config.Configuration;
import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.dropbox.DbxFileSystemConfigBuilder;
import com.lf.vfslib.gdrive.GDriveFileSystemConfigBuilder;
import com.lf.vfslib.s3.S3FileSystemConfigBuilder;

import java.io.File;
import java.net.ServerSocket;
import java.util.Vector;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ram.RamFileProvider;
import org.apache.commons.vfs2.provider.ram.RamFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VFSFileSystemManagerTest {

    private final VFSFileSystemManager manager = new VFSFileSystemManager();

    private VFSConnection connection(String protocol, String host, String name) {
        VFSConnection vfsconn = new VFSConnection(manager, VFSConnection.getUniqueConnectionID(manager.getConnections()));
        vfsconn.setProtocol(protocol);
        vfsconn.setName(name);
        vfsconn.getCache().setObject(VFSConnection.PARAM_HOST, host);
        return vfsconn;
    }

    @Test
    void resolvesWithTheBestConnectionAndRelativeToBases(@TempDir File dir) throws Exception {
        VFSConnection server = connection("ram", "server", "server");
        VFSConnection other = connection("ram", "other", "other");
        RamFileSystemConfigBuilder.getInstance().setMaxSize(server.getFileSystemOptions(), 1000);
        RamFileSystemConfigBuilder.getInstance().setMaxSize(other.getFileSystemOptions(), 2000);
        manager.addConnection(server);
        manager.addConnection(other);

        FileObject file = manager.resolveFile("ram://server/dir/file.txt");
        file.createFile();
        assertSame(server.getFileSystemOptions(), file.getFileSystem().getFileSystemOptions());
        assertSame(server, manager.getBestConnection("ram://server/x"));
        FileObject explicit = manager.resolveFile("ram://server/dir/file.txt", other);
        assertSame(other.getFileSystemOptions(), explicit.getFileSystem().getFileSystemOptions());
        assertNull(manager.getBestConnection("ram://nobody/x"));

        FileObject local = manager.resolveFile(dir, "sub/a.txt");
        assertEquals(new File(dir, "sub/a.txt").toURI().getPath(), local.getName().getPath());
        assertEquals(local, manager.resolveFile(manager.resolveFile(dir.toURI().toString()), "sub/a.txt"));
    }

    @Test
    void aLocalConnectionOnAFolderWithASpace(@TempDir File dir) throws Exception {
        File folder = new File(dir, "a b");
        assertTrue(folder.mkdir());
        VFSConnection local = new VFSConnection(manager, VFSConnection.getUniqueConnectionID(manager.getConnections()));
        local.setProtocol("file");
        local.getCache().setObject(VFSConnection.PARAM_PATH, folder.toURI().getPath());
        manager.addConnection(local);

        assertTrue(local.isConnected());
        FileObject one = manager.resolveFile(local.getURI(), local).resolveFile("one.txt");
        one.createFile();
        assertSame(local, manager.getBestConnection(one.toString()));
        assertArrayEquals(new VFSConnection[] { local }, VFSUtils.findVFSConnections(manager, one));
        assertEquals(one.toString(), VFSUtils.getDisplayURIUsernameOnly(one, null));
        assertTrue(VFSUtils.isSameServer(one, one.getParent().resolveFile("two.txt")));
        assertFalse(VFSUtils.isSameServer(one, manager.resolveFile("ram://server/x")));
    }

    @Test
    void providersCanBeLookedUpAndRemoved() {
        assertTrue(manager.getProviders().containsKey("file"));
        assertTrue(manager.getProvider("ram") instanceof RamFileProvider);
        assertNull(manager.getProvider("nothing"));
        assertTrue(manager.removeOperationProvider("ram") instanceof RamFileProvider);
        assertFalse(manager.hasProvider("ram"));
        assertFalse(VFSLibSettings.getManagerNetwork().hasProvider("zip"));
        assertTrue(VFSLibSettings.getManagerNetwork().hasProvider("file"));
    }

    @Test
    void connectionUrisAndApplicability() {
        VFSConnection vfsconn = connection("ftp", "example.com", "ftp");
        vfsconn.getCache().setInt(VFSConnection.PARAM_PORT, 2121);
        vfsconn.getCache().setObject(VFSConnection.PARAM_PATH, "/pub");
        vfsconn.setUser("user");
        vfsconn.setPassword("secret");

        assertEquals("ftp://user:secret@example.com:2121/pub", vfsconn.getURI());
        assertEquals("ftp://user:secret@example.com:2121", vfsconn.getRootURI());
        assertEquals("ftp://user@example.com:2121/pub", vfsconn.getDisplayURI());
        assertEquals("example.com", vfsconn.getURIHost());
        assertTrue(vfsconn.isApplicable("ftp://user:other@example.com:2121/x", true));
        assertFalse(vfsconn.isApplicable("ftp://someone@example.com:2121/x", true));
        assertTrue(vfsconn.isApplicable("ftp://someone@example.com:2121/x", false));
        assertFalse(vfsconn.isApplicable("ftp://example.com/x", false));
    }

    @Test
    void validityRules() {
        Vector<VFSConnection> connections = manager.getConnections();
        VFSConnection first = connection("ftp", "example.com", "same");
        VFSConnection second = connection("ftp", "example.com", "same");
        VFSConnection noprotocol = connection(null, "example.com", "noprotocol");
        connections.add(first);
        connections.add(second);
        assertEquals("Connection name must be unique", first.isValid(connections));
        second.setName("another");
        assertNull(first.isValid(connections));
        assertEquals("Connection is invalid", noprotocol.isValid(null));
        assertEquals("ftp", VFSConnection.createConnection(manager, "ftp", "created").getProtocol(null));

        VFSConnection dropbox = connection("dropbox", "dropbox.com", "d1");
        VFSConnection dropbox2 = connection("dropbox", "dropbox.com", "d2");
        dropbox.setUser("me");
        dropbox2.setUser("me");
        connections.add(dropbox);
        connections.add(dropbox2);
        assertEquals("User must be unique for all dropbox connections", dropbox.isValid(connections));
        dropbox2.setUser("you");
        assertEquals("Access token or secret key must not be empty (required)", dropbox.isValid(connections));
        DbxFileSystemConfigBuilder.getSharedInstance().setAccessToken(dropbox.getFileSystemOptions(), "token");
        assertNull(dropbox.isValid(connections));

        VFSConnection gdrive = connection("gdrive", "drive.google.com", "g");
        assertEquals("Access token or secret key must not be empty (required)", gdrive.isValid(null));
        VFSConnection s3 = connection("s3", "s3.amazonaws.com", "s");
        S3FileSystemConfigBuilder builder = S3FileSystemConfigBuilder.getSharedInstance();
        builder.setAccessKeyID(s3.getFileSystemOptions(), "key");
        builder.setSecretKey(s3.getFileSystemOptions(), "secret");
        assertEquals("Keys and bucket must not be empty (required)", s3.isValid(null));
        builder.setBucketName(s3.getFileSystemOptions(), "bucket");
        assertNull(s3.isValid(null));
    }

    @Test
    void defaultOptionsPerScheme() {
        FileSystemOptions ftp = VFSConnection.getDefaultFileSystemOptions("ftp", "ISO-8859-1");
        assertEquals(false, FtpFileSystemConfigBuilder.getInstance().getPassiveMode(ftp));
        assertEquals(false, FtpFileSystemConfigBuilder.getInstance().getUserDirIsRoot(ftp));
        assertEquals("ISO-8859-1", FtpFileSystemConfigBuilder.getInstance().getControlEncoding(ftp));
        FileSystemOptions ftps = VFSConnection.getDefaultFileSystemOptions("ftps", null);
        assertEquals(false, FtpsFileSystemConfigBuilder.getInstance().getPassiveMode(ftps));
        assertNull(FtpsFileSystemConfigBuilder.getInstance().getControlEncoding(ftps));
        FileSystemOptions sftp = VFSConnection.getDefaultFileSystemOptions("sftp", "UTF-8");
        assertEquals("yes", SftpFileSystemConfigBuilder.getInstance().getStrictHostKeyChecking(sftp));
        assertEquals("UTF-8", SftpFileSystemConfigBuilder.getInstance().getFileNameEncoding(sftp));
        FileSystemOptions dropbox = VFSConnection.getDefaultFileSystemOptions("dropbox", null);
        assertEquals(4096, DbxFileSystemConfigBuilder.getSharedInstance().getChunkSize(dropbox));
        FileSystemOptions gdrive = VFSConnection.getDefaultFileSystemOptions("gdrive", null);
        assertEquals(true, GDriveFileSystemConfigBuilder.getSharedInstance().getUseTrash(gdrive));
        assertFalse(VFSUtils.hasFileSystemOptions(VFSConnection.getDefaultFileSystemOptions("s3", null)));
    }

    @Test
    void cloneReachabilityAndIds() throws Exception {
        VFSConnection ram = connection("ram", "server", "ram");
        manager.addConnection(ram);
        VFSConnection copy = ram.clone();
        assertEquals(ram.getCache().getCache(), copy.getCache().getCache());
        assertNotSame(ram.getCache(), copy.getCache());
        copy.setName("changed");
        assertEquals("ram", ram.getName(null));

        manager.resolveFile("ram://server").createFolder();
        assertTrue(ram.isReachable());
        assertTrue(ram.isConnected());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        VFSConnection ftp = connection("ftp", "localhost", "closed");
        ftp.getCache().setInt(VFSConnection.PARAM_PORT, port);
        assertFalse(ftp.isReachable());
        assertFalse(ftp.isConnected());

        String id = VFSConnection.getUniqueConnectionID(manager.getConnections());
        assertNotEquals(ram.getID(null), id);
        assertSame(ram, VFSUtils.findVFSConnection(manager, ram.getID(null)));
    }

    @Test
    void connectionsAreStoredAndConfiguredBack() {
        VFSConnection ftp = connection("ftp", "example.com", "ftp");
        ftp.setUser("user");
        ftp.setPassword("secret");
        VFSConnection saved = connection("ftp", "example.org", "saved");
        saved.setUser("user");
        saved.setPassword("kept");
        saved.setSavePassword(true);
        VFSConnection dropbox = connection("dropbox", "dropbox.com", "dbx");
        DbxFileSystemConfigBuilder.getSharedInstance().setAccessToken(dropbox.getFileSystemOptions(), "token");
        VFSConnection gdrive = connection("gdrive", "drive.google.com", "drive");
        GDriveFileSystemConfigBuilder.getSharedInstance().setAccessToken(gdrive.getFileSystemOptions(), "token");
        VFSConnection s3 = connection("s3", "s3.amazonaws.com", "s3");
        S3FileSystemConfigBuilder.getSharedInstance().setSecretKey(s3.getFileSystemOptions(), "secret");
        S3FileSystemConfigBuilder.getSharedInstance().setBucketName(s3.getFileSystemOptions(), "bucket");
        for (VFSConnection vfsconn : new VFSConnection[] { ftp, saved, dropbox, gdrive, s3 }) {
            manager.addConnection(vfsconn);
        }

        Configuration config = new Configuration();
        manager.storeUnit("app", config);
        VFSFileSystemManager restored = new VFSFileSystemManager();
        restored.configureUnit("app", config);

        Vector<VFSConnection> back = restored.getConnections();
        assertEquals(5, back.size());
        assertEquals(ftp.getID(null), back.get(0).getID(null));
        assertEquals("ftp://user@example.com", back.get(0).getURI());
        assertEquals("ftp://user:kept@example.org", back.get(1).getURI());
        assertEquals("", DbxFileSystemConfigBuilder.getSharedInstance().getAccessToken(back.get(2).getFileSystemOptions()));
        assertEquals("", GDriveFileSystemConfigBuilder.getSharedInstance().getAccessToken(back.get(3).getFileSystemOptions()));
        assertEquals("", S3FileSystemConfigBuilder.getSharedInstance().getSecretKey(back.get(4).getFileSystemOptions()));
        assertEquals("bucket", S3FileSystemConfigBuilder.getSharedInstance().getBucketName(back.get(4).getFileSystemOptions()));

        dropbox.setSavePassword(true);
        DbxFileSystemConfigBuilder.getSharedInstance().setAccessToken(dropbox.getFileSystemOptions(), "token");
        manager.storeUnit("app", config);
        restored.configureUnit("app", config);
        assertEquals("token", DbxFileSystemConfigBuilder.getSharedInstance().getAccessToken(restored.getConnections().get(2).getFileSystemOptions()));
    }
}
