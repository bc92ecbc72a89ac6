package com.renvalor.ycrash.yccodec.entity;

/**
 * This class holds the keystore configuration used for decryption of AES encrypted system properties
 */
public class Codecsystemproperties {

	/**
	 * Values are stored as given with no validation, so the path, password and alias may be null
	 * or empty.
	 */
	private boolean isConfigurationEnabled;
	private String keyStorePath;
	private String storePassword;
	private String storeAlias;

	/** 
	 * Constructor to initialize the properties for keystore configuration.
	 * 
	 * @param isConfigurationEnabled - To check if keystore configuration is enabled.
	 * @param keyStorePath - Path to Keystore file.
	 * @param storePassword - Password to keystore.
	 * @param storeAlias - Alias name for key in keystore.
	 */
	public Codecsystemproperties(boolean isConfigurationEnabled, String keyStorePath, String storePassword,
			String storeAlias) {
		this.isConfigurationEnabled = isConfigurationEnabled;
		this.keyStorePath = keyStorePath;
		this.storePassword = storePassword;
		this.storeAlias = storeAlias;
	}

	/**
	 * SystemPropertyDecrypter reads the keystore only when this returns true.
	 */
	public boolean isConfigurationEnabled() {
		return isConfigurationEnabled;
	}

	public void setConfigurationEnabled(boolean isConfigurationEnabled) {
		this.isConfigurationEnabled = isConfigurationEnabled;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getStorePassword() {
		return storePassword;
	}

	public void setStorePassword(String storePassword) {
		this.storePassword = storePassword;
	}

	public String getStoreAlias() {
		return storeAlias;
	}

	public void setStoreAlias(String storeAlias) {
		this.storeAlias = storeAlias;
	}
}
