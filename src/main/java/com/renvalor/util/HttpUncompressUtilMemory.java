/*
 * Decodes compressed streams and archives from an input stream fully into memory, with one method
 * per format. For single-stream formats, each method wraps the input in the matching decoder and
 * hands it to uncompress, which drains it into a byte array; failures surface as
 * IllegalStateException with a message built by ContentEncoding.getMessage. The zip, tar and tgz
 * methods append the bytes of every entry into one array and return null on failure. The 7z method
 * first copies the input to a temporary file, because SevenZFile is opened from a File, and
 * returns only the first file entry. Each method opens its own streams, and the logger is the only
 * field.
 */
package com.renvalor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUncompressUtilMemory implements HttpUncompressUtil {

    private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtilMemory.class);

    /**
     * Reads an already decompressing input stream fully into memory.
     *
     * @param iStream Input stream delivering the uncompressed data.
     * @param ce      The content encoding, used for the error message.
     * @return Byte array of uncompressed data; throws IllegalStateException on read failure.
     */
    public byte[] uncompress(InputStream iStream, ContentEncoding ce) {
        // Copies in 8192-byte chunks until read returns -1; the whole result lives on the heap, so
        // the output size is bounded by available memory. An empty decoded stream yields a
        // zero-length array. The caller's stream is not closed here; the per-format methods close
        // it through their try-with-resources wrapper.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = iStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray(); // Return uncompressed content
        } catch (IOException e) {
            s_logger.error("Failed to uncompress format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ce, e.getMessage());
            throw new IllegalStateException(message);
        }
    }

    @Override
    public byte[] uncompressZip(InputStream iStream, boolean isContentAppend) {
        // Closing the ZipInputStream also closes iStream, so the caller cannot reuse it
        // afterwards.
        try (ZipInputStream zis = new ZipInputStream(iStream)){
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            s_logger.info("zip file..");
            ZipEntry ze;
            byte[] buffer = new byte[8192];
            // contents of all file entries are appended into one array
            while ((ze = zis.getNextEntry()) != null) {
                // Directory entries carry no data, so skipping them only avoids an empty read
                // loop.
                if (ze.isDirectory()) {
                    continue; // Skip directories
                }
                int len;
                // Here read returns -1 at the end of the current entry, not the whole archive. For
                // example, entries a.txt "ab" and b.txt "cd" produce "abcd".
                while ((len = zis.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // Positions the stream so the next getNextEntry starts cleanly at the following
                // entry header.
                zis.closeEntry();
            }
            return out.toByteArray(); // Return uncompressed content
        }} catch (Exception e) {
            s_logger.error("Failed to uncompress zip format: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    @Override
    public byte[] uncompressGZ(InputStream iStream) {
        // GZIPInputStream reads the gzip header in its constructor, so input that is not gzip
        // fails here, before uncompress runs, and lands in the catch below.
        try (GZIPInputStream in = new GZIPInputStream(iStream)) {
            return uncompress(in, ContentEncoding.GZ);
        } catch (Exception e) {
            s_logger.error("Failed to get GZIPInputStream - " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.GZ, e.getMessage());
            throw new IllegalStateException(message);
        }
    }

    @Override
    public byte[] uncompress7Zip(InputStream iStream) {
        Path tempFile = null;
        try{
            // The temporary directory is a sibling of the upload directory with "-temp" appended,
            // for example "/data/upload" becomes "/data/upload-temp". It is created on first use.
            String tempFilePath = FileUtil.getUploadDir();
            Path tempDir = Paths.get(tempFilePath + "-temp");
            if(!Files.exists(tempDir)){
                Files.createDirectories(tempDir);
            }
            String tempFileName =  "temp-" + System.currentTimeMillis() + ".7z";
            tempFile = tempDir.resolve(tempFileName);
            // Reads iStream to its end onto disk; Files.copy does not close iStream, so the caller
            // keeps ownership of it.
            Files.copy(iStream, tempFile, StandardCopyOption.REPLACE_EXISTING);

            try (SevenZFile sevenZFile = new SevenZFile(tempFile.toFile())) {
                SevenZArchiveEntry entry;
                // getNextEntry advances the archive, and the following sevenZFile.read calls
                // return the bytes of that current entry until -1.
                while ((entry = sevenZFile.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue; // Skip directories
                    }

                    // only the first file entry is returned
                    try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = sevenZFile.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        byte[] result = outputStream.toByteArray();
                        // Returning from inside the loop still runs the finally block, so the
                        // temporary file is removed on this path too.
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to get GZIPInputStream - " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.SEVEN_ZIP, e.getMessage());
            throw new IllegalStateException(message);
        }
        finally {
            // tempFile stays null if the failure happened before the path was resolved, for
            // example while creating the directory. In that case there is nothing to delete.
            if(tempFile!= null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (Exception ex) {
                    // A failed delete is only logged, so it never replaces the method's result or
                    // its exception.
                    s_logger.error("Failed to delete temp 7zip file: " + tempFile + ", due to " + ExceptionUtil.getDetails(ex));
                }
            }
        }
        // Reached when the archive holds no entries or only directories.
        return new byte[0]; // an empty array.
    }

    /**
     * XZ input is decoded by the commons-compress XZ stream. Header errors from the constructor
     * and read errors from uncompress both end as IllegalStateException.
     */
    @Override
    public byte[] uncompressXZ(InputStream iStream) {
        try (XZCompressorInputStream in = new XZCompressorInputStream(iStream)) {
            return uncompress(in, ContentEncoding.XZ);
        } catch (Exception e) {
            s_logger.error("Failed to get XZCompressorInputStream - " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.XZ, e.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Handles the Unix compress (.Z) format, with the same error path as the other single-stream
     * decoders.
     */
    @Override
    public byte[] uncompressZ(InputStream iStream) {
        try (ZCompressorInputStream in = new ZCompressorInputStream(iStream)) {
            return uncompress(in, ContentEncoding.Z);
        } catch (Exception e) {
            s_logger.error("Failed to get ZCompressorInputStream - " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.Z, e.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Handles raw LZMA streams, which carry no container header beyond the LZMA properties.
     */
    @Override
    public byte[] uncompressLZMA(InputStream iStream) {
        try (LZMACompressorInputStream in = new LZMACompressorInputStream(iStream)) {
            return uncompress(in, ContentEncoding.LZMA);
        } catch (Exception e) {
            s_logger.error("Failed to get LZMACompressorInputStream - " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.LZMA, e.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * DeflateCompressorInputStream with default parameters expects zlib-wrapped deflate data.
     */
    @Override
    public byte[] uncompressDEFLATE(InputStream iStream) {
        try (DeflateCompressorInputStream in = new DeflateCompressorInputStream(iStream)) {
            return uncompress(in, ContentEncoding.DEFLATE);
        } catch (Exception e) {
            s_logger.error("Failed to get DeflateCompressorInputStream - " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.DEFLATE, e.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Uses the framed Snappy format, so unframed raw Snappy input fails in the constructor or on
     * the first read.
     */
    @Override
    public byte[] uncompressSZ(InputStream iStream) {
        try (FramedSnappyCompressorInputStream in = new FramedSnappyCompressorInputStream(iStream)) {
            return uncompress(in, ContentEncoding.SNAPPY);
        } catch (Exception e) {
            s_logger.error("Failed to get FramedSnappyCompressorInputStream - " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.SNAPPY, e.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Uses the LZ4 frame format; its magic number is checked when the stream is constructed.
     */
    @Override
    public byte[] uncompressLZ4(InputStream iStream) {
        try (FramedLZ4CompressorInputStream in = new FramedLZ4CompressorInputStream(iStream)) {
            return uncompress(in, ContentEncoding.LZ4);
        } catch (Exception e) {
            s_logger.error("Failed to get FramedLZ4CompressorInputStream - " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.LZ4, e.getMessage());
            throw new IllegalStateException(message);
        }
    }

    @Override
    public byte[] uncompressBZ2(InputStream iStream) {
        try (BZip2CompressorInputStream in = new BZip2CompressorInputStream(iStream)) {
            return uncompress(in, ContentEncoding.BZ2);
        } catch (Exception e) {
            s_logger.error("Failed to get BZip2CompressorInputStream - " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.BZ2, e.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * zstd decoding relies on the native-backed library that commons-compress delegates to, so a
     * missing library surfaces here as an exception.
     */
    @Override
    public byte[] uncompressZSTD(InputStream iStream) {
        try (ZstdCompressorInputStream in = new ZstdCompressorInputStream(iStream)) {
            return uncompress(in, ContentEncoding.ZSTD);
        } catch (Exception e) {
            s_logger.error("Failed to get ZstdCompressorInputStream - " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.ZSTD, e.getMessage());
            throw new IllegalStateException(message);
        }
    }

    @Override
    public byte[] uncompressTAR(InputStream iStream) {
        try (TarArchiveInputStream tis = new TarArchiveInputStream(iStream)) {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                TarArchiveEntry entry = null;
                // Entries are concatenated in archive order. Directory entries have no data, so
                // read returns -1 at once and they add nothing.
                while ((entry = (TarArchiveEntry) tis.getNextEntry()) != null) {
                    int len;
                    while ((len = tis.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // collected bytes. The try-with-resources then closes both streams a second time.
                out.close();
                tis.close();
                return out.toByteArray(); // Return uncompressed content
            }
        } catch (Exception e) {
            s_logger.error("Failed to uncompress tar format: " + ExceptionUtil.getDetails(e));
            // As with zip, failures yield null rather than an exception.
            return null;
        }
    }

    @Override
    public byte[] uncompressTGZ(InputStream iStream) {
        // Gzip is decoded first and the tar entries are parsed from the decompressed stream.
        // Closing the outer wrapper also closes iStream.
        try (GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream)) {
            try (TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    TarArchiveEntry entry = null;
                    while ((entry = (TarArchiveEntry) tarIn.getNextEntry()) != null) {
                        int len;
                        while ((len = tarIn.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                    out.close();
                    tarIn.close();
                    // Entries of every kind are appended in archive order, so the result is the
                    // tar payload with the headers removed.
                    return out.toByteArray(); // Return uncompressed content
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to uncompress tgz format: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
}
