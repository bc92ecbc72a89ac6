/*
 * Turns a storage object, given as an open stream plus its path, into text lines, unpacking it
 * first when the path names a tar, archive or compressed format. readStorageFileContents picks the
 * route from the path: untar, a format-specific decompressor, or a plain line reader. It turns
 * failures and empty results into an IllegalArgumentException. Each decompressor writes its output
 * under a folder built from FileUtil.getUploadDir() and the path, and FileUtil or
 * UncompressedContentReader then reads that file back from disk. Archive entry names are checked
 * with ensureInside before anything is written for them.
 */
package com.renvalor.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveStreamFactory;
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
import org.apache.commons.compress.utils.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageFileReadHelper {
    /**
     * Shared logger for every method; failures are logged here with ExceptionUtil details before
     * the method returns null or rethrows.
     */
    public static final Logger s_logger = LogManager.getLogger(StorageFileReadHelper.class);

    /**
     * Argument-order overload: forwards unchanged to the path-first version, so it gets the same
     * format routing and the same empty-content exception.
     */
    public static List<String> readStorageFileContents(InputStream s3InputStream, String s3FilePath) {
        return readStorageFileContents(s3FilePath, s3InputStream);
    }

    /**
     * Reads the stream as plain text with no path and no format detection; InputStreamReader
     * without a charset uses the platform default. Closing the reader also closes the passed
     * stream. An empty stream yields an empty list here, unlike the path-based overload, which
     * throws for empty content. Any read failure is wrapped in IllegalArgumentException.
     */
    public static List<String> readStorageFileContents(InputStream s3InputStream) {
        List<String> contents = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(s3InputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                contents.add(line);
            }
        } catch (Exception e) {
            s_logger.error("Failed to read from s3 InputStream: " + ExceptionUtil.getDetails(e));
            throw new IllegalArgumentException("Failed to read the file, because: " + e.getMessage());
        }

        return contents;
    }

    /**
     * Main entry point. A path that fails StringUtil.isValid returns an empty list at once,
     * skipping the empty-content check at the end. Otherwise the branches are tried in order: tar,
     * unsupported compressed, supported compressed, then plain text.
     */
    public static List<String> readStorageFileContents(String s3FilePath, InputStream s3InputStream) {
        List<String> contents = new ArrayList<>();
        try {
            if (!StringUtil.isValid(s3FilePath)) {
                return contents;
            }

             // Tar is tested first, so any path FileUtil reports as tar takes the untar route
             // whatever the compression checks below would say. The folder is the upload dir
             // joined with the full path, and unTar appends -decompressed to it.
             if(FileUtil.isTarFile(s3FilePath)) {
                String decompressedFolder = FileUtil.getUploadDir() + File.separator + s3FilePath;
                contents = unTar(s3InputStream, decompressedFolder);
             } else if(UnCompressUtil.isUnsupportedCompressedFormat(s3FilePath)) {
                s_logger.error("Failed to read file: " + s3FilePath + ", because it's of compressed format");
                // Thrown inside the try, so the IllegalArgumentException branch below logs it and
                // rethrows with this same message. The caller therefore sees this format text
                // rather than the generic wrapper message.
                throw new IllegalArgumentException("Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.");
            } else if (UnCompressUtil.isSupportedCompressedFormat(s3FilePath)) {
                contents = decompressAndReadFileContents(s3FilePath, s3InputStream);
            } else {
                contents = UncompressedContentReader.read(s3InputStream);
            }
        } catch (MalformedInputException e) {
            s_logger.error("Failed to read file: " + s3FilePath + ", " + ExceptionUtil.getDetails(e));
        } catch (IllegalArgumentException ia) {
            s_logger.error("Failed to read file: " + s3FilePath + ", " + ExceptionUtil.getDetails(ia));
            throw new IllegalArgumentException(ia.getMessage());
        } catch (Exception e) {
            s_logger.error("Failed to read file: " + s3FilePath + ", " + ExceptionUtil.getDetails(e));
            throw new IllegalArgumentException("Failed to read the file, because: " + e.getMessage());
        }

        // Null comes from the untar and decompression routes, which log a failure and return null;
        // null and an empty list both end here as the same exception. Example: a tar entry
        // rejected by ensureInside is logged in unTar, which returns null, and the caller gets
        // There are no contents in the file.
        if (contents == null || contents.size() == 0) {
            throw new IllegalArgumentException("There are no contents in the file");
        }

        return contents;
    }

    /**
     * Decompresses to disk without reading and returns the output File. Unlike
     * decompressAndReadFileContents, the full path, not just its last segment, is passed on as the
     * output name. Returns null for an invalid path, for a path no branch recognises, or when the
     * chosen decompressor fails. For zip, only the first entry is written and returned.
     */
    public static File decompressFile(String decompressedFilePath, InputStream s3InputStream) throws IOException {
        if (!StringUtil.isValid(decompressedFilePath)) {
            return null;
        }

        File decompressedFile = null;
        // Example: path in/a.gz gives folder uploadDir/in/a.gz-folder, and the gzip branch writes
        // uploadDir/in/a.gz-folder/in/a.gz-decompressed.
        String decompressedFolder = FileUtil.getUploadDir() + File.separator + decompressedFilePath + "-folder";
        if (FileUtil.isZipFile(decompressedFilePath)) {
            decompressedFile = decompressZipFile(decompressedFolder, decompressedFilePath, s3InputStream);
        } else if (FileUtil.isGZFile(decompressedFilePath) || FileUtil.isPIGZFile(decompressedFilePath)) {
            decompressedFile = decompressGZipFile(decompressedFolder, decompressedFilePath, s3InputStream);
        } else if (FileUtil.is7ZipFile(decompressedFilePath)) {
            decompressedFile = decompress7ZipFile(decompressedFolder, decompressedFilePath, s3InputStream);
        } else if (FileUtil.isXZFile(decompressedFilePath)) {
            decompressedFile = decompressXZFile(decompressedFolder, decompressedFilePath, s3InputStream);
        } else if (FileUtil.isLZMAFile(decompressedFilePath)) {
            decompressedFile = decompressLZMAFile(decompressedFolder, decompressedFilePath, s3InputStream);
        } else if(FileUtil.isDEFLATEFile(decompressedFilePath)) {
            decompressedFile = decompressDEFLATEFile(decompressedFolder, decompressedFilePath, s3InputStream);
        } else if (FileUtil.isSnappyFile(decompressedFilePath)) {
            decompressedFile = decompressSnappyFile(decompressedFolder, decompressedFilePath, s3InputStream);
        } else if (FileUtil.isLz4File(decompressedFilePath)) {
            decompressedFile = decompressLz4File(decompressedFolder, decompressedFilePath, s3InputStream);
        } else if (FileUtil.isZstandardFile(decompressedFilePath)) {
            decompressedFile = decompressZstandardFile(decompressedFolder, decompressedFilePath, s3InputStream);
        } else if (FileUtil.isBZip2File(decompressedFilePath)) {
            decompressedFile = decompressBZip2File(decompressedFolder, decompressedFilePath, s3InputStream);
        } else if (FileUtil.isZFile(decompressedFilePath)) {
            decompressedFile = decompressZFile(decompressedFolder, decompressedFilePath, s3InputStream);
        } else if (FileUtil.isTGZFile(decompressedFilePath) || FileUtil.isTarGZFile(decompressedFilePath)) {
            decompressedFile = decompressTGZFile(decompressedFolder, decompressedFilePath, s3InputStream);
        }

        return decompressedFile;
    }

    /**
     * Decompresses and returns text lines. Zip and 7z can hold several entries, so they return
     * straight away with their per-entry line lists merged by FileUtil.merge. The single-stream
     * formats leave one file in decompressedFile, which is read after the branch chain. An invalid
     * path returns null.
     */
    public static List<String> decompressAndReadFileContents(String decompressedFilePath, InputStream s3InputStream) throws IOException {
        if (!StringUtil.isValid(decompressedFilePath)) {
            return null;
        }

        File decompressedFile = null;
        String decompressedFolder = FileUtil.getUploadDir() + File.separator + decompressedFilePath + "-folder";
        Path path = Paths.get(decompressedFilePath);
        // Only the last path segment names the output file, so the folder alone carries the
        // directory part. Example: data/x.csv.xz gives folder uploadDir/data/x.csv.xz-folder and
        // file x.csv.xz-decompressed inside it.
        String zipFilePath = path.getFileName().toString();
        if (FileUtil.isZipFile(decompressedFilePath)) {
            List<List<String>> allFileContents = decompressZipFileAndReadFileContents(decompressedFolder, zipFilePath, s3InputStream);
            return FileUtil.merge(allFileContents);
        } else if (FileUtil.isGZFile(decompressedFilePath) || FileUtil.isPIGZFile(decompressedFilePath)) {
            decompressedFile = decompressGZipFile(decompressedFolder, zipFilePath, s3InputStream);
        } else if (FileUtil.is7ZipFile(decompressedFilePath)) {
            List<List<String>> allFileContents = decompressAndRead7ZipFile(decompressedFolder, zipFilePath, s3InputStream);
            return FileUtil.merge(allFileContents);
        } else if (FileUtil.isXZFile(decompressedFilePath)) {
            decompressedFile = decompressXZFile(decompressedFolder, zipFilePath, s3InputStream);
        } else if (FileUtil.isLZMAFile(decompressedFilePath)) {
            decompressedFile = decompressLZMAFile(decompressedFolder, zipFilePath, s3InputStream);
        } else if(FileUtil.isDEFLATEFile(decompressedFilePath)) {
            decompressedFile = decompressDEFLATEFile(decompressedFolder, zipFilePath, s3InputStream);
        } else if (FileUtil.isSnappyFile(decompressedFilePath)) {
            decompressedFile = decompressSnappyFile(decompressedFolder, zipFilePath, s3InputStream);
        } else if (FileUtil.isLz4File(decompressedFilePath)) {
            decompressedFile = decompressLz4File(decompressedFolder, zipFilePath, s3InputStream);
        } else if (FileUtil.isZstandardFile(decompressedFilePath)) {
            decompressedFile = decompressZstandardFile(decompressedFolder, zipFilePath, s3InputStream);
        } else if (FileUtil.isBZip2File(decompressedFilePath)) {
            decompressedFile = decompressBZip2File(decompressedFolder, zipFilePath, s3InputStream);
        } else if (FileUtil.isZFile(decompressedFilePath)) {
            decompressedFile = decompressZFile(decompressedFolder, zipFilePath, s3InputStream);
        } else if (FileUtil.isTGZFile(decompressedFilePath) || FileUtil.isTarGZFile(decompressedFilePath)) {
            decompressedFile = decompressTGZFile(decompressedFolder, zipFilePath, s3InputStream);
        }

        // Null covers both an unmatched extension and a decompressor that logged a failure;
        // readStorageFileContents treats it as no contents.
        if (decompressedFile == null) {
            return null;
        }

        return FileUtil.readDecompressedFileEntryWithMultipleCharset(decompressedFile, decompressedFolder, decompressedFilePath);
    }

    /**
     * Extracts every file entry of a zip in stream order and reads each one straight after writing
     * it, so the result holds one line list per file entry, with directories skipped. Any failure,
     * including an entry rejected by ensureInside, drops the lists gathered so far and returns
     * null.
     */
    private static List<List<String>> decompressZipFileAndReadFileContents(String decompressedFolder, String zipFilePath, InputStream s3InputStream) {
        byte[] buffer = new byte[1024];
        List<List<String>> allContents = new ArrayList<>();
        try {
            ZipInputStream zis = new ZipInputStream(s3InputStream);
            try {
                ZipEntry ze = zis.getNextEntry();
                File newFile = null;
                while (ze != null) {
                    if (ze.isDirectory()) {
                        ze = zis.getNextEntry();
                        continue;
                    }
                    String fileName = ze.getName();
                    newFile = new File(decompressedFolder + File.separator + fileName);
                    // Checked before mkdirs and before the file is opened, so a rejected entry
                    // creates nothing. Example: entry ../x.txt under /up/f-folder canonicalises to
                    // /up/x.txt, which lacks the /up/f-folder/ prefix, and throws.
                    ensureInside(new File(decompressedFolder), newFile);
                    new File(newFile.getParent()).mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies exactly one entry.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }

                    // Each entry is read with its own absolute path as the last argument, while
                    // the single-file route passes the original storage path.
                    allContents.add(FileUtil.readDecompressedFileEntryWithMultipleCharset(newFile, decompressedFolder, newFile.getAbsolutePath()));
                    ze = zis.getNextEntry();
                }
                zis.closeEntry();
            } finally {
                // Closing the ZipInputStream also closes the passed stream.
                zis.close();
            }
        } catch (Exception e) {
            s_logger.error("Failed to decompressZipFile: " + zipFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }

        return allContents;
    }

    /**
     * Single-file variant: writes only the first entry of the archive and returns that File. An
     * archive with no entries returns null, as does any failure, after logging.
     */
    private static File decompressZipFile(String decompressedFolder, String zipFilePath, InputStream s3InputStream) {
        byte[] buffer = new byte[1024];
        try {
            ZipInputStream zis = new ZipInputStream(s3InputStream);
            try {
                ZipEntry ze = zis.getNextEntry();
                File newFile = null;
                if (ze != null) {
                    String fileName = ze.getName();
                    newFile = new File(decompressedFolder + File.separator + fileName);
                    ensureInside(new File(decompressedFolder), newFile);
                    new File(newFile.getParent()).mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }

                    ze = zis.getNextEntry();
                }

                zis.closeEntry();
                return newFile;
            } finally {
                zis.close();
            }
        } catch (Exception e) {
            s_logger.error("Failed to decompressZipFile: " + zipFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Rejects a target whose canonical path does not lie under baseDir. The separator is appended
     * so a sibling such as /up/f-folder2 cannot pass a plain prefix test against /up/f-folder.
     * Canonical paths resolve .. segments, so names like a/../../b are caught. baseDir itself also
     * fails, since its canonical path lacks the trailing separator.
     */
    private static void ensureInside(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Archive entry is outside of the target dir: " + target.getPath());
        }
    }

    /**
     * Extracts every file entry of a tar stream under decompressedFilePath plus -decompressed and
     * appends the lines of each to one flat list, in entry order. Unlike the zip reader, lines are
     * concatenated rather than kept per entry. Any exception, including an ensureInside rejection,
     * returns null.
     */
    public static List<String> unTar(InputStream s3InputStream, String decompressedFilePath) {
        List<String> allContent = new ArrayList<>();
        // ArchiveStreamFactory.TAR yields a TarArchiveInputStream, so the cast holds;
        // try-with-resources closes it and the passed stream with it.
        try (final TarArchiveInputStream tarArchiveInputStream = 
                (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream(ArchiveStreamFactory.TAR, s3InputStream)) {
            TarArchiveEntry entry = null;
            String decompressedFile = decompressedFilePath + "-decompressed";
            File outFile = new File(decompressedFile);

            while ((entry = (TarArchiveEntry) tarArchiveInputStream.getNextEntry()) != null) {
                 // Names the same path as curfile below, and is the path later handed to the
                 // reader.
                 final File outputFile = new File(outFile, entry.getName());
                if (entry.isDirectory()) {
                    continue;
                }

                File curfile = new File(outFile, entry.getName());
                ensureInside(outFile, curfile);
                File parent = curfile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                try (FileOutputStream fos = new FileOutputStream(curfile)) {
                    // TarArchiveInputStream reads only up to the end of the current entry, so the
                    // copy stops at the entry boundary.
                    IOUtils.copy(tarArchiveInputStream, fos);
                }
                List<String> newContent = UncompressedContentReader.read(outputFile.getPath());
                // An entry whose read returns null contributes no lines, and the loop goes on to
                // the next entry.
                if (newContent != null) {
                    allContent.addAll(newContent);
                }

            }
        } catch (Exception e) {
            s_logger.error("Failed to read tar file." + ExceptionUtil.getDetails(e));
            return null;
        }

        return allContent;
    }

    /**
     * Gunzips the whole stream into gzipFilePath plus -decompressed under the folder, creating
     * parent directories first. GZIPInputStream reads the gzip header in its constructor, so input
     * that is not gzip fails there and the method returns null. Closing gzis in finally also
     * closes the passed stream, even when writing fails.
     */
    private static File decompressGZipFile(String decompressedFolder, String gzipFilePath, InputStream s3InputStream) {
        byte[] buffer = new byte[1024];
        try {
            GZIPInputStream gzis = new GZIPInputStream(s3InputStream);
            File decompressedFile = null;
            try {
                decompressedFile = new File(decompressedFolder + File.separator + gzipFilePath + "-decompressed");
                new File(decompressedFile.getParent()).mkdirs();
                int len;
                try (FileOutputStream out = new FileOutputStream(decompressedFile)) {
                    while ((len = gzis.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            } finally {
            
                // close resources
                gzis.close();
            }
        
            return decompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressGZipFile: " + gzipFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * SevenZFile reads from a file, not a stream, so the stream is first copied to a temp file in
     * a sibling folder named decompressedFolder plus -temp. REPLACE_EXISTING overwrites any file
     * already at that millisecond-based name. FileUtil extracts the entries and reads each into
     * its own line list. Any failure returns null, and the finally block deletes the temp file in
     * every case, only logging a failed delete.
     */
    private static List<List<String>> decompressAndRead7ZipFile(String decompressedFolder, String zipFilePath, InputStream s3InputStream) throws IOException {
        Path tempFile = null;
        try {
            Path tempDir = Paths.get(decompressedFolder + "-temp");
            if (!Files.exists(tempDir)) {
                Files.createDirectories(tempDir);
            }

            String tempFileName = "temp-" + System.currentTimeMillis() + ".7z";
            tempFile = tempDir.resolve(tempFileName);
            Files.copy(s3InputStream, tempFile, StandardCopyOption.REPLACE_EXISTING);

            File decompressedFile = null;
            // Only a path is built here; FileUtil decides how entries are laid out under it.
            decompressedFile = new File(decompressedFolder + File.separator + zipFilePath + "-decompressed");
            try (SevenZFile sevenZFile = new SevenZFile(tempFile.toFile())) {
                return FileUtil.extractAndRead7ZipEntries(sevenZFile, decompressedFile);
            }
        } catch (Exception e) {
            s_logger.error("Failed to decompressGZipFile: " + zipFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        } finally {
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (Exception ex){
                    s_logger.error("Failed to delete temp 7zip file: " + tempFile + ", due to " + ExceptionUtil.getDetails(ex));
                }
            }
        }
    }

    /**
     * Same temp-file handling as decompressAndRead7ZipFile, but FileUtil.extract7ZipEntries
     * returns a single File instead of line lists.
     */
    private static File decompress7ZipFile(String decompressedFolder, String zipFilePath, InputStream s3InputStream) throws IOException {
        Path tempFile = null;
        try {
            Path tempDir = Paths.get(decompressedFolder + "-temp");
            if (!Files.exists(tempDir)) {
                Files.createDirectories(tempDir);
            }

            String tempFileName = "temp-" + System.currentTimeMillis() + ".7z";
            tempFile = tempDir.resolve(tempFileName);
            Files.copy(s3InputStream, tempFile, StandardCopyOption.REPLACE_EXISTING);

            File decompressedFile = null;
            decompressedFile = new File(decompressedFolder + File.separator + zipFilePath + "-decompressed");
            try (SevenZFile sevenZFile = new SevenZFile(tempFile.toFile())) {
                return FileUtil.extract7ZipEntries(sevenZFile, decompressedFile);
            }
        } catch (Exception e) {
            s_logger.error("Failed to decompressGZipFile: " + zipFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        } finally {
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (Exception ex){
                    s_logger.error("Failed to delete temp 7zip file: " + tempFile + ", due to " + ExceptionUtil.getDetails(ex));
                }
            }
        }
    }

    /**
     * Streams the XZ data to xzFilePath plus -decompressed under the folder, creating parent
     * directories. The copy loop ends only on -1, the end of the decompressed data. Any exception,
     * such as a corrupt stream, is logged and the method returns null.
     */
    public static File decompressXZFile(String xzDecompressedFolder, String xzFilePath, InputStream inputStream) {
        try {
            XZCompressorInputStream xzIn = new XZCompressorInputStream(inputStream);
            File xzDecompressedFile = null;
            try {
                xzDecompressedFile = new File(xzDecompressedFolder + File.separator + xzFilePath + "-decompressed");
                new File(xzDecompressedFile.getParent()).mkdirs();
                try (FileOutputStream out = new FileOutputStream(xzDecompressedFile)) {
                    byte[] buffer = new byte[1024];
                    int n = 0;
                    while (-1 != (n = xzIn.read(buffer))) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                
                // close resources
                xzIn.close();
            }
        
            return xzDecompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressXZFile: " + xzFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Same write pattern as decompressXZFile, using the commons-compress LZMA reader, which
     * expects the .lzma stream format rather than XZ framing.
     */
    public static File decompressLZMAFile(String lzmaDecompressedFolder, String lzmaFilePath, InputStream inputStream) {
        try {
            LZMACompressorInputStream lzmaIn = new LZMACompressorInputStream(inputStream);
            File lzmaDecompressedFile = null;
            try {
                lzmaDecompressedFile = new File(lzmaDecompressedFolder + File.separator + lzmaFilePath + "-decompressed");
                new File(lzmaDecompressedFile.getParent()).mkdirs();
                try (FileOutputStream out = new FileOutputStream(lzmaDecompressedFile)) {
                    byte[] buffer = new byte[1024];
                    int n = 0;
                    while (-1 != (n = lzmaIn.read(buffer))) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                
                // close resources
                lzmaIn.close();
            }

            return lzmaDecompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressLZMAFile: " + lzmaFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The one-argument DeflateCompressorInputStream uses default parameters, which expect
     * zlib-wrapped deflate data; other input fails while reading and returns null.
     */
    public static File decompressDEFLATEFile(String deflateDecompressedFolder, String deflateFilePath, InputStream s3InputStream) {
        try {
            DeflateCompressorInputStream defIn = new DeflateCompressorInputStream(s3InputStream);
            File deflateDecompressedFile = null;
            try {
                deflateDecompressedFile = new File(deflateDecompressedFolder + File.separator + deflateFilePath + "-decompressed");
                new File(deflateDecompressedFile.getParent()).mkdirs();
                try (FileOutputStream out = new FileOutputStream(deflateDecompressedFile)) {
                    byte[] buffer = new byte[1024];
                    int n = 0;
                    while (-1 != (n = defIn.read(buffer))) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                
                // close resources
                defIn.close();
            }

            return deflateDecompressedFile;
        } catch(Exception e) {
            s_logger.error("Failed to decompressDEFLATEFile: " + deflateFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The framed Snappy reader expects the Snappy framing format with its stream identifier, not
     * bare Snappy blocks.
     */
    public static File decompressSnappyFile(String snappyDecompressedFolder, String snappyFilePath, InputStream s3InputStream) {
        try {
            FramedSnappyCompressorInputStream zIn = new FramedSnappyCompressorInputStream(s3InputStream);
            File snappyDecompressedFile = null;
            try {
                snappyDecompressedFile = new File(snappyDecompressedFolder + File.separator + snappyFilePath + "-decompressed");
                new File(snappyDecompressedFile.getParent()).mkdirs();
                try (FileOutputStream out = new FileOutputStream(snappyDecompressedFile)) {
                    byte[] buffer = new byte[1024];
                    int n = 0;
                    while (-1 != (n = zIn.read(buffer))) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                
                // close resources
                zIn.close();
            }

            return snappyDecompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressSnappyFile: " + snappyFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The framed LZ4 reader expects LZ4 frame format input; output goes to lz4FilePath plus
     * -decompressed.
     */
    public static File decompressLz4File(String lz4DecompressedFolder, String lz4FilePath, InputStream s3InputStream) {
        try {
            FramedLZ4CompressorInputStream zIn = new FramedLZ4CompressorInputStream(s3InputStream);
            File lz4DecompressedFile = null;
            try {
                lz4DecompressedFile = new File(lz4DecompressedFolder + File.separator + lz4FilePath + "-decompressed");
                new File(lz4DecompressedFile.getParent()).mkdirs();
                try (FileOutputStream out = new FileOutputStream(lz4DecompressedFile)) {
                    byte[] buffer = new byte[1024];
                    int n = 0;
                    while (-1 != (n = zIn.read(buffer))) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                
                // close resources
                zIn.close();
            }

            return lz4DecompressedFile;
        } catch(Exception e) {
            s_logger.error("Failed to decompressLz4File: " + lz4FilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Same pattern for Zstandard; the decompressed bytes go to zStandardFilePath plus
     * -decompressed under the folder.
     */
    public static File decompressZstandardFile(String zstandardDecompressedFolder, String zStandardFilePath, InputStream s3InputStream) {
        try {
            ZstdCompressorInputStream zsIn = new ZstdCompressorInputStream(s3InputStream);
            File zstandardDecompressedFile = null;
            try {
                zstandardDecompressedFile = new File(zstandardDecompressedFolder + File.separator + zStandardFilePath + "-decompressed");
                new File(zstandardDecompressedFile.getParent()).mkdirs();
                try (FileOutputStream out = new FileOutputStream(zstandardDecompressedFile)) {
                    byte[] buffer = new byte[1024];
                    int n = 0;
                    while (-1 != (n = zsIn.read(buffer))) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                
                // close resources
                zsIn.close();
            }

            return zstandardDecompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressZstandardFile: " + zStandardFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The one-argument BZip2CompressorInputStream stops after the first bzip2 stream, so data
     * after a concatenated second stream is not written.
     */
    public static File decompressBZip2File(String bZip2DecompressedFolder, String bZip2FilePath, InputStream s3InputStream) {
        try {
            BZip2CompressorInputStream bzIn = new BZip2CompressorInputStream(s3InputStream);
            File bZip2DecompressedFile = null;
            try  {
                bZip2DecompressedFile = new File(bZip2DecompressedFolder + File.separator + bZip2FilePath + "-decompressed");
                new File(bZip2DecompressedFile.getParent()).mkdirs();
                try (FileOutputStream out = new FileOutputStream(bZip2DecompressedFile)) {
                    byte[] buffer = new byte[1024];
                    int n = 0;
                    while (-1 != (n = bzIn.read(buffer))) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                
                // close resources
                bzIn.close();
            }

            return bZip2DecompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressBZip2File: " + bZip2FilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * ZCompressorInputStream decodes Unix compress data and checks its header on construction, so
     * other input fails there and returns null.
     */
    public static File decompressZFile(String zDecompressedFolder, String zFilePath, InputStream s3InputStream) {
        try {
            ZCompressorInputStream zIn = new ZCompressorInputStream(s3InputStream);
            File zDecompressedFile = null;
            try {
                zDecompressedFile = new File(zDecompressedFolder + File.separator + zFilePath + "-decompressed");
                new File(zDecompressedFile.getParent()).mkdirs();
                try (FileOutputStream out = new FileOutputStream(zDecompressedFile)) {
                    byte[] buffer = new byte[1024];
                    int n = 0;
                    while (-1 != (n = zIn.read(buffer))) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                
                // close resources
                zIn.close();
            }

            return zDecompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressZFile: " + zFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Gunzips and untars, writing the bytes of every file entry back to back into one file named
     * tgzFilePath plus -decompressed, with nothing inserted between entries. Entry names are never
     * used as paths, and directories are skipped.
     */
    public static File decompressTGZFile(String tgzDecompressedFolder, String tgzFilePath, InputStream s3InputStream) throws IOException {
        try {
            GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(s3InputStream);
            File tgzDecompressedFile = null;
            try  (TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {
                tgzDecompressedFile = new File(tgzDecompressedFolder + File.separator + tgzFilePath + "-decompressed");
                TarArchiveEntry entry = null;
                int count;
                byte data[] = new byte[1024];
                new File(tgzDecompressedFile.getParent()).mkdirs();
                // Each entry opens the file in append mode, so the file is deleted first to keep
                // bytes from an earlier call out of the result. Example: entries of 10 and 5 bytes
                // give a 15-byte file.
                tgzDecompressedFile.delete();
                while ((entry = (TarArchiveEntry) tarIn.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    try (FileOutputStream fos = new FileOutputStream(tgzDecompressedFile, true);
                        BufferedOutputStream dest = new BufferedOutputStream(fos, 1024)) {
                        while ((count = tarIn.read(data, 0, 1024)) != -1) {
                            dest.write(data, 0, count);
                        }
                    }
                }
            } finally {
                
                // close resources
                gzipIn.close();
            }

            return tgzDecompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressTGZFile: " + tgzFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    //The following function is to read a zip file, which has multiple entries, and get the contents.
    public static List<List<String>> readZipFileWithMultipleEntries(String filePath, InputStream s3InputStream, Boolean isForPreSignedURLWithMultipleEntries) {
        // Multi-entry zip reader: a non-zip path returns null before any work. Extraction is
        // delegated to FileUtil.checkMultpleFiles with a folder under the archived dir, not the
        // upload dir, plus -folder. Exceptions are logged and become null.
        List<List<String>> allContents = new ArrayList<List<String>>();
        try {
            if (!FileUtil.isZipFile(filePath)) {
                return null;
            }

            String decompressedFolder = FileUtil.getArchivedDir() + File.separatorChar + filePath + "-folder";
            byte[] buffer = new byte[1024];
            allContents = FileUtil.checkMultpleFiles(s3InputStream, filePath, decompressedFolder, buffer);
        } catch (Exception e) {
            s_logger.error("Failed in readCompressedFileWithMultipleEntries: " + filePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }

        return allContents;
    }

    /**
     * Stream-first wrapper over readZipFileWithMultipleEntries. A null from it, for a non-zip path
     * or a logged failure, is returned as is rather than turned into an exception, so callers must
     * check for null.
     */
    public static List<List<String>> readStorageZipFileWithMultipleEntries(InputStream s3InputStream, String s3FilePath, Boolean isForPreSignedURLWithMultipleEntries) {
        List<List<String>> fileContents = new ArrayList<>();
        try {
            fileContents = readZipFileWithMultipleEntries(s3FilePath, s3InputStream, isForPreSignedURLWithMultipleEntries);
        } catch (Exception e) {
            s_logger.error("Failed to read file from s3: " + s3FilePath + ", " + ExceptionUtil.getDetails(e));
            throw new IllegalArgumentException("Failed to read the file!");
        }

        return fileContents;
    }
}
