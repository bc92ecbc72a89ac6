/*
 * Mutable bean for a user_org row. It says whether the user is the team's admin, the invitation
 * status and the role id. All fields start at Java defaults (0, false, null) until a setter fills
 * them.
 */
package com.renvalor.entity;

/**
 * A user's membership of a team (table user_org); the joined queries add the user's and the team's names.
 */
public class UserOrg {

	private int userOrgId;
	private int userId;
	private int orgId;
	private boolean isOrgAdmin;
	/**
	 * The invitation status stays a free string and is not checked against any fixed set.
	 */
	private String invitationStatus;
	private int roleId;
	/**
	 * email, name and orgName stay null unless a joined query fills them.
	 */
	private String email;
	private String name;
	private String orgName;
	private boolean isVerified;

	public int getUserOrgId() {
		return userOrgId;
	}

	public void setUserOrgId(int userOrgId) {
		this.userOrgId = userOrgId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public boolean isOrgAdmin() {
		return isOrgAdmin;
	}

	public void setOrgAdmin(boolean isOrgAdmin) {
		this.isOrgAdmin = isOrgAdmin;
	}

	public String getInvitationStatus() {
		return invitationStatus;
	}

	public void setInvitationStatus(String invitationStatus) {
		this.invitationStatus = invitationStatus;
	}

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public boolean isVerified() {
		return isVerified;
	}

	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}
}
