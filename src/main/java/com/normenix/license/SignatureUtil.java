/*
 * Verifies a DSA signature (SHA1withDSA) over the UTF-8 bytes of a string, such as the text that
 * License.format() builds, against an X.509-encoded public key.
 */
package com.normenix.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureUtil {

	public static final String KEY_ALGORITHM = "DSA";
	public static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

	/**
	 * Checks the DSA signature of data against the X.509-encoded public key.
	 */
	public static boolean verify(String data, byte[] signature, byte[] publicKey) throws GeneralSecurityException {
		// Key bytes that are not a valid X.509 DSA key throw InvalidKeySpecException, a
		// GeneralSecurityException that reaches the caller.
		PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(publicKey));
		Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
		verifier.initVerify(key);
		verifier.update(data.getBytes(StandardCharsets.UTF_8));
		try {
			// Malformed signature bytes throw SignatureException, so they count as a mismatch and
			// return false instead of an error.
			return verifier.verify(signature);
		} catch (SignatureException e) {
			return false;
		}
	}
}
