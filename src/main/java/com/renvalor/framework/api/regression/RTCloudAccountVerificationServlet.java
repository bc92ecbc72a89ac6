/*
 * Returns the user ids of the configured test email addresses. analyze gets the address list from
 * RTUtil.getTestEmailIds and looks up each address through the UserDAO. For each address that has
 * a user, it collects an "email#userId" string. The strings go into a JSON object under "ids", and
 * that JSON becomes the message of a response built with the flag TRUE. If no address matches a
 * user, or any step throws, the response carries the flag FALSE instead.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.RTUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RTCloudAccountVerificationServlet extends RTBaseAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(RTTrialInstructionServlet.class);
	public static final String SUCCESS_MSG = "Successfully retrive user Id.";
	public static final String FAILED_MSG = "Failed to retrive user Id.";

	@Override
	protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData,
			String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {

		BaseJSONResponse baseResponse = new BaseJSONResponse();
		try {
			List<String> emailIds = RTUtil.getTestEmailIds();
			s_logger.info("Support Email Id - " + emailIds);

			// Sized to the address count, which is the most entries it can ever hold, because
			// addresses with no user are skipped.
			List<String> list = new ArrayList<String>(emailIds.size());

			// Each entry is "<emailId>#<userId>" for test users that exist
			for (String emailId : emailIds) {
				UserDAO userDao = UserDAOFactory.getUserDAO();
				User user = userDao.selectByEmail(emailId);
				// An address with no user is skipped instead of failing, so one missing account
				// does not hide the ids of the others.
				if (user == null) {
					continue;
				}
				String emailAndId = emailId + "#" + user.getUserId();
				list.add(emailAndId);
			}

			// An empty list means no configured address matched a user. For example, two
			// configured addresses that both have no user reach this error response.
			if (list.size() == 0) {
				s_logger.error("User doesn't exist in DB.");
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, "Sorry! User doesn't exist.",
						"Sorry! User doesn't exist.", acceptType, xmlRootElement, Boolean.FALSE);
			}

			JSONObject jsonObj = new JSONObject();
			// org.json wraps the list in a JSON array. For address a@x with user id 7 the string
			// becomes {"ids":["a@x#7"]}.
			jsonObj.put("ids", list);
			String msg = "Congratulations! Successfully retrive user Id.";
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, jsonObj.toString(), acceptType, xmlRootElement,
					Boolean.TRUE);
		} catch (Exception e) {
			// Any exception, including one from getTestEmailIds or from the DAO lookups, is logged
			// here and turned into the FAILED_MSG response instead of being thrown on.
			s_logger.error("RTCloudAccountVerificationServlet:- Failed to fetch user ID " + ExceptionUtil.getDetails(e));
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement,
					Boolean.FALSE);
		}
	}

}
