package com.renvalor.util;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.dao.GCThresholdDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.framework.acl.KeyGenerator;
import com.renvalor.framework.cache.CacheAPIAccess;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignupInitManager {
	
	private static final Logger s_logger = LogManager.getLogger(SignupInitManager.class);

	public static void loginInit(User user, HttpServletRequest request) {
		
		App appName = App.getApp(request);
		s_logger.info("loginInit appName - "+appName);
		// Reload the user from the DB so the org ids, verified flag and other fields come from
		// stored data. Only the userId of the passed object is used.
		user = UserDAOFactory.getUserDAO().select(user.getUserId());
		
		switch (appName) {
		case GC_EASY:
			user = gceasyDashboardInitialize(user, request);
			break;
		case FAST_THREAD: 
			user = fastThreadDashboardInitialize(user);
			break;
		case HEAP_HERO: 
			user = heapHeroDashboardInitialize(user);
			break;
		case YCC:
		case YC:
			// YCC and YC share the same initialization.
			user = ycrashCloudDashboardInitialize(user, request);
			break;
		default:
			break;
		}
		
        // An API key is generated only when none is cached for the user, so repeat logins do not
        // insert another access row.
        if (AppOfferingEnum.displayAPIKeyInPE(request) ) {
            APIAccessData apiAccessData = CacheAPIAccess.getAPIAccessByUserId(user.getUserId());
            if ( apiAccessData == null ) {
                addAPIAccessData(user, request);
            }
        }
        
		// Stored last, so the session holds the user as returned by the app-specific initializer.
		// getSession(true) creates a session when none exists.
		HttpSession session = request.getSession(Boolean.TRUE);
		session.setAttribute(SignupUtil.USER, user);
		s_logger.info("User object has been set in session");
	}
	
	/*************************************** initialize GCeasy  ***********************************************/
	
	/**
	 * Look in the DB and retrieve the GC Threshold for a user
	 */
	public static GCThreshold lookupThreshold(int userId) {
		try {
			GCThresholdDAO dao = new GCThresholdDAO();
			return dao.selectByUserId(userId);
		}catch (Exception e) {
			s_logger.error("Failed to lookup GCThreshold for the user: " + userId);
			// A lookup failure also yields null, so callers handle it the same as no stored
			// threshold.
			return null;
		}
	} 
	
	/**
	 * 1) Lookup user's GC diagnosis threshold based on user id. If one is not present, create a new one
	 * 2) Store the user's GC diagnosis threshold into User model object
	 */
	public static User gceasyDashboardInitialize(User user, HttpServletRequest request) {
		
		try {
			// A null user or a non-positive id is returned unchanged, with no DB access.
			if ( user == null ||  user.getUserId()<= 0) {
				return user;
			}
			GCThreshold threshold = lookupThreshold(user.getUserId());
			
			if ( threshold == null ) {
				
				// The in-memory threshold and the inserted row use the same request-based
				// defaults.
				threshold = new GCThreshold(user.getUserId(), 
						Threshold.GC_MAX_PAUSE_TIME.value(request), 
						Threshold.GC_THROUGHPUT_PERCENTAGE.value(request) );
				new GCThresholdDAO().
					insert(user.getUserId(), Threshold.GC_MAX_PAUSE_TIME.value(request), Threshold.GC_THROUGHPUT_PERCENTAGE.value(request));
			}
			user.setGCThreshold(threshold);
		}catch (Exception e) {
			s_logger.error("Error while initializing GCeasy user - " + ExceptionUtil.getDetails(e));
		}
		return user;
	}
	
	/*************************************** initialize FastThread  ******************************************/
	
	/**
	 * No FastThread specific initialization is needed; the user is returned as is.
	 */
	public static User fastThreadDashboardInitialize(User user) {
		
		try {
			if ( user == null ||  user.getUserId()<= 0) {
				return user;
			}
			
		}catch (Exception e) {
			s_logger.error("Error while initializing fastThread user - " + ExceptionUtil.getDetails(e));
		}
		return user;
	}
	
	/*************************************** initialize HeapHero  ******************************************/
	
	public static User heapHeroDashboardInitialize(User user) {
		return user;
	}
	
	/*************************************** initialize ycrash Cloud  ******************************************/
	
	public static User ycrashCloudDashboardInitialize(User user, HttpServletRequest request) {
		
		try {
			if ( user == null ||  user.getUserId()<= 0) {
				return user;
			}
			UserOrgDAO userOrgDao = UserOrgDAOFactory.getUserOrgDAO();
			List<UserOrg> userOrgs = userOrgDao.selectByUserId(user.getUserId());
            // A default team is created only for verified users with no orgs. The user object
            // keeps its earlier org ids, and getUserOrgData reads those rather than the updated
            // row.
            if ( user.isVerified() && userOrgs.size() == 0 ) {
                int orgId = CloudUtil.createTeam(user, null, request); // creating default team
                UserDAOFactory.getUserDAO().updateLastVisitedOrgByUserId(orgId, user.getUserId());
			}
			Org dbOrgData = getUserOrgData(user);
			CloudUtil.setOrgInSession(dbOrgData, request);
			s_logger.info("Org object has been set in session");
		}catch (Exception e) {
			s_logger.error("Error while initializing ycrash dashboard - " + ExceptionUtil.getDetails(e));
		}
		
		return user;
	}
	
	/**
	 * Each user can associate with multiple teams. At a time user can select only one team 
	 * and its data associated with that team would be displayed in the dashboard. So user has provision
	 * to go to `My Account` and make some team as `Default` team. If user has a default team, when the
	 * signIn happens first time his default team data will be loaded in the dashboard. If default team is
	 * not select by the user, the last visited team by user would be loaded into the dashboard.
	 * 
	 * case 1) both default and last visited team is not present, take the latest joined team as
	 * default team and its data will be loaded into the dashboard
	 * 
	 * case 2) There is no default team, get the last visited team data details from db
	 * 
	 * case 3) There is no last visited team, get the default team data details from db
	 */
	public static Org getUserOrgData(User user) {
		
		Org dbOrgData = null;
		try {
			UserOrgDAO userOrgDAO = UserOrgDAOFactory.getUserOrgDAO();

			// With no orgs, the latest-joined lookup may give null, and 0 is then stored as the
			// last visited org.
			if ( user.getDefaultOrgId() == 0 && user.getLastVisitedOrgId() == 0 ) {
				
				// case 1)
				dbOrgData = userOrgDAO.selectJoinedLatestDataByUserId(user.getUserId());
				
				// store the latest joined orgId as the last visited org in db
				int orgId = (dbOrgData != null) ? dbOrgData.getOrgId() : 0;
				UserDAO userDao = UserDAOFactory.getUserDAO();
				userDao.updateLastVisitedOrgByUserId(orgId, user.getUserId());
				return dbOrgData;
			}
			
			// Default orgId would be taken first
			int orgId = (user.getDefaultOrgId() != 0) ? user.getDefaultOrgId() : user.getLastVisitedOrgId();
			dbOrgData = userOrgDAO.selectJoinedDataByUserIdOrgId(user.getUserId(), orgId);
			
		}catch(Exception e) {
			s_logger.error("Failed to get the org data - " + ExceptionUtil.getDetails(e));
		}
		return dbOrgData;
	}

	public static String formatName(String name) {
		
		try {
			if ( !StringUtil.isValid(name)) {
				return "";
			}
			// Only the first character is changed. For example, "alice" becomes "Alice" and
			// "mcDONALD" becomes "McDONALD".
			return name.substring(0,1).toUpperCase() + name.substring(1);
		}catch (Exception e) {
			s_logger.error("Failed to format the name: " + name + ", because: " + ExceptionUtil.getDetails(e));
		}
		// Reached only after an exception, and the name is returned unchanged.
		return name;
	}
	
	
	public static int DEFAULT_MAX_COUNT = 20;
	public static int DEFAULT_TIME_PERIOD = 24;
	public static void addAPIAccessData(User user, HttpServletRequest request) {
	    // Failures are only logged, so login continues without an API key.
	    try {
	        String apiKey = KeyGenerator.generateKey();
	        String ipAddress = request.getRemoteAddr();
	        new APIAccessDAO().insert(user.getUserId(), apiKey, DEFAULT_MAX_COUNT, DEFAULT_TIME_PERIOD, ipAddress);
	    }catch (Exception e) {
			s_logger.error("Failed to add apiKey in api_access table for user - " + user.getUserId() + ", due to "
					+ ExceptionUtil.getDetails(e));
		}
	}
}
