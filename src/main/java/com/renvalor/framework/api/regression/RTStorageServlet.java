/*
 * Replaces the local storage files and the StorageConfigurations state with those for the storage
 * type named in a JSON payload. analyze parses the payload, resolves storageType through
 * Storage.lineantValueOf, and clears the current files and configuration; LOCAL_DISK stops there
 * with a success response. For S3 or GCS, it first installs S3 credentials if the payload has
 * them. It then downloads the matching file from the regression-test/ prefix of the "ycrashdumps"
 * bucket, clears storage again, and writes the file under the uploadDir system property. Every
 * failure ends in a response with the flag FALSE.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.Storage;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RTStorageServlet extends RTBaseAPIServlet {
	private static final Logger s_logger = LogManager.getLogger(RTStorageServlet.class);
	public static final String FAILED_MSG = "Failed to set the storage!";
	public static final String FAILED_AUTH_MSG = "Failed to authorize the request!";
	public static final String INVALID_STORAGE_MSG = "Storage type is invalid request!";
	public static final String CONGRATULATIONS = "Congratulations!";
	public static final String STORAGE_CONFIGURED = "storage is configured!";
	public static final String LOCAL_STORAGE_CONFIGURED = "Congratulations! Local storage is configured!";
	public static final String S3_REGRESSION_PATH = "regression-test/";
	
	@Override
	protected Object analyze(String filePath, String fileName, List<String> payload, HttpServletRequest request, AuthData authData,
			String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {

		BaseJSONResponse baseResponse = new BaseJSONResponse();
		String storageType = null;

		try {
			// The payload arrives as a list of lines, read in memory as readMode selects. It is
			// joined into one string before parsing. Malformed JSON throws and ends in the generic
			// FAILED_MSG response.
			String payloadStr = TextUtil.makeSingleLine(payload, Boolean.TRUE);
			s_logger.info("Raw payload received");
			JSONObject json = new JSONObject(payloadStr);

			// A missing storageType becomes an empty string rather than null. It is resolved only
			// when StringUtil.isValid accepts it; otherwise storage stays null.
			storageType = json.has("storageType") ? json.getString("storageType") : "";
			s_logger.info("Storage Type - " + storageType);
			
			Storage storage = StringUtil.isValid(storageType) ? Storage.lineantValueOf(storageType) : null;

			if (storage == null) {
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, INVALID_STORAGE_MSG, INVALID_STORAGE_MSG, acceptType, xmlRootElement, Boolean.FALSE);
			}
			
			s_logger.info("Clearing existing storage");
			// Clearing happens before the type branch, so choosing LOCAL_DISK also removes any
			// earlier storage.xml or storage-gcs.json and resets the configuration.
			clearStorage();
			if (Storage.LOCAL_DISK == storage) {
				s_logger.info("Local storage is configured");
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, LOCAL_STORAGE_CONFIGURED, LOCAL_STORAGE_CONFIGURED, acceptType, xmlRootElement, Boolean.TRUE);
			}
			
			// Runs before readRemoteFile, so any credentials sent in the payload are set before
			// the download is attempted.
			setS3Properties(json);
			s_logger.info("Reading storage file form S3");
			String storagePath = getStoragePath(storage);
			// readRemoteFile logs its own failures and returns null instead of throwing, so null
			// is the only sign that the download failed.
			InputStream is = readRemoteFile(storagePath);
			
			if (is == null) {
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
			}
			
			s_logger.info("Writing storage file to local destination");
			clearStorage();
			
			boolean isUploaded = writeStorage(is, storage);
			
			// When writeStorage returns false, control skips this block and reaches the FAILED_MSG
			// response at the end. On success, the message joins CONGRATULATIONS, the storage
			// value and STORAGE_CONFIGURED with spaces.
			if (isUploaded) {
				String msg = new StringBuilder().append(CONGRATULATIONS).append(" ").append(storage).append(" ").append(STORAGE_CONFIGURED).toString();
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, msg, acceptType, xmlRootElement, Boolean.TRUE);
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to set the storage to " + storageType + ", due to " + ExceptionUtil.getDetails(e));
		}
		
		// Reached after a caught exception or after writeStorage returned false.
		return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
	}
	
	/**
	 * Opens the object at storagePath in the "ycrashdumps" bucket through S3Reader. Any exception
	 * is logged and null is returned, so every caller must check for null before reading.
	 */
	public static InputStream readRemoteFile(String storagePath) {
		
		InputStream is = null;
		try {
			S3Reader s3Reader = new S3Reader();

			is = s3Reader.getStorageInputStream("ycrashdumps", storagePath);

		} catch (Exception e) {
			s_logger.error("Failed to get the storage files from S3 - " + ExceptionUtil.getDetails(e));
		}

		return is;
	}
	
	/**
	 * Maps S3 to regression-test/storage.xml and GCS to regression-test/storage-gcs.json. Any
	 * other type keeps the empty path. analyze calls this only after the LOCAL_DISK case has
	 * already returned.
	 */
	private static String getStoragePath(Storage storage) {
		String storagePath = "";
		switch (storage) {
		case S3:
			storagePath = S3_REGRESSION_PATH + "storage.xml";
			break;
		case GCS:
			storagePath = S3_REGRESSION_PATH + "storage-gcs.json";
			break;
		default:
			break;
		}
		return storagePath;
	}
	
	/**
	 * Copies the stream into a file named for the storage type: storage.xml for S3,
	 * storage-gcs.json for GCS. These are the same names clearStorage deletes. The file goes under
	 * the uploadDir system property. Returns false, after logging, when building the path or
	 * copying throws.
	 */
	private boolean writeStorage(InputStream is, Storage storage) {
		try {
			File targetFile = null;
			String uploadDir = System.getProperty("uploadDir");
			// An uploadDir of "." is replaced by an empty string before the separator and file
			// name are appended to it.
			if (StringUtil.isValid(uploadDir) && ".".equals(uploadDir)) {
				uploadDir = "";
			}
			switch (storage) {
			case S3:
				targetFile = new File(uploadDir + File.separator + "storage.xml");
				break;
			case GCS:
				targetFile = new File(uploadDir + File.separator + "storage-gcs.json");
				break;
			default:
				break;
			}
			FileUtils.copyInputStreamToFile(is, targetFile);
			
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to write storage file - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Picks the PayloadReaderOne READ_TO_MEMORY mode. analyze joins the resulting payload lines
	 * into one string.
	 */
	protected PayloadReaderOne.Mode readMode() {
		return PayloadReaderOne.Mode.READ_TO_MEMORY;
	}
	
	/**
	 * Deletes both storage files and resets StorageConfigurations, so no earlier S3 or GCS setup
	 * is left behind. analyze calls it before choosing a type and again before writing.
	 */
	public static void clearStorage() {
		FileUtil.delete("storage.xml");
		FileUtil.delete("storage-gcs.json");
		StorageConfigurations.resetConfiguration();
	}
	
	/**
	 * The four values are copied into properties and given to a new StorageConfigurations only
	 * when accessKey, secretKey, region and endPoint are all present. If any one is missing,
	 * nothing is changed.
	 */
	private static void setS3Properties(JSONObject json) {
		Properties properties = new Properties();
		
		if (json.has("accessKey") && json.has("secretKey") && json.has("region") && json.has("endPoint")) {
			properties.setProperty("s3.accessKey", json.getString("accessKey"));
			properties.setProperty("s3.secreteKey", json.getString("secretKey"));
			properties.setProperty("s3.region", json.getString("region"));
			properties.setProperty("s3.endPointURL", json.getString("endPoint"));
		} else {
			return;
		}
		StorageConfigurations sc = new StorageConfigurations();
		sc.setS3Properties(properties);
	}
	
}
