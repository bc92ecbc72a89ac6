/*
 * Describes each supported compressed or archive format with three strings: a file extension, a
 * MIME type and a user-facing upload message. fromType resolves an extension or MIME type, with or
 * without a leading dot, through a map that is built once on first use and then cached. isFileType
 * tests a single constant against an input string. getMessage swaps a raw error text for that
 * format's upload message when both the constant and the text match a known pair, and otherwise
 * returns the raw text.
 */
package com.renvalor.util;

import java.util.HashMap;
import java.util.Map;

public enum ContentEncoding {
    /**
     * Each constant passes exactly three varargs, read back by position: 0 is the extension, 1 the
     * MIME type, 2 the message.
     */
    ZIP("zip", "application/zip", "Please upload a file in valid zip format."),
    GZ("gz", "application/gzip", "Please upload a file in valid GZip format."),
    PIGZ("pigz", "application/gzip", "Please upload a file in valid pigzip format."),
    SEVEN_ZIP("7z", "application/x-7z-compressed", "Please upload a file in valid 7Zip format."),
    XZ("xz", "application/x-xz", "Please upload a file in valid xz format."),
    Z("z", "application/x-compress", "Please upload a file in valid z format."),
    LZMA("lzma", "application/x-lzma", "Please upload a file in valid lzma format."),
    DEFLATE("deflate", "application/x-deflate", "Please upload a file in valid deflate format."),
    SNAPPY("sz", "application/x-snappy-framed", "Please upload a file in valid sz format."),
    LZ4("lz4", "application/x-lz4", "Please upload a file in valid lz4 format."),
    ZSTD("zstd", "application/zstd", "Please upload a file in valid zstd format."),
    BZ2("bz2", "application/x-bzip2", "Please upload a file in valid bz2 format."),
    TGZ("tgz", "application/gzip", "Please upload a file in valid tgz format."),
    TAR("tar", "application/x-tar", "Please upload a file in valid tar format."),
    TAR_GZ("tar.gz", "application/gzip", "Please upload a file in valid tar.gz format."),
    ;

    private String[] extensionTypes;
    /**
     * Null until the first fromType call fills it, and reused after that.
     */
    private static Map<String, ContentEncoding> contentEncodingMap;

    ContentEncoding(String... extensionTypes) {
        this.extensionTypes = extensionTypes;
    }

    public String fileExtension() {
        return extensionTypes[0];
    }

    public String mimeType() {
        return extensionTypes[1];
    }

    public String error(){
        return extensionTypes[2];
    }

    public static String getSupportedEncodings() {
        StringBuilder content = new StringBuilder();
        for (ContentEncoding ce : ContentEncoding.values()) {
            content.append(ce.extensionTypes[0]).append(", ");
        }
        // Every extension is followed by ", ", so the two characters trimmed here are the
        // separator left after "tar.gz".
        return StringUtil.removeLastChars(content.toString(), 2);
    }

    public static ContentEncoding fromType(String fileType) {
        if (!StringUtil.isValid(fileType)) return null;
        // Lowercasing lets "ZIP" find the "zip" key, since every stored key is lowercase; unknown
        // input yields null, as does invalid input above.
        String input = fileType.toLowerCase();
        Map<String, ContentEncoding> fileExtensionMap = getFileExtensionMap();
        return fileExtensionMap.get(input);
    }

    public boolean isFileType(String input) {
        if (!StringUtil.isValid(input)) return Boolean.FALSE;
        // Lowercased so that input such as "Archive.ZIP" can still match the lowercase extension
        // and MIME strings.
        input = input.toLowerCase();
        // Checking with extension
        if (FileUtil.stringMacher(input, "." + extensionTypes[0])) return Boolean.TRUE;
        // Checking with mime type
        else if (StringUtil.isValid(extensionTypes[1]) && FileUtil.stringMacher(input, "." + extensionTypes[1]))
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    private static Map<String, ContentEncoding> getFileExtensionMap() {
        // The map is built only when the cache is still null.
        if (contentEncodingMap == null) {
            contentEncodingMap = initializeFileExtensionMap();
        }

        return contentEncodingMap;
    }

    private static Map<String, ContentEncoding> initializeFileExtensionMap() {
        Map<String, ContentEncoding> map = new HashMap<>();
        for (ContentEncoding contentEncoding : ContentEncoding.values()) {
            map.put(contentEncoding.extensionTypes[0], contentEncoding);
            // Both the bare and the dotted form are stored, so "gz" and ".gz" resolve to the same
            // constant.
            map.put("." + contentEncoding.extensionTypes[0], contentEncoding);
            if (StringUtil.isValid(contentEncoding.extensionTypes[1])) {
                // Several constants share "application/gzip", and each put replaces the previous
                // one. values() runs in declaration order (GZ, PIGZ, TGZ, TAR_GZ), so that MIME
                // type maps to TAR_GZ.
                map.put(contentEncoding.extensionTypes[1], contentEncoding);
                map.put("." + contentEncoding.extensionTypes[1], contentEncoding);
            }
        }
        return map;
    }

    //////////////////////// Exceptions

    public static final String ZIP_FORMAT_ERROR = "Not in ZIP format";
    /**
     * Each text below is compared, ignoring case, with the raw error passed to getMessage, and
     * belongs to the constant named in the matching check.
     */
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
     * A null ce matches no check and a null errorMessage fails every equalsIgnoreCase, so both
     * fall through and return errorMessage unchanged.
     */
    public static String getMessage(ContentEncoding ce, String errorMessage) {
        try {
            if (ZIP == ce && ZIP_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return ZIP.error();
            // Only GZ is checked against the GZIP text, so a PIGZ failure with that same text is
            // returned as the raw message.
            if (GZ == ce && GZIP_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return GZ.error();
            if (SEVEN_ZIP == ce && SEVEN_ZIP_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return SEVEN_ZIP.error();
            if (XZ == ce && XZ_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return XZ.error();
            if (Z == ce && Z_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return Z.error();
            if (LZMA == ce && LZMA_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return LZMA.error();
            if (DEFLATE == ce && DEFLATE_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return DEFLATE.error();
            if (SNAPPY == ce && SZ_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return SNAPPY.error();
            if (LZ4 == ce && LZ4_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return LZ4.error();
            if (ZSTD == ce && ZSTD_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return ZSTD.error();
            if (BZ2 == ce && BZ2_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return BZ2.error();
            // Both TGZ and TAR_GZ failures yield TGZ's message, so a tar.gz upload is told to use
            // "tgz" format.
            if ((TGZ == ce || TAR_GZ == ce) && TGZ_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return TGZ.error();
            if (TAR == ce && TAR_FORMAT_ERROR.equalsIgnoreCase(errorMessage))
                return TAR.error();

            return errorMessage;
        } catch (Exception e) {
            // Any exception during matching also falls back to the raw message, so callers always
            // get a string back unless errorMessage was null.
            return errorMessage;
        }
    }

}
