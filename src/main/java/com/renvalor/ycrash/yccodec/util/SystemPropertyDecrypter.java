package com.renvalor.ycrash.yccodec.util;

import com.renvalor.util.AESUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.yccodec.entity.Codecsystemproperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains code for decrypting system properties if configured. 
 *
 */
public class SystemPropertyDecrypter {

	//Log4j logger
	private static final Logger s_logger = LogManager.getLogger(SystemPropertyDecrypter.class);

	/** 
     * Method to decrypt encrypted system property from command line.
     * Fetches AES password from Keystore and uses it to decrypt system property.
     * 
     * @param property - The property which has to be decrypted.
     * @return The decrypted value of that property.
     *  
     */
	public static String decryptSystemProperty(String property) {
		
        // Every path that does not decrypt falls back to the raw property value: blank name, unset
        // value, configuration disabled, blank keystore password, blank decryption result, or
        // exception.
        try {
    		if(StringUtil.isValid(property)) {
            	String propertyValue = System.getProperty(property);

            	if(StringUtil.isValid(propertyValue)) {

            		//Check if CodecSystemProperties keystore configuration is enabled
            		Codecsystemproperties codecSystemPropertiesEnabled = FileUtil.isCodecSystemPropertiesEnabled();
            		// Decryption is attempted only when the keystore configuration is enabled.
            		// Otherwise the value is used as given.
            		if(codecSystemPropertiesEnabled.isConfigurationEnabled()) {
                		//Get AES Password from keystore to decrypt
                		String passwordFromKeyStore = AESUtil.getPasswordFromKeyStore(codecSystemPropertiesEnabled.getKeyStorePath(),
                				codecSystemPropertiesEnabled.getStorePassword(), codecSystemPropertiesEnabled.getStoreAlias());

                		//Decrypt the given message
                		if(StringUtil.isValid(passwordFromKeyStore)) {
                			
                			//performing decryption
                			String decryptedProperty = AESUtil.decrypt(propertyValue, passwordFromKeyStore);

                			//returning decrypted message
                        	return StringUtil.isValid(decryptedProperty)? decryptedProperty:  propertyValue;
                		}

                		// Reached when the keystore yields a blank password.
                		s_logger.info("Returning the original encrypted value...");
                		//Returning encrypted value if unable to read password from keystore
                		return propertyValue;

            		}

            	}
            }

        } catch (Exception e) {
        	//Error thrown while trying to read password from keystore
        	s_logger.error("Failed to decrypt the system property - " + property + ", due to " + ExceptionUtil.getBriefDetails(e));
        }
        //Returning original value if decryption fails or not required
        String propertyValue = System.getProperty(property);
		// Reads the property again so the fallback is exactly the value set for the JVM.
		return propertyValue;
	}
}
