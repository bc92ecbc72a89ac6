package com.renvalor.framework.entity;

/**
 * Who calls an API: the API key that the request carries.
 */
public class AuthData {

	private String apiKey;

	/**
	 * Stores the key as given; no check is made here for a null or empty value.
	 */
	public AuthData(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiKey() {
		return apiKey;
	}
}
