package com.renvalor.framework.api;

/**
 * The answer of an API call: its status, a message for people and the data.
 */
public class BaseJSONResponse {

	/**
	 * Boxed, so status stays null until set, and Gson leaves null fields out of the JSON by
	 * default.
	 */
	private Boolean status;
	private String message;
	private String data;

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
