package com.lf.commons.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Runs the built jar the way its users do, in a separate process.
 */
class JarInfoIT {

    @Test
    void headlessRunPrintsJarPathAndManifest() throws Exception {
        // The build must set jarinfo.jar to the built jar; without it new File(null) throws.
        File jar = new File(System.getProperty("jarinfo.jar"));
        // The child process runs on the same Java installation as the test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Headless mode needs no display, and stderr is merged so any failure text appears in the
        // assertion messages.
        Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-jar", jar.getPath())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains(jar.getAbsolutePath()), output);
        assertTrue(output.contains("Main-Class: com.lf.commons.info.JarInfo"), output);
    }

    @Test
    void aJarWithoutManifestInAFolderWithASpace() throws Exception {
        // The folder name holds a space, and the printed path must keep it exactly as
        // getAbsolutePath gives it.
        File copy = new File(System.getProperty("jarinfo.jar")).getParentFile().toPath().resolve("jar info/plain.jar").toFile();
        copy.getParentFile().mkdirs();
        try (ZipFile jar = new ZipFile(System.getProperty("jarinfo.jar"));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (ZipEntry entry : Collections.list(jar.entries())) {
                // Without the manifest the copy cannot run with -jar, so the class is started by
                // -cp and its name.
                if (entry.getName().equals("META-INF/MANIFEST.MF")) continue;
                out.putNextEntry(new ZipEntry(entry.getName()));
                jar.getInputStream(entry).transferTo(out);
            }
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", copy.getPath(), JarInfo.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.waitFor(), output);
        // Without a manifest only the jar path is printed, between line feeds.
        assertEquals("\n" + copy.getAbsolutePath() + "\n\n\n", output);
    }
}
