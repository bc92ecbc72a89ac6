/*
 * Declares insert, lookup and delete operations for records that link an organization id to a
 * licensee name.
 */
package com.renvalor.framework.connector;

import com.renvalor.entity.LicenseeOrg;

public interface LicenseeOrgDAO {
	public int insert(LicenseeOrg licenseeOrg);

	public int insert(int orgId, String licenseeName);

	public LicenseeOrg selectByOrgId(int orgId);

	public LicenseeOrg selectByLicenseeName(String licenseeName);

	public void deleteByOrgId(int orgId);

	public void delete();
}
