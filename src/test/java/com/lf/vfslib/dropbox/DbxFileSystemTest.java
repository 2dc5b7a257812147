package com.lf.vfslib.dropbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dropbox.core.DbxRequestConfig;
import com.lf.vfslib.HostingProvider;

import dropbox.DbxStubRequestor;
import dropbox.DbxStubServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.util.RandomAccessMode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs the Dropbox file system against the stand-in Dropbox API server, begun behind the
 * licence: the provider is a mock that answers only the request configuration.
 */
class DbxFileSystemTest {

    private static final String TOKEN = "token-of-the-test-account";
    private static DbxStubServer server;
    private static DefaultFileSystemManager manager;

    /**
     * One server and one manager serve all tests; Mockito gives null, zero or false for anything
     * but getRequestConfig.
     */
    @BeforeAll
    static void start() throws Exception {
        server = new DbxStubServer(TOKEN);
        DbxFileProvider provider = mock(DbxFileProvider.class);
        when(provider.getRequestConfig()).thenReturn(
            new DbxRequestConfig("vfslib-test", null, new DbxStubRequestor(server.getBaseUrl())));
        manager = new DefaultFileSystemManager();
        manager.addProvider("dropbox", new HostingProvider(DbxFileNameParser.getSharedInstance(),
            DbxFileProvider.capabilities, (root, options) -> new DbxFileSystem(root, options, null, provider)));
        // Providers are added before init.
        manager.init();
    }

    @AfterAll
    static void stop() {
        // The manager closes first, while the server still answers.
        manager.close();
        server.stop();
    }

    /** The root of a file system; each account name gets its own pooled clients. */
    private static FileObject root(String account, String token, Integer chunksize) throws FileSystemException {
        FileSystemOptions options = new FileSystemOptions();
        DbxFileSystemConfigBuilder builder = DbxFileSystemConfigBuilder.getSharedInstance();
        builder.setAccountDisplayName(options, account);
        builder.setAccessToken(options, token);
        builder.setChunkSize(options, chunksize);
        // The host is always dropbox.com, so only the options tell the roots apart.
        return manager.resolveFile("dropbox://dropbox.com/", options);
    }

    private static void write(FileObject file, String text) throws Exception {
        try (OutputStream out = file.getContent().getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(FileObject file) throws Exception {
        return new String(file.getContent().getByteArray(), StandardCharsets.UTF_8);
    }

    private static String[] names(FileObject folder) throws Exception {
        // Sorted, so the checks do not depend on the server's listing order.
        return Arrays.stream(folder.getChildren()).map(child -> child.getName().getBaseName()).sorted().toArray(String[]::new);
    }

    /** The error text of the thrown exception or, for VFS's wrapped errors, of its cause. */
    private static String refusal(Executable call) {
        Throwable thrown = assertThrows(FileSystemException.class, call);
        // Descends to the innermost FileSystemException; a cause of another type ends the loop.
        while (thrown.getCause() instanceof FileSystemException)
            thrown = thrown.getCause();
        // The code compared in the tests is the message text with its {0} placeholder unfilled.
        return ((FileSystemException) thrown).getCode();
    }

    @Test
    void runsTheJobsOnOneFileSystem() throws Exception {
        // With a chunk size of 4 the 13 bytes of "hello dropbox" go up as 4, 4, 4 and 1, while
        // "abc" fits in one piece.
        FileObject root = root("job", TOKEN, 4);
        FileObject docs = root.resolveFile("docs");
        docs.createFolder();
        docs.resolveFile("sub").createFolder();
        FileObject file = docs.resolveFile("a file.txt");
        // Rounded down to a whole second, so a time kept in seconds still passes; 1234567 ms gives
        // 1234000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        write(file, "hello dropbox");   // chunks of 4 bytes: chunked_upload and its commit
        write(docs.resolveFile("small.txt"), "abc");   // under one chunk: files_put

        assertArrayEquals(new String[] {"a file.txt", "small.txt", "sub"}, names(docs));
        assertEquals(FileType.FOLDER, docs.resolveFile("sub").getType());
        assertEquals(FileType.FILE, file.getType());
        assertEquals("hello dropbox", read(file));
        assertEquals(13, file.getContent().getSize());
        long modified = file.getContent().getLastModifiedTime();
        assertTrue(modified >= before && modified <= System.currentTimeMillis(), "modified " + modified);
        // The attribute is text, not a number.
        assertEquals("13", file.getContent().getAttribute("numBytes"));

        try (RandomAccessContent content = file.getContent().getRandomAccessContent(RandomAccessMode.READ)) {
            // Bytes 6 to 12 hold the 7 letters of "dropbox".
            content.seek(6);
            byte[] tail = new byte[7];
            content.readFully(tail);
            assertEquals("dropbox", new String(tail, StandardCharsets.UTF_8));
            assertEquals(13, content.length());
        }

        // A second write replaces the content; its 8 bytes go up in two chunks.
        write(file, "replaced");
        assertEquals("replaced", read(file));

        FileObject renamed = docs.resolveFile("sub/b.txt");
        file.moveTo(renamed);
        assertFalse(file.exists());
        assertEquals("replaced", read(renamed));
        FileObject moved = root.resolveFile("moved");
        // Moving a folder moves its content; docs keeps only small.txt.
        docs.resolveFile("sub").moveTo(moved);
        assertEquals("replaced", read(moved.resolveFile("b.txt")));
        assertArrayEquals(new String[] {"small.txt"}, names(docs));

        assertTrue(moved.resolveFile("b.txt").delete());
        assertFalse(moved.resolveFile("b.txt").exists());
        // Counts small.txt and docs itself: 2.
        assertEquals(2, docs.deleteAll());
        assertTrue(moved.delete());
        assertFalse(docs.exists() || moved.exists());
    }

    @Test
    void refusesAWrongToken() throws Exception {
        // a pooled client of the same account name and host must not serve another token
        assertFalse(root("refused", TOKEN, null).resolveFile("a.txt").exists());
        // Same account name and host as the root above, so a client reused without its token would
        // wrongly pass.
        FileObject file = root("refused", "not-" + TOKEN, null).resolveFile("a.txt");
        // The refusal surfaces on the first call that reaches the server, here exists.
        assertEquals("Could not connect to Dropbox server at dropbox://dropbox.com/", refusal(file::exists));
    }

    @Test
    void refusalsCarryTheWrapperTexts() throws Exception {
        FileObject root = root("texts", TOKEN, null);
        FileObject folder = root.resolveFile("texts");
        FileObject file = folder.resolveFile("f.txt");
        write(file, "0123456789");   // one upload under the SDK's own chunk size

        assertEquals("0123456789", read(file));
        assertEquals("Could not read from \"{0}\" because it is a not a file", refusal(() -> folder.getContent().getInputStream()));
        assertEquals("Last modification time not fetched", refusal(() -> folder.getContent().getLastModifiedTime()));
        // A missing source is neither file nor folder, so moveTo is refused.
        assertEquals("Rename is only supported for files and folders", refusal(() -> root.resolveFile("missing").moveTo(root.resolveFile("other"))));
        try (RandomAccessContent content = file.getContent().getRandomAccessContent(RandomAccessMode.READ)) {
            // A negative position is refused before any read.
            assertEquals("Invalid position: \"{0}\"", refusal(() -> content.seek(-1)));
        }
    }
}
