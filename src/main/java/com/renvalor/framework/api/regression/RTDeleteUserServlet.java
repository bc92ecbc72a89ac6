/*
 * Deletes the rows tied to a fixed list of regression-test accounts when the servlet's analyze
 * hook runs. analyze reads the test email list, resolves each email to a user row, and calls the
 * private delete helpers in a set order with the user's numeric id. It then removes the user row
 * itself by email. Each helper opens its own connection, binds one value to a single DELETE
 * statement, and turns any failure into an IllegalStateException, which stops the loop and makes
 * the whole request a failure response. Rows that are found through joins have to be removed
 * before the rows they join through, and that fixes much of the call order.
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
import com.renvalor.util.RTUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Regression test servlet that deletes the configured test users and all data linked to them.
 */
public class RTDeleteUserServlet extends RTBaseAPIServlet {
	/**
	 * Shared by the instance method analyze and the static helpers; it is the only record of which
	 * emails were skipped and why a delete failed.
	 */
	private static final Logger s_logger = LogManager.getLogger(RTDeleteUserServlet.class);


	/**
	 * Appended directly after the comma-separated email list, which is why it begins with a space.
	 */
	public static final String SUCCESS_MSG = " has been deleted successfully.";

	/**
	 * Returned for any exception raised while processing any email, whichever table or lookup
	 * failed.
	 */
	public static final String FAILED_MSG = "Failed to detele user.";
	/**
	 * Returned when no configured email resolved to a user, which includes an empty email list.
	 */
	public static final String DOESNOT_EXIST = "Sorry! User doesn't exist.";
	
	
	/**
	 * Statements for deleteYCAnalysisLimitByUserId, run in numeric order. Except for the second
	 * and last, each reaches its rows by joining org to yc_analysis_limit on yc_analysis_limit_id
	 * and filtering on the analysis limit's user_id. They therefore delete rows in every org
	 * linked to the user's analysis limit, not only rows the user created.
	 */
	private static final String DELETE_BY_USER_ID1 = "DELETE yaid FROM yc_admin_incident_delete AS yaid INNER JOIN org ON yaid.org_id = org.org_id INNER JOIN yc_analysis_limit ON org.yc_analysis_limit_id = yc_analysis_limit.yc_analysis_limit_id WHERE yc_analysis_limit.user_id = ?";
	/**
	 * Finds shares by joining to yc_report on the report owner, so it only matches while those
	 * yc_report rows still exist.
	 */
	private static final String DELETE_BY_USER_ID2 = "DELETE yrs FROM yc_report_share AS yrs INNER JOIN yc_report ON yrs.yc_report_id = yc_report.yc_report_id WHERE yc_report.user_id = ?";
	private static final String DELETE_BY_USER_ID3 = "DELETE yr FROM yc_report AS yr INNER JOIN org ON yr.org_id = org.org_id INNER JOIN yc_analysis_limit ON org.yc_analysis_limit_id = yc_analysis_limit.yc_analysis_limit_id WHERE yc_analysis_limit.user_id = ?";	
	private static final String DELETE_BY_USER_ID4 = "DELETE yds FROM ycc_discard_settings AS yds INNER JOIN org ON yds.org_id = org.org_id INNER JOIN yc_analysis_limit ON org.yc_analysis_limit_id = yc_analysis_limit.yc_analysis_limit_id WHERE yc_analysis_limit.user_id = ?";
	private static final String DELETE_BY_USER_ID5 = "DELETE yle FROM ycc_log_error AS yle INNER JOIN org ON yle.org_id = org.org_id INNER JOIN yc_analysis_limit ON org.yc_analysis_limit_id = yc_analysis_limit.yc_analysis_limit_id WHERE yc_analysis_limit.user_id = ?";
	private static final String DELETE_BY_USER_ID6 = "DELETE yles FROM ycc_log_error_settings AS yles INNER JOIN org ON yles.org_id = org.org_id INNER JOIN yc_analysis_limit ON org.yc_analysis_limit_id = yc_analysis_limit.yc_analysis_limit_id WHERE yc_analysis_limit.user_id = ?";
	private static final String DELETE_BY_USER_ID7 = "DELETE yt FROM ycc_threshold AS yt INNER JOIN org ON yt.org_id = org.org_id INNER JOIN yc_analysis_limit ON org.yc_analysis_limit_id = yc_analysis_limit.yc_analysis_limit_id WHERE yc_analysis_limit.user_id = ?";
	private static final String DELETE_BY_USER_ID8 = "DELETE yas FROM ycc_app_settings AS yas INNER JOIN org ON yas.org_id = org.org_id INNER JOIN yc_analysis_limit ON org.yc_analysis_limit_id = yc_analysis_limit.yc_analysis_limit_id WHERE yc_analysis_limit.user_id = ?";
	private static final String DELETE_BY_USER_ID9 = "DELETE uo FROM user_org AS uo INNER JOIN org ON uo.org_id = org.org_id INNER JOIN yc_analysis_limit ON org.yc_analysis_limit_id = yc_analysis_limit.yc_analysis_limit_id WHERE yc_analysis_limit.user_id = ?";
	private static final String DELETE_BY_USER_ID10 = "DELETE o FROM org AS o INNER JOIN yc_analysis_limit ON o.yc_analysis_limit_id = yc_analysis_limit.yc_analysis_limit_id WHERE yc_analysis_limit.user_id = ?";
	private static final String DELETE_BY_USER_ID11 = "DELETE FROM yc_analysis_limit WHERE user_id = ?";


	/**
	 * Runs the cleanup for each configured test email. Of its many parameters, only acceptType and
	 * xmlRootElement are read, to shape the response. The result is a success response naming the
	 * processed emails, DOESNOT_EXIST when none matched, or FAILED_MSG as soon as any step throws.
	 */
	@SuppressWarnings("unused")
	@Override
    protected Object analyze(String filePath, String fileName, List<String> content, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {

		BaseJSONResponse baseResponse = new BaseJSONResponse();

		try {


			// The accounts come entirely from RTUtil, not from the request. A null list would
			// throw inside this try and end as FAILED_MSG.
			List<String> emailsIds = RTUtil.getTestEmailIds();
			// emailIdMsg collects the processed emails for the reply and count tallies them; an
			// email with no user row adds to neither.
			String emailIdMsg = null;
			int count = 0;
			for(String emailId: emailsIds) {
				s_logger.info("Test Email Id - "+emailId);

				UserDAO userDao = UserDAOFactory.getUserDAO();
				// A missing user is logged and skipped rather than treated as an error, so the
				// remaining emails are still processed and the request can still succeed.
				User user = userDao.selectByEmail(emailId);
				if (user == null) {
					s_logger.error(emailId+" doesn't exist in DB.");
					continue;
				}
				// Every helper below except deleteUserData is keyed by this numeric id.
				int userId = user.getUserId();
				// Each helper throws IllegalStateException on failure. That skips the remaining
				// helpers for this user and every later email, and control lands in the catch at
				// the end of analyze.
				deleteResetPassword(userId);
				deleteAPIAccessData(userId);
				deleteGCReportData(userId);
				deleteFTReportData(userId);
				deleteReportTrackerData(userId);
				deleteTrialData(userId);
				deleteGCThresholdData(userId);
				deleteGCPaymentTrailData(userId);
				deleteStripeEventTrailData(userId);
				deleteStripeSubscriptionStatusTrailData(userId);
				deleteGCBillData(userId);
				deleteUserTouchData(userId);
				deleteYcAnswer(userId);
				deleteYcComment(userId);
				deleteYcQuestion(userId);
				deleteYcReaction(userId);
				deleteYcUserProfile(userId);
				// Shares must go before reports, because the share delete finds its rows by
				// joining yc_report on the owner's user_id and would match nothing once those
				// reports are gone.
				deleteYCReportShareData(userId);
				deleteYCReportData(userId);
				deleteYCAPPSettingHistoryData(userId);
				// Clears org-scoped data for the orgs linked to this user's analysis limit, which
				// can include rows belonging to other users in those orgs, and then removes the
				// org and analysis limit rows.
				deleteYCAnalysisLimitByUserId(userId);
				// Removes the user's own remaining memberships, for example in orgs that are not
				// tied to their analysis limit.
				deleteUserORG(userId);
				deleteACCourseTrackerData(userId);
				deleteACPaymentData(userId);
				deleteACUserCourseData(userId);
				deleteAcademyAnswerData(userId);
				deleteAcademyQuestionData(userId);
				deleteAcademyContentData(userId);
				deleteFTMyPatterns(userId);
				deleteFmData(userId);
				deleteCloudTrialData(userId);
				
				// The user row goes last, after every table keyed by the user's id has been
				// cleared. It is matched by the email stored on the row that was looked up, not by
				// the loop variable.
				deleteUserData(user.getEmail());
				// Builds a comma-separated list: after emails A and B it reads "A, B".
				emailIdMsg = (emailIdMsg == null)?emailId:(emailIdMsg+ ", "+emailId);
				count++;
			}

			// count is zero when the list is empty or when none of its emails resolved to a user.
			if (count == 0) {
				return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, DOESNOT_EXIST, DOESNOT_EXIST, acceptType, xmlRootElement, Boolean.FALSE);
			}
			// With A and B processed this gives "Congratulations! A, B has been deleted
			// successfully.", which relies on SUCCESS_MSG's leading space.
			String msg = "Congratulations! "+emailIdMsg+SUCCESS_MSG;
			// Uses the same builder as the other two returns; the final argument is TRUE here and
			// FALSE on those.
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, msg, acceptType, xmlRootElement, Boolean.TRUE);

		} catch (Exception e) {
			// Reached on the first failure in any helper or in the user lookup. The reply is the
			// fixed FAILED_MSG, so it does not name users handled in earlier iterations.
			s_logger.error("RemoveTestUserServlet:- Failed to delete data from APIAccessDAO, GCReportDAO, TrialDAO, UserDAO "+ExceptionUtil.getDetails(e));
			return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
		}
	}
	
	// Removes the org-scoped data of the user's analysis limit first, then the analysis limit row itself.
	public void deleteYCAnalysisLimitByUserId(int userId) {
		// Each of the eleven blocks gets its own connection and statement, which
		// try-with-resources closes before the next block starts.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID1)) {
			// A zero id is rejected inside the try, so the catch logs it and rethrows. Block one
			// always fails first in that case, so no statement runs for id 0.
			if (userId == 0) {
				throw new IllegalStateException("User id is not valid");
			}
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.getDetails(e));
			// The rethrown exception carries only a fixed message; the SQL error details exist
			// only in the log line above.
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
		// Removes shares of reports owned by the user. It runs before block three deletes
		// yc_report rows by org, because after that the join would miss those reports.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID2)) {
			if (userId == 0) {
				throw new IllegalStateException("User id is not valid");
			}
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
		// Deletes every report in the linked orgs, whoever owns it. It must run before blocks ten
		// and eleven remove the org and analysis limit rows it joins through.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID3)) {
			if (userId == 0) {
				throw new IllegalStateException("User id is not valid");
			}
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID4)) {
			if (userId == 0) {
				throw new IllegalStateException("User id is not valid");
			}
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID5)) {
			if (userId == 0) {
				throw new IllegalStateException("User id is not valid");
			}
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID6)) {
			if (userId == 0) {
				throw new IllegalStateException("User id is not valid");
			}
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID7)) {
			if (userId == 0) {
				throw new IllegalStateException("User id is not valid");
			}
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID8)) {
			if (userId == 0) {
				throw new IllegalStateException("User id is not valid");
			}
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
		// Clears user_org rows for any user in the linked orgs. It has to come before block ten,
		// because it finds memberships through org.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID9)) {
			if (userId == 0) {
				throw new IllegalStateException("User id is not valid");
			}
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
		// Org rows are removed only after every org-joined delete above has run.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID10)) {
			if (userId == 0) {
				throw new IllegalStateException("User id is not valid");
			}
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
		// Last block, so yc_analysis_limit stays available to the joins in every earlier block.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID11)) {
			if (userId == 0) {
				throw new IllegalStateException("User id is not valid");
			}
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
	}
	
	/**
	 * Like each single-table helper below, it opens a connection, binds userId to the one
	 * placeholder and runs a single DELETE. Any exception becomes an IllegalStateException that
	 * aborts analyze.
	 */
	private static String DELETE_FM_DATA_BY_USER_ID_SQL = "DELETE FROM fm WHERE user_id = ?";
	private static void deleteFmData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_FM_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			// The boolean from execute is ignored, so a DELETE that matches no rows completes
			// normally and the user still counts as processed.
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete fm data");
			throw new IllegalStateException("Sorry, couldn't delete the fm data");
		}
	}
	
	/**
	 * Called last among the id-keyed helpers in analyze, just before the user row is removed by
	 * email.
	 */
	private static String DELETE_CLOUD_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM cloud_trial WHERE user_id = ?";
	private static void deleteCloudTrialData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_CLOUD_TRIAL_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete cloud_trial data");
			throw new IllegalStateException("Sorry, couldn't delete the cloud_trial data");
		}
	}
	
	/**
	 * Matches on the last_updated_user column rather than user_id, so it removes the history
	 * entries this user last updated.
	 */
	private static String DELETE_APP_SETTING_HISTORY_DATA_BY_USER_ID_SQL = "DELETE FROM ycc_app_settings_history WHERE last_updated_user = ?";
	/**
	 * analyze runs this after the reports are gone and before deleteYCAnalysisLimitByUserId clears
	 * ycc_app_settings by org.
	 */
	private static void deleteYCAPPSettingHistoryData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_APP_SETTING_HISTORY_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete ycc_app_settings_history data");
			throw new IllegalStateException("Sorry, couldn't delete the ycc_app_settings_history data");
		}
	}
	
	private static String DELETE_ACADEMY_ANSWER_DATA_BY_USER_ID_SQL = "DELETE FROM ac_answer WHERE user_id = ?";
	/**
	 * analyze removes academy answers first, then questions, then content.
	 */
	private static void deleteAcademyAnswerData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_ACADEMY_ANSWER_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete ac_answer data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_answer data");
		}
	}
	
	private static String DELETE_ACADEMY_QUESTION_DATA_BY_USER_ID_SQL = "DELETE FROM ac_question WHERE user_id = ?";
	private static void deleteAcademyQuestionData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_ACADEMY_QUESTION_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete ac_question data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_question data");
		}
	}
	private static String DELETE_ACADEMY_CONTENT_DATA_BY_USER_ID_SQL = "DELETE FROM ac_content WHERE user_id = ?";
	private static void deleteAcademyContentData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_ACADEMY_CONTENT_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete ac_content data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_content data");
		}
	}
	
	/**
	 * Selects share rows by joining to yc_report on the report owner, so analyze calls it before
	 * deleteYCReportData.
	 */
	private static String DELETE_YC_REPORT_SHARE_DATA_BY_USER_ID_SQL = "DELETE yrs FROM yc_report_share AS yrs INNER JOIN yc_report ON yrs.yc_report_id = yc_report.yc_report_id WHERE yc_report.user_id = ?";
	private static void deleteYCReportShareData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_YC_REPORT_SHARE_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete yc_report_share data");
			throw new IllegalStateException("Sorry, couldn't delete the yc_report_share data");
		}
	}
	
	/**
	 * Deletes only reports the user owns directly. Reports by other users in the user's orgs are
	 * removed later by block three of deleteYCAnalysisLimitByUserId.
	 */
	private static String DELETE_YC_REPORT_DATA_BY_USER_ID_SQL = "DELETE FROM yc_report WHERE user_id = ?";
	private static void deleteYCReportData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_YC_REPORT_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete yc_report data");
			throw new IllegalStateException("Sorry, couldn't delete the yc_report data");
		}
	}
	
	
	/**
	 * analyze calls the three ac_ helpers in a row: course tracker, payment, then user course.
	 */
	private static String DELETE_AC_COURSE_TRACKER_DATA_BY_USER_ID_SQL = "DELETE FROM ac_course_tracker WHERE user_id = ?";
	private static void deleteACCourseTrackerData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_AC_COURSE_TRACKER_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete ac_course_tracker data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_course_tracker data");
		}
	}
	
	private static String DELETE_AC_PAYMENT_DATA_BY_USER_ID_SQL = "DELETE FROM ac_payment WHERE user_id = ?";
	private static void deleteACPaymentData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_AC_PAYMENT_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete ac_payment data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_payment data");
		}
	}
	
	private static String DELETE_AC_USER_COURSE_DATA_BY_USER_ID_SQL = "DELETE FROM ac_user_course WHERE user_id = ?";
	private static void deleteACUserCourseData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_AC_USER_COURSE_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete ac_user_course data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_user_course data");
		}
	}
	
	/**
	 * Called after the yc_answer, yc_comment, yc_question and yc_reaction helpers, and before the
	 * report deletes.
	 */
	private static String DELETE_ALL_BY_USER_ID_YC_USER_PROFILE_SQL = "DELETE FROM yc_user_profile where user_id = ?";
	private static void deleteYcUserProfile(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_USER_PROFILE_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			// Unlike the thrown exception, this log line includes the exception details.
			s_logger.error("RTDeleteUserServlet:- Failed to delete records: from yc user profile " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_user_profile");
		}
	}
	
	/**
	 * Matches the user's own rows in user_org, whichever org they belong to. Memberships of other
	 * users in the linked orgs are cleared earlier by block nine of deleteYCAnalysisLimitByUserId.
	 */
	private static String DELETE_ALL_BY_USER_ID_USER_ORG = "DELETE FROM user_org where user_id = ?";
	private static void deleteUserORG(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_USER_ORG)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete records from yc cloud " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete cloud");
		}
	}
	
	private static String DELETE_ALL_BY_USER_ID_YC_REACTION_SQL = "DELETE FROM yc_reaction where user_id = ?";
	/**
	 * yc_reaction rows keyed by the reacting user's id; one call removes them all, however many
	 * exist.
	 */
	private static void deleteYcReaction(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_REACTION_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_reaction");
		}
	}
	
	private static String DELETE_ALL_BY_USER_ID_YC_QUESTION_SQL = "DELETE FROM yc_question where user_id = ?";
	private static void deleteYcQuestion(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_QUESTION_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete records yc question: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_question");
		}
	}
	
	private static String DELETE_ALL_BY_USER_ID_YC_COMMENT_SQL = "DELETE FROM yc_comment where user_id = ?";
	private static void deleteYcComment(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_COMMENT_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete records yc delete comment: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_comment");
		}
	} 
	
	
	private static String DELETE_ALL_BY_USER_ID_YC_ANSWER_SQL = "DELETE FROM yc_answer where user_id = ?";
	/**
	 * analyze calls this before deleteYcComment and deleteYcQuestion, so the user's answers go
	 * first in that group.
	 */
	private static void deleteYcAnswer(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_ANSWER_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete yc answer: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete yc_answer");
		}
	}
	
	private static String DELETE_ALL_BY_USER_ID_API_ACCESS_SQL = "DELETE FROM api_access where user_id = ?";
	/**
	 * The second helper analyze calls, right after reset_password.
	 */
	private static void deleteAPIAccessData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_API_ACCESS_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- deleting : " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete api_access");
		}
	}
	
	private static String DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM gc_report where user_id = ?";
	/**
	 * gc_report and ft_report are cleared one after the other, followed by report_upload_tracker.
	 */
	private static void deleteGCReportData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete from gc report data " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete gc report data.");
		}
	}
	
	private static String FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM ft_report where user_id = ?";
	private static void deleteFTReportData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete ft report data: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete ft report data.");
		}
	}
	
	private static String REPORT_TRACKER_DELETE_ALL_BY_USER_ID_SQL = "DELETE FROM report_upload_tracker where user_id = ?";
	/**
	 * Deletes every upload tracker row for the id, whatever report each one refers to.
	 */
	private static void deleteReportTrackerData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(REPORT_TRACKER_DELETE_ALL_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete report_upload_tracker data: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete report_upload_tracker data.");
		}
	}
	
	private static String DELETE_ALL_BY_USER_ID_TRIAL_SQL = "DELETE FROM trial where user_id = ?";
	/**
	 * Trial rows go before the threshold, payment and billing tables in analyze's sequence.
	 */
	private static void deleteTrialData(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_TRIAL_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete trial data " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete trial");
		}
	}
	
	private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL = "DELETE FROM gc_threshold WHERE user_id = ?";
	/**
	 * Logs without the exception details; the thrown message names the threshold table's purpose,
	 * not the table.
	 */
	private static void deleteGCThresholdData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			
			s_logger.error("RTDeleteUserServlet:- Failed to delete threshold data by user id");
			throw new IllegalStateException("Sorry, couldn't delete the threshold data by user id");
		}
	}
	
	private static String DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM payment_trail WHERE user_id = ?";
	/**
	 * The payment, Stripe event and Stripe subscription status trails are deleted in that order,
	 * then bill rows.
	 */
	private static void deleteGCPaymentTrailData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete payment trial data");
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}
	}
	
	private static String DELETE_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM stripe_events_trail WHERE user_id = ?";
	/**
	 * Removes stripe_events_trail rows by user_id only; no other column narrows the match.
	 */
	private static void deleteStripeEventTrailData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete stripe_events_trial data");
			throw new IllegalStateException("Sorry, couldn't delete the stripe_events_trial data");
		}
	}
	
	private static String DELETE_SUBSCRIPTION_STATUS_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM stripe_subscription_status_trail WHERE user_id = ?";
	/**
	 * Keyed by user_id like the event trail above; runs right after it in analyze.
	 */
	private static void deleteStripeSubscriptionStatusTrailData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_SUBSCRIPTION_STATUS_TRIAL_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete stripe_subscription_status_trial data");
			throw new IllegalStateException("Sorry, couldn't delete the stripe_subscription_status_trial data");
		}
	}
	
	private static String DELETE_BILL_DATA_BY_USER_ID_SQL = "DELETE FROM bill WHERE user_id = ?";
	/**
	 * Its log and exception text are the same as deleteGCPaymentTrailData's, so the log alone
	 * cannot tell which of the two failed.
	 */
	private static void deleteGCBillData(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_BILL_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			
			s_logger.error("RTDeleteUserServlet:- Failed to delete payment trial data");
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}
	}
	/**
	 * The only helper keyed by email rather than id, with the email bound as a string parameter.
	 */
	private static String DELETE_ALL_BY_EMAIL_ID_SQL = "DELETE FROM user where email = ?";
	/**
	 * analyze passes the email read from the user row, so this targets the same row that supplied
	 * the id used by the other helpers.
	 */
	private static void deleteUserData(String emailId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_EMAIL_ID_SQL)) {
			statement.setString(1, emailId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete user data");
		}
	}
	
	private static String DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL = "DELETE FROM user_touch WHERE user_id = ?";

	private static void deleteUserTouchData(int userId) {
		// Connection and statement share one line here but are closed in reverse order by
		// try-with-resources, like the others.
		try (Connection ctx = JDBCConnector.getConnection(); PreparedStatement statement = ctx.prepareStatement(DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			// Logs the exception details before replacing them with a fixed-message
			// IllegalStateException.
			s_logger.error("RTDeleteUserServlet:- Failed to delete data from user_touch table:" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the user_touch data");
		}
	}

	private static String DELETE_ALL_BY_USER_ID_RESET_PASSWORD = "DELETE FROM reset_password WHERE user_id = ?";
	/**
	 * The first helper analyze calls for each user; it removes every reset_password row for the
	 * id.
	 */
	private static void deleteResetPassword(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_RESET_PASSWORD)) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete records from reset_password: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete reset_password");
		}
	}
	
	private static String DELETE_FT_MY_PATTERNS_BY_USER_ID_SQL = "DELETE FROM ft_my_pattern WHERE user_id = ?";
	/**
	 * Runs after the academy helpers and before the fm and cloud_trial deletes.
	 */
	private static void deleteFTMyPatterns(int userId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_FT_MY_PATTERNS_BY_USER_ID_SQL)) {
			// Binds the same numeric id as every other id-keyed helper; a user with no patterns
			// deletes nothing and continues.
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("RTDeleteUserServlet:- Failed to delete ac_content data");
			throw new IllegalStateException("Sorry, couldn't delete the ac_content data");
		}
	}
}
