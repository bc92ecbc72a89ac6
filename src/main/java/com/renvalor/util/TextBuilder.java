package com.renvalor.util;

import java.util.Map;

public class TextBuilder {

	/**
	 * Fills each @{name} placeholder of the template with the value of name.
	 */
	public static String buildText(String template, Map<String, Object> values) {
		if (template == null || values == null) {
			return template;
		}
		String text = template;
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			// Every occurrence of the placeholder is replaced; a null value becomes the text
			// "null", and a placeholder with no entry stays as written.
			text = text.replace("@{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
		}
		return text;
	}
}
