package com.renvalor.entity;

/**
 * The plan of a user in one product (user.user_type, ft_user_type, hh_user_type, yc_user_type).
 */
public enum UserType {
	BASIC;

	/**
	 * Trims and ignores case, so " basic " gives BASIC. Null or no match gives null instead of
	 * throwing.
	 */
	public static UserType lineantValueOf(String userType) {
		if (userType == null) {
			return null;
		}
		for (UserType type : values()) {
			if (type.toString().equalsIgnoreCase(userType.trim())) {
				return type;
			}
		}
		return null;
	}
}
