package com.renvalor.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class LocalDiskReader implements StorageReader {
    @Override
    public void copyFile(String bucketName, String sourceKey, String destinationKey) {
        copyFile(bucketName, sourceKey, bucketName, destinationKey);
    }

    @Override
    public void copyFile(String sourceBucketName, String sourceKey, String destinationBucketName, String destinationKey) {
        try {
            Path source = Paths.get(sourceKey);
            Path target = Paths.get(destinationKey);
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            // ignore...
        }
    }

    @Override
    public void downloadFile(String bucket, String filePath, String localDiskFilePath) {

    }

    @Override
    public void deleteFile(String bucket, String filePath) {

    }

    @Override
    public List<String> readStorageFileContents(String bucket, String filePath) {
        return null;
    }

    @Override
    public List<String> listingsFirstLevel(String bucketName, String folderKey) {
        return null;
    }

    @Override
    public List<String> listings(String bucketName, String folderKey) {
        return null;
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
        return false;
    }

    @Override
    public boolean doesBucketExist(String bucketName) {
        return false;
    }

    @Override
    public boolean doesFolderExist(String bucketName, String filePath) {
        return new File(filePath).exists();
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
        return null;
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
        return File.separator;
    }
}
