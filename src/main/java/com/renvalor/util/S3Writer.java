/*
 * Implements StorageWriter against Amazon S3: it copies a stored object into a dated local archive
 * directory, uploads files or streams as objects, writes zero-length folder markers and deletes
 * every object under a key prefix. Each S3 call builds its own client through
 * S3ClientFactory.withEndPointURL(), while archiving reads through whatever StorageReader
 * StorageUtil.getReader() returns. Apart from the static logger, no state is kept between calls.
 * The methods that do I/O catch every Exception, log ExceptionUtil.getDetails and report failure
 * as null or false instead of throwing.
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

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3Writer implements StorageWriter {
	
	private static final Logger s_logger = LogManager.getLogger(S3Writer.class);
	/*************************************** s3 storage *****************************************************/

	/**
	* Retrieves the file from s3 and stores the file into archived folder
	*/
	public File archiveStorageFile(String storageFilePath, String bucketName){
		// Directory creation, the read and the write all fall into the catch below, so a caller
		// gets null instead of an exception.
		try {
			Calendar cal = Calendar.getInstance();
			// Calendar months start at zero, hence the +1, and neither month nor day is
			// zero-padded: the ninth day of the third month gives a name ending in "-3-9".
			String subDirectory = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
			String archiveDir = FileUtil.getArchivedDir() + File.separatorChar + subDirectory + File.separatorChar;
			// This runs before the copy so that the FileOutputStream below has a parent directory;
			// each day's archives go to their own subdirectory.
			FileUtil.createDirectory(archiveDir);
			// The local file name is what StringParserUtil.ploughFromLast returns for the storage
			// key split on "/".
			String archivedFilePath = archiveDir + StringParserUtil.ploughFromLast(storageFilePath, "/", 1);
			File archivedFile = new File(archivedFilePath);
			StorageReader reader = StorageUtil.getReader();
			try (InputStream s3InputStream =  reader.getStorageInputStream(bucketName, storageFilePath) ) {
				// FileOutputStream truncates an existing file, so archiving the same key twice on
				// one day replaces the earlier copy.
				FileOutputStream fos = new FileOutputStream(archivedFile);
				byte[] readBuffer = new byte[1024];
				int readLength = 0;
				// read returns -1 at end of stream, which ends the loop; each pass copies at most
				// 1024 bytes.
				while ((readLength = s3InputStream.read(readBuffer)) > 0){
					fos.write(readBuffer, 0, readLength);
				}
				fos.close();
			}
			return archivedFile;
		} catch(Exception e) {
			s_logger.error("Failed to read the file to archived folder - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	* uploads the file to s3
	*/
	public boolean upload(String bucketName, String storageFilePath, File file) {
		try {
			AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
			// The SDK reads length and content straight from the File, so no metadata is built
			// here.
			s3Client.putObject(new PutObjectRequest(bucketName, storageFilePath, file));
			s_logger.info("Stored: " + storageFilePath);
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to upload the location: " + storageFilePath + ", bucket: " + LogSanitizer.sanitize(bucketName) + 
					", due to: " + ExceptionUtil.getDetails(e));
			return false;
		}
	}
	
	/**
	 * Upload the InputStream to S3
	 */
	public boolean upload(String bucketName, String storageFilePath, InputStream is) {
		// The whole stream is buffered in memory first so the exact byte count is known before the
		// request is sent; memory use therefore grows with the upload size.
		try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
	        byte[] buffer = new byte[8192];
	        int bytesRead;

	        // Read InputStream into ByteArrayOutputStream
	        while ((bytesRead = is.read(buffer)) != -1) {
	            baos.write(buffer, 0, bytesRead);
	        }

	        // Get byte array and its length
	        byte[] bytes = baos.toByteArray();
	        
	     // Wrap the buffered bytes in a new InputStream
	        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

	        // Set Content-Length header
	        ObjectMetadata metadata = new ObjectMetadata();
	        // With Content-Length set, the SDK can send the wrapped bytes as they are and does not
	        // have to buffer the stream again to find its size.
	        metadata.setContentLength(bytes.length);
	        
	     // Create an AmazonS3 object
	        AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
	        
	        s3Client.putObject(new PutObjectRequest(bucketName, storageFilePath, bais, metadata));
	        s_logger.info("Stored: " + storageFilePath);
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to upload the file to S3: " + ExceptionUtil.getDetails(e));
			return false;
		}
	}
	
	/**
	 * Upload the InputStream of image to S3
	 */
	public boolean upload(String bucket, String storageFilePath, InputStream is, String contentType) {
		try {
			s_logger.info("Upload started: " + storageFilePath);
			
			// IOUtils.toByteArray reads the stream to its end; the byte count then becomes
			// Content-Length, and the caller's content type is stored with the object.
			byte[] bytes = IOUtils.toByteArray(is);
			Long contentLength = (long) bytes.length;
			ObjectMetadata metadata = new ObjectMetadata ();
			metadata.setContentLength (contentLength);
			metadata.setContentType(contentType);
			
			AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
			// The PublicRead canned ACL makes the object readable without credentials, unlike the
			// other upload methods, which send no ACL.
			s3Client.putObject(new PutObjectRequest(bucket, storageFilePath, new ByteArrayInputStream(bytes), metadata).withCannedAcl(CannedAccessControlList.PublicRead));
			
			s_logger.info("Successfully uploaded: " + storageFilePath);
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to upload the file to S3: " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	/**
	* Creates a bucket in S3
	*/

	public boolean createBucket(String bucketName){
		return false;
	}
	
	/**
	* Creates an empty folder in the bucket
	* The path for the folder must end in a "/" character
	*/
	public boolean createEmptyFolder(String folderPath, String bucketName) {
		try {
			AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
			ObjectMetadata metadata = new ObjectMetadata();
			// A zero-length object whose key ends in "/" is how S3 tools show an empty folder; the
			// length is set explicitly because the content is a stream.
			metadata.setContentLength(0);
			InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
			PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, folderPath.toString(), emptyContent, metadata);
			s3Client.putObject(putObjectRequest);
		} catch (Exception e) {
			s_logger.error("Failed to create an empty folder in AWS bucket - " + ExceptionUtil.getDetails(e));
			return false;
		}
		return true;
	}

	/**
	 * Delete the folder which matches with a specific name
	 */
	public boolean deleteFolder(String folderName, String bucketName) {
		try {
			AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
			// list all objects in a folder
			ObjectListing objectList = null;
			do {
				// The first pass lists keys starting with folderName, and later passes fetch the
				// next page while isTruncated is true. Matching is by plain prefix, so "logs" also
				// matches keys under "logs2/".
				objectList = (objectList == null) ? s3Client.listObjects(bucketName, folderName)
						: s3Client.listNextBatchOfObjects(objectList);
				List<S3ObjectSummary> objectSummeryList = objectList.getObjectSummaries();
				String[] keysList = new String[objectSummeryList.size()];
				
				// delete the objects one by one
				for (S3ObjectSummary summery : objectSummeryList) {
					// Each key gets its own single-key DeleteObjectsRequest; with quiet false the
					// result lists the deleted keys, and those are counted.
					DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(bucketName).withKeys(summery.getKey())
												.withQuiet(false);
					// Report how many objects were deleted.
					DeleteObjectsResult delObjRes = s3Client.deleteObjects(deleteObjectsRequest);
					int successfulDeletes = delObjRes.getDeletedObjects().size();
					// The count goes to standard output, not to s_logger.
					System.out.println("successfulDeletes - " + successfulDeletes);
				}
			} while (objectList.isTruncated());
		} catch (Exception e) {
			// Objects deleted before the failure stay deleted; false only means the run did not
			// finish.
			s_logger.error("Failed to delete the object from bucket - " + ExceptionUtil.getDetails(e));
			return false;
		}
		return true;

	}
	
	@Override
	public String separator() {
		// S3 keys use / (forward slash) as the separator.
		return "/";
	}
}
