/*
 * Uploads local files and streams to GCS buckets through a two-step resumable upload, and copies
 * stored objects into a local archive folder. Each upload fetches a bearer token from
 * GCSClientFactory. initiateResumableUpload then POSTs the object name to the bucket's upload
 * endpoint and returns the session URL from the Location header. uploadFile or uploadInputStream
 * then sends the content to that URL through HTTPConnector as a multipart request. Only a 200 from
 * the content request counts as success, and exceptions are logged and turned into false, 0 or
 * null rather than thrown.
 */
package com.renvalor.util;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.log.LogSanitizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSWriter implements StorageWriter
{
	private static final Logger s_logger = LogManager.getLogger(GCSWriter.class);
	
	/**
	 * Joined after GCSReader.storageURL() and before the bucket name; its trailing slash separates
	 * it from the bucket appended in initiateResumableUpload.
	 */
	private static final String STORAGE_UPLOAD_API_PREFIX = "/upload/storage/v1/b/";
	public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";

	/**
	 * Reads the object at filePath in bucket through GCSReader into a file under today's folder of
	 * FileUtil's archive directory, and returns that local file. An existing file of the same name
	 * is overwritten, because the output is opened without append.
	 */
	@Override
	public File archiveStorageFile(String filePath, String bucket)
	{
		try
		{
			s_logger.info("archiveS3File API invoked");
			s_logger.info("File Path - " + filePath);
			s_logger.info("Bucket - " + LogSanitizer.sanitize(bucket));

			Calendar cal = Calendar.getInstance();
			// Calendar months start at 0, hence the +1; no zero padding is added, so the ninth day
			// of the third month gives year-3-9, not year-03-09.
			String subDirectory = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
			String archiveDir = FileUtil.getArchivedDir() + File.separatorChar + subDirectory + File.separatorChar;
			s_logger.info("archiveDir - " + archiveDir);
			// The dated folder must exist before the output file is opened, since FileOutputStream
			// does not create missing directories.
			FileUtil.createDirectory(archiveDir);

			String archivedFilePath = archiveDir + StringParserUtil.ploughFromLast(filePath, "/", 1);
			s_logger.info("archivedFilePath - " + archivedFilePath);
			File archivedFile = new File(archivedFilePath);
			
			GCSReader gcsReader = new GCSReader();
			// Try-with-resources closes the object stream from GCSReader whether the copy finishes
			// or throws.
			try (InputStream is = gcsReader.getStorageInputStream(bucket, filePath))
			{
				FileOutputStream fos = new FileOutputStream(archivedFile);

				byte[] read_buf = new byte[1024];
				int read_len = 0;

				// Copies in 1 KB chunks and stops when read reports end of stream (-1) or returns
				// 0.
				while ((read_len = is.read(read_buf)) > 0)
				{
					fos.write(read_buf, 0, read_len);
				}

				fos.close();
			}
			return archivedFile;
		}
		catch (Exception e)
		{
			s_logger.error("Failed to move the file to archived folder from GCS bucket - " + ExceptionUtil.getDetails(e));
		}
		// Reached only after the catch block runs, so null means the archive copy failed.
		return null;
	}
	
	/**
	 * Returns true only when the content request answers 200; a failed session start, any other
	 * status or any exception gives false.
	 */
	@Override
	public boolean upload(String bucket, String storageFilePath, File file)
	{
		try
		{
			s_logger.info("upload API invoked");
			// One token serves both the session request and the content request for this file.
			String token = GCSClientFactory.generateGCSToken();
			//Initiate Resumable Uploads
			String sessionURL = initiateResumableUpload(bucket, storageFilePath, token);
			s_logger.info("Session URL - " + LogSanitizer.sanitize(sessionURL));
			// initiateResumableUpload yields null on any failure, so the upload stops here before
			// any file data is sent.
			if (!StringUtil.isValid(sessionURL))
			{
				return Boolean.FALSE;
			}

			//On 2nd stage, upload the file with sessionID
			String contentType = "multipart/form-data;";
			// The same contentType string becomes the Content-Type header and is also passed to
			// HTTPConnector.uploadMultipartRequest, which gets the boundary separately.
			int statusCode = uploadFile(sessionURL, file, token, contentType);
			s_logger.info("Upload status - " + statusCode);
			// Any other status, including 0 from a uploadFile that threw, falls through to the
			// false return below.
			if (statusCode == 200)
			{
				return Boolean.TRUE;
			}
			else
			{
				s_logger.info("Retrying the upload");
			}
		}
		catch (Exception e)
		{
			s_logger.error("Failed to upload file in GCS - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Starts a resumable session by POSTing a JSON body that names the object. Any status other
	 * than 200, 201 or 202, or any exception, leaves the result null.
	 */
	private String initiateResumableUpload(String bucket, String filePath, String token)
	{
		String sessionUri = null;

		try
		{
			s_logger.info("Initiating the uploads");
			// For bucket "data" the endpoint becomes storageURL() +
			// "/upload/storage/v1/b/data/o?uploadType=resumable".
			String initialAPIURL = bucket + "/o?uploadType=resumable";
			String initialEndpoint = GCSReader.storageURL() + STORAGE_UPLOAD_API_PREFIX + initialAPIURL;
			s_logger.info("Endpoint URL - " + LogSanitizer.sanitize(initialEndpoint));
			// filePath is inserted as is, so "reports/a.csv" gives {"name": "reports/a.csv"},
			// naming the object by its full path in the bucket.
			String requestBody = "{\"name\": \"" + filePath + "\"}";
			s_logger.info("Request - " + requestBody);

			Map<String, String> headers = new HashMap<String, String>();
			// Counts the body's bytes, 25 for the example body above.
			headers.put("Content-Length", String.format(Locale.ENGLISH, "%d", requestBody.getBytes().length));
			headers.put("Authorization", "Bearer " + token);
			headers.put("Content-Type", "application/json; charset=UTF-8");
			HttpURLConnection response = HTTPConnector.httpRequest(initialEndpoint, requestBody, null, headers, "POST");
			int status = response.getResponseCode();
			s_logger.info("Response status - " + status);
			if (status == 200 || status == 202 || status == 201)
			{
				//Use this sessionId for actual upload the file
				sessionUri = response.getHeaderField("location");
			}
		}
		catch (Exception e)
		{
			s_logger.error("Failed to initiate upload - " + ExceptionUtil.getDetails(e));
		}
		return sessionUri;
	}
	
	/**
	 * Sends the whole file to the session URL in one multipart request and returns the HTTP
	 * status, or 0 if anything throws; 0 never equals 200, so callers report failure.
	 */
	private int uploadFile(String url, File file, String token, String contentType)
	{
		try
		{
			s_logger.info("UploadFile API invoked");
			s_logger.info("URL - " + LogSanitizer.sanitize(url));
			// Built from the clock, so a reading of 12345 gives ===12345===.
			String boundary = "===" + System.currentTimeMillis() + "===";

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Length", String.format(Locale.ENGLISH, "%d", file.length()));
			headers.put("Authorization", "Bearer " + token);
			headers.put("Content-Type", contentType);
			FileInputStream inputStream = new FileInputStream(file);
			int statusCode = HTTPConnector.uploadMultipartRequest(url, boundary, file.getName(), inputStream, headers, contentType);
			s_logger.info("Response status - " + statusCode);
			return statusCode;
		}
		catch (Exception e)
		{
			s_logger.error("Failed to upload file - " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}
	
	private boolean retryUpload(String sessionURL, int statusCode, File file, String token)
	{
		try
		{
			if (statusCode != 503 && statusCode != 502 && statusCode != 504 && statusCode != 500 && statusCode != 501)
			{
				throw new IOException("Server returned non-OK status: " + statusCode);
			}

			//On failure, check the offset
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Length", String.format(Locale.ENGLISH, "%d", file.length()));
			headers.put("Authorization", "Bearer " + token);
			headers.put("Content-Range", "bytes */*");
			HttpURLConnection retryResponse = HTTPConnector.httpRequest(sessionURL, null, null, headers, "PUT");
			String range = retryResponse.getHeaderField("Range");
			//bytes 0-2000000/2000001
			int startBytes = Integer.valueOf(range.split("-")[1]);

			headers.clear();
			headers.put("Content-Length", String.format(Locale.ENGLISH, "%d", file.length()));
			headers.put("Authorization", "Bearer " + token);
			headers.put("Content-Range", "bytes " + (startBytes + 1) + "-*/*");

			retryResponse = HTTPConnector.httpRequest(sessionURL, null, null, headers, "PUT");
			int responseCode = retryResponse.getResponseCode();
			if (responseCode != 200)
			{
				retryUpload(sessionURL, statusCode, file, token);
			}
			return Boolean.TRUE;
		}
		catch (Exception e)
		{
			s_logger.error("Failed to retry the upload file in GCS - " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Same two-step flow as the file upload, but the content comes from the caller's stream. The
	 * multipart file name is what FileUtil.extractFileName derives from filePath.
	 */
	@Override
	public boolean upload(String bucket, String filePath, InputStream is)
	{
		try
		{
			// This token is used only for the session request; uploadInputStream fetches its own
			// for the content request.
			String token = GCSClientFactory.generateGCSToken();
			//Initiate Resumable Uploads
			String sessionURL = initiateResumableUpload(bucket, filePath, token);
			s_logger.info("Session URL - " + LogSanitizer.sanitize(sessionURL));
			if (!StringUtil.isValid(sessionURL))
			{
				return Boolean.FALSE;
			}

			//On 2nd stage, upload the file with sessionID
			String fileName = FileUtil.extractFileName(filePath);
			String contentType = "multipart/form-data;";
			int statusCode = uploadInputStream(sessionURL, fileName, is, contentType);
			if (statusCode == 200)
			{
				return Boolean.TRUE;
			}
		}
		catch (Exception e)
		{
			s_logger.error("Failed to upload file in GCS - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Streams is to the session URL as one multipart request and returns its status, or 0 on any
	 * exception.
	 */
	private int uploadInputStream(String url, String fileName, InputStream is, String contentType)
	{
		try
		{
			String boundary = "===" + System.currentTimeMillis() + "===";
			// Fetched here because this method receives no token from its caller.
			String token = GCSClientFactory.generateGCSToken();

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Length", String.format(Locale.ENGLISH, "%d", is.available()));
			headers.put("Authorization", "Bearer " + token);
			headers.put("Content-Type", contentType);
			int statusCode = HTTPConnector.uploadMultipartRequest(url, boundary, fileName, is, headers, contentType);
			return statusCode;
		}
		catch (Exception e)
		{
			s_logger.error("Failed to upload file - " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}
	
	private boolean retryUpload(String sessionURL, int statusCode, InputStream is, String token)
	{
		try
		{
			if (statusCode != 503 && statusCode != 502 && statusCode != 504 && statusCode != 500 && statusCode != 501)
			{
				throw new IOException("Server returned non-OK status: " + statusCode);
			}

			//On failure, check the offset
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Length", String.format(Locale.ENGLISH, "%d", is.available()));
			headers.put("Authorization", "Bearer " + token);
			headers.put("Content-Range", "bytes */*");
			HttpURLConnection retryResponse = HTTPConnector.httpRequest(sessionURL, null, null, headers, "PUT");
			String range = retryResponse.getHeaderField("Range");
			//bytes 0-2000000/2000001
			int startBytes = Integer.valueOf(range.split("-")[1]);

			headers.clear();
			headers.put("Content-Length", String.format(Locale.ENGLISH, "%d", is.available()));
			headers.put("Authorization", "Bearer " + token);
			headers.put("Content-Range", "bytes " + (startBytes + 1) + "-*/*");

			retryResponse = HTTPConnector.httpRequest(sessionURL, null, null, headers, "PUT");
			int responseCode = retryResponse.getResponseCode();
			if (responseCode != 200)
			{
				retryUpload(sessionURL, statusCode, is, token);
			}
			return Boolean.TRUE;
		}
		catch (Exception e)
		{
			s_logger.error("Failed to retry the upload file in GCS - " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Same as the other stream upload, except that the caller's contentType replaces the fixed
	 * multipart type and failures are logged at info level.
	 */
	@Override
	public boolean upload(String bucket, String filePath, InputStream is, String contentType)
	{
		try
		{
			String token = GCSClientFactory.generateGCSToken();
			//Initiate Resumable Uploads
			String sessionURL = initiateResumableUpload(bucket, filePath, token);
			s_logger.info("Session URL - " + LogSanitizer.sanitize(sessionURL));
			if (!StringUtil.isValid(sessionURL))
			{
				return Boolean.FALSE;
			}

			//On 2nd stage, upload the file with sessionID
			String fileName = FileUtil.extractFileName(filePath);
			int statusCode = uploadInputStream(sessionURL, fileName, is, contentType);
			if (statusCode == 200)
			{
				return Boolean.TRUE;
			}
		}
		catch (Exception e)
		{
			s_logger.info("Failed to upload JFreeChart graph image - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	@Override
	public boolean createBucket(String bucketName)
	{
		return false;
	}

	@Override
	public boolean createEmptyFolder(String folderName, String bucketName)
	{
		return false;
	}

	@Override
	public boolean deleteFolder(String folderName, String bucketName)
	{
		return false;
	}

	@Override
	public String separator()
	{
		return "/";
	}
}
