/*
 * Posts the captcha answer, the site secret and the client's address as a form body to the
 * verifier and reads the JSON "success" flag from its reply; any failure along the way counts as
 * not verified.
 */
package com.renvalor.util;

import com.renvalor.framework.connector.HTTPConnector;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Checks a captcha answer with the captcha verifier (reCAPTCHA's siteverify). -DcaptchaVerifyURL points it at another
 * verifier, -DcaptchaSecret gives the site's secret.
 */
public class CaptchaVerifier {
	private static final Logger s_logger = LogManager.getLogger(CaptchaVerifier.class);

	public static final String VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";
	public static final String VERIFY_URL_PROPERTY = "captchaVerifyURL";
	public static final String SECRET_PROPERTY = "captchaSecret";

	public static boolean verify(String captchaResponse, HttpServletRequest request) {
		try {
			// Each value is URL-encoded, and a null is sent as an empty string, so a missing
			// -DcaptchaSecret also goes out empty.
			String params = "secret=" + encode(System.getProperty(SECRET_PROPERTY, "")) + "&response=" + encode(captchaResponse)
					+ "&remoteip=" + encode(request.getRemoteAddr());
			String response = HTTPConnector.postRequest(System.getProperty(VERIFY_URL_PROPERTY, VERIFY_URL), params, "application/x-www-form-urlencoded");
			// A reply without a "success" field counts as false; a reply that is not JSON throws
			// and ends in the catch.
			return new JSONObject(response).optBoolean("success", Boolean.FALSE);
		} catch (Exception e) {
			s_logger.error("Failed to verify the captcha: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
