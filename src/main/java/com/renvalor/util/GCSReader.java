package com.renvalor.util;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.log.LogSanitizer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads Google Cloud Storage through its JSON API, at -DgcsEndpoint (https://storage.googleapis.com unless set).
 */
public class GCSReader implements StorageReader {

	private static final Logger s_logger = LogManager.getLogger(GCSReader.class);

	public static final String GCS_ENDPOINT = "gcsEndpoint";
	public static final String STORAGE_URL = "https://storage.googleapis.com";

	public static String storageURL() {
		return System.getProperty(GCS_ENDPOINT, STORAGE_URL);
	}

	@Override
	public void copyFile(String sourceBucketName, String sourceKey, String targetKey) {
		copyFile(sourceBucketName, sourceKey, sourceBucketName, targetKey);
	}

	@Override
	public void copyFile(String sourceBucketName, String sourceKey, String targetBucketName, String targetKey) {
		InputStream is = getStorageInputStream(sourceBucketName, sourceKey);
		if (is == null || !new GCSWriter().upload(targetBucketName, targetKey, is)) {
			s_logger.error("Failed to copy " + sourceKey + " to " + targetKey);
		}
	}

	@Override
	public void downloadFile(String bucketName, String key, String localFilePath) {
		try (InputStream is = getStorageInputStream(bucketName, key)) {
			FileUtils.copyInputStreamToFile(is, new File(localFilePath));
		} catch (Exception e) {
			s_logger.error("Failed to download " + key + ": " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void deleteFile(String bucketName, String path) {
		try {
			HTTPConnector.deleteRequest(objectURL(bucketName, path), null, null, authorization());
		} catch (Exception e) {
			s_logger.error("Failed to delete " + path + ": " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public List<String> readStorageFileContents(String bucketName, String key) {
		return StorageFileReadHelper.readStorageFileContents(getStorageInputStream(bucketName, key), key);
	}

	/**
	 * The files and the folders right under the prefix.
	 */
	@Override
	public List<String> listingsFirstLevel(String bucketName, String prefix) {
		List<String> keys = new ArrayList<>();
		for (JSONObject page : list(bucketName, prefix, "/")) {
			JSONArray prefixes = page.optJSONArray("prefixes");
			for (int i = 0; prefixes != null && i < prefixes.length(); i++) {
				keys.add(prefixes.getString(i));
			}
			keys.addAll(lastModified(page).keySet());
		}
		return keys;
	}

	/**
	 * Every key under the prefix.
	 */
	@Override
	public List<String> listings(String bucketName, String prefix) {
		return new ArrayList<>(lastModified(bucketName, prefix).keySet());
	}

	@Override
	public List<String> listingFiles(String bucketName, String prefix, String fileSuffix) {
		return S3Reader.endingWith(listings(bucketName, prefix), fileSuffix);
	}

	@Override
	public List<String> listFromPrefixOnly(String bucketName, String prefix, String fileName) {
		return listings(bucketName, prefix + fileName);
	}

	@Override
	public boolean doesObjectExist(String bucketName, String key) {
		return status(objectURL(bucketName, key)) == HttpURLConnection.HTTP_OK;
	}

	@Override
	public boolean doesBucketExist(String bucketName) {
		return status(storageURL() + "/storage/v1/b/" + encode(bucketName)) == HttpURLConnection.HTTP_OK;
	}

	@Override
	public boolean doesFolderExist(String bucketName, String folderIdPath) {
		return !listings(bucketName, folderIdPath).isEmpty();
	}

	@Override
	public String mostRecentDir(String bucketName, String dirIdPath) {
		return mostRecent(bucketName, dirIdPath, null, Boolean.TRUE);
	}

	@Override
	public String mostRecentFile(String bucketName, String dirIdPath, String filePath) {
		return mostRecent(bucketName, dirIdPath, filePath, Boolean.FALSE);
	}

	@Override
	public String mostRecent(String bucketName, String dirFilePath, String fileSuffix, boolean determineDir) {
		return S3Reader.mostRecent(lastModified(bucketName, dirFilePath), dirFilePath, fileSuffix, determineDir);
	}

	@Override
	public InputStream getStorageInputStream(String bucketName, String key) {
		try {
			return HTTPConnector.getRequest(objectURL(bucketName, key) + "?alt=media", null, authorization());
		} catch (Exception e) {
			s_logger.error("Failed to read " + key + " from the bucket " + LogSanitizer.sanitize(bucketName) + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	@Override
	public List<List<String>> readStorageZipFileWithMultipleEntries(String bucketName, String key, Boolean onlyFileBasis) {
		return StorageFileReadHelper.readStorageZipFileWithMultipleEntries(getStorageInputStream(bucketName, key), key, onlyFileBasis);
	}

	/**
	 * Not offered for GCS (as GCSWriter offers no bucket or folder making).
	 */
	@Override
	public String getPresignedURL(String bucketName, String path) {
		s_logger.info("Pre-signed URLs are not offered for GCS: " + path);
		return null;
	}

	@Override
	public String separator() {
		return "/";
	}

	private static String encode(String name) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String objectURL(String bucketName, String key) {
		return storageURL() + "/storage/v1/b/" + encode(bucketName) + "/o/" + encode(key);
	}

	private static Map<String, String> authorization() {
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Bearer " + GCSClientFactory.generateGCSToken());
		return headers;
	}

	private static int status(String url) {
		try {
			return HTTPConnector.httpRequest(url, null, null, authorization(), HTTPConnector.GET_METHOD).getResponseCode();
		} catch (Exception e) {
			s_logger.error("Failed to reach " + LogSanitizer.sanitize(url) + ": " + ExceptionUtil.getDetails(e));
			return 0;
		}
	}

	/**
	 * The pages of the object listing under the prefix, cut at the delimiter when one is given.
	 */
	private static List<JSONObject> list(String bucketName, String prefix, String delimiter) {
		List<JSONObject> pages = new ArrayList<>();
		try {
			String url = storageURL() + "/storage/v1/b/" + encode(bucketName) + "/o?prefix=" + encode(prefix)
					+ (delimiter != null ? "&delimiter=" + encode(delimiter) : "");
			String pageToken = null;
			do {
				JSONObject page = new JSONObject(HTTPConnector.getRequest(url + (pageToken != null ? "&pageToken=" + encode(pageToken) : ""),
						null, null, authorization()));
				pages.add(page);
				pageToken = page.optString("nextPageToken", null);
			} while (pageToken != null);
		} catch (Exception e) {
			s_logger.error("Failed to list " + prefix + ": " + ExceptionUtil.getDetails(e));
		}
		return pages;
	}

	private static Map<String, Date> lastModified(String bucketName, String prefix) {
		Map<String, Date> keys = new LinkedHashMap<>();
		for (JSONObject page : list(bucketName, prefix, null)) {
			keys.putAll(lastModified(page));
		}
		return keys;
	}

	private static Map<String, Date> lastModified(JSONObject page) {
		Map<String, Date> keys = new LinkedHashMap<>();
		JSONArray items = page.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			keys.put(item.getString("name"), Date.from(Instant.parse(item.getString("updated"))));
		}
		return keys;
	}
}
