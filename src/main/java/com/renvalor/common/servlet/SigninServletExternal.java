package com.renvalor.common.servlet;

import com.renvalor.dao.CloudTrialDAO;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The sign-in helpers of the external (account) pages.
 */
public class SigninServletExternal {
	private static final Logger s_logger = LogManager.getLogger(SigninServletExternal.class);

	/**
	 * Starts the user's cloud trial of the app (a cloud_trial row), unless it has one already.
	 */
	public static void checkAndInsertCloudTrial(int userId, String appName) {
		try {
			CloudTrialDAO dao = new CloudTrialDAO();
			// The insert is skipped when a row already exists, so repeated sign-ins or saves leave
			// one trial per user and app.
			if (!dao.isCloudTrialPresent(userId, appName)) {
				dao.insert(userId, appName);
			}
		} catch (Exception e) {
			// Logged and swallowed, so callers carry on whether or not the row was written.
			s_logger.error("Failed to insert the cloud trial of user " + userId + " for " + appName + " - " + ExceptionUtil.getDetails(e));
		}
	}
}
