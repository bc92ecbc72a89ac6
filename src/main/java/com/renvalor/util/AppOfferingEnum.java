package com.renvalor.util;

import com.normenix.license.LicenseManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The edition that runs. Only a licence that is found and valid gives another edition than FREE: the first field of its
 * FEATURE_1 names it (e.g. "ENTERPRISE, IC=5, AC=10").
 */
public enum AppOfferingEnum {
	FREE, ENTERPRISE, ENTERPRISE_HOSTED, YC_CLOUD;

	private static final Logger s_logger = LogManager.getLogger(AppOfferingEnum.class);

	public static final String FEATURE_1 = "FEATURE_1";
	public static final String LICENSEE = "LICENSEE";

	/**
	 * Found at each call, so a licence that expires while the program runs ends its edition.
	 */
	public static AppOfferingEnum getOffering() {
		try {
			LicenseManager manager = LicenseManager.getInstance();
			if (!manager.isLicenseFileFound() || !manager.isValid()) {
				return FREE;
			}
			String feature = manager.getFeature(FEATURE_1);
			// "ENTERPRISE, IC=5, AC=10" gives "ENTERPRISE". A missing feature gives "", which
			// matches nothing and ends in FREE.
			String edition = StringUtil.isValid(feature) ? feature.split(",")[0].trim() : "";
			for (AppOfferingEnum offering : values()) {
				// The match is case-sensitive: "enterprise" is not found and yields FREE.
				if (offering != FREE && offering.name().equals(edition)) {
					return offering;
				}
			}
		} catch (Exception e) {
			// Any failure reading the licence also gives FREE.
			s_logger.error("Failed to read the licence: " + ExceptionUtil.getDetails(e));
		}
		return FREE;
	}

	public static boolean isFree() {
		return getOffering() == FREE;
	}

	public static boolean isEnterprise() {
		return getOffering() == ENTERPRISE;
	}

	public static boolean isEnterpriseHosted() {
		return getOffering() == ENTERPRISE_HOSTED;
	}

	public static boolean isYCCloud() {
		return getOffering() == YC_CLOUD;
	}

	public static String getLicenseeName() {
		return isFree() ? null : LicenseManager.getInstance().getFeature(LICENSEE);
	}

	/**
	 * The API key is shown to the users of the free edition.
	 */
	public static boolean displayAPIKeyInPE(HttpServletRequest request) {
		// Depends only on the edition; the request is not read.
		return isFree();
	}
}
