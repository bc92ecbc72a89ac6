/*
 * Defines the read side of an object store addressed by bucket name and key, implemented by the
 * S3, GCS and local-disk readers that StorageUtil.getReader chooses between. It covers copying,
 * downloading, deleting, existence checks, prefix listings, picking the most recent entry,
 * streaming, zip reading and presigned URLs. The interface holds no state, and every method except
 * separator takes the bucket explicitly.
 */
package com.renvalor.util;

import java.io.InputStream;
import java.util.List;

public interface StorageReader {

    void copyFile(String sourceBucketName, String sourceKey, String targetKey);

    void copyFile(String sourceBucketName, String sourceKey, String targetBucketName, String targetKey);

    void downloadFile(String bucketName, String key, String localFilePath);

    void deleteFile(String bucketName, String path);

    List<String> readStorageFileContents(String bucketName, String key);

    List<String> listingsFirstLevel(String bucketName, String prefix);

    List<String> listings(String bucketName, String prefix);

    List<String> listingFiles(String bucketName, String prefix, String fileSuffix);

    List<String> listFromPrefixOnly(String bucketName, final String prefix, final String fileName);

    boolean doesObjectExist(String bucketName, String key);

    boolean doesBucketExist(String bucketName);

    boolean doesFolderExist(String bucketName, String folderIdPath);

    String mostRecentDir(String bucketName, String dirIdPath);

    String mostRecentFile(String bucketName, String dirIdPath, String filePath);

    String mostRecent(String bucketName, String dirFilePath, String fileSuffix, boolean determineDir);

    InputStream getStorageInputStream(String bucketName, String key);

    List<List<String>> readStorageZipFileWithMultipleEntries(String bucketName, String key, Boolean onlyFileBasis);

    String getPresignedURL(String bucketName, String path);

    String separator();
}
