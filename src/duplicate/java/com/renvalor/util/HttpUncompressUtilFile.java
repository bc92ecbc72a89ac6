/*
 * Decompresses a response body in one of many formats and streams the decoded bytes into a single
 * file on disk instead of returning them. Single-stream formats wrap the input in a decoder and
 * hand it to the shared copy loop in uncompress. Archive formats walk their entries and write each
 * file entry's content, one after another, into the same file. Every public method returns null,
 * so callers read the result from the path given to the constructor, and each failure is logged
 * and rethrown as IllegalStateException with a message from ContentEncoding.getMessage for that
 * format.
 */
package com.renvalor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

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

/**
 * Utility class to hold different uncompress method for filename based operations
 */
public class HttpUncompressUtilFile implements HttpUncompressUtil {
    /**
     * The logger is registered under the interface class, so this class's messages appear in
     * HttpUncompressUtil's logging category.
     */
    private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtil.class);
    /**
     * Every method writes to this path, and most open it in append mode, so content from repeated
     * calls builds up in one file.
     */
    private String filePath;

    /**
     * Parent directories are created up front so that the later FileOutputStream opens do not fail
     * on a missing folder.
     */
    public HttpUncompressUtilFile(String filePath) {
        this.filePath = filePath;
        FileUtil.createParentDirectory(filePath);
    }

    /**
     * Shared copy loop that reads an already decoding stream in 8192-byte chunks and appends them
     * to filePath. Because append is true, earlier content stays: writing two 10 KB bodies in turn
     * yields a 20 KB file. The method does not close iStream; the calling format methods close it
     * through try-with-resources.
     */
    public byte[] uncompress(InputStream iStream, ContentEncoding ce) {
        try (FileOutputStream fout = new FileOutputStream(this.filePath, true)) {
                byte[] buffer = new byte[8192];
                int len;
                // A result of -1 marks the end of the stream. A result of 0 writes nothing and the
                // loop reads again.
                while ((len = iStream.read(buffer)) != -1) {
                    fout.write(buffer, 0, len);
                }
        } catch (IOException ex) {
            s_logger.error("Failed to uncompress format: " + ExceptionUtil.getDetails(ex));
            // Decoder errors that surface as IOException during a read end up here, so a corrupt
            // body is reported with the message for its format.
            String message = ContentEncoding.getMessage(ce, ex.getMessage());
            throw new IllegalStateException(message);
        }
        return null;
    }

    /**
     * Joins the content of every non-directory ZIP entry into one file. Unlike the other methods,
     * isContentAppend decides the mode, and false truncates the file before writing. Input that
     * yields no file entry, such as an empty or directory-only archive or data that is not ZIP,
     * fails.
     */
    @Override
    public byte[] uncompressZip(InputStream iStream, boolean isContentAppend) {
        try(FileOutputStream zos = new FileOutputStream(filePath, isContentAppend)) {
            try (ZipInputStream zipStream = new ZipInputStream(iStream)) {
                s_logger.info("uncompressed zip file path: " + filePath);
                boolean isZip = false;
                int readLen = -1;
                byte[] buff = new byte[8192];
                LocalFileHeader localFileHeader;
                // getNextEntry positions the stream at the entry's data. The inner loop's -1 marks
                // the end of that entry, not of the archive.
                while ((localFileHeader = zipStream.getNextEntry())!=null) {
                    if(localFileHeader.isDirectory()) {
                        continue;
                    }
                    //extract buffer to local
                    while ((readLen = zipStream.read(buff))!=-1) {
                        zos.write(buff, 0, readLen);
                    }
                    // This flag is set only after a file entry has been copied, so entries that
                    // are all directories leave it false.
                    isZip = true;
                }
                if(!isZip) {
                    throw new IllegalStateException("Not in ZIP format");
                }
                s_logger.info("File uncompressed successfully!");
            }
        } catch (Exception ex) {
            // The "Not in ZIP format" exception thrown above is also caught here and wrapped again
            // with the ZIP message.
            s_logger.error("Failed to uncompress zip format: " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.ZIP, ex.getMessage());
            throw new IllegalStateException(message);
        }
        return null;
    }

    /**
     * Handles gzip through java.util.zip. The GZIPInputStream constructor reads the header, so
     * input that is not gzip fails before anything is written to the file.
     */
    @Override
    public byte[] uncompressGZ(InputStream iStream) {
        try {
            // Closing gzStream when the block ends also closes the underlying iStream.
            try (GZIPInputStream gzStream = new GZIPInputStream(iStream)) {
                return uncompress(gzStream, ContentEncoding.GZ);
            }
        } catch (Exception ex) {
            s_logger.error("Failed to get GZIPInputStream - " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.GZ, ex.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * A 7z archive is read with random access, so the body is first saved to a temp file, then
     * opened with SevenZFile. The temp file sits in a sibling directory named filePath plus
     * "-temp". The temp file is deleted in finally on success and on failure, but the directory is
     * left in place.
     */
    @Override
    public byte[] uncompress7Zip(InputStream iStream) {
        Path tempFile  = null;
        try {
            Path tempDirectory = Paths.get(filePath + "-temp");

            if (!Files.exists(tempDirectory)) {
                Files.createDirectories(tempDirectory);
            }
            // The name comes from the current time in milliseconds. REPLACE_EXISTING lets the copy
            // overwrite a file with the same name instead of failing.
            String tempFileName = "temp-" + System.currentTimeMillis() + ".7z";
            tempFile = tempDirectory.resolve(tempFileName);
            Files.copy(iStream, tempFile, StandardCopyOption.REPLACE_EXISTING);

            try (SevenZFile sevenZFile = new SevenZFile(tempFile.toFile())) {
                extract7ZipEntries(sevenZFile);
            }
        } catch (Exception ex) {
            s_logger.error("Failed to get GZIPInputStream - " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.SEVEN_ZIP, ex.getMessage());
            throw new IllegalStateException(message);
        } finally {
            // tempFile stays null if an error occurs before it is resolved, for example when
            // creating the directory fails, so there is nothing to delete.
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (Exception ex) {
                    s_logger.error("Failed to delete temp 7zip file: " + tempFile + ", due to " + ExceptionUtil.getDetails(ex));
                }
            }
        }
        return null;
    }

    /**
     * Appends each file entry of the open archive to filePath, reopening the output once per entry
     * so entries land in archive order. The method always returns null, and IOException propagates
     * to uncompress7Zip, which wraps it.
     */
    private File extract7ZipEntries(SevenZFile sevenZFile) throws IOException {
        SevenZArchiveEntry entry;
        try {
            while ((entry = sevenZFile.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                try (FileOutputStream fout = new FileOutputStream(filePath, true)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    // sevenZFile.read returns only bytes of the current entry. The loop stops on 0
                    // or -1, which ends that entry's copy.
                    while ((len = sevenZFile.read(buffer)) > 0) {
                        fout.write(buffer, 0, len);
                    }
                }
            }
            s_logger.info("File uncompressed successfully!");
        } catch (Exception ex) {
            throw ex;
        }
        return null;
    }

    /**
     * Handles an XZ stream. The decoder is built on iStream and closed together with it after the
     * shared loop finishes.
     */
    @Override
    public byte[] uncompressXZ(InputStream iStream) {
        try {
            try (XZCompressorInputStream xzStream = new XZCompressorInputStream(iStream)) {
                return uncompress(xzStream, ContentEncoding.XZ);
            }
        } catch (Exception ex) {
            s_logger.error("Failed to get XZCompressorInputStream - " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.XZ, ex.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Handles the Unix compress (.Z, LZW) format with the same wrap, copy and close pattern.
     */
    @Override
    public byte[] uncompressZ(InputStream iStream) {
        try {
            try (ZCompressorInputStream zStream = new ZCompressorInputStream(iStream)) {
                return uncompress(zStream, ContentEncoding.Z);
            }
        } catch (Exception ex) {
            s_logger.error("Failed to get ZCompressorInputStream - " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.Z, ex.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Handles a bare LZMA stream, which is the .lzma format and not a 7z container.
     */
    @Override
    public byte[] uncompressLZMA(InputStream iStream) {
        try {
            try (LZMACompressorInputStream lzmaStream = new LZMACompressorInputStream(iStream)) {
                return uncompress(lzmaStream, ContentEncoding.LZMA);
            }
        } catch (Exception ex) {
            s_logger.error("Failed to get LZMACompressorInputStream - " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.LZMA, ex.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Handles deflate data through the Commons Compress decoder, using its default parameters.
     */
    @Override
    public byte[] uncompressDEFLATE(InputStream iStream) {
        try {
            try (DeflateCompressorInputStream lzmaStream = new DeflateCompressorInputStream(iStream)) {
                return uncompress(lzmaStream, ContentEncoding.DEFLATE);
            }
        } catch (Exception ex) {
            s_logger.error("Failed to get DeflateCompressorInputStream - " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.DEFLATE, ex.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Expects the framed Snappy format, so a raw Snappy block without framing fails here.
     */
    @Override
    public byte[] uncompressSZ(InputStream iStream) {
        try {
            try (FramedSnappyCompressorInputStream szStream = new FramedSnappyCompressorInputStream(iStream)) {
                return uncompress(szStream, ContentEncoding.SNAPPY);
            }
        } catch (Exception ex) {
            s_logger.error("Failed to get FramedSnappyCompressorInputStream - " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.SNAPPY, ex.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Expects the LZ4 frame format, not a bare LZ4 block.
     */
    @Override
    public byte[] uncompressLZ4(InputStream iStream) {
        try {
            try (FramedLZ4CompressorInputStream lz4Stream = new FramedLZ4CompressorInputStream(iStream)) {
                return uncompress(lz4Stream, ContentEncoding.LZ4);
            }
        } catch (Exception ex) {
            s_logger.error("Failed to get FramedLZ4CompressorInputStream - " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.LZ4, ex.getMessage());
            throw new IllegalStateException(message);
        }
    }

    @Override
    public byte[] uncompressBZ2(InputStream iStream) {
        try {
            try (BZip2CompressorInputStream lz4Stream = new BZip2CompressorInputStream(iStream)) {
                return uncompress(lz4Stream, ContentEncoding.BZ2);
            }
        } catch (Exception ex) {
            s_logger.error("Failed to get BZip2CompressorInputStream - " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.BZ2, ex.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Handles a Zstandard stream with the same pattern as the other single-stream decoders.
     */
    @Override
    public byte[] uncompressZSTD(InputStream iStream) {
        try {
            try (ZstdCompressorInputStream lz4Stream = new ZstdCompressorInputStream(iStream)) {
                return uncompress(lz4Stream, ContentEncoding.ZSTD);
            }
        } catch (Exception ex) {
            s_logger.error("Failed to get ZstdCompressorInputStream - " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.ZSTD, ex.getMessage());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Writes the data of every tar entry, one after another, into filePath in append mode.
     * Directory entries carry no data, so their inner read returns -1 at once and adds nothing.
     */
    @Override
    public byte[] uncompressTAR(InputStream iStream) {
        try (FileOutputStream fout = new FileOutputStream(this.filePath, true);
                TarArchiveInputStream tis = new TarArchiveInputStream(iStream)) {
            byte[] buffer = new byte[8192];
            TarArchiveEntry entry = null;
            int len;
            // getNextEntry returns null at the end of the archive. tis.read reads only within the
            // current entry and returns -1 at its boundary.
            while ((entry = (TarArchiveEntry) tis.getNextEntry()) != null) {
                while ((len = tis.read(buffer)) != -1) {
                    fout.write(buffer, 0, len);
                }
            }
            fout.close();
            tis.close();
        } catch (Exception ex) {
            s_logger.error("Failed to uncompress tar format: " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.TAR, ex.getMessage());
            throw new IllegalStateException(message);
        }
        return null;
    }

    /**
     * Decodes gzip first, then walks the tar layer the same way uncompressTAR does.
     * try-with-resources closes the streams in reverse order: tarIn, then gzipIn, then fout.
     */
    @Override
    public byte[] uncompressTGZ(InputStream iStream) {
        try (FileOutputStream fout = new FileOutputStream(this.filePath, true);
                GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream);
                TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {
            byte[] buffer = new byte[8192];
            TarArchiveEntry entry = null;
            int len;
            while ((entry = (TarArchiveEntry) tarIn.getNextEntry()) != null) {
                while ((len = tarIn.read(buffer)) != -1) {
                    fout.write(buffer, 0, len);
                }
            }
            fout.close();
            tarIn.close();
        } catch (Exception ex) {
            s_logger.error("Failed to uncompress tgz format: " + ExceptionUtil.getDetails(ex));
            String message = ContentEncoding.getMessage(ContentEncoding.TGZ, ex.getMessage());
            throw new IllegalStateException(message);
        }
        return null;
    }
}
