package com.renvalor.util;

import com.renvalor.ycrash.yccodec.entity.Codecsystemproperties;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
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

	public static final String CODEC_SYSTEM_PROPERTIES = "codec-system-properties.xml";

	/**
	 * The keystore that holds the key of the encrypted system properties (keyStorePath, storePassword, storeAlias of
	 * codec-system-properties.xml); enabled when the file names a keystore path.
	 */
	public static Codecsystemproperties isCodecSystemPropertiesEnabled() {
		Properties properties = loadProperties(CODEC_SYSTEM_PROPERTIES);
		if (properties == null) {
			return new Codecsystemproperties(Boolean.FALSE, null, null, null);
		}
		String keyStorePath = properties.getProperty("keyStorePath");
		return new Codecsystemproperties(StringUtil.isValid(keyStorePath), keyStorePath,
				properties.getProperty("storePassword", ""), properties.getProperty("storeAlias"));
	}

	/**
	 * A settings file read from the remote storage: when the codec keystore is configured (as for the system
	 * properties) and the content is AESUtil-encrypted with the keystore's password, the decrypted content; otherwise
	 * the content as it was.
	 */
	public static InputStream decryptingConfigurationFile(String fileName, InputStream is) throws IOException {
		Codecsystemproperties codec = isCodecSystemPropertiesEnabled();
		if (!codec.isConfigurationEnabled()) {
			return is;
		}
		String content;
		try (InputStream in = is) {
			content = IOUtils.toString(in, StandardCharsets.UTF_8);
		}
		String password = AESUtil.getPasswordFromKeyStore(codec.getKeyStorePath(), codec.getStorePassword(), codec.getStoreAlias());
		String decrypted = StringUtil.isValid(password) ? AESUtil.decrypt(content.trim(), password) : null;
		if (StringUtil.isValid(decrypted)) {
			s_logger.info(fileName + " decrypted");
			content = decrypted;
		}
		return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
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

	/*
	 * File types, by the name's extension (any case). Callers pass a path, a file name or only the extension (".gz").
	 */

	public static boolean isZipFile(String p) {
		return ContentEncoding.ZIP.isFileType(p);
	}

	/**
	 * A gzip file that is not a tar.gz (which isTarGZFile tells).
	 */
	public static boolean isGZFile(String p) {
		return ContentEncoding.GZ.isFileType(p) && !ContentEncoding.TAR_GZ.isFileType(p);
	}

	public static boolean isPIGZFile(String p) {
		return ContentEncoding.PIGZ.isFileType(p);
	}

	public static boolean is7ZipFile(String p) {
		return ContentEncoding.SEVEN_ZIP.isFileType(p);
	}

	public static boolean isXZFile(String p) {
		return ContentEncoding.XZ.isFileType(p);
	}

	public static boolean isLZMAFile(String p) {
		return ContentEncoding.LZMA.isFileType(p);
	}

	public static boolean isDEFLATEFile(String p) {
		return ContentEncoding.DEFLATE.isFileType(p);
	}

	public static boolean isSnappyFile(String p) {
		return ContentEncoding.SNAPPY.isFileType(p);
	}

	public static boolean isLz4File(String p) {
		return ContentEncoding.LZ4.isFileType(p);
	}

	public static boolean isZstandardFile(String p) {
		return ContentEncoding.ZSTD.isFileType(p);
	}

	public static boolean isBZip2File(String p) {
		return ContentEncoding.BZ2.isFileType(p);
	}

	public static boolean isZFile(String p) {
		return ContentEncoding.Z.isFileType(p);
	}

	public static boolean isTGZFile(String p) {
		return ContentEncoding.TGZ.isFileType(p);
	}

	public static boolean isTarGZFile(String p) {
		return ContentEncoding.TAR_GZ.isFileType(p);
	}

	public static boolean isTarFile(String p) {
		return ContentEncoding.TAR.isFileType(p);
	}

	/**
	 * The lines of all the entries, one after the other.
	 */
	public static List<String> merge(List<List<String>> contents) {
		List<String> lines = new ArrayList<>();
		if (contents == null) {
			return lines;
		}
		for (List<String> content : contents) {
			if (content != null) {
				lines.addAll(content);
			}
		}
		return lines;
	}

	/**
	 * Reads the lines of a decompressed file in its detected charset, within the memory limits (UncompressedContentReader),
	 * then deletes the folder that the file was decompressed into. Null when it can't be read; a file over the limits is
	 * refused with MemorySizeValidator's IllegalStateException.
	 */
	public static List<String> readDecompressedFileEntryWithMultipleCharset(File file, String folder, String filePath) {
		try {
			return UncompressedContentReader.read(file.getPath());
		} catch (IOException e) {
			s_logger.error("Failed to read decompressed file of " + filePath + ": " + ExceptionUtil.getDetails(e));
			return null;
		} finally {
			FileUtils.deleteQuietly(new File(folder));
		}
	}

	/**
	 * Extracts each file entry of the 7z into the folder dest and reads its lines: one list per entry.
	 */
	public static List<List<String>> extractAndRead7ZipEntries(SevenZFile f, File dest) throws IOException {
		List<List<String>> allContents = new ArrayList<>();
		SevenZArchiveEntry entry;
		while ((entry = f.getNextEntry()) != null) {
			if (entry.isDirectory()) {
				continue;
			}
			File entryFile = entryFile(dest, entry.getName());
			writeEntry(f, entryFile, Boolean.FALSE);
			allContents.add(readDecompressedFileEntryWithMultipleCharset(entryFile, dest.getPath(), entry.getName()));
		}
		return allContents;
	}

	/**
	 * Extracts the 7z's file entries into the file dest, one after the other, as HttpUncompressUtilFile does; null when
	 * it holds no file.
	 */
	public static File extract7ZipEntries(SevenZFile f, File dest) throws IOException {
		boolean extracted = Boolean.FALSE;
		SevenZArchiveEntry entry;
		while ((entry = f.getNextEntry()) != null) {
			if (entry.isDirectory()) {
				continue;
			}
			createParentDirectory(dest.getPath());
			writeEntry(f, dest, extracted);
			extracted = Boolean.TRUE;
		}
		return extracted ? dest : null;
	}

	/**
	 * Writes the 7z's current entry to the file.
	 */
	private static void writeEntry(SevenZFile f, File file, boolean append) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file, append)) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = f.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		}
	}

	/**
	 * Extracts each file entry of the zip into the folder and reads its lines: one list per entry.
	 */
	public static List<List<String>> checkMultpleFiles(InputStream is, String filePath, String folder, byte[] buffer) throws IOException {
		List<List<String>> allContents = new ArrayList<>();
		try (ZipInputStream zis = new ZipInputStream(is)) {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					continue;
				}
				File entryFile = entryFile(new File(folder), ze.getName());
				try (FileOutputStream fos = new FileOutputStream(entryFile)) {
					int len;
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				}
				allContents.add(readDecompressedFileEntryWithMultipleCharset(entryFile, folder, filePath + "!" + ze.getName()));
			}
		}
		return allContents;
	}

	/**
	 * The file of an archive entry in the folder, its parent made.
	 */
	static File entryFile(File folder, String entryName) {
		File file = new File(folder, entryName);
		if (!file.toPath().toAbsolutePath().normalize().startsWith(folder.toPath().toAbsolutePath().normalize())) {
			throw new IllegalArgumentException("Entry is outside the target folder: " + entryName);
		}
		file.getParentFile().mkdirs();
		return file;
	}
}
