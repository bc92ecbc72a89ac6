package com.renvalor.entity.threshold;

/**
 * The thresholds of one app, an entry of "appsSetting" in threshold-settings.json: {"app": ..., "threshold": {...}}.
 */
public class AppThreshold {
	/**
	 * app is the name of the app this entry configures.
	 */
	private String app;
	/**
	 * Null when the entry has no "threshold" object.
	 */
	private ThresholdValues threshold;

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public ThresholdValues getThreshold() {
		return threshold;
	}

	public void setThreshold(ThresholdValues threshold) {
		this.threshold = threshold;
	}
}
