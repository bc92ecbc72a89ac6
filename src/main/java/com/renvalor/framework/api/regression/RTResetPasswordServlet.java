/*
 * Returns the user id and a reset key for one fixed regression-test address. analyze looks up the
 * address through the UserDAO and requires the stored email to match it, ignoring case. It then
 * asks ResetPasswordKeyDAO.selectByUserId for the key, passing the user id and the request's "app"
 * parameter. Both values are put in a JSON object, and its string becomes the message of a
 * response built with the flag TRUE. A missing user or any exception gives a response with the
 * flag FALSE.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RTResetPasswordServlet extends RTBaseAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(RTResetPasswordServlet.class);
	public static final String SUCCESS_MSG = "Successfully retrive userId and resetKey.";
	public static final String FAILED_MSG = "Failed to retrive userId and resetKey.";

	@Override
	protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData,
			String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {

		BaseJSONResponse baseResponse = new BaseJSONResponse();

		try {
			String emailId = "regression-tester@testmail.example";
			s_logger.info("Support Email Id - " + emailId);

			UserDAO userDAO = UserDAOFactory.getUserDAO();
			User user = userDAO.selectByEmail(emailId);

			// Besides the null case, this rejects a record whose stored email differs from the
			// requested address by more than letter case.
			if (user == null || !emailId.equalsIgnoreCase(user.getEmail())) {
				s_logger.error("User doesn't exist in DB.");
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, "Sorry! User doesn't exist.",
						"Sorry! User doesn't exist.", acceptType, xmlRootElement, Boolean.FALSE);
			}
			// A new DAO instance is made for each request and is used only for this one key
			// lookup.
			ResetPasswordKeyDAO resetKey = new ResetPasswordKeyDAO();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("userId", user.getUserId());
			// The "app" parameter is passed to the DAO exactly as read from the request. Whatever
			// selectByUserId returns is stored under "resetKey" next to the user id.
			jsonObj.put("resetKey", resetKey.selectByUserId(user.getUserId(), request.getParameter("app")));

			String msg = "Congratulations! Successfully retrive userId and resetKey.";
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, jsonObj.toString(), acceptType, xmlRootElement,
					Boolean.TRUE);
		} catch (Exception e) {
			// Exceptions from the user lookup, the key query or the JSON building end here and
			// become the FAILED_MSG response.
			s_logger.error("FetchTestUserIdServlet:- Failed to fetch user ID " + ExceptionUtil.getDetails(e));
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement,
					Boolean.FALSE);
		}
	}

}
