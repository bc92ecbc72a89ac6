/*
 * Covers small helpers: how a password is encoded for storage, where XML properties are loaded
 * from, and how placeholders are filled. The upload directory property set by one test is cleared
 * after each test.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CoreUtilTest {

    @TempDir
    Path uploadDir;

    @AfterEach
    public void clearUploadDir() {
        System.clearProperty(FileUtil.UPLOAD_DIR);
    }

    @Test
    public void passwordIsStoredAsBase64OfItsMd5() {
        // The stored form is Base64 of the MD5 hex digest, and the fixed expected string pins the
        // exact output of both steps together.
        String stored = CodecUtil.base64Encode(CodecUtil.md5Hex("secret"));
        assertEquals("NWViZTIyOTRlY2QwZTBmMDhlYWI3NjkwZDJhNmVlNjk=", stored);
        assertTrue(CodecUtil.isBase64(stored));
        assertEquals(CodecUtil.md5Hex("secret"), CodecUtil.base64Decode(stored));
        // Text containing spaces is not accepted as Base64.
        assertFalse(CodecUtil.isBase64("plain password"));
    }

    @Test
    public void xmlPropertiesComeFromTheUploadDirectoryElseTheClasspath() throws Exception {
        System.setProperty(FileUtil.UPLOAD_DIR, uploadDir.toString());
        // The upload directory is set but holds no such file yet, so the classpath copy is read.
        assertEquals("classpath", FileUtil.loadProperties("fileutil-test.xml").getProperty("source"));

        Files.writeString(uploadDir.resolve("fileutil-test.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties><entry key=\"source\">upload</entry></properties>\n");
        // A file of the same name in the upload directory then takes precedence over the
        // classpath.
        assertEquals("upload", FileUtil.loadProperties("fileutil-test.xml").getProperty("source"));

        // A name found in neither place gives null, while the connector properties come back empty
        // rather than null.
        assertNull(FileUtil.loadProperties("absent.xml"));
        assertTrue(FileUtil.loadConnectorProperties().isEmpty());
    }

    @Test
    public void placeholdersAreFilledFromTheValues() {
        Map<String, Object> values = new HashMap<>();
        values.put("email", "jo@mail.example");
        values.put("name", "Jo");
        // Known keys are replaced, and @{other}, which has no value, stays exactly as written.
        assertEquals("Hi Jo, we wrote to jo@mail.example. @{other}",
                TextBuilder.buildText("Hi @{name}, we wrote to @{email}. @{other}", values));
    }
}
