package com.renvalor.ycrash.json;

import com.google.gson.Gson;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads a settings file as text, trying local storage first and then remote, and can map it to a
 * class with Gson.
 */
public class LoadJsonFile {
    private static final Logger s_logger = LogManager.getLogger(LoadJsonFile.class);

    /*
    * This method loads the settings file either from local storage or remote storage and returns it as an object.
    * It first calls `loadLocalRemoteStorage(final String settingsFileName)` method
    * which has a strategy of reading a settings file from local storage if available else from remote storage.
    * */
    @SuppressWarnings("unchecked")
    public static <T> T loadSettings(final String settingsFileName, Class<T> clazz) {
        // Returns null when the text is missing or blank, or on any read or parse error. Callers
        // must handle null.
        T settings = null;
        try {
            String jsonStr = loadLocalRemoteStorage(settingsFileName);
            if (!StringUtil.isValid(jsonStr)) {
                return null;
            }
            s_logger.info("Found " + settingsFileName + " file...");
            // Gson maps JSON fields to class fields by name. JSON fields with no matching class
            // field are ignored.
            settings = (T) new Gson().fromJson(jsonStr, clazz);
        } catch(Exception e) {
            s_logger.error("Failed to read " + settingsFileName + " file - " + ExceptionUtil.getBriefDetails(e));
        }
        return settings;
    }
    /*
     * This method loads the Properties file either from local storage or remote storage, it first calls the
     * local storage method `loadFromLocalStorage(final String settingsFileName)`, if failed it tries to read
     * from remote storage by calling `loadFromRemoteStorage(final String settingsFileName)` method
     * */
    public static String loadLocalRemoteStorage(final String settingsFileName) {
        s_logger.info("Trying to read " + settingsFileName + " from local storage..." );
        // Local storage wins. Remote storage is tried only when the local read returns null, not
        // when it returns an empty string.
        String jsonStr = loadFromLocalStorage(settingsFileName);
        if (jsonStr == null) {
            s_logger.info("Trying to read " + settingsFileName + " from remote storage..." );
            jsonStr = loadFromRemoteStorage(settingsFileName);
            if (jsonStr == null) {
                // returning null when no properties file is found
                s_logger.info("Failed to read " + settingsFileName +" in remote storage..." );
                return null;
            }
        }
        return jsonStr;
    }

    /*
     * This method loads the settings file from local storage by calling `loadPropertiesBF(final String propertiesFilePath)`
     * method of `FileUtil` class and returns a String of the properties file content
     * */
    public static String loadFromLocalStorage(final String settingsFileName) {
        return FileUtil.loadPropertiesBF(settingsFileName);
    }

    /*
     * This method loads the settings file from remote storage and returns a String of the properties file content
     * */
    public static String loadFromRemoteStorage(final String settingsFileName) {
        try {
            // When no remote storage is configured, this returns null without logging an error.
            if(!StorageConfigurations.isStorageConfigured()){
                return null;
            }

            StorageReader reader = StorageUtil.getReader();
            // Checking existence first means a missing object logs an error and returns null
            // instead of going through the exception path.
            if(!reader.doesObjectExist(StorageConfigurations.bucketName(), settingsFileName)) {
                s_logger.error(settingsFileName + " does not exist in remote storage");
                return null;
            }
            InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), settingsFileName);
            // The stream passes through decryptingConfigurationFile, keyed by file name, before
            // being read as UTF-8.
            iStream = FileUtil.decryptingConfigurationFile(settingsFileName, iStream);
            return IOUtils.toString(iStream, StandardCharsets.UTF_8);
        } catch(Exception ex) {
            // Any remote failure is logged at info level and turned into null, so the caller sees
            // it as "not found".
            s_logger.info("Failed to read " + settingsFileName + " from remote storage."+ ExceptionUtil.getDetails(ex));
            return null;
        }
    }
}
