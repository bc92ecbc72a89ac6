/*
 * Reads text into a list of lines after choosing a charset with CharsetDetector. The path overload
 * checks the file size with MemorySizeValidator and detects the charset from the file itself. The
 * stream overload samples up to 8192 bytes, detects from them and pushes them back so that reading
 * restarts at the first byte. Both end in the private reader, which falls back to the IOUtils
 * default charset when the detected name fails StringUtil.isValid.
 */
package com.renvalor.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UncompressedContentReader {

    public static final Logger s_logger = LogManager.getLogger(UncompressedContentReader.class);

    public static List<String> read(String filePath) throws IOException {
        MemorySizeValidator.validate(new File(filePath).length(), Boolean.FALSE);
        List<String> content = null;
        String charset = CharsetDetector.detect(filePath);
        try (FileInputStream fis = new FileInputStream(filePath)) {
            content = read(fis, charset);
        } catch (Exception e) {
            s_logger.error("Failed to read file: " + filePath + ", " + ExceptionUtil.getDetails(e));
        }
        return content;
    }

    public static List<String> read(InputStream iStream) throws IOException {

        String charset = null;
        // The pushback buffer must hold the whole sample for unread to succeed, hence the matching
        // 8192 size; closing it also closes the caller's stream.
        try (PushbackInputStream pushbackStream = new PushbackInputStream(iStream, 8192)) {
            // Read a sample of bytes and push it back
            byte[] sampleBytes = new byte[8192];
            // A single read may return fewer bytes than are available, and detection uses only
            // what this call returned.
            int bytesRead = pushbackStream.read(sampleBytes);
            if (bytesRead > 0) {
                // Resize sampleBytes to actual bytes read
                if (bytesRead < sampleBytes.length) {
                    byte[] trimmedSample = new byte[bytesRead];
                    System.arraycopy(sampleBytes, 0, trimmedSample, 0, bytesRead);
                    sampleBytes = trimmedSample;
                }

                charset = CharsetDetector.detect(new ByteArrayInputStream(sampleBytes));

                // Push back the sample
                pushbackStream.unread(sampleBytes);
                return read(pushbackStream, charset);
            } else {
                // An empty stream, where read returns -1, is read as UTF-8 and gives no lines.
                charset = "UTF-8";
                return read(pushbackStream, charset);
            }
        } catch (Exception e) {
            s_logger.error("Failed to detect charset: " + ExceptionUtil.getDetails(e));
            return new ArrayList<>(0);
        }

    }

    private static List<String> read(InputStream is, String cs) throws IOException {
        return (StringUtil.isValid(cs)) ? IOUtils.readLines(is, cs) : IOUtils.readLines(is);
    }
}
