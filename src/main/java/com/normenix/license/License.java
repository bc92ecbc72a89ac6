package com.normenix.license;

import com.renvalor.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A licence file: Java properties, e.g. LICENSEE, EXPIRATION (yyyy-MM-dd, or "never"), FEATURE_1 and SIGNATURE, the hex
 * DSA signature of every other field as format() writes them.
 */
public class License {

	public static final String DEFAULT_LICENSE_FILE = "license.lic";
	public static final String EXPIRATION = "EXPIRATION";
	public static final String SIGNATURE = "SIGNATURE";

	private final Properties fields;

	private License(Properties fields) {
		this.fields = fields;
	}

	/**
	 * Loads license.lic from the upload directory.
	 */
	public static License loadLicense() throws LicenseNotFoundException {
		String uploadDir = FileUtil.getUploadDir();
		// With no upload directory the bare file name resolves against the working directory.
		return loadLicense((uploadDir != null) ? uploadDir + File.separator + DEFAULT_LICENSE_FILE : DEFAULT_LICENSE_FILE);
	}

	public static License loadLicense(String licenseFilePath) throws LicenseNotFoundException {
		File file = new File(licenseFilePath);
		// isFile is false both for a missing path and for a directory, so either case reports as
		// not found.
		if (!file.isFile()) {
			throw new LicenseNotFoundException("No license file at " + file.getAbsolutePath());
		}
		// Any read or parse failure is rethrown as LicenseNotFoundException, so callers handle one
		// checked type.
		try (InputStream is = new FileInputStream(file)) {
			Properties fields = new Properties();
			fields.load(is);
			return new License(fields);
		} catch (Exception e) {
			throw new LicenseNotFoundException("Unreadable license file " + file.getAbsolutePath() + ": " + e);
		}
	}

	public String getSignature() {
		return fields.getProperty(SIGNATURE);
	}

	public String getExpiration() {
		return fields.getProperty(EXPIRATION);
	}

	/**
	 * Returns null when the licence has no field of that name.
	 */
	public String getFeature(String name) {
		return fields.getProperty(name);
	}

	/**
	 * The signed text: each field but the signature as "name=value", one a line, in name order.
	 */
	public String format() {
		StringBuilder text = new StringBuilder();
		// TreeSet fixes the name order because Properties iterates in hash order, and the
		// signature only matches text rebuilt in the order it was signed.
		for (String name : new TreeSet<>(fields.stringPropertyNames())) {
			if (!SIGNATURE.equals(name)) {
				text.append(name).append('=').append(fields.getProperty(name)).append('\n');
			}
		}
		return text.toString();
	}
}
