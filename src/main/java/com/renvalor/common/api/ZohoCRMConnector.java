/*
 * Posts one lead, given as JSON, to Zoho CRM's Leads endpoint as a job run by the executor
 * framework. Each doWork call first trades the stored refresh token, client id and client secret
 * for an access token through getAccessToken. It then sends the lead JSON given at construction,
 * with that token in the Authorization header. Credentials come from a properties set loaded once
 * when the class initialises, and system properties can override both endpoint URLs.
 */
package com.renvalor.common.api;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class ZohoCRMConnector extends RunnableJob {

	private final static Logger s_logger = LogManager.getLogger(ZohoCRMConnector.class);
	public static final String CONTENT_TYPE = "application/json";
	private static final String END_POINT_URL = "https://www.zohoapis.in/crm/v6/Leads";
	private static final String TOKEN_URL = "https://accounts.zoho.in/oauth/v2/token";
	/**
	 * Loaded once at class initialisation and shared by every instance; the three private getters
	 * read clientId, clientSecret and refreshToken from it.
	 */
	public static Properties zohoProperties = FileUtil.loadZohoProperties();
	
	/**
	 * Sent unchanged as the POST body; its content is not checked here.
	 */
	private String jsonLeadData;

	public ZohoCRMConnector(String jsonLeadData) {
		this.jsonLeadData = jsonLeadData;
	}

	/**
	 * Uses the refresh-token grant; any failure, including a response without access_token, is
	 * logged and returned as null rather than thrown.
	 */
	public static String getAccessToken() throws Exception {
		String clientId = getClientId();
		String clientSecret = getClientSecret();
		String refreshToken = getRefreshToken();

		// Prepare the parameters in the format specified by Zoho
		String params = String.format("refresh_token=%s&client_id=%s&client_secret=%s&grant_type=refresh_token",
				refreshToken, clientId, clientSecret);

		// Prepare headers
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");  // Correct content type for this request

		try {
			// Make the request using the HTTPConnector's postRequest method
			String response = HTTPConnector.postRequest(System.getProperty("zohoTokenURL", TOKEN_URL), params, "application/x-www-form-urlencoded", headers);

			// Parse the JSON response to extract the access token
			JSONObject jsonResponse = new JSONObject(response);
			// getString throws when the key is absent, for example on an error reply, and that
			// exception lands in the catch below.
			return jsonResponse.getString("access_token");
		} catch (Exception e) {
			// Log the error in case of failure
			s_logger.error("Failed to retrieve access token: " + ExceptionUtil.getDetails(e));
			return null; // Return null if failed
		}
	}

	@Override
	public Object doWork() throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			// A new token is requested on every run; nothing is cached between jobs.
			headers.put("Authorization", "Zoho-oauthtoken " + getAccessToken());
			headers.put("Content-Type", "application/json");

			// Post the lead to Zoho CRM
			String response = HTTPConnector.postRequest(System.getProperty("zohoLeadsURL", END_POINT_URL), jsonLeadData, CONTENT_TYPE, headers);

			s_logger.info("Lead Response - " + response);
			return response;
		} catch (Exception e) {
			s_logger.error("Failed to send data to Zoho CRM Lead: " + ExceptionUtil.getDetails(e));
			// The cause is only logged; callers get a generic IOException without it chained.
			throw new IOException("Failed to insert lead");
		}
	}

	private static String getClientId() {
		return zohoProperties.getProperty("clientId");
	}

	private static String getClientSecret() {
		return zohoProperties.getProperty("clientSecret");
	}

	private static String getRefreshToken() {
		return zohoProperties.getProperty("refreshToken");
	}
}
