/*
 * Uploads, deletes and archives objects in S3 buckets, building a fresh client from
 * S3ClientFactory.withEndPointURL() inside each operation instead of keeping one in a field.
 * Archiving runs the other way: it reads an object through the StorageReader from StorageUtil and
 * copies it into a dated local directory. Every method catches its own exceptions, logs them with
 * ExceptionUtil details and reports failure as false or null instead of throwing. Keys are joined
 * with "/", the value separator() returns.
 */
package com.renvalor.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.renvalor.util.log.LogSanitizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3Writer implements StorageWriter{

    private static final Logger s_logger = LogManager.getLogger(S3Writer.class);
    @Override
    public File archiveStorageFile(String storageFilePath, String bucketName) {
        try {
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, hence the +1; parts are not zero-padded, so the
            // seventh month's ninth day gives a name ending in "-7-9".
            String subDirectory = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
            String archiveDir = FileUtil.getArchivedDir()
                    + File.separatorChar + subDirectory + File.separatorChar;
            FileUtil.createDirectory(archiveDir);
            // The local file name is what StringParserUtil.ploughFromLast returns for the key with
            // "/" and 1, placed inside the dated directory.
            String archivedFilePath = archiveDir + StringParserUtil.ploughFromLast(storageFilePath, "/", 1);
            File archivedFile = new File(archivedFilePath);

            StorageReader reader = StorageUtil.getReader();
            // Only the storage stream is in the resource list, so it is closed here whether or not
            // the copy succeeds.
            try (InputStream s3InputStream = reader.getStorageInputStream(bucketName, storageFilePath)) {
                FileOutputStream fos = new FileOutputStream(archivedFile);
                byte[] read_buf = new byte[1024];
                int read_len = 0;
                // Copies in 1024-byte chunks; the > 0 test ends the loop when read returns -1 at
                // end of stream.
                while ((read_len = s3InputStream.read(read_buf)) > 0) {
                    fos.write(read_buf, 0, read_len);
                }
                fos.close();
            }
            return archivedFile;
        } catch(Exception ex) {
            s_logger.error("Failed to read the file to archived folder - " + ExceptionUtil.getDetails(ex));
        }
        // Reached only after a logged failure, so callers must check for null before using the
        // archived file.
        return null;
    }

    @Override
    public boolean upload(String bucketName, String storageFilePath, File file) {
        try {
            AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
            // Passing the File lets the SDK take the content length from the file itself.
            s3Client.putObject(new PutObjectRequest(bucketName, storageFilePath, file));
            s_logger.info("Stored: " + storageFilePath);
            return Boolean.TRUE;
        } catch (Exception ex) {
            s_logger.error("Failed to upload the location: "+storageFilePath+", bucket: "+ LogSanitizer.sanitize(bucketName) + ", due to: " + ExceptionUtil.getDetails(ex));
            return Boolean.FALSE;
        }
    }

    @Override
    public boolean upload(String bucketName, String storageFilePath, InputStream is) {
        // The whole stream is buffered in memory so the exact length can go into the metadata
        // before the put; memory use grows with the object size. The caller's stream is not in the
        // resource list and stays open.
        try ( ByteArrayOutputStream baos = new ByteArrayOutputStream() ) {
            int bytesRead;
            byte[] buffer = new byte[8192];
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            byte[] bytes = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(bytes.length);
            AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
            s3Client.putObject(new PutObjectRequest(bucketName, storageFilePath, bais, metadata));
            s_logger.info("Stored: " + storageFilePath);
            return Boolean.TRUE;
        } catch (Exception ex) {
            s_logger.error("Failed to upload the file to S3: " + ExceptionUtil.getDetails(ex));
            return Boolean.FALSE;
        }
    }

    @Override
    public boolean upload(String bucket, String storageFilePath, InputStream is, String contentType) {
        try {
            s_logger.info("Upload started: " + storageFilePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            byte[] bytes = baos.toByteArray();
            Long contentLength = (long) bytes.length;
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(contentLength);
            metadata.setContentType(contentType);

            AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
            // The PublicRead canned ACL makes the stored object readable without credentials.
            s3Client.putObject(new PutObjectRequest(bucket, storageFilePath, new ByteArrayInputStream(bytes), metadata).withCannedAcl(CannedAccessControlList.PublicRead));
            s_logger.info("Successfully uploaded: " + storageFilePath);
            return Boolean.TRUE;
        } catch (Exception ex) {
            s_logger.error("Failed to upload the file to S3: " + ExceptionUtil.getDetails(ex));
            return Boolean.FALSE;
        }
    }

    @Override
    public boolean createBucket(String bucketName) {
        // Returns false without contacting S3, so buckets cannot be created through this writer.
        return Boolean.FALSE;
    }

    @Override
    public boolean createEmptyFolder(String folderPath, String bucketName) {
        try {
            AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(0);
            InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, folderPath.toString(), emptyContent, metadata);
            s3Client.putObject(putObjectRequest);
            return Boolean.TRUE;
        } catch (Exception ex) {
            s_logger.error("Failed to create an empty folder in AWS bucket - " + ExceptionUtil.getDetails(ex));
            return Boolean.FALSE;
        }
    }

    @Override
    public boolean deleteFolder(String folderName, String bucketName) {
        try {
            AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
            // folderName is used as a key prefix, so "logs" also matches "logs2/a.txt" unless the
            // caller includes the trailing "/".
            ObjectListing objectList = s3Client.listObjects(bucketName, folderName);
            while (true) {
            List<S3ObjectSummary> objectSummeryList = objectList.getObjectSummaries();
            String[] keysList = new String[ objectSummeryList.size() ];

            // Each key goes in its own delete request; withQuiet(false) makes the result list the
            // deleted keys, so the count printed for each is at most 1.
            for(S3ObjectSummary summery : objectSummeryList) {
                //adding objects to aws client to delete
                DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(bucketName )
                        .withKeys( summery.getKey() )
                        .withQuiet( false );

                //Delete the files from bucket
                DeleteObjectsResult delObjRes = s3Client.deleteObjects(deleteObjectsRequest);

                int successfulDeletes = delObjRes.getDeletedObjects().size();
                System.out.println( "successfulDeletes - " + successfulDeletes );
            }
            // Listings come in pages; while isTruncated is true the next batch is fetched and
            // deleted in the same way.
            if (!objectList.isTruncated()) {
                break;
            }
            objectList = s3Client.listNextBatchOfObjects(objectList);
            }
            // Also true when the prefix matched no objects.
            return Boolean.TRUE;
        } catch (Exception ex) {
            s_logger.error("Failed to delete the object from bucket - " + ExceptionUtil.getDetails(ex));
            return Boolean.FALSE;
        }
    }

    @Override
    public String separator() {
        return "/";
    }
}
