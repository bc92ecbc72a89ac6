/*
 * Builds date-based archive keys for uploaded files and chooses the storage reader and writer.
 * Keys take the form archived/year/month/day/ followed by a ${filename} placeholder and an
 * optional --suffix. buildS3FilePath and buildS3FilePathWithName fill the placeholder using the
 * current time. getReader and getWriter consult StorageConfigurations in the same order: S3 first,
 * then GCS, then a fallback that depends on the offering.
 */
package com.renvalor.util;

import java.io.File;
import java.util.Calendar;

public class StorageUtil {
	
	public static String FILE_DELIMITER = "--";
	/**
	 * Computed once at class load; because FILE_DELIMITER is not final, reassigning it later
	 * leaves this value unchanged.
	 */
	public static int FILE_DELIMITER_LEN = FILE_DELIMITER.length();
	
	public static String S3_ARCHIVED_DIR = "archived";
	
	public static String FILE_NAME_STR = "${filename}";	
	
	public static String S3_LICENSE_DIR = "license";
	
	public static String S3_SHARED_DIR = "shared";
	
	public static String S3_YCRASH_DIR = "ycrash";

	public static String EXPIRATION_DATE = "2060-01-01T00:00:00Z";

	public static String getUploadDir(Calendar cal){
		String monthStr = "";
		// Calendar.MONTH is zero-based, hence the +1. The month is zero-padded but the day is not,
		// so month index 2 and day 5 give archived/<year>/03/5/.
		int month = cal.get(Calendar.MONTH) + 1;
		
		if(month < 10){
			monthStr = "0"+month;
		}else{
			monthStr = String.valueOf(month);
		}
		
		return S3_ARCHIVED_DIR + "/" + cal.get(Calendar.YEAR) +"/" +
				monthStr +"/" + + cal.get(Calendar.DAY_OF_MONTH) +"/";
	}

	public static String getLocalUploadDir(Calendar cal){
		String monthStr = "";
		int month = cal.get(Calendar.MONTH) + 1;

		if(month < 10){
			monthStr = "0"+month;
		}else{
			monthStr = String.valueOf(month);
		}

		// Same layout as getUploadDir, but joined with the platform File.separator for local
		// paths.
		return S3_ARCHIVED_DIR + File.separator + cal.get(Calendar.YEAR)
				+ File.separator + monthStr + File.separator + cal.get(Calendar.DAY_OF_MONTH) +File.separator;
	}

	public static String getUploadFilePath(Calendar cal, String fileSuffix){
		return getUploadFilePath(cal, getUploadDir(cal), fileSuffix);
	}
	
	public static String getUploadFilePath(Calendar cal, String uploadDir, String fileSuffix){
		
		// The placeholder stays in the result for callers to replace. A suffix such as gc gives
		// .../${filename}--gc, while a null or invalid suffix leaves just the placeholder.
		String uploadFilePath = uploadDir+FILE_NAME_STR;
		
		if(StringUtil.isValid(fileSuffix)){
			return uploadFilePath + FILE_DELIMITER + fileSuffix;
		}
		
		return uploadFilePath;
	}
	
	public static String buildS3FilePath(String filePath){
		if(!StringUtil.isValid(filePath)){
			return null;
		}
		
		File file = new File(filePath);
		
		// Uses the current time and no suffix, then swaps the placeholder for the last path
		// component, so /tmp/a/dump.bin becomes archived/<year>/<MM>/<d>/dump.bin.
		String s3FilePath = getUploadFilePath(Calendar.getInstance(), null);
		
		return s3FilePath.replace(FILE_NAME_STR, file.getName());
	}

	public static String buildS3FilePathWithName(String fileName) {
		if (!StringUtil.isValid(fileName)) {
			return null;
		}
		String s3FilePath = getUploadFilePath(Calendar.getInstance(), null);
		return s3FilePath.replace(FILE_NAME_STR, fileName);
	}

	public static boolean isS3FilePath(String filePath){
		if(!StringUtil.isValid(filePath)){
			return Boolean.FALSE;
		}
		
		try {
			// These are plain prefix tests with no separator, so a path like sharedX also counts
			// as a storage path.
			if(filePath.startsWith(S3_ARCHIVED_DIR)){
				return Boolean.TRUE;
			}
			
			if(filePath.startsWith(S3_SHARED_DIR)){
				return Boolean.TRUE;
			}
			
			if(filePath.startsWith(S3_YCRASH_DIR)){
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			S3Reader.s_logger.error("S3Reader failed to compute isS3FilePath: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public static StorageReader getReader() {
		// Calling isS3Configured rather than isS3 forces and caches the lookup. With nothing
		// configured, enterprise offerings use local disk and all others still get an S3 reader.
		if(StorageConfigurations.isS3Configured()) {
			return new S3Reader();
		} else if(StorageConfigurations.isGCSConfigured()) {
			return new GCSReader();
		}
		return AppOfferingEnum.isEnterprise() ? new LocalDiskReader() : new S3Reader();
	}

	public static StorageWriter getWriter() {
		// Same precedence as getReader, so a reader and a writer obtained under the same
		// configuration target the same backend.
		if(StorageConfigurations.isS3Configured()) {
			return new S3Writer();
		} else if (StorageConfigurations.isGCSConfigured()) {
			return new GCSWriter();
		}
		return AppOfferingEnum.isEnterprise() ? new LocalDiskWriter() : new S3Writer();
	}
	
}
