package com.renvalor.framework.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the payload of an API request.
 */
public class PayloadReaderOne {

	public enum Mode {
		READ_TO_MEMORY
	}

	/**
	 * The request body, line by line.
	 */
	public static List<String> readToMemory(HttpServletRequest request) throws IOException {
		// Line ends are dropped and the whole body is held in memory; an empty body gives an empty
		// list.
		List<String> lines = new ArrayList<>();
		BufferedReader reader = request.getReader();
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		return lines;
	}
}
