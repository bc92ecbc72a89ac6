package com.renvalor.util;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the files on the local disk: a relative path under the upload directory, an absolute one as it is (where
 * LocalDiskReader reads them). There are no buckets here: the bucket names are not used.
 */
public class LocalDiskWriter implements StorageWriter {

	/**
	 * The files are kept on the local disk. A relative path goes under the upload directory and an
	 * absolute one is used as it is; LocalDiskReader reads them from the same place. Bucket names
	 * are not used.
	 */
	private static final Logger s_logger = LogManager.getLogger(LocalDiskWriter.class);

	/**
	 * Copies the stored file into the archived folder
	 */
	@Override
	public File archiveStorageFile(String filePath, String bucketName) {
		try {
			Calendar cal = Calendar.getInstance();
			// Daily folder named YEAR-MONTH-DAY. The month is shifted from Calendar's 0-based
			// value to 1-based, and no part is zero-padded.
			String subDirectory = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
			String archiveDir = FileUtil.getArchivedDir() + File.separatorChar + subDirectory + File.separatorChar;
			FileUtil.createDirectory(archiveDir);
			// Only the file name is kept, so two files with the same name archived on the same day
			// overwrite each other.
			File archivedFile = new File(archiveDir + FileUtil.extractFileName(filePath));
			FileUtils.copyFile(localFile(filePath), archivedFile);
			return archivedFile;
		} catch (Exception e) {
			s_logger.error("Failed to copy the file to the archived folder - " + ExceptionUtil.getDetails(e));
			// null signals failure; the exception is only logged.
			return null;
		}
	}

	@Override
	public boolean upload(String bucketName, String filePath, File file) {
		try {
			FileUtils.copyFile(file, localFile(filePath));
			s_logger.info("Stored: " + filePath);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to store " + filePath + ": " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	@Override
	public boolean upload(String bucketName, String filePath, InputStream is) {
		try {
			FileUtils.copyInputStreamToFile(is, localFile(filePath));
			s_logger.info("Stored: " + filePath);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to store " + filePath + ": " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	@Override
	public boolean upload(String bucketName, String filePath, InputStream is, String contentType) {
		// contentType has no meaning on local disk and is dropped.
		return upload(bucketName, filePath, is);
	}

	@Override
	public boolean createBucket(String bucketName) {
		return Boolean.FALSE;
	}

	@Override
	public boolean createEmptyFolder(String folderPath, String bucketName) {
		File folder = localFile(folderPath);
		// An existing directory counts as success, so this call can be repeated.
		return folder.isDirectory() || folder.mkdirs();
	}

	@Override
	public boolean deleteFolder(String folderPath, String bucketName) {
		try {
			FileUtils.deleteDirectory(localFile(folderPath));
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to delete the folder " + folderPath + ": " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	@Override
	public String separator() {
		return File.separator;
	}

	/**
	 * A relative path with a valid upload dir becomes uploadDir/filePath, e.g. "a/b.log" under
	 * "/data/up" gives "/data/up/a/b.log". An absolute path, or no valid upload dir, keeps the
	 * path as given, which is relative to the working directory.
	 */
	static File localFile(String filePath) {
		File file = new File(filePath);
		String uploadDir = FileUtil.getUploadDir();
		return (file.isAbsolute() || !StringUtil.isValid(uploadDir)) ? file : new File(uploadDir, filePath);
	}
}
