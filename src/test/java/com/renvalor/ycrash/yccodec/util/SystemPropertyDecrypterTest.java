package com.renvalor.ycrash.yccodec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.util.AESUtil;
import com.renvalor.util.FileUtil;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SystemPropertyDecrypterTest {

    private static final String PROPERTY = "decrypterTest.password";

    @TempDir
    Path uploadDir;

    @AfterEach
    public void clear() {
        System.clearProperty(FileUtil.UPLOAD_DIR);
        System.clearProperty(PROPERTY);
    }

    /** A keystore with the AES key text kept as a password entry, as keytool -importpass makes it. */
    private Path keyStore(String aesKey) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setEntry("codec", new KeyStore.SecretKeyEntry(SecretKeyFactory.getInstance("PBE")
                .generateSecret(new PBEKeySpec(aesKey.toCharArray()))), new KeyStore.PasswordProtection("storepass".toCharArray()));
        Path path = uploadDir.resolve("codec.p12");
        try (OutputStream os = Files.newOutputStream(path)) {
            keyStore.store(os, "storepass".toCharArray());
        }
        return path;
    }

    private void configure(Path keyStorePath) throws Exception {
        System.setProperty(FileUtil.UPLOAD_DIR, uploadDir.toString());
        Files.writeString(uploadDir.resolve(FileUtil.CODEC_SYSTEM_PROPERTIES), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>"
                + "<entry key=\"keyStorePath\">" + keyStorePath + "</entry><entry key=\"storePassword\">storepass</entry>"
                + "<entry key=\"storeAlias\">codec</entry></properties>\n");
    }

    @Test
    public void encryptedPropertyDecryptsWithTheKeyFromTheKeyStore() throws Exception {
        configure(keyStore("the-aes-key"));
        String encrypted = AESUtil.encrypt("db-secret", "the-aes-key");
        assertNotEquals("db-secret", encrypted);
        System.setProperty(PROPERTY, encrypted);
        assertEquals("db-secret", SystemPropertyDecrypter.decryptSystemProperty(PROPERTY));
    }

    @Test
    public void withoutTheRightKeyThePropertyComesBackAsItIs() throws Exception {
        String encrypted = AESUtil.encrypt("db-secret", "another-key");
        System.setProperty(PROPERTY, encrypted);
        // no codec-system-properties.xml: no decryption
        assertEquals(encrypted, SystemPropertyDecrypter.decryptSystemProperty(PROPERTY));

        configure(keyStore("the-aes-key"));
        // wrong key, and a value that was never encrypted
        assertEquals(encrypted, SystemPropertyDecrypter.decryptSystemProperty(PROPERTY));
        System.setProperty(PROPERTY, "plain-value");
        assertEquals("plain-value", SystemPropertyDecrypter.decryptSystemProperty(PROPERTY));

        // no keystore at the configured path
        configure(uploadDir.resolve("missing.p12"));
        System.setProperty(PROPERTY, encrypted);
        assertEquals(encrypted, SystemPropertyDecrypter.decryptSystemProperty(PROPERTY));

        System.clearProperty(PROPERTY);
        assertNull(SystemPropertyDecrypter.decryptSystemProperty(PROPERTY));
    }
}
