package com.renvalor.entity;

/**
 * Pairs an org id with a licensee record id and that licensee's name.
 */
public class LicenseeOrg {
	
	private int licenseeOrg;
	private int orgId;
	private String licensee_name;
	
	/**
	 * Leaves both ids at 0 and the name null, for callers that fill the object through setters.
	 */
	public LicenseeOrg() {
		
	}
	
	public LicenseeOrg(int licenseeOrg, int orgId, String licensee_name) {
		
		this.licenseeOrg = licenseeOrg;
		this.orgId = orgId;
		this.licensee_name = licensee_name;
	}

	public int getLicenseeOrg() {
		return licenseeOrg;
	}

	public void setLicenseeOrg(int licenseeOrg) {
		this.licenseeOrg = licenseeOrg;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getLicensee_name() {
		return licensee_name;
	}

	public void setLicensee_name(String licensee_name) {
		this.licensee_name = licensee_name;
	}
	

}
