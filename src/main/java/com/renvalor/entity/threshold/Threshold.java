/*
 * Resolves a numeric limit for each monitored metric. Each constant carries a compiled default
 * from ThresholdDefaults, and value() looks up the request's ThresholdSettings through
 * ThresholdLoader, taking either the global ThresholdValues or an app's own entry.
 * getThresholdValues picks the field that matches the constant and treats Float.MIN_VALUE as "not
 * set", so a lookup falls from the app value to the global value and then to the default.
 * getTranscationResponseDetails applies the same app-then-global order to the per-transaction
 * response-time map.
 */
package com.renvalor.entity.threshold;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.ThresholdLoader;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum Threshold {
	/**
	 * Each constant's argument becomes its last-resort limit; for example GC_MAX_PAUSE_TIME takes
	 * PAUSE_TIME_LIMIT, which is 5.
	 */
	APP_CPU_PERCENTAGE(ThresholdDefaults.CPU_PERCENTAGE), APP_MEMORY_PERCENTAGE(ThresholdDefaults.MEMORY_PERCENTAGE), SYSTEM_CPU_PERCENTAGE(
			ThresholdDefaults.SYSTEM_CPU_PERCENTAGE), SYSTEM_MEMORY_PERCENTAGE(ThresholdDefaults.SYSTEM_MEMORY_PERCENTAGE), OVERALL_RESPONSE_TIME(
					ThresholdDefaults.OVERALL_RESPONSE_TIME), THREAD_CONSISTENT_CPU_PERCENTAGE(ThresholdDefaults.THREAD_CONSISTENT_CPU_PERCENTAGE), GC_MAX_PAUSE_TIME(
					ThresholdDefaults.PAUSE_TIME_LIMIT), GC_THROUGHPUT_PERCENTAGE(ThresholdDefaults.GC_THROUGHPUT_PERCENTAGE), SOCKET_THREADS_SIZE(
					ThresholdDefaults.SOCKET_THREADS_SIZE), BLOCKED_THREADS_SIZE(ThresholdDefaults.BLOCKED_THREADS_SIZE);
	private static final Logger s_logger = LogManager.getLogger(Threshold.class);

	private Threshold(float defaultValue) {
		this.defaultValue = defaultValue;
	}

	private float defaultValue;

	/**
	 * With no settings, or with a null global setting, this returns the default; otherwise it
	 * returns the global field, or the default when that field is unset.
	 */
	public float value(HttpServletRequest request) {
		ThresholdSettings settings = ThresholdLoader.settings(request);
		if (settings == null) {
			return getThresholdValues(null);
		}
		ThresholdValues globalSetting = settings.getGlobalSetting();
		return getThresholdValues(globalSetting);
	}

	/**
	 * Example for APP_CPU_PERCENTAGE: if the app's CPU value is unset and the global value is 70,
	 * the result is 70; if both are unset, it is the default of 80.
	 */
	public float value(String appName, HttpServletRequest request) {
		if (appName == null) {
			return value(request);
		}
		ThresholdSettings settings = ThresholdLoader.settings(request);
		if (settings == null) {
			return getThresholdValues(null);
		}
		ThresholdValues appSetting = settings.getAppSettings(appName);
		if (appSetting != null) {
			return getThresholdValues(appSetting, getThresholdValues(settings.getGlobalSetting()));
		}
		// For an unknown app, value(request) loads the settings again and answers from the global
		// setting.
		s_logger.info("App Settings for this " + appName + " is not configured in threshold settings");
		return value(request);
	}

	/**
	 * Returns the app's map when it has entries, otherwise the global map when that has entries,
	 * otherwise null. Missing settings also yield null, and so does any exception, including a
	 * null global setting, after it is logged.
	 */
	public static Map<String, Float> getTranscationResponseDetails(String appName, HttpServletRequest request) {
		try {
			ThresholdSettings settings = ThresholdLoader.settings(request);
			if (settings == null) {
				return null;
			}

			// When appName fails StringUtil.isValid, only the global map is consulted.
			if (!StringUtil.isValid(appName)) {

				if (settings.getGlobalSetting().getTransactionResponseTime() != null
						&& settings.getGlobalSetting().getTransactionResponseTime().size() > 0) {
					return settings.getGlobalSetting().getTransactionResponseTime();
				}

				return null;

			}

			ThresholdValues appSetting = settings.getAppSettings(appName);
			if (appSetting == null || appSetting.getTransactionResponseTime() == null
					|| appSetting.getTransactionResponseTime().size() <= 0) {

				if (settings.getGlobalSetting().getTransactionResponseTime() != null
						&& settings.getGlobalSetting().getTransactionResponseTime().size() > 0) {
					return settings.getGlobalSetting().getTransactionResponseTime();
				}
				return null;
			}
			return appSetting.getTransactionResponseTime();
		} catch (Exception e) {
			s_logger.error("Failed to get the transction response details for the app " + appName + ":"
					+ ExceptionUtil.getBriefDetails(e));
		}

		return null;
	}

	private float getThresholdValues(ThresholdValues thresholdValues) {
		return getThresholdValues(thresholdValues, defaultValue);
	}

	/**
	 * A null thresholdValues, or any exception thrown while reading the field, returns the
	 * fallback passed by the caller.
	 */
	private float getThresholdValues(ThresholdValues thresholdValues, float fallback) {
		if (thresholdValues == null) {
			return fallback;
		}
		// Float.MIN_VALUE is the smallest positive float and serves as the "not set" marker; a
		// constant with no case below keeps it and so gets the fallback.
		float value = Float.MIN_VALUE;
		try {
			switch (this) {
			case APP_CPU_PERCENTAGE:
				value = thresholdValues.getCpuPercentage();
				break;
			case APP_MEMORY_PERCENTAGE:
				value = thresholdValues.getMemoryPercentage();
				break;
			case GC_MAX_PAUSE_TIME:
				value = thresholdValues.getGcMaxPauseTime();
				break;
			case GC_THROUGHPUT_PERCENTAGE:
				value = thresholdValues.getGcThroughputPercentage();
				break;
			case THREAD_CONSISTENT_CPU_PERCENTAGE:
				value = thresholdValues.getThreadConsistentCpuPercentage();
				break;
			case SOCKET_THREADS_SIZE:
				// SOCKET_THREADS_SIZE is read from getSocketReadThreadsSize.
				value = thresholdValues.getSocketReadThreadsSize();
				break;
			case BLOCKED_THREADS_SIZE:
				value = thresholdValues.getBlockedThreadsSize();
				break;
			case SYSTEM_CPU_PERCENTAGE:
				value = thresholdValues.getSystemCpuPercentage();
				break;
			case SYSTEM_MEMORY_PERCENTAGE:
				value = thresholdValues.getSystemMemoryPercentage();
				break;
			case OVERALL_RESPONSE_TIME:
				value = thresholdValues.getOverallResponseTime();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get ThresholdValue for: " + this);
			return fallback;
		}

		// The test is exact equality, so a configured 0 is returned as a real limit.
		return (value != Float.MIN_VALUE) ? value : fallback;
	}
}
