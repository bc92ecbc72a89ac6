package com.renvalor.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The JSON answer of the account servlets; Gson writes its fields.
 */
public class Response {

	// true unless a servlet sets false: DeleteUserServlet sets only its failures
	private boolean status = Boolean.TRUE;
	private String message;
	private boolean customResponse;
	private List<Map<String, Object>> data;

	public void setStatus(boolean status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCustomResponse(boolean customResponse) {
		this.customResponse = customResponse;
	}

	/**
	 * Each JSONObject is turned into a plain Map so Gson writes keys and values, not JSONObject
	 * internals. The list is replaced, and a null list throws.
	 */
	public void setData(List<JSONObject> data) {
		this.data = new ArrayList<>();
		for (JSONObject obj : data) {
			this.data.add(obj.toMap());
		}
	}
}
