/*
 * Guesses a text encoding for a file or stream by passing its first few lines, one at a time, to
 * the Tika charset detector and keeping the first guess that Charset.isValidCharset accepts. The
 * path overload opens the file and delegates to the stream overload. Both return null when no line
 * yields an accepted name or when anything fails.
 */
package com.renvalor.util;

import com.renvalor.entity.Charset;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.parser.txt.CharsetMatch;

public class CharsetDetector {

    public static final Logger s_logger = LogManager.getLogger(CharsetDetector.class);
    public static final int MAX_LINES = 5;

    /**
     * Detect charset of a stream using Apache tika.
     * It tries to detect using the top MAX_LINES lines, until it returns detection
     * which is a valid charset in our system.
     * @param in stream to detect charset from
     */
    public static String detect(InputStream in) {
        // ISO-8859-1 maps every byte to exactly one char, so detectCharset can turn each line back
        // into its original bytes. Closing the reader on exit also closes the caller's stream.
        try (BufferedReader bufferedReader =
                     new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1))) {
            String line;
            int lineNumber;
            String charset = null;
            // At most MAX_LINES lines are tried, and each line is judged on its own rather than
            // accumulated. A 3-line file stops at readLine's null after three attempts.
            for (lineNumber = 1; lineNumber <= MAX_LINES; lineNumber++) {
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                charset = detectCharset(line);
                if (Charset.isValidCharset(charset)) {
                    return charset;
                }
            }
            return null;

        } catch (Exception ex) {
            // Any failure, including one from the detector, is logged and reported as null rather
            // than thrown.
            s_logger.error("Failed to determine charset using Apache tika: " + ExceptionUtil.getDetails(ex));
            return null;
        }
    }

    public static String detect(String filePath) throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
            return detect(fileInputStream);
        } catch (Exception ex) {
            s_logger.error("Failed to determine charset: " + ExceptionUtil.getDetails(ex));
            return null;
        }
    }

    public static String detectCharset(String line) throws IOException {
        final org.apache.tika.parser.txt.CharsetDetector charsetDetector = new org.apache.tika.parser.txt.CharsetDetector();
        // readLine has already stripped the line terminators, so only the line's content bytes are
        // analyzed.
        charsetDetector.setText(line.getBytes(StandardCharsets.ISO_8859_1));
        final CharsetMatch match = charsetDetector.detect();
        // Only the top-ranked match's name is used; its confidence is not checked.
        String charset = match.getName();
        return charset;
    }
}
