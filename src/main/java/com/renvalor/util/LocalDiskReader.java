/*
 * Implements StorageReader on the local filesystem by mapping each key to a file through
 * LocalDiskWriter.localFile, ignoring bucket names. Copy and download failures are logged and
 * swallowed, while reads and opened streams return null on failure. listings walks a directory
 * tree and rebuilds keys from the folder key plus each file's relative path.
 */
package com.renvalor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalDiskReader implements StorageReader {
    private static final Logger s_logger = LogManager.getLogger(LocalDiskReader.class);

    @Override
    public void copyFile(String bucketName, String sourceKey, String destinationKey) {
        // Passes the same bucket for source and destination; the four-argument overload ignores
        // buckets anyway.
        copyFile(bucketName, sourceKey, bucketName, destinationKey);
    }

    @Override
    public void copyFile(String sourceBucketName, String sourceKey, String destinationBucketName, String destinationKey) {
        try {
            Path source = LocalDiskWriter.localFile(sourceKey).toPath();
            Path target = LocalDiskWriter.localFile(destinationKey).toPath();
            // Overwrites an existing target. The target's parent directory must already exist; a
            // missing source or parent raises an exception that is logged here and never reaches
            // the caller.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            s_logger.error("Failed to copy " + sourceKey + " to " + destinationKey + ": " + ExceptionUtil.getDetails(ex));
        }
    }

    @Override
    public void downloadFile(String bucket, String filePath, String localDiskFilePath) {
        try {
            // localDiskFilePath is used as a plain path, not mapped through localFile, so it is
            // resolved against the working directory when relative.
            Files.copy(LocalDiskWriter.localFile(filePath).toPath(), Paths.get(localDiskFilePath), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            s_logger.error("Failed to copy " + filePath + " to " + localDiskFilePath + ": " + ExceptionUtil.getDetails(ex));
        }
    }

    @Override
    public void deleteFile(String bucket, String filePath) {
        // Throws nothing if the file is missing. A directory key is deleted along with its
        // contents.
        FileUtils.deleteQuietly(LocalDiskWriter.localFile(filePath));
    }

    @Override
    public List<String> readStorageFileContents(String bucket, String filePath) {
        try {
            // readAllLines decodes as UTF-8, so a file with invalid UTF-8 bytes fails and yields
            // null, as does a missing file.
            return Files.readAllLines(LocalDiskWriter.localFile(filePath).toPath());
        } catch (Exception ex) {
            s_logger.error("Failed to read " + filePath + ": " + ExceptionUtil.getDetails(ex));
            return null;
        }
    }

    @Override
    public List<String> listingsFirstLevel(String bucketName, String folderKey) {
        return null;
    }

    @Override
    public List<String> listings(String bucketName, String folderKey) {
        List<String> keys = new ArrayList<>();
        File folder = LocalDiskWriter.localFile(folderKey);
        if (folder.isDirectory()) {
            // A null extension filter with recursion set to true returns every regular file in the
            // subtree, but not the directories.
            for (File file : FileUtils.listFiles(folder, null, true)) {
                // Example: folderKey "in" and file in/a/b.csv gives "in/a/b.csv" on a Unix-style
                // separator. A key that is not a directory yields an empty list.
                keys.add(folderKey + File.separator + folder.toPath().relativize(file.toPath()));
            }
        }
        return keys;
    }

    @Override
    public List<String> listingFiles(String bucketName, String folderKey, String matchingFileName) {
        return null;
    }

    @Override
    public List<String> listFromPrefixOnly(String bucketName, String folderKey, String matchingFileName) {
        return null;
    }

    @Override
    public boolean doesObjectExist(String bucket, String filePath) {
        // isFile is false for directories, while doesFolderExist uses exists and accepts both
        // files and directories.
        return LocalDiskWriter.localFile(filePath).isFile();
    }

    @Override
    public boolean doesBucketExist(String bucketName) {
        return false;
    }

    @Override
    public boolean doesFolderExist(String bucketName, String filePath) {
        return LocalDiskWriter.localFile(filePath).exists();
    }

    @Override
    public String mostRecentDir(String bucketName, String folderKey) {
        return null;
    }

    @Override
    public String mostRecentFile(String bucketName, String folderKey, String matchingFileName) {
        return null;
    }

    @Override
    public String mostRecent(String bucketName, String folderKey, String matchingFileName, boolean isDirectory) {
        return null;
    }

    @Override
    public InputStream getStorageInputStream(String bucketName, String filePath) {
        try {
            // The caller owns the returned stream and must close it. A missing file yields null
            // rather than an exception.
            return new FileInputStream(LocalDiskWriter.localFile(filePath));
        } catch (Exception ex) {
            s_logger.error("Failed to open " + filePath + ": " + ExceptionUtil.getDetails(ex));
            return null;
        }
    }

    @Override
    public List<List<String>> readStorageZipFileWithMultipleEntries(String bucketName, String filePath, Boolean isClose) {
        return null;
    }

    @Override
    public String getPresignedURL(String bucketName, String filePath) {
        return null;
    }

    @Override
    public String separator() {
        // Platform dependent, matching the separator that listings uses when it builds keys.
        return File.separator;
    }
}
