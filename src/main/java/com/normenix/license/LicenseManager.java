/*
 * Abstract licence manager with one shared, lazily created instance: the first getInstance() call
 * builds a LicenseManagerImpl and every later call returns it, while synchronization stops
 * concurrent first calls from building two.
 */
package com.normenix.license;

import java.security.GeneralSecurityException;

public abstract class LicenseManager {

	private static LicenseManager s_instance;

	/**
	 * The licence manager of the licence in its default place.
	 */
	public static synchronized LicenseManager getInstance() {
		if (s_instance == null) {
			s_instance = new LicenseManagerImpl();
		}
		return s_instance;
	}

	public abstract boolean isLicenseFileFound();

	public abstract boolean isValid() throws GeneralSecurityException;

	public abstract int daysLeft();

	public abstract String getFeature(String name);
}
