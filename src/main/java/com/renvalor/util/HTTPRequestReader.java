package com.renvalor.util;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class HTTPRequestReader {

	public static String readRequestBody(HttpServletRequest request) throws IOException {
		StringBuilder body = new StringBuilder();
		// Every line gets a '\n' appended, so CRLF endings come back as LF, a final newline is
		// added even when the body had none, and an empty body yields "".
		BufferedReader reader = request.getReader();
		String line;
		while ((line = reader.readLine()) != null) {
			body.append(line).append('\n');
		}
		return body.toString();
	}
}
