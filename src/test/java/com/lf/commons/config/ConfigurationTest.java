/*
 * Checks that Configuration keeps typed values through write and read, with and without
 * compression; that missing or unsupported variables throw or yield the given default; that the
 * text form skips comment, blank and separator-less lines and undoes backslash escapes; and that
 * FileSystemOptions pass through ConfigUtils into a Configuration, a copy of it, and back. Each
 * test builds its own Configuration objects, so the tests share no state.
 */
package com.lf.commons.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lf.commons.i18n.Locale;
import com.lf.vfslib.s3.S3FileSystemConfigBuilder;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.junit.jupiter.api.Test;

class ConfigurationTest {

    @Test
    void typedValuesSurvivePlainAndGzippedStreams() throws Exception {
        // A nested Configuration whose value holds the separator, a comment mark, a backslash and
        // a line break, so its text must stay escaped inside the outer one.
        Configuration inner = new Configuration();
        inner.setObject("name", "inner = # \\ value\nsecond line");
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("string", "a=b #c \\d\r\n");
        values.put("integer", 42);
        // Two to the 40th lies beyond the int range, so the value must not be narrowed on reading.
        values.put("long", 1L << 40);
        values.put("short", (short) 7);
        values.put("byte", (byte) -3);
        values.put("double", 2.5d);
        values.put("float", 1.25f);
        values.put("boolean", Boolean.TRUE);
        values.put("character", 'x');
        values.put("date", new Date(1234567890123L));
        values.put("color", new Color(10, 20, 30));
        // Alpha 0x60 checks that transparency survives, not only the three colour channels.
        values.put("translucent", new Color(10, 20, 30, 0x60));
        values.put("locale", new Locale("eng", "US"));
        values.put("sqldate", java.sql.Date.valueOf("2026-12-12"));
        values.put("time", Time.valueOf("12:34:56"));
        values.put("timestamp", new Timestamp(1234567890123L));
        values.put("decimal", new BigDecimal("12345.6789"));
        values.put("class", Configuration.class);

        // Both compression names are written, but the reading Configuration gets no compression
        // setting, so it must tell the two forms apart from the bytes alone.
        for (String compression : new String[] { "NONE", "GZIPPED" }) {
            Configuration config = new Configuration();
            config.setCompression(compression);
            values.forEach(config::setObject);
            // Arrays stay out of the values map because array equals compares identity; they are
            // checked with assertArrayEquals below.
            config.setObject("bytes", new byte[] { 0, 1, -1, 127 });
            config.setObject("chars", "chars".toCharArray());
            config.setObject("strings", new String[] { "one", "two=2", "" });
            config.setObject("config", inner);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            config.write(out);
            Configuration read = new Configuration();
            read.read(new ByteArrayInputStream(out.toByteArray()));

            // The whole cache is compared first, then each value is read back under the class it
            // was stored with.
            assertEquals(config.getCache(), read.getCache(), compression);
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                assertEquals(entry.getValue(), read.getObject(entry.getKey(), entry.getValue().getClass()), entry.getKey());
            }
            assertArrayEquals(new byte[] { 0, 1, -1, 127 }, (byte[]) read.getObject("bytes", byte[].class));
            assertArrayEquals("chars".toCharArray(), (char[]) read.getObject("chars", char[].class));
            assertArrayEquals(new String[] { "one", "two=2", "" }, (String[]) read.getObject("strings", String[].class));
            Configuration readInner = (Configuration) read.getObject("config", Configuration.class);
            assertEquals("inner = # \\ value\nsecond line", readInner.getObject("name", String.class));
        }
    }

    @Test
    void missingVariablesThrowOrFallBack() {
        Configuration config = new Configuration();
        config.setInt("count", 3);
        assertEquals(3, config.getInt("count"));
        // Without a default, a missing key throws whether the type is given as a class or by its
        // name.
        assertThrows(IllegalArgumentException.class, () -> config.getObject("missing", String.class));
        assertThrows(IllegalArgumentException.class, () -> config.getObject("missing", String.class.getName()));
        assertThrows(IllegalArgumentException.class, () -> config.getInt("missing"));
        // The overloads that take a default return it for a missing key instead of throwing.
        assertEquals("fallback", config.getObject("missing", String.class, "fallback"));
        assertEquals(5, config.getInt("missing", 5));
        assertEquals(true, config.getBoolean("missing", true));
        // Thread is not a supported type, so storing one is refused instead of written.
        assertFalse(config.isTypeSupported(Thread.class));
        assertThrows(IllegalArgumentException.class, () -> config.setObject("thread", Thread.currentThread()));
    }

    @Test
    void textFormSkipsCommentsAndUndoesEscapes() throws Exception {
        // Only the last line holds a variable: the comment, the blank line and the line with no
        // '=' are dropped. Escaped '=' and '#' stay in the key, the first unescaped '=' splits key
        // from value, and a later '=' is kept in the value.
        String text = "# comment\n\nno separator\nkey\\=with\\#marks=line\\nbreak=and more\n";
        Configuration config = new Configuration();
        config.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, config.getCache().size());
        assertEquals("line\nbreak=and more", config.getObject("key=with#marks", String.class));
    }

    @Test
    void fileSystemOptionsGoThroughConfigUtilsAndBack() {
        FileSystemOptions options = new FileSystemOptions();
        FtpFileSystemConfigBuilder.getInstance().setPassiveMode(options, true);
        String[] months = { "jan", "feb", "mar", "apr", "mai", "jun", "jul", "aug", "sep", "okt", "nov", "dez" };
        FtpFileSystemConfigBuilder.getInstance().setShortMonthNames(options, months);
        S3FileSystemConfigBuilder s3 = S3FileSystemConfigBuilder.getSharedInstance();
        s3.setBucketName(options, "bucket");
        s3.setUseBucketURI(options, false);

        // The options go into a Configuration, are copied variable by variable and converted back,
        // so each setting must survive both conversions and the copy.
        Configuration config = ConfigUtils.convertFromFileSystemOptions(options);
        Configuration copy = new Configuration();
        ConfigUtils.copyVariables(config, copy);
        FileSystemOptions back = ConfigUtils.convertToFileSystemOptions(copy);

        assertEquals(true, FtpFileSystemConfigBuilder.getInstance().getPassiveMode(back));
        assertArrayEquals(months, FtpFileSystemConfigBuilder.getInstance().getShortMonthNames(back));
        assertEquals("bucket", s3.getBucketName(back));
        assertEquals(false, s3.getUseBucketURI(back));

        // A FileSystemOptions object can also be stored as a single value; reading it back must
        // give options the S3 builder still reads.
        Configuration holder = new Configuration();
        holder.setObject("options", options);
        FileSystemOptions stored = (FileSystemOptions) holder.getObject("options", FileSystemOptions.class);
        assertEquals("bucket", s3.getBucketName(stored));
    }
}
