package com.renvalor.util;

import com.renvalor.framework.connector.HTTPConnector;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * The OAuth access token of the service account in storage-gcs.json: a JWT signed with its private key, exchanged at
 * its token_uri.
 */
public class GCSClientFactory {

	private static final Logger s_logger = LogManager.getLogger(GCSClientFactory.class);

	private static final String TOKEN_URI = "https://oauth2.googleapis.com/token";
	private static final String SCOPE = "https://www.googleapis.com/auth/devstorage.read_write";
	private static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
	private static final long TOKEN_LIFETIME_SECONDS = 3600;

	public static String generateGCSToken() {
		try {
			if (StorageConfigurations.gcsProperties == null) {
				StorageConfigurations.isGCSConfigured();
			}
			String tokenURI = StorageConfigurations.gcsProperties.optString("token_uri", TOKEN_URI);
			long now = System.currentTimeMillis() / 1000;
			JSONObject header = new JSONObject().put("alg", "RS256").put("typ", "JWT")
					.put("kid", StorageConfigurations.getGCSPrivateKeyId());
			JSONObject claims = new JSONObject().put("iss", StorageConfigurations.getGCSAccountId()).put("scope", SCOPE)
					.put("aud", tokenURI).put("iat", now).put("exp", now + TOKEN_LIFETIME_SECONDS);
			String unsigned = base64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
					+ base64(claims.toString().getBytes(StandardCharsets.UTF_8));

			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(privateKey(StorageConfigurations.getGCSPrivateKey()));
			signature.update(unsigned.getBytes(StandardCharsets.UTF_8));
			String jwt = unsigned + "." + base64(signature.sign());

			String request = "grant_type=" + URLEncoder.encode(GRANT_TYPE, StandardCharsets.UTF_8) + "&assertion=" + jwt;
			String response = HTTPConnector.postRequest(tokenURI, request, "application/x-www-form-urlencoded");
			return new JSONObject(response).getString("access_token");
		} catch (Exception e) {
			s_logger.error("Failed to get the GCS access token: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	private static PrivateKey privateKey(String pem) throws Exception {
		String base64Key = pem.replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", "").replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64Key)));
	}

	private static String base64(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
