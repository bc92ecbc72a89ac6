/*
 * Declares the persistence operations for user-to-org membership records. Selects return either
 * UserOrg rows or joined Org data, single-result lookups return one object, updates and counts
 * return an int, and deletes are scoped to everything, a user, an org, or a user-org pair.
 * UserOrgDAOFactory returns an implementation of it chosen by database type.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;

import java.util.List;

public interface UserOrgDAO {
	void insert(UserOrg userOrg);
	/**
	 * Inserts a membership from loose values; invitationStatus is a free-form String and createdBy
	 * an int id.
	 */
	void insert(int userId, int orgId, boolean isAdmin, String invitationStatus, int createdBy);
	
	List<UserOrg> selectByUserId(int userId);
	List<Org> selectJoinedDataByUserId(int userId);
	//Select Latest JOIN DATA BY USERID
	Org selectJoinedLatestDataByUserId(int userId);
	Org selectJoinedDataByAPIKey(String apiKey);
	Org selectJoinedDataByAPIKeyAndOrgId(String apiKey, int orgId);
	List<UserOrg> selectByOrgId(int orgId);
	List<UserOrg> selectAll();

	List<UserOrg> selectJoinedDataByUser(int userId);
	List<UserOrg> selectJoinedDataByUserEmail(int orgId, String userEmail);
	List<UserOrg> selectJoinedDataByOrgId(int orgId);
	List<UserOrg> selectJoinedDataByUserOrgId(int userId, int orgId);

	List<Org> selectJoinedDataByUserOrg(int userId);
	/**
	 * The no-argument overload returns UserOrg rows, while the int overload above returns Org.
	 */
	List<UserOrg> selectJoinedDataByUserOrg();
	Org selectJoinedDataByUserIdOrgId(int userId, int orgId);
	List<UserOrg> selectJoinedDataByAdminUser(int orgId, int userId);

	List<Integer> selectAllOrgIdsWhereUserNotMatch(int userId);
	List<Integer> selectAllSuperAdminFromTeam(int orgId,int teamId);
	List<Integer> selectAllOrgIdsWhereUserNotSuperAdmin(int userId, int orgId);
	int findTotalAdminCountByUser(int userId, int orgId);
	UserOrg selectByUserIdOrgId(int userId, int orgId);
	UserOrg selectByUserRole(int userId, int role);
	UserOrg selectByAdminForSpecificOrg(int userId, int adminId, int orgId); 
	
	int updateAdminByUserId(int userId, boolean isAdmin, int orgId, int updatedBy);
	int updateOrgIdByUserId(int orgId, int userId);
	int updateInvitationStatusByUserId(String invitationStatus, int userId);
	int updateInvitationStatusByUserIdOrgId(String invitationStatus, int userId, int orgId);
	
	int updateRole(int role, int orgId);
	int updateRoleInAllTeams(int role, int orgId);

	void delete();
	void deleteByUserIdOrgId(int userId, int orgId);
	void deleteByOrgId(int orgId);
	void deleteByUserId(int userId);
	List<Org> selectAllJoinedDataByUserId(int userId);

	List<Org> selectOrgDataByUserAndRole(int orgId);

	List<Org> selectIdpOrgDataByUserAndRole(int idpConfigId, int role);
	/**
	 * Shares its name with the one-int selectOrgDataByUserAndRole; overload resolution picks by
	 * argument count.
	 */
	List<Org> selectOrgDataByUserAndRole(int idpConfigId, int role);
	
	List<Org> selectOrgDataByUserIdOnDashboard(int orgId);

	List<Org> selectAllJoinedDataByOrgName(String orgName);
	List<UserOrg> selectAllByCreatedByAndInvitationStatus(int createdBy);
	List<UserOrg> selectAllByOrgIdAndInvitationStatus(int orgId);
	
	int getTotalUsersByRole(int orgId, int role);
	List<Org> selectIdpOrgDataByUser(int userId);
	boolean hasSentInvitation(int createdBy);

}
