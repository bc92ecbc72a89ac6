/*
 * Holds one global ThresholdValues and a list of per-app AppThreshold entries, which Threshold
 * reads when resolving limits. Apps are matched by name, ignoring case, and the first match wins.
 * The list is created lazily on the first add. equals and hashCode compare both fields.
 */
package com.renvalor.entity.threshold;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThresholdSettings {
	private static final Logger s_logger = LogManager.getLogger(ThresholdSettings.class);
	private ThresholdValues globalSetting;
	private List<AppThreshold> appsSetting;

	/**
	 * Duplicate app names are accepted, but getAppSettings returns only the earliest matching
	 * entry.
	 */
	public void addAppThreshold(AppThreshold appSetting) {
		if (appsSetting == null) {
			appsSetting = new ArrayList<>();
		}
		appsSetting.add(appSetting);
	}

	/**
	 * Entries whose name fails StringUtil.isValid are skipped. A null appName matches nothing and
	 * returns null. Example: with entries "Billing" then "billing", a lookup of "BILLING" returns
	 * the first one. If a matching entry's threshold is null, findFirst throws; that is caught,
	 * logged, and null is returned.
	 */
	public ThresholdValues getAppSettings(String appName) {
		try {
			if (appsSetting == null || appsSetting.size() == 0) {
				return null;
			}
			return appsSetting.stream().filter(appThreshold -> StringUtil.isValid(appThreshold.getApp()))
					.filter(appThreshold -> appThreshold.getApp().equalsIgnoreCase(appName))
					.map(AppThreshold::getThreshold).findFirst().orElse(null);
		} catch (Exception e) {
			s_logger.error("Failed to get App settings for: " + appName + ", Exception: "
					+ ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}

	public ThresholdValues getGlobalSetting() {
		return globalSetting;
	}

	public void setGlobalSetting(ThresholdValues globalSetting) {
		this.globalSetting = globalSetting;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes to it alter this object.
	 */
	public List<AppThreshold> getAppsSetting() {
		return appsSetting;
	}

	public void setAppsSetting(List<AppThreshold> appsSetting) {
		this.appsSetting = appsSetting;
	}

	/**
	 * Uses the same two fields as equals, so equal objects always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appsSetting == null) ? 0 : appsSetting.hashCode());
		result = prime * result + ((globalSetting == null) ? 0 : globalSetting.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ThresholdSettings other = (ThresholdSettings) obj;
		// Each field is compared null-safely, and List.equals makes the order of app entries
		// matter.
		if (appsSetting == null) {
			if (other.appsSetting != null)
				return false;
		} else if (!appsSetting.equals(other.appsSetting))
			return false;
		if (globalSetting == null) {
			if (other.globalSetting != null)
				return false;
		} else if (!globalSetting.equals(other.globalSetting))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ThresholdSettings [globalSetting=" + globalSetting + ", appsSetting=" + appsSetting + "]";
	}

}
