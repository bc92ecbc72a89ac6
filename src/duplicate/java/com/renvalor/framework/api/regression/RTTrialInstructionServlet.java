/*
 * Answers an analysis request by looking up a fixed support account by email and returning the
 * trial id stored for that account and for the product named in the request's "app" parameter.
 * analyze finds the user through the DAO and passes the user id and product to selectByUserId. It
 * wraps the returned id as JSON in a response built with a TRUE flag. A missing user or any
 * exception produces a response flagged FALSE instead.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RTTrialInstructionServlet extends RTBaseAPIServlet {
	private static final Logger s_logger = LogManager.getLogger(RTTrialInstructionServlet.class);
	public static final String SUCCESS_MSG = "Successfully retrive trial Id.";
	public static final String FAILED_MSG = "Failed to retrive trial Id.";

	@Override
	protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request,
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits)
			throws Exception {
		BaseJSONResponse baseResponse = new BaseJSONResponse();
		try {
			String emailId = "helpdesk@mail.example";
			s_logger.info("Support Email Id - " + emailId);
			UserDAO userDao = UserDAOFactory.getUserDAO();
			User user = userDao.selectByEmail(emailId);
			// A null user and a user whose stored email differs, ignoring case, from the one
			// searched for are both treated as not found, and the method returns a FALSE-flagged
			// response.
			if (user == null || !emailId.equalsIgnoreCase(user.getEmail())) {
				s_logger.error("User doesn't exist in DB.");
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse,
						"Sorry! User doesn't exist.",
						"Sorry! User doesn't exist.", acceptType, xmlRootElement, Boolean.FALSE);

			}
			JSONObject jsonObj = new JSONObject();
			// The product comes straight from the "app" request parameter. Anything selectByUserId
			// throws falls through to the catch below.
			jsonObj.put("trialId", selectByUserId(user.getUserId(), request.getParameter("app")));
			String msg = "Congratulations! " + SUCCESS_MSG;
			// The same builder serves every outcome. Here the message carries the success text,
			// the detail carries the JSON, and Boolean.TRUE is passed where both failure paths
			// pass Boolean.FALSE.
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, jsonObj.toString(), acceptType,
					xmlRootElement, Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("RTTrialInstructionServlet:- Failed to fetch trial ID " + ExceptionUtil.getDetails(e));
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType,
					xmlRootElement, Boolean.FALSE);
		}
	}

	private static String SELECT_TRIAL_ID_SQL_BY_USER_ID = "SELECT * FROM trial WHERE user_id = ? AND product = ?";

	/**
	 * Reads the trial_id column of the first trial row matching both user id and product.
	 * Connection and statement close through try-with-resources. Any failure is logged and
	 * rethrown as IllegalStateException, which analyze turns into its FAILED_MSG response.
	 */
	public int selectByUserId(int userID, String product) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement pstmt = cxn.prepareStatement(SELECT_TRIAL_ID_SQL_BY_USER_ID);) {
			pstmt.setInt(1, userID);
			pstmt.setString(2, product);
			ResultSet resultSet = pstmt.executeQuery();
			resultSet.next();
			return resultSet.getInt("trial_id");
		} catch (Exception e) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve trialId");
		}
	}
}
