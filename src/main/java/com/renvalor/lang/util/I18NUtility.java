package com.renvalor.lang.util;

import com.renvalor.lang.entity.Language;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class I18NUtility {

	/**
	 * Reads a page's translations from the classpath. Its first line names the languages of the columns by code
	 * ("en,ja,es"); each other line holds one text in each of them. The answer maps each language to original text -> translation.
	 */
	public static Map<Language, Map<String, String>> readCSV(String fileName) throws Exception {
		// Resources come from the classpath, not the file system; a missing file raises
		// FileNotFoundException.
		InputStream is = I18NUtility.class.getClassLoader().getResourceAsStream(fileName);
		if (is == null) {
			throw new FileNotFoundException(fileName);
		}
		Map<Language, Map<String, String>> translations = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			String header = reader.readLine();
			if (header == null) {
				return translations;
			}
			// The header's first field names the column of original texts and is never read;
			// language codes start at field 1.
			List<String> codes = parseLine(header);
			String line;
			while ((line = reader.readLine()) != null) {
				List<String> texts = parseLine(line);
				// A line shorter than the header fills only the languages it reaches, and a blank
				// line adds nothing; columns with unknown codes are skipped.
				for (int i = 1; i < texts.size() && i < codes.size(); i++) {
					Language language = Language.fromCode(codes.get(i));
					if (language != null) {
						// The first field is the lookup key; a key repeated on a later line
						// overwrites the earlier translation.
						translations.computeIfAbsent(language, k -> new HashMap<>()).put(texts.get(0), texts.get(i));
					}
				}
			}
		}
		return translations;
	}

	/**
	 * The fields of one CSV line; a field in double quotes may hold commas, and "" stands for a quote.
	 */
	private static List<String> parseLine(String line) {
		// Works on one physical line, so a quoted field cannot span lines. Example: a,"b, c","say
		// ""hi""" gives a | b, c | say "hi".
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// Inside quotes, a doubled quote adds one quote and skips the second character, so it
			// is not read as the closing quote.
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append('"');
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				// Trimming covers the whole field, so spaces inside the quotes at either end are
				// dropped too.
				fields.add(field.toString().trim());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		// The last field is always added, so an empty line gives one empty field.
		fields.add(field.toString().trim());
		return fields;
	}
}
