/*
 * Mutable bean that pairs a role id with the role's name.
 */
package com.renvalor.entity;

public class Role {

	private int roleId;
	private String role;

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
