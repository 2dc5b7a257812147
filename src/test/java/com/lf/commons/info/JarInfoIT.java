package com.lf.commons.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Runs the built jar the way its users do, in a separate process.
 */
class JarInfoIT {

    @Test
    void headlessRunPrintsJarPathAndManifest() throws Exception {
        File jar = new File(System.getProperty("jarinfo.jar"));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-jar", jar.getPath())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains(jar.getAbsolutePath()), output);
        assertTrue(output.contains("Main-Class: com.lf.commons.info.JarInfo"), output);
    }
}
