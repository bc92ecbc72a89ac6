/*
 * Defines three role levels and a lookup that matches their names without regard to letter case.
 */
package com.renvalor.framework.entity;

public enum RoleEnum {
    MEMBER,
    ADMIN,
    SUPER_ADMIN;

    /**
     * Returns null for null or unmatched input rather than throwing as valueOf does; for example,
     * "admin" gives ADMIN.
     */
    public static RoleEnum lineantValueOf(String role) {
        if (role == null) {
            return null;
        }
        if (role.equalsIgnoreCase(MEMBER.toString())) {
            return MEMBER;
        } else if (role.equalsIgnoreCase(ADMIN.toString())) {
            return ADMIN;
        } else if (role.equalsIgnoreCase(SUPER_ADMIN.toString())) {
            return SUPER_ADMIN;
        }
        return null;
    }
}
