package com.renvalor.entity;

import java.util.Date;

/**
 * Holds one mapping of an identity-provider group name to an org, with who changed it and when.
 */
public class IdpGroupMapper {

	/**
	 * The class declares no constructor, so a new instance starts with every int at 0 and the name
	 * and date null.
	 */
	private int idpGroupMapperId;
	private String idpGroupName;
	private int orgId;
	private int modifiedBy;
	private Date modifiedAt;
	
	public int getIdpGroupMapperId() {
		return idpGroupMapperId;
	}
	public void setIdpGroupMapperId(int idpGroupMapperId) {
		this.idpGroupMapperId = idpGroupMapperId;
	}
	public String getIdpGroupName() {
		return idpGroupName;
	}
	public void setIdpGroupName(String idpGroupName) {
		this.idpGroupName = idpGroupName;
	}
	public int getOrgId() {
		return orgId;
	}
	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
	public int getModifiedBy() {
		return modifiedBy;
	}
	public void setModifiedBy(int modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
	public Date getModifiedAt() {
		return modifiedAt;
	}
	/**
	 * Keeps the caller's Date object rather than a copy.
	 */
	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}


	
}
