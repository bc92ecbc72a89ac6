package com.renvalor.entity;

/**
 * Holds an organization's id, name, creator, storage bucket name, linked UserOrg and flags for
 * licensee and identity-provider-group status.
 */
public class Org {
	
	private int orgId;
	private String orgName;
	private int createdBy;
	private UserOrg userOrg;	
	private String bucketName;
	/**
	 * No constructor sets this flag, so it stays false until setLicenseeOrg is called.
	 */
	private boolean isLicenseeOrg;
	private int ycAnalysisLimitId;
	private boolean isIdpGroup;

	
	public Org() {
		
	}
	
	/**
	 * Sets every field except isLicenseeOrg, which keeps its default of false.
	 */
	public Org(int orgId, String orgName, int createdBy, UserOrg userOrg, String bucketName, int ycAnalysisLimitId, boolean isIdpGroup) {
		
		this.orgId = orgId;
		this.orgName = orgName;
		this.userOrg = userOrg;
		this.bucketName = bucketName;
		this.createdBy = createdBy;
		this.ycAnalysisLimitId = ycAnalysisLimitId;
		this.isIdpGroup = isIdpGroup;
	}
	
	/**
	 * Leaves createdBy and ycAnalysisLimitId at 0, userOrg and bucketName null and both flags
	 * false.
	 */
	public Org(int orgId, String orgName) {
		
		this.orgId = orgId;
		this.orgName = orgName;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public UserOrg getUserOrg() {
		return userOrg;
	}

	public void setUserOrg(UserOrg userOrg) {
		this.userOrg = userOrg;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public int getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(int createdBy) {
		this.createdBy = createdBy;
	}

	public boolean isLicenseeOrg() {
		return isLicenseeOrg;
	}

	/**
	 * The setter is named after the property, so it writes isLicenseeOrg even though the field
	 * name repeats the "is" prefix; setIdpGroup works the same way.
	 */
	public void setLicenseeOrg(boolean isLicenseeOrg) {
		this.isLicenseeOrg = isLicenseeOrg;
	}

	public int getYcAnalysisLimitId() {
		return ycAnalysisLimitId;
	}

	public void setYcAnalysisLimitId(int ycAnalysisLimitId) {
		this.ycAnalysisLimitId = ycAnalysisLimitId;
	}

	public boolean isIdpGroup() {
		return isIdpGroup;
	}

	public void setIdpGroup(boolean isIdpGroup) {
		this.isIdpGroup = isIdpGroup;
	}


}
