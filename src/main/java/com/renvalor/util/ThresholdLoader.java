/*
 * Builds ThresholdSettings for a request from one of three sources. On dashboard or receiver cloud
 * instances it assembles them from YCThreshold rows fetched through CacheYCThreshold. Elsewhere it
 * prefers a ThresholdSettings object stored under the request attribute "threshold" and falls back
 * to threshold-settings.json, which is read once and kept in static fields shared by every caller.
 * Any exception during loading is logged and replaced by an empty ThresholdSettings rather than
 * null; isDeviceGenericErrorEnabled reads a single flag from the JSON global setting or, for a
 * given org, from the database.
 */
package com.renvalor.util;

import com.google.gson.Gson;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.AppThreshold;
import com.renvalor.entity.threshold.ThresholdSettings;
import com.renvalor.entity.threshold.ThresholdValues;
import com.renvalor.framework.cache.CacheYCThreshold;
import com.renvalor.ycrash.json.LoadJsonFile;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThresholdLoader {

	private static final Logger s_logger = LogManager.getLogger(ThresholdLoader.class);
	/**
	 * Request attribute name checked for caller-supplied settings.
	 */
	private static final String THRESHOLD = "threshold";

	public static ThresholdSettings settings(HttpServletRequest request) {
		return loadThresholdSettings(request);
	}

	private static ThresholdSettings loadThresholdSettings(HttpServletRequest request) {
		try {
			// The cloud check runs first, so on those instances a "threshold" request attribute is
			// never consulted.
			if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())
				return loadThresholdSettingsFromDB(request);

			// Settings attached to the request take precedence over the JSON file
			ThresholdSettings threshold = (ThresholdSettings) request.getAttribute(ThresholdLoader.THRESHOLD);
			if (threshold != null)
				return threshold;
			return loadThresholdSettingsFromJSON();

		} catch (Exception e) {
			s_logger.info("Failed to load threshold settings: " + ExceptionUtil.getBriefDetails(e));
			// Reached when any source throws, including a number parse failure in a database row,
			// so callers then see default values.
			return new ThresholdSettings();
		}
	}

	/**
	 * Set to true in the finally block even when loading fails, so a failed read is not retried
	 * and later calls keep returning the same null s_thresholdSettings.
	 */
	public static Boolean isIntComplete = Boolean.FALSE;
	public static ThresholdSettings s_thresholdSettings;

	public static final String THRESHOLD_SETTINGS_LOCATION = "threshold-settings.json";

	public static ThresholdSettings loadThresholdSettingsFromJSON() {

		if(isIntComplete){
			return s_thresholdSettings;
		}

		try {
			s_thresholdSettings = LoadJsonFile.loadSettings(THRESHOLD_SETTINGS_LOCATION, ThresholdSettings.class);
		} catch (Exception e) {
			s_logger.error("Failed in loadThresholdSettingsFromJSON :" + ExceptionUtil.getBriefDetails(e));
		} finally {
			isIntComplete = Boolean.TRUE;
		}
		return s_thresholdSettings;
	}
	
	/**
	 * With no org the flag comes from the JSON global setting, yielding false when the settings or
	 * their global values are absent; with an org it is looked up by org id through
	 * YCThresholdDAO.
	 */
	public static Boolean isDeviceGenericErrorEnabled(Org org, HttpServletRequest request){
		if(org == null) {
			ThresholdSettings jsonSettings = loadThresholdSettingsFromJSON();
			ThresholdValues values = jsonSettings != null ? jsonSettings.getGlobalSetting() : null;
			return values != null ? values.isDeviceGenericError() : false; 
		}
		return new YCThresholdDAO().selectGenericErrorByOrgId(org.getOrgId());
	}

	/**
	 * Each row without a valid app name becomes the global setting, and each later such row
	 * replaces the earlier one. Its seven limits are parsed unconditionally, so one missing or
	 * non-numeric value throws and loadThresholdSettings returns empty settings for every row. App
	 * rows parse only the limits that pass StringUtil.isValid and leave the rest at
	 * ThresholdValues defaults. For example, an app row with cpu "80" and a blank disk limit gets
	 * cpuPercentage 80.0 and the default disk value.
	 */
	private static ThresholdSettings loadThresholdSettingsFromDB(HttpServletRequest request) {

		s_logger.info("load the threshold settings for ycrash cloud");
		ThresholdSettings thresholdSettings = new ThresholdSettings();
		List<YCThreshold> values = CacheYCThreshold.getThresholdSettings(request);
		ThresholdValues globalThresholdValues;
		List<AppThreshold> appSettings = new ArrayList<>();
		AppThreshold appThreshold;
		ThresholdValues appThresholdValues;
		for (YCThreshold ycThreshold : values) {
			String appName = ycThreshold.getAppName();
			if (!StringUtil.isValid(appName)) {
				globalThresholdValues = new ThresholdValues();
				globalThresholdValues.setCpuPercentage(Float.parseFloat(ycThreshold.getCpuPercentageLimit()));
				globalThresholdValues.setDiskPercentage(Float.parseFloat(ycThreshold.getDiskPercentageLimit()));
				globalThresholdValues.setGcMaxPauseTime(Float.parseFloat(ycThreshold.getGcPauseTimeLimit()));
				globalThresholdValues.setGcThroughputPercentage(Float.parseFloat(ycThreshold.getGcThroughputLimit()));
				globalThresholdValues.setMemoryPercentage(Float.parseFloat(ycThreshold.getMemoryPercentageLimit()));
				globalThresholdValues.setThreadConsistentCpuPercentage(Float.parseFloat(ycThreshold.getThreadCpuPercentage()));
				globalThresholdValues.setSocketReadThreadsSize(Float.parseFloat(ycThreshold.getSocketThreadsSize()));
				thresholdSettings.setGlobalSetting(globalThresholdValues);
				s_logger.info("load the threshold global settings for ycrash cloud");
				continue;
			}

			appThreshold = new AppThreshold();
			appThresholdValues = new ThresholdValues();

			if (StringUtil.isValid(ycThreshold.getCpuPercentageLimit()))
				appThresholdValues.setCpuPercentage(Float.parseFloat(ycThreshold.getCpuPercentageLimit()));

			if (StringUtil.isValid(ycThreshold.getDiskPercentageLimit()))
				appThresholdValues.setDiskPercentage(Float.parseFloat(ycThreshold.getDiskPercentageLimit()));

			if (StringUtil.isValid(ycThreshold.getGcPauseTimeLimit()))
				appThresholdValues.setGcMaxPauseTime(Float.parseFloat(ycThreshold.getGcPauseTimeLimit()));

			if (StringUtil.isValid(ycThreshold.getGcThroughputLimit()))
				appThresholdValues.setGcThroughputPercentage(Float.parseFloat(ycThreshold.getGcThroughputLimit()));

			if (StringUtil.isValid(ycThreshold.getMemoryPercentageLimit()))
				appThresholdValues.setMemoryPercentage(Float.parseFloat(ycThreshold.getMemoryPercentageLimit()));

			if (StringUtil.isValid(ycThreshold.getThreadCpuPercentage()))
				appThresholdValues.setThreadConsistentCpuPercentage(Float.parseFloat(ycThreshold.getThreadCpuPercentage()));
			
			if (StringUtil.isValid(ycThreshold.getSocketThreadsSize()))
				appThresholdValues.setSocketReadThreadsSize(Float.parseFloat(ycThreshold.getSocketThreadsSize()));
			
			appThreshold.setApp(appName);
			appThreshold.setThreshold(appThresholdValues);
			appSettings.add(appThreshold);
			s_logger.info("load the threshold app level settings for ycrash cloud");

		}
		// The app list is set even when no app rows exist, leaving it empty rather than null.
		thresholdSettings.setAppsSetting(appSettings);

		return thresholdSettings;
	}

	@SuppressWarnings("unused")
	private static String loadFromRemoteStorage() {
		try {

			if (!StorageConfigurations.isStorageConfigured()) {
				s_logger.info("threshold-settings.json will not be read from remote storage. Since no storage configuration is present.");
				return null;
			}
			StorageReader reader = StorageUtil.getReader();
			InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), THRESHOLD_SETTINGS_LOCATION);
			return IOUtils.toString(iStream, StandardCharsets.UTF_8);
		} catch (Exception e) {
			s_logger.info("Failed to read threshold-settings.json from remote storage.");
		}
		return null;
	}

	/**
	 * Returns null when Gson rejects the JSON, after logging the full exception details.
	 */
	public static ThresholdSettings parse(String json) {
		try {
			return new Gson().fromJson(json, ThresholdSettings.class);
		} catch (Exception e) {
			s_logger.error("Failed to parse ThresholdSettings: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	@SuppressWarnings("unused")
	private static String loadFromLocalStorage() {
		return FileUtil.loadPropertiesBF(THRESHOLD_SETTINGS_LOCATION);
	}

	/**
	 * Runs the full load, including its JSON caching side effect, and then always returns null.
	 */
	public static ThresholdSettings reset(HttpServletRequest request) {
		ThresholdSettings threshold = loadThresholdSettings(request);
		threshold = null;
		return threshold;
	}

	public static ThresholdSettings init(HttpServletRequest request) {
		return loadThresholdSettings(request);
	}

}
