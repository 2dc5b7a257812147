package com.lf.vfslib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxRequestConfig;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.lf.vfslib.dropbox.DbxClientWrapper;
import com.lf.vfslib.gdrive.GDriveClientWrapper;
import com.lf.vfslib.net.VFSFileSystemManager;
import com.lf.vfslib.s3.S3ClientWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VFSLibTest {

    @Test
    void madeUpLicencesAreRefusedWithTheirTexts(@TempDir File dir) throws Exception {
        VFSLib vfslib = new VFSLib();
        File file = new File(dir, "license.txt");
        // The text is not a valid licence; the same file is offered both directly and as a URL.
        Files.writeString(file.toPath(), "UEsDBBQAAAAIAAAAIQBtYWRlIHVwIGtleQ==");

        // Each way of giving a licence has its own code: 0006 for a key, 0011 for a file, 0012 for
        // a URL.
        assertEquals("VFSLIB-0006: VFSLib license key is invalid",
                assertThrows(IllegalArgumentException.class, () -> vfslib.setLicenseKey("made-up key")).getMessage());
        assertEquals("VFSLIB-0011: VFSLib license file is invalid",
                assertThrows(IllegalArgumentException.class, () -> vfslib.setLicenseFile(file)).getMessage());
        assertEquals("VFSLIB-0012: VFSLib license URL is invalid",
                assertThrows(IllegalArgumentException.class, () -> vfslib.setLicenseURL(file.toURI().toURL())).getMessage());
    }

    @Test
    void providersAreNotAddedWithoutLicence() throws Exception {
        VFSLib unlicensed = new VFSLib();
        VFSLib refusedKey = new VFSLib();
        // A refused key must leave the library as unlicensed as one that was never given a key.
        assertThrows(IllegalArgumentException.class, () -> refusedKey.setLicenseKey("made-up key"));
        // This flow only feeds the overload that takes a ready flow.
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(new NetHttpTransport(),
                JacksonFactory.getDefaultInstance(), "id", "secret", List.of("https://www.googleapis.com/auth/drive")).build();

        for (VFSLib vfslib : new VFSLib[] { unlicensed, refusedKey }) {
            // A new manager per library, so a provider left by one case cannot hide a failure in
            // the other.
            VFSFileSystemManager manager = new VFSFileSystemManager();
            // A refusal gives null and a line on stderr, not an exception; the first call per
            // provider checks the full text, the overloads only the code.
            assertRefused("VFSLIB-0017: No valid license available, VFS provider for Dropbox cannot be used",
                    () -> vfslib.addProviderDropbox(manager, "key", "secret", "client", "en"));
            assertRefused("VFSLIB-0017", () -> vfslib.addProviderDropbox(manager,
                    new DbxAppInfo("key", "secret"), new DbxRequestConfig("client", "en")));
            assertRefused("VFSLIB-0019: No valid license available, VFS provider for Google Drive cannot be used",
                    () -> vfslib.addProviderGoogleDrive(manager, "id", "secret", "app", "urn:ietf:wg:oauth:2.0:oob"));
            assertRefused("VFSLIB-0019", () -> vfslib.addProviderGoogleDrive(manager, flow, "app", "urn:ietf:wg:oauth:2.0:oob"));
            assertRefused("VFSLIB-0023: No valid license available, VFS provider for Amazon S3 cannot be used",
                    () -> vfslib.addProviderAmazonS3(manager));
            // After the refusals nothing may be registered under the default schemes.
            for (String scheme : new String[] { "dropbox", "gdrive", "s3" }) {
                assertFalse(manager.hasProvider(scheme), scheme);
            }
        }
    }

    /**
     * Swaps System.err for a buffer around one call and restores it in finally, even when the call
     * fails, before checking the captured text.
     */
    private static void assertRefused(String line, Supplier<Object> add) {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            assertNull(add.get());
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString(StandardCharsets.UTF_8).contains(line), captured.toString(StandardCharsets.UTF_8));
    }

    @Test
    void blankSchemesAreRefusedAndSetSchemesUsed() throws Exception {
        VFSLib vfslib = new VFSLib();
        // A blank scheme of spaces, nothing or a tab is refused with a message, null with a
        // NullPointerException, and the default dropbox stays in place.
        assertEquals("VFSLIB-0013: Specified Dropbox scheme/protocol is invalid",
                assertThrows(IllegalArgumentException.class, () -> vfslib.setSchemeDropbox(" ")).getMessage());
        assertEquals("VFSLIB-0018: Specified Google Drive scheme/protocol is invalid",
                assertThrows(IllegalArgumentException.class, () -> vfslib.setSchemeGoogleDrive("")).getMessage());
        assertEquals("VFSLIB-0022: Specified Amazon S3 scheme/protocol is invalid",
                assertThrows(IllegalArgumentException.class, () -> vfslib.setSchemeAmazonS3("\t")).getMessage());
        assertThrows(NullPointerException.class, () -> vfslib.setSchemeDropbox(null));
        assertEquals("dropbox", vfslib.getSchemeDropbox());

        vfslib.setSchemeDropbox("dbx");
        vfslib.setSchemeAmazonS3("amazon");
        vfslib.setSchemeGoogleDrive("drive");
        GenericFileName root = (GenericFileName) new VFSFileSystemManager().resolveURI("ftp://example.com/");
        FileSystemOptions options = new FileSystemOptions();
        assertEquals("dbx://anonymous@example.com", DbxClientWrapper.getClientURLID(root, options, vfslib));
        assertEquals("amazon://anonymous@example.com", S3ClientWrapper.getClientURLID(root, options, vfslib));
        assertEquals("drive://anonymous@example.com", GDriveClientWrapper.getClientURLID(root, options, vfslib));
    }
}
