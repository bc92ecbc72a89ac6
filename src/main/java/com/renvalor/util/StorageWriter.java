/*
 * Defines the write side for the S3, GCS and local-disk backends chosen by StorageUtil.getWriter:
 * uploads from a file or stream, bucket and folder creation, folder deletion and archiving.
 */
package com.renvalor.util;

import java.io.File;
import java.io.InputStream;

public interface StorageWriter {

    File archiveStorageFile(String bucketName, String filePath);

    boolean upload(String bucketName, String key, File fileToUpload);

    boolean upload(String bucketName, String key, InputStream fileStream);

    boolean upload(String bucketName, String key, InputStream fileStream, String contentType);

    boolean createBucket(String bucketName);

    boolean createEmptyFolder(String bucketName, String folderIdPath);

    boolean deleteFolder(String bucketName, String folderIdPath);

    String separator();
}
