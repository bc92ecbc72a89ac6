package com.renvalor.util;

import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.dao.YCAnalysisLimitDAO;
import com.renvalor.dao.YCAnalysisLimitDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.entity.YCAnalysisLimit;
import com.renvalor.framework.entity.RoleEnum;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The role of this instance in yCrash cloud and the Org (team) that the user's session works in.
 */
public class CloudUtil {

	/**
	 * -DinstanceType=dashboard or -DinstanceType=receiver: the role of this instance in yCrash cloud. It only chooses
	 * where the thresholds are read from (ycc_threshold); it doesn't change the edition, which comes from the licence.
	 */
	public static final String INSTANCE_TYPE = "instanceType";
	public static final String DASHBOARD = "dashboard";
	public static final String RECEIVER = "receiver";

	/**
	 * The session attribute that holds the Org.
	 */
	public static final String ORG = "org";

	public static boolean isDashboardInstance() {
		return DASHBOARD.equalsIgnoreCase(System.getProperty(INSTANCE_TYPE));
	}

	public static boolean isReceiverInstance() {
		return RECEIVER.equalsIgnoreCase(System.getProperty(INSTANCE_TYPE));
	}

	/**
	 * The Org held by the session, null when there is no session or no Org in it.
	 */
	public static Org getOrg(HttpServletRequest request) {
		// False, so a lookup never creates a session.
		HttpSession session = request.getSession(Boolean.FALSE);
		return session == null ? null : (Org) session.getAttribute(ORG);
	}

	/**
	 * A new analysis limit row gives no limit: the count that the licence features give when none is set.
	 */
	private static final int NO_LIMIT = -1;

	/**
	 * Creates a team (org) of the user with the user as its admin, tied to the user's analysis limit (made when the
	 * user has none); without a name it is named after the user's e-mail id. Returns the new org id.
	 */
	public static int createTeam(User user, String teamName, HttpServletRequest request) {
		// A null or empty team name falls back to the user's e-mail id.
		String orgName = StringUtil.isValid(teamName) ? teamName : user.getEmail();
		YCAnalysisLimitDAO limitDAO = YCAnalysisLimitDAOFactory.getYCAnalysisLimitDAO();
		YCAnalysisLimit limit = limitDAO.selectByUserId(user.getUserId());
		// The user's existing limit row is reused. Otherwise a new row with -1 for both counts is
		// made.
		int limitId = (limit != null) ? limit.getYcAnalysisLimitId() : limitDAO.insert(user.getUserId(), NO_LIMIT, NO_LIMIT);
		int orgId = OrgDAOFactory.getOrgDAO().insert(orgName, limitId, Boolean.FALSE, user.getUserId());
		// An ADMIN role row must exist. Otherwise this throws after the org is inserted, leaving
		// it with no member.
		int roleId = RoleDAOFactory.getRoleDAO().selectByRole(RoleEnum.ADMIN.name()).getRoleId();
		// Runs after the org insert because it needs the new org id.
		UserOrgDAOFactory.getUserOrgDAO().insert(user.getUserId(), orgId, Boolean.TRUE, "n/a", roleId);
		return orgId;
	}

	public static void setOrgInSession(Org org, HttpServletRequest request) {
		// Creates a session when there is none.
		request.getSession(Boolean.TRUE).setAttribute(ORG, org);
	}
}
