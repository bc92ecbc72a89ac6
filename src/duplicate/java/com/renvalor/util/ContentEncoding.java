/*
 * Describes the compression and archive formats the program handles: each constant holds a file
 * extension, a MIME type (empty for most) and a user-facing message. fromType resolves a
 * user-supplied extension or MIME string through a lazily built, shared lookup map. isFileType
 * tests one constant against a string, and getSupportedEncodings lists every extension. getMessage
 * swaps a raw error text for a format's friendly message when the text matches the one known for
 * that format.
 */
package com.renvalor.util;

import java.util.HashMap;
import java.util.Map;

public enum ContentEncoding {

	/**
	 * Each constant must pass at least three strings, in the order extension, MIME type, message,
	 * because the accessors read indexes 0, 1 and 2; fewer would throw
	 * ArrayIndexOutOfBoundsException on use.
	 */
	ZIP("zip", "application/zip", "Please upload a file in valid zip format."),
	GZ("gz", "application/gzip", "Please upload a file in valid GZip format."),
	/**
	 * PIGZ shares GZ's MIME type, and the lookup map is filled in declaration order, so PIGZ's
	 * entry overwrites GZ's and fromType("application/gzip") returns PIGZ.
	 */
	PIGZ("pigz", "application/gzip", "Please upload a file in valid pigzip format."),
	SEVEN_ZIP("7z", "application/x-7z-compressed", "Please upload a file in valid 7Zip format."),

	XZ("xz", "", "Please upload a file in valid xz format."),
	Z("z", "", "Please upload a file in valid z format."), LZMA("lzma", "", "Please upload a file in valid lzma format."),
	DEFLATE("deflate", "", "Please upload a file in valid deflate format."),
	SNAPPY("sz", "", "Please upload a file in valid sz format."), LZ4("lz4", "", "Please upload a file in valid lz4 format."),
	ZSTD("zstd", "", "Please upload a file in valid zstd format."),
	BZ2("bz2", "", "Please upload a file in valid bz2 format."),

	TGZ("tgz", "", "Please upload a file in valid tgz format."),
	TAR("tar", "", "Please upload a file in valid tar format."),
	TAR_GZ("tar.gz", "", "Please upload a file in valid tar.gz format.");

	ContentEncoding(String... extensionTypes) {
		this.extensionTypes = extensionTypes;
	}

	public String fileExtension() {
		return extensionTypes[0];
	}

	public String mimeType() {
		return extensionTypes[1];
	}

	public String error() {
		return extensionTypes[2];
	}

	/**
	 * Appends each extension and a ", " separator in declaration order, giving "zip, gz, pigz, 7z,
	 * ... tar.gz"; the 2 passed on is the length of the separator left after the last item.
	 */
	public static String getSupportedEncodings() {
		StringBuilder content = new StringBuilder();
		for (ContentEncoding ce : ContentEncoding.values()) {
			content.append(ce.extensionTypes[0]).append(", ");
		}
		return StringUtil.removeLastChars(content.toString(), 2);
	}

	/**
	 * Lowercases the input before lookup, so "ZIP", "zip" and ".Zip" all resolve to ZIP and
	 * ".TAR.GZ" resolves to TAR_GZ; returns null when StringUtil.isValid rejects the input or when
	 * no key matches.
	 */
	public static ContentEncoding fromType(String fileType) {
		if (!StringUtil.isValid(fileType)) {
			return null;
		}
		fileType = fileType.toLowerCase();
		Map<String, ContentEncoding> fileExtensionMap = getFileExtensionMap();
		return fileExtensionMap.get(fileType);
	}

	/**
	 * Checks the lowercased input against "." plus the extension, and then against "." plus the
	 * MIME type only when that MIME type passes StringUtil.isValid; the Boolean constants unbox to
	 * the primitive result.
	 */
	public boolean isFileType(String input) {
		if (!StringUtil.isValid(input)) {
			return Boolean.FALSE;
		}
		input = input.toLowerCase();
		if (FileUtil.stringMacher(input, "." + extensionTypes[0])) {
			return Boolean.TRUE;
		}
		if (StringUtil.isValid(extensionTypes[1]) && FileUtil.stringMacher(input, "." + extensionTypes[1])) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	private String[] extensionTypes;
	/**
	 * Shared by every constant and null until the first fromType call builds it; its keys are the
	 * extension and the MIME type, each with and without a leading dot.
	 */
	private static Map<String, ContentEncoding> contentEncodingMap;

	private static Map<String, ContentEncoding> getFileExtensionMap() {
		if (null == contentEncodingMap) {
			contentEncodingMap = initializeFileExtensionMap();
		}
		return contentEncodingMap;
	}

	private static Map<String, ContentEncoding> initializeFileExtensionMap() {
		Map<String, ContentEncoding> map = new HashMap<>();
		for (ContentEncoding contentEncoding : values()) {
			map.put(contentEncoding.extensionTypes[0], contentEncoding);
			map.put("." + contentEncoding.extensionTypes[0], contentEncoding);

			if (StringUtil.isValid(contentEncoding.extensionTypes[1])) {
				map.put(contentEncoding.extensionTypes[1], contentEncoding);
				map.put("." + contentEncoding.extensionTypes[1], contentEncoding);
			}
		}
		return map;
	}

	/**
	 * Raw error texts that getMessage compares, ignoring case, with the message it is given; each
	 * text is tied to one or two constants in that method.
	 */
	public static final String ZIP_FORMAT_ERROR = "Not in ZIP format";
	public static final String GZIP_FORMAT_ERROR = "Not in GZIP format";
	public static final String SEVEN_ZIP_FORMAT_ERROR = "Not in 7ZIP format";

	public static final String XZ_FORMAT_ERROR = "Input is not in the XZ format";
	public static final String Z_FORMAT_ERROR = "Input is not in .Z format";
	public static final String LZMA_FORMAT_ERROR = "Compressed data is corrupt";
	public static final String DEFLATE_FORMAT_ERROR = "incorrect header check";
	public static final String SZ_FORMAT_ERROR = "Not a framed Snappy stream";
	public static final String LZ4_FORMAT_ERROR = "Not a LZ4 frame stream";
	public static final String ZSTD_FORMAT_ERROR = "Decompression error: Unknown frame descriptor";
	public static final String BZ2_FORMAT_ERROR = "Stream is not in the BZip2 format";

	public static final String TGZ_FORMAT_ERROR = "Input is not in the .gz format";
	public static final String TAR_FORMAT_ERROR = "Corrupted TAR archive.";

	/**
	 * Returns the format's own message only when both the constant and the text match one branch,
	 * for example (GZ, "not in gzip format") gives GZ's message. TGZ and TAR_GZ both map to TGZ's
	 * message, and PIGZ has no branch. Any other pair, including a null errorMessage, returns
	 * errorMessage unchanged.
	 */
	public static String getMessage(ContentEncoding ce, String errorMessage) {
		try {
			if (ZIP == ce && ZIP_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return ZIP.error();
			} else if (GZ == ce && GZIP_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return GZ.error();
			} else if (SEVEN_ZIP == ce && SEVEN_ZIP_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return SEVEN_ZIP.error();
			} else if (XZ == ce && XZ_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return XZ.error();
			} else if (Z == ce && Z_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return Z.error();
			} else if (LZMA == ce && LZMA_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return LZMA.error();
			} else if (DEFLATE == ce && DEFLATE_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return DEFLATE.error();
			} else if (SNAPPY == ce && SZ_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return SNAPPY.error();
			} else if (LZ4 == ce && LZ4_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return LZ4.error();
			} else if (ZSTD == ce && ZSTD_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return ZSTD.error();
			} else if (BZ2 == ce && BZ2_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return BZ2.error();
			} else if ((TGZ == ce || TAR_GZ == ce) && TGZ_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return TGZ.error();
			} else if (TAR == ce && TAR_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return TAR.error();
			}
			return errorMessage;
		} catch (Exception e) {
		}
		return errorMessage;
	}
}
