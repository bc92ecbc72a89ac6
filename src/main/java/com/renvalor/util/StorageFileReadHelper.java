/*
 * Turns a file from remote storage into its lines of text. The file's name decides how the bytes
 * are read. readStorageFileContents is the entry point: plain text is read as it is, a tar is
 * unpacked entry by entry, and a supported compressed format is decompressed under the upload
 * directory and then read through FileUtil. That method turns any failure or empty result into an
 * IllegalArgumentException whose message can be shown to the user. The per-format decompress
 * methods log their own failures and return null, and zip and 7z archives give one list of lines
 * per entry, which are then merged.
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

    public static final Logger s_logger = LogManager.getLogger(StorageFileReadHelper.class);

    /**
     * Takes the arguments in the other order and delegates, so it keeps the same rules: it throws
     * IllegalArgumentException on a failure or an empty result.
     */
    public static List<String> readStorageFileContents (InputStream s3InputStream, String s3FilePath) {
        return readStorageFileContents(s3FilePath, s3InputStream);
    }

    /**
     * Reads every line of the stream with InputStreamReader's platform default charset. No archive
     * or format check is made. Closing the reader closes the stream. An empty stream gives an
     * empty list, not an exception, unlike the two-argument form.
     */
    public static List<String> readStorageFileContents(InputStream inputStream) {
        List<String> lines = new ArrayList<>();

        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            s_logger.error("Failed to read from s3 InputStream: " + ExceptionUtil.getDetails(e));
            // The message is rebuilt from the cause, so the caller sees the reason without the
            // stack details, which go only to the log.
            throw new IllegalArgumentException("Failed to read the file, because: " + e.getMessage());
        }

        return lines;
    }

    /**
     * Routes by the path's extension. A tar is tested first, then unsupported compressed formats,
     * then supported compressed formats, and anything else is read as uncompressed text. A blank
     * path returns an empty list before the final check, so it is the only case that returns no
     * lines without throwing.
     */
    public static List<String> readStorageFileContents(String s3FilePath, InputStream inputStream) {
        List<String> lines = new ArrayList<>();
        try {
            if (!StringUtil.isValid(s3FilePath)) {
                return lines;
            }

            if (FileUtil.isTarFile(s3FilePath)) {
                // The tar is unpacked under the upload directory at the storage path itself. For
                // example, "a/b.tar" goes to "<uploadDir>/a/b.tar", and unTar then adds
                // "-decompressed" to that path for its output folder.
                String localFilePath = FileUtil.getUploadDir() + File.separator + s3FilePath;
                lines = unTar(inputStream, localFilePath);
            } else {
                if (UnCompressUtil.isUnsupportedCompressedFormat(s3FilePath)) {
                    s_logger.error("Failed to read file: " + s3FilePath + ", because it's of compressed format");
                    // This message is meant for the user. The IllegalArgumentException catch below
                    // rethrows it with the same text, so it reaches the caller unchanged.
                    throw new IllegalArgumentException("Failed to read the compressed file format you have sent. " +
                            "We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.");
                } else if (UnCompressUtil.isSupportedCompressedFormat(s3FilePath)) {
                    lines = decompressAndReadFileContents(s3FilePath, inputStream);
                } else {
                    lines = UncompressedContentReader.read(inputStream);
                }
            }
        } catch (MalformedInputException e) {
            s_logger.error("Failed to read file: " + s3FilePath + ", " + ExceptionUtil.getDetails(e));
        } catch (IllegalArgumentException ia) {
            s_logger.error("Failed to read file: " + s3FilePath + ", " + ExceptionUtil.getDetails(ia));
            // Rethrowing keeps the message of an IllegalArgumentException raised deeper down, such
            // as the unsupported-format one, instead of wrapping it in the generic text below.
            throw new IllegalArgumentException(ia.getMessage());
        } catch (Exception e) {
            s_logger.error("Failed to read file: " + s3FilePath + ", " + ExceptionUtil.getDetails(e));
            throw new IllegalArgumentException("Failed to read the file, because: " + e.getMessage());
        }

        // A reader that returned null (a failed tar, a failed decompression or an unknown
        // compressed type) or an empty list ends up here. So the method never returns null or an
        // empty list for a valid path.
        if (lines == null || lines.size() == 0) {
            throw new IllegalArgumentException("There are no contents in the file");
        }

        return lines;
    }

    /**
     * Decompresses the stream to a file and does not read it. The folder is
     * "<uploadDir>/<filePath>-folder". The full filePath, not just its file name, is passed on, so
     * "logs/gc.log.gz" gives "<uploadDir>/logs/gc.log.gz-folder/logs/gc.log.gz-decompressed".
     * Returns null for a blank path, an unmatched type or a failed decompression.
     */
    public static File decompressFile(String filePath, InputStream inputStream) throws IOException {
        if (!StringUtil.isValid(filePath)) {
            return null;
        }

        File decompressedFile = null;
        String decompressedFolder = FileUtil.getUploadDir() + File.separator + filePath + "-folder";
        // The order of the branches matters. isGZFile excludes tar.gz, so a ".tar.gz" skips the
        // gzip branch and reaches the TGZ branch at the end instead of being gunzipped into a raw
        // tar.
        if(FileUtil.isZipFile(filePath)) {
            decompressedFile = decompressZipFile(decompressedFolder, filePath, inputStream);
        } else if (FileUtil.isGZFile(filePath) || FileUtil.isPIGZFile(filePath)) {
            decompressedFile = decompressGZipFile(decompressedFolder, filePath, inputStream);
        } else if(FileUtil.is7ZipFile(filePath)) {
            decompressedFile = decompress7ZipFile(decompressedFolder, filePath, inputStream);
        } else if (FileUtil.isXZFile(filePath)) {
            decompressedFile = decompressXZFile(decompressedFolder, filePath, inputStream);
        } else if(FileUtil.isLZMAFile(filePath)) {
            decompressedFile = decompressLZMAFile(decompressedFolder, filePath, inputStream);
        } else if(FileUtil.isDEFLATEFile(filePath)) {
            decompressedFile = decompressDEFLATEFile(decompressedFolder, filePath, inputStream);
        } else if(FileUtil.isSnappyFile(filePath)) {
            decompressedFile = decompressSnappyFile(decompressedFolder, filePath, inputStream);
        } else if(FileUtil.isLz4File(filePath)) {
            decompressedFile = decompressLz4File(decompressedFolder, filePath, inputStream);
        } else if(FileUtil.isZstandardFile(filePath)) {
            decompressedFile = decompressZstandardFile(decompressedFolder, filePath, inputStream);
        } else if(FileUtil.isBZip2File(filePath)) {
            decompressedFile = decompressBZip2File(decompressedFolder, filePath, inputStream);
        } else if(FileUtil.isZFile(filePath)) {
            decompressedFile = decompressZFile(decompressedFolder, filePath, inputStream);
        } else if (FileUtil.isTGZFile(filePath) || FileUtil.isTarGZFile(filePath)) {
            decompressedFile = decompressTGZFile(decompressedFolder, filePath, inputStream);
        }

        return decompressedFile;
    }

    /**
     * The same dispatch as decompressFile, but the decompressed file is then read into lines. Only
     * the path's last segment names the output, so "logs/gc.log.xz" is written to
     * "<uploadDir>/logs/gc.log.xz-folder/gc.log.xz-decompressed". Returns null for a blank path,
     * an unmatched type or a failed decompression.
     */
    public static List<String> decompressAndReadFileContents(String filePath, InputStream inputStream) throws IOException {
        if (!StringUtil.isValid(filePath)) {
            return null;
        }

        File decompressedFile = null;
        String decompressedFolder = FileUtil.getUploadDir() + File.separator + filePath + "-folder";
        Path path = Paths.get(filePath);
        String fileName = path.getFileName().toString();
        if(FileUtil.isZipFile(filePath)) {
            // Zip and 7z can hold several files, so their entries are read one by one and their
            // lines joined in entry order. merge turns a null result (a failed archive) into an
            // empty list.
            List<List<String>> allFileContents = decompressZipFileAndReadFileContents(decompressedFolder, fileName, inputStream);
            return FileUtil.merge(allFileContents);
        } else if (FileUtil.isGZFile(filePath) || FileUtil.isPIGZFile(filePath)) {
            decompressedFile = decompressGZipFile(decompressedFolder, fileName, inputStream);
        } else if(FileUtil.is7ZipFile(filePath)) {
            List<List<String>> allFileContents = decompressAndRead7ZipFile(decompressedFolder, fileName, inputStream);
            return FileUtil.merge(allFileContents);
        } else if (FileUtil.isXZFile(filePath)) {
            decompressedFile = decompressXZFile(decompressedFolder, fileName, inputStream);
        } else if(FileUtil.isLZMAFile(filePath)) {
            decompressedFile = decompressLZMAFile(decompressedFolder, fileName, inputStream);
        } else if(FileUtil.isDEFLATEFile(filePath)) {
            decompressedFile = decompressDEFLATEFile(decompressedFolder, fileName, inputStream);
        } else if(FileUtil.isSnappyFile(filePath)) {
            decompressedFile = decompressSnappyFile(decompressedFolder, fileName, inputStream);
        } else if(FileUtil.isLz4File(filePath)) {
            decompressedFile = decompressLz4File(decompressedFolder, fileName, inputStream);
        } else if(FileUtil.isZstandardFile(filePath)) {
            decompressedFile = decompressZstandardFile(decompressedFolder, fileName, inputStream);
        } else if(FileUtil.isBZip2File(filePath)) {
            decompressedFile = decompressBZip2File(decompressedFolder, fileName, inputStream);
        } else if(FileUtil.isZFile(filePath)) {
            decompressedFile = decompressZFile(decompressedFolder, fileName, inputStream);
        } else if (FileUtil.isTGZFile(filePath) || FileUtil.isTarGZFile(filePath)) {
            decompressedFile = decompressTGZFile(decompressedFolder, fileName, inputStream);
        }


        if (decompressedFile == null) {
            return null;
        }

        // Reading deletes the whole decompressed folder afterwards, so the returned lines are all
        // that remains of the decompressed data.
        return FileUtil.readDecompressedFileEntryWithMultipleCharset(decompressedFile, decompressedFolder, filePath);
    }

    /**
     * Writes each file entry under the folder and reads it at once. The one buffer is reused for
     * every entry. Any exception returns null and discards the entries already read.
     */
    private static List<List<String>> decompressZipFileAndReadFileContents(String folder, String zipFilePath, InputStream inputStream) {
        byte[] buffer = new byte[1024];
        List<List<String>> allContents = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(inputStream)){
            ZipEntry ze = zis.getNextEntry();
            File newFile = null;

            while (ze != null) {
                if (ze.isDirectory()) {
                    ze = zis.getNextEntry();
                    continue;
                }
                String fileName = ze.getName();
                // entryFile refuses an entry whose name would resolve outside the folder. It also
                // creates the entry's parent directories.
                newFile = FileUtil.entryFile(new File(folder), fileName);

                try (FileOutputStream fos = new FileOutputStream(newFile);) {
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
                // Reading deletes the folder after each entry. The next entry's entryFile call
                // creates the directories again, so the entries never pile up on disk.
                List<String> contents =  FileUtil.readDecompressedFileEntryWithMultipleCharset(newFile, folder, newFile.getAbsolutePath());
                allContents.add(contents);
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
        } catch (Exception e) {
            s_logger.error("Failed to decompressZipFile: " + zipFilePath + " - " +  ExceptionUtil.getDetails(e));
            return null;
        }
        return allContents;
    }

    /**
     * Writes only the archive's first entry and returns its file. It returns null when the zip has
     * no entry or when anything fails, such as a rejected entry name.
     */
    private static File decompressZipFile(String folder, String zipFilePath, InputStream inputStream) {
        byte[] buffer = new byte[1024];
        try (ZipInputStream zis = new ZipInputStream(inputStream)){
            ZipEntry ze = zis.getNextEntry();
            File newFile = null;

            if (ze != null) {
                String fileName = ze.getName();
                newFile = FileUtil.entryFile(new File(folder), fileName);

                try (FileOutputStream fos = new FileOutputStream(newFile);) {
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }

                ze = zis.getNextEntry();
            }
            zis.closeEntry();
            return  newFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressZipFile: " + zipFilePath + " - " +  ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Unpacks every file entry into the directory "<filePath>-decompressed" and joins the lines of
     * all the entries in archive order. Any failure returns null, which the caller reports as an
     * empty file.
     */
    public static List<String> unTar(InputStream is, String filePath) {
        List<String> allContent = new ArrayList<>();
        try {
            try (TarArchiveInputStream tarArchiveInputStream = (TarArchiveInputStream) new ArchiveStreamFactory()
                    .createArchiveInputStream("tar", is)) {

                TarArchiveEntry entry = null;
                String decompressedFile = filePath + "-decompressed";
                File outFile = new File(decompressedFile);
                while ((entry = tarArchiveInputStream.getNextEntry()) != null) {
                    // This is the same path that entryFile gives for the entry, so the lines are
                    // read from the file just written.
                    File outputFile = new File(outFile, entry.getName());
                    if (entry.isDirectory()) {
                        continue;
                    } else {

                        File curfile = FileUtil.entryFile(outFile, entry.getName());
                        try (FileOutputStream fos = new FileOutputStream(curfile)) {
                            // IOUtils.copy stops at the end of the current tar entry, because
                            // TarArchiveInputStream reports end of stream at each entry's
                            // boundary.
                            IOUtils.copy(tarArchiveInputStream, fos);
                        }
                        List<String> newContent = UncompressedContentReader.read(outputFile.getPath());
                        if (newContent != null) {
                            allContent.addAll(newContent);
                        }
                    }
                }
                return allContent;
            }
        } catch (Exception e) {
            s_logger.error("Failed to read tar file." + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Gunzips the stream into "<folder>/<gzipFilePath>-decompressed". Returns that file, or null
     * after logging if the data is not valid gzip or the write fails.
     */
    private static File decompressGZipFile(String folder, String gzipFilePath, InputStream inputStream) {
        byte[] buffer = new byte[1024];
        try (GZIPInputStream gzis = new GZIPInputStream(inputStream)){
            File decompressedFile = new File(folder + File.separator + gzipFilePath + "-decompressed");
            File dir = new File(decompressedFile.getParent());
            // The name may contain directories, for example from decompressFile's full path, so
            // the parent chain is created before the file is opened.
            dir.mkdirs();

            try (FileOutputStream out = new FileOutputStream(decompressedFile);) {
                int len;
                while ((len = gzis.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            }
            return decompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressGZipFile: " + gzipFilePath + " - " +  ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Reads each file entry of a 7z into its own list of lines. Returns null on any failure. The
     * temporary copy is always deleted in the finally block, but its "-temp" directory stays.
     */
    private static List<List<String>> decompressAndRead7ZipFile(String folder, String sevenZipFileName, InputStream inputStream) throws IOException {
        Path tempFile = null;
        try {
            // Create a temporary directory next to the decompressed folder
            Path tempDir = Paths.get(folder + "-temp");
            if (!Files.exists(tempDir)) {
                Files.createDirectories(tempDir);
            }

            // Copy the input stream to a temporary file
            String tempFileName = "temp-" + System.currentTimeMillis() + ".7z";
            tempFile = tempDir.resolve(tempFileName);
            Files.copy(inputStream, tempFile, StandardCopyOption.REPLACE_EXISTING);
            // Here the "-decompressed" path is used as a folder. extractAndRead7ZipEntries puts
            // each entry under it and deletes it again as each entry is read.
            File decompressedFile = new File(folder + File.separator + sevenZipFileName + "-decompressed");

            // Use SevenZFile to read and decompress the file
            try (SevenZFile sevenZFile = new SevenZFile(tempFile.toFile())) {
                List<List<String>> allContent = FileUtil.extractAndRead7ZipEntries(sevenZFile, decompressedFile);
                return allContent;
            }
        } catch (Exception e) {
            s_logger.error("Failed to decompressGZipFile: " + sevenZipFileName + " - " +  ExceptionUtil.getDetails(e));
            return null;
        } finally {
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (Exception ex) {
                    s_logger.error("Failed to delete temp 7zip file: " + tempFile + ", due to " + ExceptionUtil.getDetails(ex));
                }
            }
        }
    }

    /**
     * Copies the 7z to a temporary file, like decompressAndRead7ZipFile, then writes all its file
     * entries one after another into the single "-decompressed" file. Returns null if the archive
     * holds no file entry or anything fails.
     */
    private static File decompress7ZipFile(String folder, String sevenZipFileName, InputStream inputStream) throws IOException {
        Path tempFile = null;
        try {
            // Create a temporary directory next to the decompressed folder
            Path tempDir = Paths.get(folder + "-temp");
            if (!Files.exists(tempDir)) {
                Files.createDirectories(tempDir);
            }

            // Copy the input stream to a temporary file
            String tempFileName = "temp-" + System.currentTimeMillis() + ".7z";
            tempFile = tempDir.resolve(tempFileName);
            Files.copy(inputStream, tempFile, StandardCopyOption.REPLACE_EXISTING);
            File decompressedFile = new File(folder + File.separator + sevenZipFileName + "-decompressed");

            // Use SevenZFile to read and decompress the file
            try (SevenZFile sevenZFile = new SevenZFile(tempFile.toFile())) {
                // extract7ZipEntries returns null when there are no file entries, and that null
                // replaces the planned file.
                decompressedFile = FileUtil.extract7ZipEntries(sevenZFile, decompressedFile);
            }
            return decompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressGZipFile: " + sevenZipFileName + " - " +  ExceptionUtil.getDetails(e));
            return null;
        } finally {
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (Exception ex) {
                    s_logger.error("Failed to delete temp 7zip file: " + tempFile + ", due to " + ExceptionUtil.getDetails(ex));
                }
            }
        }
    }

    /**
     * Streams the XZ data into "<folder>/<xzFilePath>-decompressed", creating the parent folders
     * first. Returns null after logging when the data is not valid XZ or the write fails.
     */
    public static File decompressXZFile(String folder, String xzFilePath, InputStream inputStream) {
        try (XZCompressorInputStream xzIn = new XZCompressorInputStream(inputStream);){
            File decompressedFile = new File(folder + File.separator + xzFilePath + "-decompressed");
            File dir = new File(decompressedFile.getParent());
            dir.mkdirs();

            try (FileOutputStream out = new FileOutputStream(decompressedFile);) {
                final byte[] buffer = new byte[1024];
                int n = 0;
                // read returns -1 only at end of data. A shorter count just means a partial
                // buffer, so only n bytes are written.
                while (-1 != (n = xzIn.read(buffer))) {
                    out.write(buffer, 0, n);
                }
            }
            return decompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressXZFile: " + xzFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The same pattern for raw LZMA data. Returns the decompressed file, or null after logging any
     * failure.
     */
    public static File decompressLZMAFile(String folder, String lzmaFilePath, InputStream inputStream) {
        try (LZMACompressorInputStream lzmaIn = new LZMACompressorInputStream(inputStream);){
            File decompressedFile = new File(folder + File.separator + lzmaFilePath + "-decompressed");
            File dir = new File(decompressedFile.getParent());
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(decompressedFile);) {
                final byte[] buffer = new byte[1024];
                int n = 0;
                while (-1 != (n = lzmaIn.read(buffer))) {
                    out.write(buffer, 0, n);
                }
            }
            return decompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressLZMAFile: " + lzmaFilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The same pattern for a DEFLATE stream read by commons-compress's
     * DeflateCompressorInputStream. Returns the file, or null on failure.
     */
    public static File decompressDEFLATEFile(String folder, String deflateFilePath, InputStream inputStream) {
        try (DeflateCompressorInputStream defIn = new DeflateCompressorInputStream(inputStream);){
            File decompressedFile = new File(folder + File.separator + deflateFilePath + "-decompressed");
            File dir = new File(decompressedFile.getParent());
            dir.mkdirs();

            try (FileOutputStream out = new FileOutputStream(decompressedFile);) {
                final byte[] buffer = new byte[1024];
                int n = 0;
                while (-1 != (n = defIn.read(buffer))) {
                    out.write(buffer, 0, n);
                }
            }
            return decompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressDEFLATEFile: " + deflateFilePath + " - " +  ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Only the framed Snappy format is read here. Data that does not begin with a Snappy frame
     * makes the decoder throw, and the method returns null.
     */
    public static File decompressSnappyFile(String folder, String snappyFilePath, InputStream inputStream) {
        try (FramedSnappyCompressorInputStream zIn = new FramedSnappyCompressorInputStream(inputStream);){
            File decompressedFile = new File(folder + File.separator + snappyFilePath + "-decompressed");
            File dir = new File(decompressedFile.getParent());
            dir.mkdirs();

            try (FileOutputStream out = new FileOutputStream(decompressedFile);) {
                final byte[] buffer = new byte[1024];
                int n = 0;
                while (-1 != (n = zIn.read(buffer))) {
                    out.write(buffer, 0, n);
                }
            }

            return decompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressSnappyFile: " + snappyFilePath + " - " +  ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Only the framed LZ4 format is read, through FramedLZ4CompressorInputStream. Other data
     * fails, is logged and gives null.
     */
    public static File decompressLz4File(String folder, String lz4FilePath, InputStream inputStream) {
        try (FramedLZ4CompressorInputStream zIn = new FramedLZ4CompressorInputStream(inputStream);){
            File decompressedFile = new File(folder + File.separator + lz4FilePath + "-decompressed");
            File dir = new File(decompressedFile.getParent());
            dir.mkdirs();

            try (FileOutputStream out = new FileOutputStream(decompressedFile);) {
                final byte[] buffer = new byte[1024];
                int n = 0;
                while (-1 != (n = zIn.read(buffer))) {
                    out.write(buffer, 0, n);
                }
            }

            return decompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressLz4File: " + lz4FilePath + " - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Zstandard decoding through commons-compress needs its native zstd library at runtime. Any
     * failure there is caught like a decode error and gives null.
     */
    public static File decompressZstandardFile(String folder, String zStandardFilePath, InputStream inputStream) {
        try (ZstdCompressorInputStream zsIn = new ZstdCompressorInputStream(inputStream);){
            File decompressedFile = new File(folder + File.separator + zStandardFilePath + "-decompressed");
            File dir = new File(decompressedFile.getParent());
            dir.mkdirs();

            try (FileOutputStream out = new FileOutputStream(decompressedFile);) {
                final byte[] buffer = new byte[1024];
                int n = 0;
                while (-1 != (n = zsIn.read(buffer))) {
                    out.write(buffer, 0, n);
                }
            }

            return decompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressZstandardFile: " + zStandardFilePath + " - " +  ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The same pattern for BZip2 data. Returns the decompressed file, or null after logging a
     * failure.
     */
    public static File decompressBZip2File(String folder, String bZip2FilePath, InputStream inputStream) {
        try (BZip2CompressorInputStream bzIn = new BZip2CompressorInputStream(inputStream);){
            File decompressedFile = new File(folder + File.separator + bZip2FilePath + "-decompressed");
            File dir = new File(decompressedFile.getParent());
            dir.mkdirs();

            try (FileOutputStream out = new FileOutputStream(decompressedFile);) {
                final byte[] buffer = new byte[1024];
                int n = 0;
                while (-1 != (n = bzIn.read(buffer))) {
                    out.write(buffer, 0, n);
                }
            }

            return decompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressBZip2File: " + bZip2FilePath + " - " +  ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The same pattern for Unix compress (.Z) data. Returns the decompressed file, or null after
     * logging a failure.
     */
    public static File decompressZFile(String folder, String zFilePath, InputStream inputStream) {
        try (ZCompressorInputStream zIn = new ZCompressorInputStream(inputStream);){
            File decompressedFile = new File(folder + File.separator + zFilePath + "-decompressed");
            File dir = new File(decompressedFile.getParent());
            dir.mkdirs();

            try (FileOutputStream out = new FileOutputStream(decompressedFile);) {
                final byte[] buffer = new byte[1024];
                int n = 0;
                while (-1 != (n = zIn.read(buffer))) {
                    out.write(buffer, 0, n);
                }
            }

            return decompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressZFile: " + zFilePath + " - " +  ExceptionUtil.getDetails(e));
            return null;
        }
    }


    /**
     * Gunzips the stream and joins every file entry of the inner tar, in archive order, into the
     * single "-decompressed" file. Directories are skipped. Returns null after logging any
     * failure.
     */
    public static File decompressTGZFile (String folder, String tgzFilePath, InputStream inputStream) throws IOException {
        try(GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(inputStream);
            TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)){

            File decompressedFile = new File(folder + File.separator + tgzFilePath + "-decompressed");
            TarArchiveEntry entry = null;
            File dir = new File(decompressedFile.getParent());
            dir.mkdirs();
            // Each entry is appended below, so a file left over from an earlier run with the same
            // name is removed first. Without this, old content would come before the new.
            decompressedFile.delete();
            while ((entry = tarIn.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                } else {
                    byte data[] = new byte[1024];
                    try (FileOutputStream fos =
                                 new FileOutputStream(decompressedFile, true);
                         BufferedOutputStream dest =
                                 new BufferedOutputStream(fos, 1024)) {
                        int count;
                        // tarIn.read returns -1 at the end of the current entry, not of the
                        // archive, so each pass of the outer loop copies exactly one entry.
                        while ((count = tarIn.read(data, 0, 1024)) != -1) {
                            dest.write(data, 0, count);
                        }
                    }
                }
            }
            return decompressedFile;
        } catch (Exception e) {
            s_logger.error("Failed to decompressTGZFile: " + tgzFilePath + " - " +  ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Unpacks a zip into "<archivedDir>/<filePath>-folder" and returns one list of lines per file
     * entry. Unlike the upload-directory paths above, this one is under the archived directory.
     * Returns null for a non-zip path or on any failure.
     */
    public static List<List<String>> readZipFileWithMultipleEntries(String filePath, InputStream inputStream, Boolean isClose) {
        List<List<String>> allContents = new ArrayList<>();
        try {
            if(!FileUtil.isZipFile(filePath)) {
                return null;
            }

            // The archived directory is "archived" under the upload directory, or a relative
            // "archived" when no upload directory is set.
            String decompressedFolder = FileUtil.getArchivedDir() + File.separatorChar + filePath + "-folder";
            byte[] buffer = new byte[1024];
            allContents = FileUtil.checkMultpleFiles(inputStream,filePath,decompressedFolder, buffer);
        } catch (Exception e) {
            s_logger.error("Failed in readCompressedFileWithMultipleEntries: " + filePath  + " - " + ExceptionUtil.getDetails(e));
            return null;
        }

        return allContents;
    }


    /**
     * The storage-facing form of readZipFileWithMultipleEntries, with the stream first. Any
     * exception that escapes becomes an IllegalArgumentException with a generic message. A null
     * result is returned as it is.
     */
    public static List<List<String>> readStorageZipFileWithMultipleEntries(InputStream s3InputStream, String s3FilePath, Boolean isClose) {
        try {
            return readZipFileWithMultipleEntries(s3FilePath, s3InputStream, isClose);
        } catch (Exception e) {
            s_logger.error("Failed to read file from s3: " + s3FilePath + ", " + ExceptionUtil.getDetails(e));
            throw new IllegalArgumentException("Failed to read the file!");
        }
    }

}
