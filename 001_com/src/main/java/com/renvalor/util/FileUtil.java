package com.renvalor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class FileUtil {

	private static final Logger s_logger = LogManager.getLogger(FileUtil.class);

	public static final String UPLOAD_DIR = "uploadDir";
	public static final String ARCHIVED_DIR = "archived";
	public static final String CONNECTOR_PROPERTIES = "connector.xml";
	public static final String STORAGE_PROPERTIES = "storage.xml";
	public static final String GCS_STORAGE_PROPERTIES = "storage-gcs.json";
	public static final String ZOHO_PROPERTIES = "zoho.xml";

	/**
	 * The upload directory, -DuploadDir: where the settings files and the uploaded files live.
	 */
	public static String getUploadDir() {
		return System.getProperty(UPLOAD_DIR);
	}

	public static String getUploadDirAbsFilePath() {
		String uploadDir = getUploadDir();
		return StringUtil.isValid(uploadDir) ? new File(uploadDir).getAbsolutePath() : null;
	}

	public static String getArchivedDir() {
		String uploadDir = getUploadDir();
		return (StringUtil.isValid(uploadDir) ? uploadDir + File.separator : "") + ARCHIVED_DIR;
	}

	/**
	 * A settings file: an absolute path as it is, else the file of that name in the upload directory.
	 */
	private static File settingsFile(String path) {
		File file = new File(path);
		String uploadDir = getUploadDir();
		if (file.isAbsolute() || !StringUtil.isValid(uploadDir)) {
			return file;
		}
		return new File(uploadDir, path);
	}

	/**
	 * The file from the upload directory, else the one that ships on the classpath; null when neither is there.
	 */
	private static InputStream openSettings(String path) throws Exception {
		File file = settingsFile(path);
		if (file.isFile()) {
			return new FileInputStream(file);
		}
		return FileUtil.class.getClassLoader().getResourceAsStream(path);
	}

	/**
	 * Loads an XML properties file from the upload directory, else from the classpath; null when it is in neither.
	 */
	public static Properties loadProperties(String path) {
		try (InputStream is = openSettings(path)) {
			if (is == null) {
				s_logger.info(path + " not found");
				return null;
			}
			Properties properties = new Properties();
			properties.loadFromXML(is);
			return properties;
		} catch (Exception e) {
			s_logger.error("Failed to load properties from " + path + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Reads a whole text file from the upload directory, else from the classpath; null when it is in neither.
	 */
	public static String loadPropertiesBF(String path) {
		try (InputStream is = openSettings(path)) {
			if (is == null) {
				s_logger.info(path + " not found");
				return null;
			}
			StringBuilder content = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line).append('\n');
			}
			return content.toString();
		} catch (Exception e) {
			s_logger.error("Failed to read " + path + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * The MySQL connection settings (JDBC_URL, JDBC_USER, JDBC_PASSWORD, ...); empty when there is no connector.xml.
	 */
	public static Properties loadConnectorProperties() {
		Properties properties = loadProperties(CONNECTOR_PROPERTIES);
		return (properties != null) ? properties : new Properties();
	}

	public static Properties loadStorageProperties() {
		return loadProperties(STORAGE_PROPERTIES);
	}

	public static JSONObject loadGCSStorageProperties() {
		String json = loadPropertiesBF(GCS_STORAGE_PROPERTIES);
		return StringUtil.isValid(json) ? new JSONObject(json) : null;
	}

	/**
	 * The Zoho CRM credentials; empty when there is no zoho.xml.
	 */
	public static Properties loadZohoProperties() {
		Properties properties = loadProperties(ZOHO_PROPERTIES);
		return (properties != null) ? properties : new Properties();
	}

	public static void createDirectory(String dir) {
		new File(dir).mkdirs();
	}

	public static void createParentDirectory(String filePath) {
		File parent = new File(filePath).getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}

	public static String getFileName(String filePath) {
		return (filePath == null) ? null : new File(filePath).getName();
	}

	/**
	 * The last segment of a storage key or path.
	 */
	public static String extractFileName(String filePath) {
		return StringParserUtil.ploughFromLast(filePath.replace('\\', '/'), "/", 1);
	}

	/**
	 * Whether the settings file is in the upload directory.
	 */
	public static boolean exists(String path) {
		return settingsFile(path).exists();
	}

	/**
	 * Deletes the settings file from the upload directory.
	 */
	public static void delete(String path) {
		File file = settingsFile(path);
		if (file.exists() && !file.delete()) {
			s_logger.error("Failed to delete " + file.getAbsolutePath());
		}
	}

	/**
	 * Whether the name ends with the suffix, e.g. ".gz".
	 */
	public static boolean stringMacher(String input, String suffix) {
		return input != null && suffix != null && input.endsWith(suffix);
	}
}
