package com.lf.vfslib.gdrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.lf.vfslib.HostingProvider;

import gdrive.DriveStub;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.util.RandomAccessMode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Google Drive file system against the Drive v2 stand-in (stubs/cloud/gdrive), begun behind
 * the licence: the provider is a mock answering its getters, the file system is the product's.
 */
class GDriveFileSystemTest {

    private static final String TOKEN = "ya29.stand-in-token";
    private static DriveStub drive;
    private static GDriveFileProvider provider;

    /**
     * The flow uses the DriveStub transport, so every Drive call goes to it; the mock answers only
     * the flow, application name and redirect URI.
     */
    @BeforeAll
    static void start() throws Exception {
        drive = new DriveStub(TOKEN);
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(drive.transport(),
                JacksonFactory.getDefaultInstance(), "client-id", "client-secret",
                Collections.singleton("https://www.googleapis.com/auth/drive")).build();
        provider = mock(GDriveFileProvider.class);
        when(provider.getAuthFlow()).thenReturn(flow);
        when(provider.getApplicationName()).thenReturn("VFSLib tests");
        when(provider.getRedirectURI()).thenReturn("urn:ietf:wg:oauth:2.0:oob");
    }

    @AfterAll
    static void stop() {
        drive.close();
    }

    /** Resolves gdrive://drive/path through a new manager; each account gets its own pooled client. */
    private static FileObject resolve(String account, String token, Boolean trash, String path) throws Exception {
        FileSystemOptions options = new FileSystemOptions();
        GDriveFileSystemConfigBuilder builder = GDriveFileSystemConfigBuilder.getSharedInstance();
        builder.setAccountDisplayName(options, account);
        builder.setAccessToken(options, token);
        // Null leaves the default, under which the deletes in the first test leave no trashed
        // flag.
        builder.setUseTrash(options, trash);
        DefaultFileSystemManager manager = new DefaultFileSystemManager();
        manager.addProvider("gdrive", new HostingProvider(GDriveFileNameParser.getSharedInstance(),
                GDriveFileProvider.capabilities, (root, opts) -> new GDriveFileSystem(root, opts, null, provider)));
        manager.init();
        return manager.resolveFile("gdrive://drive/" + path, options);
    }

    private static void write(FileObject file, String text) throws Exception {
        try (OutputStream out = file.getContent().getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(FileObject file) throws Exception {
        try (InputStream in = file.getContent().getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Set<String> names(FileObject folder) throws Exception {
        Set<String> names = new TreeSet<>();
        for (FileObject child : folder.getChildren()) names.add(child.getName().getBaseName());
        return names;
    }

    private static String code(Throwable e) {
        return ((FileSystemException) e).getCode();
    }

    @Test
    void wholeJobOnOneFileSystem() throws Exception {
        FileObject work = resolve("job", TOKEN, null, "work");
        // Writing into the missing docs folder creates it, as the isFolder check shows.
        FileObject file = work.resolveFile("docs/a.txt");
        write(file, "hello drive");
        assertTrue(work.resolveFile("docs").isFolder());
        assertEquals("hello drive", read(file));
        write(file, "overwritten, longer");
        assertEquals("overwritten, longer", read(file));
        // "overwritten, longer" is 19 bytes in UTF-8.
        assertEquals(19, file.getContent().getSize());
        work.resolveFile("empty").createFolder();
        assertEquals(new TreeSet<>(Arrays.asList("docs", "empty")), names(work));

        // The folder gets 1000 ms more, so the two times cannot be confused.
        long time = 1500000000000L;
        file.getContent().setLastModifiedTime(time);
        work.resolveFile("empty").getContent().setLastModifiedTime(time + 1000);
        // Refresh drops the cached attributes, so the times are read back from Drive.
        file.refresh();
        work.resolveFile("empty").refresh();
        assertEquals(time, file.getContent().getLastModifiedTime());
        assertEquals(time + 1000, work.resolveFile("empty").getContent().getLastModifiedTime());

        try (RandomAccessContent content = file.getContent().getRandomAccessContent(RandomAccessMode.READ)) {
            assertEquals(19, content.length());
            // Offset 13 of "overwritten, longer" is the l of longer; after reading offset 0 the
            // pointer is 1.
            content.seek(13);
            assertEquals('l', content.readByte());
            content.seek(0);
            assertEquals('o', content.readByte());
            assertEquals(1, content.getFilePointer());
        }

        FileObject renamed = work.resolveFile("docs/b.txt");
        file.moveTo(renamed);
        assertFalse(file.exists());
        assertEquals("overwritten, longer", read(renamed));
        // Renaming a folder keeps its children under the new name.
        work.resolveFile("docs").moveTo(work.resolveFile("papers"));
        assertEquals("overwritten, longer", read(work.resolveFile("papers/b.txt")));
        assertEquals(new TreeSet<>(Arrays.asList("empty", "papers")), names(work));

        // Counts b.txt and papers itself: 2.
        assertEquals(2, work.resolveFile("papers").deleteAll());
        assertFalse(work.resolveFile("papers").exists());
        assertEquals(Collections.singleton("empty"), names(work));
        assertNull(drive.trashed("b.txt"));
    }

    @Test
    void deleteUsesTheTrashOnlyWhenAsked() throws Exception {
        // Separate accounts and folders, bin and bin2, keep the two deletes apart.
        FileObject trashed = resolve("trash", TOKEN, true, "bin/trashed.txt");
        write(trashed, "x");
        trashed.delete();
        assertFalse(trashed.exists());
        // TRUE marks a trashed file; null below marks one deleted outright.
        assertEquals(Boolean.TRUE, drive.trashed("trashed.txt"));

        FileObject deleted = resolve("no-trash", TOKEN, false, "bin2/deleted.txt");
        write(deleted, "x");
        deleted.delete();
        assertFalse(deleted.exists());
        assertNull(drive.trashed("deleted.txt"));
    }

    @Test
    void refusedTokenFailsTheConnection() throws Exception {
        FileObject file = resolve("intruder", "wrong-token", null, "a.txt");
        FileSystemException e = assertThrows(FileSystemException.class, file::exists);
        // The connection refusal arrives as the cause of the exception thrown by exists.
        assertEquals("Could not connect to Google Drive server at gdrive://drive/", code(e.getCause()));
    }

    @Test
    void refusalsCarryTheirTexts() throws Exception {
        FileObject folder = resolve("refusals", TOKEN, null, "refused");
        folder.createFolder();
        // Reading a folder throws the coded exception itself; move and setLastModifiedTime wrap
        // theirs, hence getCause there.
        FileSystemException e = assertThrows(FileSystemException.class, () -> read(folder));
        assertEquals("Could not read from \"{0}\" because it is a not a file", code(e));

        e = assertThrows(FileSystemException.class, () -> folder.resolveFile("none").moveTo(folder.resolveFile("other")));
        assertEquals("Rename is only supported for files and folders", code(e.getCause()));

        FileObject file = folder.resolveFile("f.txt");
        write(file, "abc");
        try (RandomAccessContent content = file.getContent().getRandomAccessContent(RandomAccessMode.READ)) {
            e = assertThrows(FileSystemException.class, () -> content.seek(-1));
            assertEquals("Invalid position: \"{0}\"", code(e));
        }

        // Deleted through another file system, the file can no longer take a modification time.
        resolve("refusals-elsewhere", TOKEN, null, "refused/f.txt").delete();
        // The file object still belongs to the first manager's file system, while the delete went
        // through another.
        e = assertThrows(FileSystemException.class, () -> file.getContent().setLastModifiedTime(0));
        assertEquals("Last modification time not set", code(e.getCause()));
    }
}
