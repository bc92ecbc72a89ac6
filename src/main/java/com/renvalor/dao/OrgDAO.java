/*
 * Declares the org data operations that OrgDAOFactory returns an implementation of: lookups by id,
 * name and creator, caller-supplied queries, renames, deletes, and mapping a list of names to ids.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;

import java.util.List;

public interface OrgDAO {

	int insert(Org org);

	int insert(String orgName, int ycAnalysisLimitId, boolean isIdpGroup, int createdBy);

	Org selectByOrgId(int orgId);

	Org selectByOrgName(String orgName);

	String selectLatestOrgName(String latestOrgName);

	Org selectByCreatedBy(String createdByQuery);

	List<Org> selectByCreatedBy(int createdBy);

	List<Org> selectSSOTeamByCreatedBy(int createdBy, boolean isIdpGroup);

	List<Org> selectAll();

	int updateOrgNameByOrgId(String orgName, int orgId);

	void deleteByOrgId(int orgId);

	void delete();

	List<Integer> listByOrgIds(List<String> orgs);

	int selectOrgIdByName(String orgName);



}
