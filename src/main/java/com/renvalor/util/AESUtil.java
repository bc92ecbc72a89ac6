package com.renvalor.util;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AES encryption of short texts with a key text: the AES-256 key is the SHA-256 of the key text, the cipher
 * AES/GCM with a random IV; the result is Base64 of IV followed by the encrypted bytes.
 */
public class AESUtil {

	private static final Logger s_logger = LogManager.getLogger(AESUtil.class);

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * 12 bytes is the usual GCM IV size. doFinal appends the 16-byte tag, so user id "42" gives 12
	 * + 2 + 16 = 30 bytes, which is 40 Base64 characters.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private static SecretKeySpec secretKey(String key) throws Exception {
		// Any key text gives a 32-byte SHA-256 digest, hence an AES-256 key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}

	/**
	 * The text encrypted with the key; null when it can't be encrypted.
	 */
	public static String encrypt(String plain, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV on each call, since GCM must never reuse an IV under one key. The same
			// text therefore encrypts differently each time.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (Exception e) {
			s_logger.error("Failed to encrypt: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * The text that encrypt(text, key) gave; null when the cipher is not one of this key (wrong key, not encrypted).
	 */
	public static String decrypt(String cipherText, String key) {
		try {
			byte[] bytes = Base64.getDecoder().decode(cipherText);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 12 bytes are the IV. A wrong key or altered bytes fail the tag check, and
			// input shorter than 12 bytes throws; both give null.
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
			return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			s_logger.error("Failed to decrypt: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * The password kept under the alias in the keystore (e.g. by keytool -importpass), the store password also
	 * guarding the entry; null when the keystore, the alias or the password is wrong.
	 */
	public static String getPasswordFromKeyStore(String keyStorePath, String storePassword, String alias) {
		try {
			char[] password = storePassword.toCharArray();
			KeyStore keyStore = KeyStore.getInstance(new File(keyStorePath), password);
			Key key = keyStore.getKey(alias, password);
			if (key == null) {
				s_logger.error("No key " + alias + " in the keystore " + keyStorePath);
				return null;
			}
			// The entry's raw bytes are read back as UTF-8 text.
			return new String(key.getEncoded(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			s_logger.error("Failed to read the password " + alias + " from the keystore " + keyStorePath + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
