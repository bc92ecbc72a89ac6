/*
 * Checked exception that License.loadLicense throws when the licence file is missing or
 * unreadable.
 */
package com.normenix.license;

public class LicenseNotFoundException extends Exception {

	public LicenseNotFoundException(String message) {
		super(message);
	}
}
