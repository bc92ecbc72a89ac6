/*
 * Turns an API failure into the answer form the caller asked for. For JSON it returns the filled
 * BaseJSONResponse for the caller to serialize. For XML it returns the finished document text.
 */
package com.renvalor.framework.api;

public class BaseAPIResponseBuilder {

	public static final String DEFAULT_XML_ROOT_ELEMENT = "response";

	/**
	 * Fills the response; an XML answer comes back as its XML text, a JSON answer as the response itself.
	 */
	public static Object buildBaseErrorResponse(BaseJSONResponse response, String message, String data, AcceptType acceptType, String xmlRootElement, Boolean status) {
		response.setMessage(message);
		response.setData(data);
		response.setStatus(status);
		if (AcceptType.XML != acceptType) {
			return response;
		}
		// The root name must look like an XML name. For example, "report" is kept, while "1abc",
		// "a b" or null fall back to "response".
		String root = (xmlRootElement != null && xmlRootElement.matches("[A-Za-z_][A-Za-z0-9._:-]*")) ? xmlRootElement : DEFAULT_XML_ROOT_ELEMENT;
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append('<').append(root).append('>')
				.append("<status>").append(status).append("</status>")
				.append("<message>").append(escapeXML(message)).append("</message>")
				.append("<data>").append(escapeXML(data)).append("</data>")
				.append("</").append(root).append('>').toString();
	}

	private static String escapeXML(String text) {
		if (text == null) {
			return "";
		}
		// The ampersand is replaced first so later entities are not escaped twice. For example,
		// "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
