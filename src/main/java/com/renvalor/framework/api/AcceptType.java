package com.renvalor.framework.api;

import javax.servlet.http.HttpServletRequest;

/**
 * The form of an API answer: XML when the request's Accept header asks for it, else JSON.
 */
public enum AcceptType {
	JSON, XML;

	public static AcceptType fromRequest(HttpServletRequest request) {
		String accept = request.getHeader("Accept");
		// A missing header means JSON; any mention of "xml", in any case, means XML,
		// "application/xhtml+xml" included.
		return (accept != null && accept.toLowerCase().contains("xml")) ? XML : JSON;
	}
}
