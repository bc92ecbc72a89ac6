/*
 * Holds one blocked domain name, filled from a black_list row by BlockListDAO.map.
 */
package com.renvalor.common.entity;

public class BlockListData {
	private String badDomainName;

	public String getBadDomainName() {
		return badDomainName;
	}

	public void setBadDomainName(String badDomainName) {
		this.badDomainName = badDomainName;
	}
	
	
}
