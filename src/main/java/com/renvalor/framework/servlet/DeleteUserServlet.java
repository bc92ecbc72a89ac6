/*
 * Deletes whole user accounts by email. doGet and doPost both hand off to doProcess, which parses
 * a JSON body of emails, looks up each user, and calls one static helper per table to remove that
 * user's rows, ending with the user row itself. Each helper runs one parameterized statement on
 * its own connection, most of them recheck DBDeleteUtil.canDelete first, and all turn a failure
 * into an IllegalStateException. doProcess catches that exception, which stops the remaining work,
 * and always answers with a JSON-serialized Response, set to false with the message when something
 * fails. The only shared state is the static logger and the static SQL strings.
 */
package com.renvalor.framework.servlet;

import com.google.gson.Gson;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HTTPRequestReader;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * To delete any user from the db, this will delete all the reference of the
 * user from the db
 */
public class DeleteUserServlet extends HttpServlet {

	/**
	 * Used by the entry points and by every helper. Helpers log the full exception details here
	 * and then throw a shorter message, so the log is where the underlying SQL error can be found.
	 */
	private static final Logger s_logger = LogManager.getLogger(DeleteUserServlet.class);

	/**
	 * Delegates to doProcess, so GET and POST follow the same path. doProcess handles failures
	 * inside its own try. What reaches this catch is an exception raised outside that try, for
	 * example while getting or writing the output stream. Such an exception is only logged and is
	 * not reported to the client.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Same handling as doGet: POST runs the identical path, including reading the body through
	 * HTTPRequestReader.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Expects a body shaped like {"emails": [...]}. The JSON form of res is written whether
	 * deletion succeeds or fails, because the write sits in the finally block.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// No status or message is set on success, so res is serialized just as Response constructs
		// it.
		Response res = new Response();
		// Fetched before the try so that finally can always write to it. If this call throws, the
		// exception leaves doProcess and is logged by doGet or doPost, and no body is written.
		ServletOutputStream output = response.getOutputStream();

		response.setContentType("application/json");
		Gson gson = new Gson();

		try {

			// Checked once up front. If it throws, no body is parsed and no user is touched, and
			// its message becomes the response message. Most helpers call it again just before
			// executing their statement.
			DBDeleteUtil.canDelete();

			// Gson maps the body onto DeleteUserRequest by field name and ignores unknown keys.
			// Malformed JSON throws JsonSyntaxException, which the catch below reports like any
			// other failure.
			DeleteUserRequest deleteRequest = gson.fromJson(HTTPRequestReader.readRequestBody(request),
					DeleteUserRequest.class);
			// Gson yields null for an empty body. That case is rejected here with a fixed message
			// rather than failing later in the loop.
			if (deleteRequest == null) {
				throw new IllegalStateException("Your request is not valid.");
			}

			// Emails are processed in list order. An empty list deletes nothing and still returns
			// the untouched res. If the body has no emails key, the list is null, and iterating it
			// throws NullPointerException, which is caught below.
			for (String email : deleteRequest.getEmails()) {
				UserDAO userDao = UserDAOFactory.getUserDAO();
				// An email whose lookup returns null is skipped without error, so an unknown email
				// does not fail the request.
				User user = userDao.selectByEmail(email);
				if (user == null) {
					continue;
				}

				// Helpers run in this fixed order, and each opens its own connection, so the
				// deletes do not share one transaction. The first helper that throws ends the
				// loop. Rows already removed for this user and for earlier emails stay removed,
				// while later tables and later emails are left as they were.
				deleteAPIAccessData(user.getUserId());
				deleteCurrentAPIUsageData(user.getUserId());
				deleteFTReportData(user.getUserId());
				deleteGCReportData(user.getUserId());
				deleteReportTrackerData(user.getUserId());
				deleteGCThresholdData(user.getUserId());
				deleteGCUserReportData(user.getUserId());
				deleteResetPassword(user.getUserId());
				deleteTrialData(user.getUserId());
				deleteUserORG(user.getUserId());
				deleteUserTouchData(user.getUserId());
				deleteYCReportData(user.getUserId());
				deleteYcUserProfile(user.getUserId());
				deleteGCBillData(user.getUserId());
				deleteGCPaymentTrailData(user.getUserId());
				deleteStripeEventTrailData(user.getUserId());
				deleteStripeSubscriptionStatusTrailData(user.getUserId());
				deleteACCourseTrackerData(user.getUserId());
				deleteACPaymentData(user.getUserId());
				deleteACUserCourseData(user.getUserId());
				deleteYcNotification(user.getUserId());
				deleteYcReaction(user.getUserId());
				deleteYCCAppSettingsHistory(user.getUserId());
				// Clears answers and questions reached through the user's ac_content rows, after
				// the other ac_ tables have been handled.
				deleteACQuestionAndAnswer(user.getUserId());
				// The user row goes last, after every table keyed by this id has been cleared.
				deleteUserData(user.getUserId());
			}

		} catch (Exception e) {
			// Failures from the canDelete check, parsing, lookup or any helper all land here. The
			// client sees only e.getMessage(), which for most helpers is their fixed text, while
			// the full details go to the log.
			s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(e.getMessage());
		} finally {
			// Runs on success and failure alike, so a request that got this far receives exactly
			// one JSON body.
			output.print(gson.toJson(res));
			output.flush();
		}

	}

	/**
	 * Each SQL string in this class takes one parameter. It is bound to the user id, except for
	 * the ac_answer and ac_question deletes, which are bound to a content id.
	 */
	private static String DELETE_ALL_BY_USER_ID_API_ACCESS_SQL = "DELETE FROM api_access where user_id = ?";

	/**
	 * Pattern shared by the per-table helpers. Try-with-resources closes the statement and then
	 * the connection even when a step fails. canDelete is rechecked after the statement is
	 * prepared. Any exception, including one from canDelete, is logged and replaced by an
	 * IllegalStateException, so callers lose the original cause.
	 */
	public static void deleteAPIAccessData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_API_ACCESS_SQL);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			// Deleting zero rows is not an error, so a user with no rows in this table passes
			// straight through.
			statement.execute();
		} catch (Exception e) {
			// Full details stay in the log; the message thrown next is what doProcess copies into
			// the JSON response.
			s_logger.error("Failed to delete the user data : " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete api_access");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_CURRENT_API_USAGE_SQL = "DELETE FROM current_api_usage where user_id = ?";

	public static void deleteCurrentAPIUsageData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_CURRENT_API_USAGE_SQL);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data : " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete api_access");
		}
	}

	private static String FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM ft_report where user_id = ?";

	public static void deleteFTReportData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data : " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete ft report data.");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM gc_report where user_id = ?";

	/**
	 * gc_report is cleared here, and gc_user_reports is cleared separately in
	 * deleteGCUserReportData; both are matched on user_id.
	 */
	public static void deleteGCReportData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data : " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete gc report data.");
		}
	}

	private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL = "DELETE FROM gc_threshold WHERE user_id = ?";

	public static void deleteGCThresholdData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the threshold data by user id");
		}
	}

	private static String DELETE_GC_USER_REPORT_BY_USER_ID_SQL = "DELETE FROM gc_user_reports WHERE user_id = ?";

	public static void deleteGCUserReportData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_GC_USER_REPORT_BY_USER_ID_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the gc user reports data");

		}
	}

	private static String DELETE_ALL_BY_USER_ID_RESET_PASSWORD = "DELETE FROM reset_password WHERE user_id = ?";

	public static void deleteResetPassword(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_RESET_PASSWORD);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete reset_password");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_TRIAL_SQL = "DELETE FROM trial where user_id = ?";

	public static void deleteTrialData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_TRIAL_SQL);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete trial");
		}
	}

	private static String DELETE_ALL_BY_User_ID_USER_ORG = "DELETE FROM user_org where user_id = ?";

	public static void deleteUserORG(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_User_ID_USER_ORG);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error(
					"RemoveTestUserServlet:- Failed to delete records from yc cloud " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete cloud");
		}
	}

	private static String DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL = "DELETE FROM user_touch WHERE user_id = ?";

	public static void deleteUserTouchData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the user_touch data");
		}
	}

	private static String DELETE_YC_REPORT_DATA_BY_USER_ID_SQL = "DELETE FROM yc_report WHERE user_id = ?";

	public static void deleteYCReportData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_YC_REPORT_DATA_BY_USER_ID_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the yc_report data");

		}
	}

	private static String DELETE_ALL_BY_USER_ID_YC_USER_PROFILE_SQL = "DELETE FROM yc_user_profile where user_id = ?";

	public static void deleteYcUserProfile(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_USER_PROFILE_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_user_profile");
		}
	}

	private static String DELETE_BILL_DATA_BY_USER_ID_SQL = "DELETE FROM bill WHERE user_id = ?";

	public static void deleteGCBillData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_BILL_DATA_BY_USER_ID_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}
	}

	private static String DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM payment_trail WHERE user_id = ?";

	public static void deleteGCPaymentTrailData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}
	}

	private static String DELETE_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM stripe_events_trail WHERE user_id = ?";

	public static void deleteStripeEventTrailData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the stripe_events_trial data");
		}
	}

	private static String DELETE_SUBSCRIPTION_STATUS_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM stripe_subscription_status_trail WHERE user_id = ?";

	public static void deleteStripeSubscriptionStatusTrailData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_SUBSCRIPTION_STATUS_TRIAL_DATA_BY_USER_ID_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the stripe_subscription_status_trial data");
		}
	}

	private static String DELETE_AC_COURSE_TRACKER_DATA_BY_USER_ID_SQL = "DELETE FROM ac_course_tracker WHERE user_id = ?";

	public static void deleteACCourseTrackerData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_AC_COURSE_TRACKER_DATA_BY_USER_ID_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the ac_course_tracker data");
		}
	}

	private static String DELETE_AC_PAYMENT_DATA_BY_USER_ID_SQL = "DELETE FROM ac_payment WHERE user_id = ?";

	public static void deleteACPaymentData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_AC_PAYMENT_DATA_BY_USER_ID_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the ac_payment data");
		}
	}

	private static String DELETE_AC_USER_COURSE_DATA_BY_USER_ID_SQL = "DELETE FROM ac_user_course WHERE user_id = ?";

	public static void deleteACUserCourseData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_AC_USER_COURSE_DATA_BY_USER_ID_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the ac_user_course data");
		}
	}

	/**
	 * Unlike the other SQL strings, this one only reads. The content ids it returns drive the
	 * ac_answer and ac_question deletes.
	 */
	private static String SELECT_AC_CONTENT_BY_USER_ID_SQL = "SELECT * FROM ac_content where user_id = ?";

	/**
	 * For each ac_content row owned by the user, it deletes that content's answers and then its
	 * questions. Each delete uses a separate connection while this connection keeps the result set
	 * open, so two connections are held at once. For example, three content rows lead to six
	 * delete statements. The result set is closed when the statement closes at the end of the try.
	 */
	public static void deleteACQuestionAndAnswer(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_AC_CONTENT_BY_USER_ID_SQL);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			// With no matching rows the loop body never runs, so no answer or question delete is
			// issued.
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				int contentId = resultSet.getInt("content_id");
				// Answers for a content id are removed before its questions.
				deleteACAnswer(contentId);
				deleteACQuestion(contentId);
			}
		} catch (Exception e) {
			// A failure inside deleteACAnswer or deleteACQuestion ends up here, and the fixed
			// message below replaces the one those helpers threw.
			s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_reaction");
		}
	}

	private static String DELETE_AC_ANSWER_BY_CONTENT_ID_SQL = "DELETE FROM ac_answer where content_id = ?";

	/**
	 * Called only from deleteACQuestionAndAnswer. It keeps the original exception message, but the
	 * caller's catch then replaces it.
	 */
	private static void deleteACAnswer(int contentId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_AC_ANSWER_BY_CONTENT_ID_SQL);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, contentId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the ac answer data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
	}

	private static String DELETE_AC_QUESTION_BY_CONTENT_ID_SQL = "DELETE FROM ac_question where content_id = ?";

	/**
	 * Same shape as deleteACAnswer, for ac_question rows. It runs after the answers for the same
	 * content id are gone.
	 */
	private static void deleteACQuestion(int contentId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_AC_QUESTION_BY_CONTENT_ID_SQL);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, contentId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the ac question data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Matches the user id against notified_to rather than user_id, so it removes the notification
	 * rows whose notified_to equals this user.
	 */
	private static String DELETE_ALL_BY_USER_ID_YC_NOTIFICATIOn_SQL = "DELETE FROM yc_notification where notified_to = ?";

	public static void deleteYcNotification(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_NOTIFICATIOn_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_reaction");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_YC_REACTION_SQL = "DELETE FROM yc_reaction where user_id = ?";

	public static void deleteYcReaction(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_REACTION_SQL)) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_reaction");
		}
	}

	/**
	 * Matches the user id against last_updated_user, so it removes history rows last updated by
	 * this user.
	 */
	private static String DELETE_YCC_APP_SETTING_HISTORY_BY_USER_ID_SQL = "DELETE FROM ycc_app_settings_history where last_updated_user = ?";

	/**
	 * Unlike most helpers, passes the original exception message up, so it reaches the response
	 * unchanged.
	 */
	public static void deleteYCCAppSettingsHistory(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_YCC_APP_SETTING_HISTORY_BY_USER_ID_SQL);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the ycc_app_settings_history data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
	}

	private static String DELETE_ALL_BY_USER_ID_YC_ANSWER_SQL = "DELETE FROM yc_answer where user_id = ?";

	public static void deleteYcAnswerAndComment(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_ANSWER_SQL);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_answer");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_SQL = "DELETE FROM user where user_id = ?";

	/**
	 * Removes the account row itself. doProcess calls this last, so the other tables keyed by this
	 * id are already cleared when it runs.
	 */
	public static void deleteUserData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_SQL);) {
			DBDeleteUtil.canDelete();
			statement.setInt(1, userId);

			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the user data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete user data");
		}
	}

	private static String REPORT_TRACKER_DELETE_ALL_BY_USER_ID_SQL = "DELETE FROM report_upload_tracker where user_id = ?";

	private static void deleteReportTrackerData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(REPORT_TRACKER_DELETE_ALL_BY_USER_ID_SQL);) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error(
					"DeleteUserServlet:- Failed to delete report_upload_tracker data: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete report_upload_tracker data.");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_YC_QUESTION_SQL = "DELETE FROM yc_question where user_id = ?";

	private static void deleteYcQuestion(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_QUESTION_SQL);) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records yc question: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_question");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_YC_COMMENT_SQL = "DELETE FROM yc_comment where user_id = ?";

	private static void deleteYcComment(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_COMMENT_SQL);) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RemoveTestUserServlet:- Failed to delete records yc delete comment: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_comment");
		}
	}

	/**
	 * Target type for Gson. The JSON key "emails" fills the list by field name, and the list stays
	 * null when that key is absent.
	 */
	private static class DeleteUserRequest {

		private List<String> emails;

		/**
		 * Returns the list as Gson set it, which may be null; doProcess iterates it directly.
		 */
		public List<String> getEmails() {
			return emails;
		}

		public void setEmails(List<String> emails) {
			this.emails = emails;
		}

	}

}
