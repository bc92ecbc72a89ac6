package com.renvalor.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.renvalor.util.log.LogSanitizer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and lists objects through the shared client. Errors are logged, not thrown. Lists come
 * back empty or holding only the pages read before the failure, checks return false, and streams
 * and URLs return null.
 */
public class S3Reader implements StorageReader {

	public static final Logger s_logger = LogManager.getLogger(S3Reader.class);

	// SigV4 pre-signed URLs are valid for 7 days at most
	private static final long PRESIGNED_URL_VALIDITY_MS = 7L * 24 * 60 * 60 * 1000 - 60000;

	@Override
	public void copyFile(String sourceBucketName, String sourceKey, String targetKey) {
		copyFile(sourceBucketName, sourceKey, sourceBucketName, targetKey);
	}

	@Override
	public void copyFile(String sourceBucketName, String sourceKey, String targetBucketName, String targetKey) {
		try {
			S3ClientFactory.withEndPointURL().copyObject(sourceBucketName, sourceKey, targetBucketName, targetKey);
		} catch (Exception e) {
			s_logger.error("Failed to copy " + sourceKey + " to " + targetKey + ": " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void downloadFile(String bucketName, String key, String localFilePath) {
		try {
			FileUtil.createParentDirectory(localFilePath);
			S3ClientFactory.withEndPointURL().getObject(new GetObjectRequest(bucketName, key), new File(localFilePath));
		} catch (Exception e) {
			s_logger.error("Failed to download " + key + ": " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void deleteFile(String bucketName, String path) {
		try {
			S3ClientFactory.withEndPointURL().deleteObject(bucketName, path);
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
		try {
			AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
			// The "/" delimiter folds deeper keys into common prefixes. Each subfolder then
			// appears once, ending in "/", beside the files at this level.
			ListObjectsRequest request = new ListObjectsRequest().withBucketName(bucketName).withPrefix(prefix).withDelimiter("/");
			ObjectListing listing = s3Client.listObjects(request);
			// Each listing holds one page only. Keep fetching while it is truncated, or large
			// folders are cut short.
			while (true) {
				keys.addAll(listing.getCommonPrefixes());
				for (S3ObjectSummary summary : listing.getObjectSummaries()) {
					keys.add(summary.getKey());
				}
				if (!listing.isTruncated()) {
					break;
				}
				listing = s3Client.listNextBatchOfObjects(listing);
			}
		} catch (Exception e) {
			s_logger.error("Failed to list " + prefix + ": " + ExceptionUtil.getDetails(e));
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
		return endingWith(listings(bucketName, prefix), fileSuffix);
	}

	@Override
	public List<String> listFromPrefixOnly(String bucketName, String prefix, String fileName) {
		// The two parts are simply joined. With prefix "a/" and fileName "b", both "a/b" and
		// "a/bc" match.
		return listings(bucketName, prefix + fileName);
	}

	@Override
	public boolean doesObjectExist(String bucketName, String key) {
		try {
			return S3ClientFactory.withEndPointURL().doesObjectExist(bucketName, key);
		} catch (Exception e) {
			s_logger.error("Failed to look for " + key + ": " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	@Override
	public boolean doesBucketExist(String bucketName) {
		try {
			return S3ClientFactory.withEndPointURL().doesBucketExistV2(bucketName);
		} catch (Exception e) {
			s_logger.error("Failed to look for the bucket " + LogSanitizer.sanitize(bucketName) + ": " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	@Override
	public boolean doesFolderExist(String bucketName, String folderIdPath) {
		try {
			// One key is enough to answer. With no delimiter, a key at any depth under the prefix
			// counts. A prefix without a trailing "/" also matches sibling names that start the
			// same way.
			return !S3ClientFactory.withEndPointURL().listObjects(new ListObjectsRequest().withBucketName(bucketName)
					.withPrefix(folderIdPath).withMaxKeys(1)).getObjectSummaries().isEmpty();
		} catch (Exception e) {
			s_logger.error("Failed to look for " + folderIdPath + ": " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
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
		return mostRecent(lastModified(bucketName, dirFilePath), dirFilePath, fileSuffix, determineDir);
	}

	@Override
	public InputStream getStorageInputStream(String bucketName, String key) {
		try {
			// The caller must close this stream. It keeps the HTTP connection open until closed.
			return S3ClientFactory.withEndPointURL().getObject(bucketName, key).getObjectContent();
		} catch (Exception e) {
			s_logger.error("Failed to read " + key + " from the bucket " + LogSanitizer.sanitize(bucketName) + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	@Override
	public List<List<String>> readStorageZipFileWithMultipleEntries(String bucketName, String key, Boolean onlyFileBasis) {
		return StorageFileReadHelper.readStorageZipFileWithMultipleEntries(getStorageInputStream(bucketName, key), key, onlyFileBasis);
	}

	@Override
	public String getPresignedURL(String bucketName, String path) {
		try {
			Date expiration = new Date(System.currentTimeMillis() + PRESIGNED_URL_VALIDITY_MS);
			return S3ClientFactory.withEndPointURL().generatePresignedUrl(bucketName, path, expiration).toString();
		} catch (Exception e) {
			s_logger.error("Failed to sign the URL of " + path + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	@Override
	public String separator() {
		// S3 keys use / (forward slash) as the separator.
		return "/";
	}

	/**
	 * Each key under the prefix with the time it was changed.
	 */
	private static Map<String, Date> lastModified(String bucketName, String prefix) {
		// LinkedHashMap keeps the listing's order. mostRecent depends on that order only for ties.
		Map<String, Date> keys = new LinkedHashMap<>();
		try {
			AmazonS3 s3Client = S3ClientFactory.withEndPointURL();
			ObjectListing listing = s3Client.listObjects(bucketName, prefix);
			while (true) {
				for (S3ObjectSummary summary : listing.getObjectSummaries()) {
					keys.put(summary.getKey(), summary.getLastModified());
				}
				if (!listing.isTruncated()) {
					break;
				}
				listing = s3Client.listNextBatchOfObjects(listing);
			}
		} catch (Exception e) {
			s_logger.error("Failed to list " + prefix + ": " + ExceptionUtil.getDetails(e));
		}
		return keys;
	}

	static List<String> endingWith(List<String> keys, String fileSuffix) {
		List<String> matching = new ArrayList<>();
		for (String key : keys) {
			// A suffix that fails StringUtil.isValid keeps every key.
			if (!StringUtil.isValid(fileSuffix) || key.endsWith(fileSuffix)) {
				matching.add(key);
			}
		}
		return matching;
	}

	/**
	 * The key under dir (ending with fileSuffix, if given) changed last; with determineDir, the folder right under dir
	 * that holds it.
	 */
	static String mostRecent(Map<String, Date> lastModified, String dir, String fileSuffix, boolean determineDir) {
		String recentKey = null;
		for (Map.Entry<String, Date> entry : lastModified.entrySet()) {
			String key = entry.getKey();
			boolean matches = (!StringUtil.isValid(fileSuffix) || key.endsWith(fileSuffix))
					&& (!determineDir || key.indexOf('/', dir.length()) >= 0);
			// The comparison is strictly after, so of keys with equal times the one listed first
			// wins.
			if (matches && (recentKey == null || entry.getValue().after(lastModified.get(recentKey)))) {
				recentKey = key;
			}
		}
		if (recentKey != null && determineDir) {
			// For dir "runs/" and newest key "runs/r7/out.csv", this returns "runs/r7/": the
			// first-level folder, including its slash.
			return recentKey.substring(0, recentKey.indexOf('/', dir.length()) + 1);
		}
		return recentKey;
	}
}
