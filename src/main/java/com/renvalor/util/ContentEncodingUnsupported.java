/*
 * Lists archive formats that are recognised by extension but not supported. fromType lowercases an
 * extension, with or without a leading dot, and resolves it through a lazily built shared map:
 * ".RAR" becomes ".rar" and returns RAR, while unknown or invalid input returns null.
 */
package com.renvalor.util;

import java.util.HashMap;
import java.util.Map;

public enum ContentEncodingUnsupported {

	WIM("wim"), RAR("rar");

	ContentEncodingUnsupported(String... extensionTypes) {
		this.extensionTypes = extensionTypes;
	}

	public static ContentEncodingUnsupported fromType(String fileType) {
		if (!StringUtil.isValid(fileType)) {
			return null;
		}
		fileType = fileType.toLowerCase();
		Map<String, ContentEncodingUnsupported> fileExtensionMap = getFileExtensionMap();
		return fileExtensionMap.get(fileType);
	}

	private String[] extensionTypes;
	private static Map<String, ContentEncodingUnsupported> contentEncodingUnsupportedMap;

	private static Map<String, ContentEncodingUnsupported> getFileExtensionMap() {
		if (null == contentEncodingUnsupportedMap) {
			contentEncodingUnsupportedMap = initializeFileExtensionMap();
		}
		return contentEncodingUnsupportedMap;
	}

	private static Map<String, ContentEncodingUnsupported> initializeFileExtensionMap() {
		Map<String, ContentEncodingUnsupported> map = new HashMap<>();
		for (ContentEncodingUnsupported contentEncodingUnsupported : values()) {

			// Every string a constant passes becomes a key, both plain and dotted, so one constant
			// may list several extensions.
			for (String extentionType : contentEncodingUnsupported.extensionTypes) {
				map.put(extentionType, contentEncodingUnsupported);
				map.put("." + extentionType, contentEncodingUnsupported);
			}
		}
		return map;
	}
}
