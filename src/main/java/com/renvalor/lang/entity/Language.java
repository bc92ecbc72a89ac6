/*
 * Picks a page language from a request and maps ISO 639 codes to constants. An explicit lang
 * parameter beats the request locale, and ENGLISH is the final fallback.
 */
package com.renvalor.lang.entity;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The languages of the page texts, named by their ISO 639 codes: the request's "lang" parameter, else its locale.
 */
public enum Language {
	ENGLISH("en"), JAPANESE("ja"), SPANISH("es"), FRENCH("fr"), GERMAN("de");

	public static final String LANG = "lang";

	private final String language;

	Language(String language) {
		this.language = language;
	}

	public String language() {
		return language;
	}

	/**
	 * The match ignores case, so "FR" gives FRENCH. A null or unknown code gives null.
	 */
	public static Language fromCode(String code) {
		for (Language lang : values()) {
			if (lang.language.equalsIgnoreCase(code)) {
				return lang;
			}
		}
		return null;
	}

	public static Language getLanguage(HttpServletRequest request) {
		Language lang = null;
		if (request != null) {
			lang = fromCode(request.getParameter(LANG));
			Locale locale = request.getLocale();
			// The locale is used only when lang is missing or unknown. For example, lang=fr with a
			// German locale still gives FRENCH.
			if (lang == null && locale != null) {
				lang = fromCode(locale.getLanguage());
			}
		}
		// A null request, or no code that matches, falls back to ENGLISH.
		return (lang != null) ? lang : ENGLISH;
	}
}
