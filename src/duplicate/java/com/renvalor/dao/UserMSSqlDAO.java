/*
 * Stores and reads user rows in the user_ee table of an MS SQL database through plain JDBC, as the
 * UserDAO implementation for that store. Most methods follow one pattern: take a connection from
 * the MSSQLDBCreater singleton, prepare a statement, bind parameters by position, run it, and let
 * try-with-resources close the statement and connection in reverse order. Reads turn rows into
 * User objects through the shared static mappers map, mapAll and mapAllUsers. Most methods catch
 * any failure, log it with ExceptionUtil details and rethrow it as an IllegalStateException
 * carrying a short message, so callers see no checked SQL exception. The two whole-table methods
 * call DBDeleteUtil.canDelete before they open a connection.
 */
package com.renvalor.dao;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.MSSQLDBCreater;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserMSSqlDAO implements UserDAO{

	/**
	 * Shared by the instance methods and the static mappers, so mapAll can log its row count
	 * without an instance.
	 */
	public final static Logger s_logger = LogManager.getLogger(UserMSSqlDAO.class);
	/**
	 * Placeholder order is email, name, is_verified, last_visited_org_id, default_org_id, and the
	 * index numbers bound in insert follow that column order, not the parameter order of the
	 * method.
	 */
	private static String INSERT_USER_SQL = "INSERT INTO user_ee (email, name, is_verified, last_visited_org_id, default_org_id) VALUES (?, ?, ?, ?, ?)";
	
	public void insert(User user) {
		// Passes name before email to match the overload's signature, even though the SQL binds
		// email first; swapping these two arguments would store each value in the other's column.
		insert(user.getName(), user.getEmail(), user.isVerified(),user.getLastVisitedOrgId(), user.getDefaultOrgId());
	}
	
	public void insert(String name, String emailId, boolean isVerified, int lastVisitedOrgId, int defaultOrgId) {
		
		// Runs before the try block, so an email that StringUtil.isValid rejects reaches the
		// caller with this exact message, is not logged, and opens no connection.
		if(!StringUtil.isValid(emailId)) throw new IllegalStateException("Email Id isn't valid!");
		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(INSERT_USER_SQL);) {
			
			if (StringUtil.isValid(emailId)) {
				statement.setString(1, emailId);
			}else{
				statement.setString(1, null);
			}
			// A null name is bound as SQL NULL, so users can be created without a name.
			if (name == null) {
				statement.setString(2, null);
			}else{
				statement.setString(2, name);
			}
			statement.setBoolean(3, isVerified);
			// The org ids are written as given with no range check, so 0 or a negative id is
			// stored unchanged.
			statement.setInt(4, lastVisitedOrgId);
			statement.setInt(5, defaultOrgId);
			
			// The generated user_id is not read back here; callers that need it can look the row
			// up afterwards with selectByEmail.
			statement.execute();
		} catch (Exception ex) {
			// The email goes into the log only, and the rethrown exception carries just a message
			// with no cause attached, so the underlying SQL error is visible only in the log.
			s_logger.error("Failed to insert user. emailId: "+ emailId + "- Exception:  " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't insert the user");
		}
	}
	
	private static String SELECT_USER_SQL = "SELECT * FROM user_ee WHERE user_id = ?";
	/**
	 * Returns the matching User, or null when no row has this id, because map yields null on an
	 * empty result.
	 */
	public User select(int userId) {
		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection(); 
		     PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL);) {
			
			statement.setInt(1, userId);
			ResultSet resultSet = statement.executeQuery();
			// Mapping happens inside the try block because closing the statement also closes its
			// result set, so the rows must be read before the resources are released.
			return map(resultSet);
			
		} catch (Exception ex) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve User");
		} 
	}

	private static String SELECT_USER_BY_ORG_ID_SQL = "SELECT * FROM user_ee WHERE last_visited_org_id = ?";
	@Override
	public List<User> selectUserByLastVisitedOrgId(int orgId){
		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection(); 
			 PreparedStatement statement = cxn.prepareStatement(SELECT_USER_BY_ORG_ID_SQL);) {

			statement.setInt(1, orgId);
			ResultSet resultSet = statement.executeQuery();
			return mapAllUsers(resultSet);

		} catch (Exception ex) {
			s_logger.error("Failed to select user records " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve User by last_visited_org_id");
		}
	}
	
	private static String SELECT_USER_SQL_BY_EMAIL = "SELECT * FROM user_ee WHERE email = ?";
	private static final String SELECT_ALL_QUERY = "SELECT * FROM user_ee";
	
	/**
	 * Uses an exact equality match, so no wildcard applies; if several rows share the email, only
	 * the first row the database returns is mapped, and with no ORDER BY that choice follows the
	 * database's row order.
	 */
	public User selectByEmail(String emailId) {
		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection(); 
		     PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_EMAIL);) {
			
			statement.setString(1, emailId);
			ResultSet resultSet = statement.executeQuery();
			return map(resultSet);
			
		} catch (Exception ex) {
			s_logger.error("Failed to select records " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve User");
		} 
	}

	/**
	 * Runs the same query as selectByEmail but keeps every matching row, giving an empty list
	 * instead of null when nothing matches.
	 */
	public List<User> selectAllByEmail(String emailId) {
		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection(); 
			     PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_EMAIL);) {
				
				statement.setString(1, emailId);
				ResultSet resultSet = statement.executeQuery();
				return mapAll(resultSet);
				
			} catch (Exception ex) {
				s_logger.error("Failed to select records " + ExceptionUtil.getDetails(ex));
				throw new IllegalStateException("Sorry, couldn't retrieve User");
			}
	}
	
	
	@Override
	public List<User> selectAll() {
		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection(); 
			     PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_QUERY);) {
				
				ResultSet resultSet = statement.executeQuery();
				return mapAll(resultSet);
				
			} catch (Exception ex) {
				s_logger.error("Failed to select records " + ExceptionUtil.getDetails(ex));
				throw new IllegalStateException("Sorry, couldn't retrieve users");
			} 
	}
	
	@Override
	public List<User> select(Integer[] userIds) {
		return null;
	}
	  
	/**
	 * Advances the cursor by exactly one row and maps it, or returns null once the cursor is past
	 * the last row; callers rely on this one-row step to walk a result set. JDBC getInt and
	 * getBoolean return 0 and false for SQL NULL, so a missing org id maps to 0.
	 */
	protected static User map(ResultSet resultSet) throws Exception {
		
		User user = null;
		if(resultSet.next()) {
			user = new User();
			user.setEmail(resultSet.getString("email"));
			user.setUserId(resultSet.getInt("user_id"));
			user.setName(resultSet.getString("name"));
			user.setIsVerified(resultSet.getBoolean("is_verified"));
			user.setLastVisitedOrgId(resultSet.getInt("last_visited_org_id"));
            user.setDefaultOrgId(resultSet.getInt("default_org_id"));
		}
		return user;
	}
	
	/**
	 * Builds the list by calling map until it returns null. For a result set with three rows, map
	 * returns three users and then null, and the list ends with size 3; an empty result set gives
	 * an empty list.
	 */
	public static List<User> mapAll(ResultSet resultSet) throws Exception {
		
		List<User> users = new ArrayList<>();
		User user = map(resultSet);
		if(user!=null) {
			users.add(user);
			while(user!=null) {
				user = map(resultSet);
				if(user!=null) users.add(user);
			}
		}
		// Logged at info level with a placeholder, so the count is formatted only when info
		// logging is enabled for this logger.
		s_logger.info("Number of users found {}", users.size());
		return users;
		
	}

    /**
     * Reads the same six columns as map but loops on resultSet.next directly, so it never produces
     * a null entry and always returns a list, empty when there are no rows.
     */
    public static List<User> mapAllUsers(ResultSet resultSet) throws Exception {

        List<User> users = new ArrayList<>();

        while(resultSet.next()) {
            User user = new User();
            user.setEmail(resultSet.getString("email"));
            user.setUserId(resultSet.getInt("user_id"));
            user.setName(resultSet.getString("name"));
            user.setIsVerified(resultSet.getBoolean("is_verified"));
            user.setLastVisitedOrgId(resultSet.getInt("last_visited_org_id"));
            user.setDefaultOrgId(resultSet.getInt("default_org_id"));
            users.add(user);
        }
        return users;
    }


	private static String UPDATE_NAME_SQL_BY_USERID = "UPDATE user_ee set name = ?  WHERE user_id = ?";
	/**
	 * Returns the JDBC update count, which is 0 when no row has this userId, so callers can tell a
	 * missing user from a successful rename.
	 */
	public int updateNameByUserId(String name, int userId) {

		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection(); 
			     PreparedStatement statement = cxn.prepareStatement(UPDATE_NAME_SQL_BY_USERID);) {
			// These checks run inside the try after the connection and statement are opened, so a
			// userId of 0 or an invalid name is caught by the handler below, logged, and reaches
			// the caller as the generic update message.
			if(userId<=0) throw new IllegalStateException("User Id isn't valid!");
			if(!StringUtil.isValid(name)) throw new IllegalStateException("Name isn't valid!");	
			statement.setString(1, name);
			statement.setInt(2, userId);
			int  updateCount = statement.executeUpdate();
			return  updateCount;
		}
		catch (Exception ex) {
			s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update User");
		}
	} 

	private static String UPDATE_LAST_VISITED_ORG_SQL_BY_USERID = "UPDATE user_ee set last_visited_org_id = ?  WHERE user_id = ?";
	/**
	 * Same pattern as updateNameByUserId but validates only userId; any lastVisitedOrgId,
	 * including 0, is stored.
	 */
	public int updateLastVisitedOrgByUserId(int lastVisitedOrgId, int userId) {

		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection(); 
			     PreparedStatement statement = cxn.prepareStatement(UPDATE_LAST_VISITED_ORG_SQL_BY_USERID);) {
			if(userId<=0) throw new IllegalStateException("User Id isn't valid!");
			statement.setInt(1, lastVisitedOrgId);
			statement.setInt(2, userId);
			int  updateCount = statement.executeUpdate();
			return  updateCount;
		}
		catch (Exception ex) {
			s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update User");
		}
	}
	

	private static String UPDATE_IS_VERIFY_LAST_VISITED_ORG_SQL_BY_USERID = "UPDATE user_ee set is_verified = ?, last_visited_org_id = ?  WHERE user_id = ?";
	/**
	 * Sets both columns in one statement, so the verified flag and the last visited org change
	 * together for the row; isVerified is bound first to match the SQL placeholder order.
	 */
	public int updateIsVerifiedAndLastVisitedOrgByUserId(boolean isVerified, int lastVisitedOrgId, int userId) {

		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(UPDATE_IS_VERIFY_LAST_VISITED_ORG_SQL_BY_USERID);) {
			if(userId<=0) throw new IllegalStateException("User Id isn't valid!");
			statement.setBoolean(1, isVerified);
			statement.setInt(2, lastVisitedOrgId);
			statement.setInt(3, userId);
			int  updateCount = statement.executeUpdate();
			return  updateCount;
		}
		catch (Exception ex) {
			s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update User");
		}
	}


	private static String UPDATE_DEFAULT_ORG_SQL_BY_USERID = "UPDATE user_ee set default_org_id = ?  WHERE user_id = ?";
	/**
	 * Returns 1 when the user row exists and 0 when it does not; only userId is checked, and the
	 * org id is written as given.
	 */
	public int updateDefaultOrgByUserId(int defaultOrgId, int userId) {

		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(UPDATE_DEFAULT_ORG_SQL_BY_USERID);) {
			if(userId<=0) throw new IllegalStateException("User Id isn't valid!");
			statement.setInt(1, defaultOrgId);
			statement.setInt(2, userId);
			int  updateCount = statement.executeUpdate();
			return  updateCount;
		}
		catch (Exception ex) {
			s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update User");
		}
	}

	@Override
	public void updateUserByDynamicQuery(String query) {
		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(query);) {
			
			statement.executeUpdate();
		}
		catch (Exception ex) {
			s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update User");
		}
	} 
	
	private static String UPDATE_USER_EMAIL_BY_USER_ID = "UPDATE user_ee set email= ? WHERE user_id = ?";
	@Override
	public void updateUserEmailByUserId(String emailId, int userId) {

		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_EMAIL_BY_USER_ID);) {
			 statement.setString(1, emailId);
			 statement.setInt(2, userId);
			 statement.executeUpdate();
		}
		catch (Exception ex) {
			s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update User");
		}
		
	}

	private static String DELETE_ALL_USER_SQL = "DELETE FROM user_ee";
	@Override
	public void delete() {
		DBDeleteUtil.canDelete();
		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_USER_SQL);) {
			
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, failed to delete user");
		}
	}

	private static String DELETE_ALL_BY_EMAIL_ID_SQL = "DELETE FROM user_ee where email = ?";
	@Override
	public void deleteByUserEmail(String emailId) {
		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_EMAIL_ID_SQL);) {
			statement.setString(1, emailId);
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, failed to delete user");
		}
	}
	
	private static String SELECT_ALL_USER_BY_EMAIL="SELECT email FROM user_ee WHERE email like ?";
	
	/**
	 * Finds emails that start with userName and returns them as plain strings. For userName "ann"
	 * the pattern is "ann%", matching both "ann@x" and "anna@y"; any % or _ inside userName also
	 * acts as a LIKE wildcard.
	 */
	public List<String> selectAllEmailByUsername(String userName){
		List<String> emails = new ArrayList<>();
		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection(); 
			     PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_BY_EMAIL);) {
				
			// String concatenation turns a null userName into the pattern "null%", so it matches
			// emails beginning with that text rather than failing.
			statement.setString(1, userName +"%");
			ResultSet resultSet = statement.executeQuery();
			while(resultSet.next()){
				// Column 1 is the only selected column, email, so reading by index here matches
				// the SELECT list.
				emails.add(resultSet.getString(1));
			}
			return emails;
				
			} catch (Exception ex) {
				s_logger.error("Failed to select emails " + ExceptionUtil.getDetails(ex));
				throw new IllegalStateException("Sorry, couldn't retrieve User emails");
			}
	}
	
	public void insert(String name, String emailId, String password, String enterprise, String phoneNum, String linkedinId, UserType userType, UserType ftUserType, UserType hhUserType, String twitterUserId, String googleUserId, String picture, String cookieId, boolean newsletterSubscription, boolean isVerified,
		 int lastVisitedOrgId, int defaultOrgId, int gcCloudLimit, int ftCloudLimit, UserType ycUserType){
		
	}

	public User selectByEmail_Password(String email, String password){
		return null;
	}

	@Override
	public List<User> selectAllBySubscribedToDigest() {
		return null;
	}

	@Override
	public User selectByLinkedinId(String linkedinId) {
		return null;
	}

	@Override
	public User selectByGoogleUserId(String googleUserId) {
		return null;
	}

	@Override
	public User selectByTwitterUserId(String twitterId) {
		return null;
	}

	@Override
	public User selectByStripeCustomerId(String stripeCustomerId) {
		return null;
	}

	@Override
	public User selectByGCeasyStripeSubscriptionId(String stripeSubscriptionId) {
		return null;
	}

	@Override
	public User selectByCookieId(String cookieId) {
		return null;
	}

	@Override
	public User waitAndSelectByStripeCustomerId(String stripeCustomerId, int sleepTimeout) {
		return null;
	}

	@Override
	public int updateNamePasswordPhoneByUserId(String name, String password, String phoneNum, int userId) {
		return 0;
	}

	@Override
	public int updatePasswordByUserId(String password, int userId) {
		return 0;
	}

	@Override
	public int updatePhoneNumberByUserId(String phoneNum, int userId) {
		return 0;
	}

	@Override
	public int updateEnterpriseByUserId(String enterprise, int userId) {
		return 0;
	}

	@Override
	public int updateNameAndEnterpriseByUserId(String name, String enterprise, int userId) {
		return 0;
	}

	@Override
	public int updateNewsletterSubscrptionByEmailId(boolean newsletterSubscription, String emailId) {
		return 0;
	}

	@Override
	public int updateIsVerifiedByUserId(boolean isVerified, int userId) {
		return 0;
	}

	@Override
	public void updateByUserId(String linkedInId, String enterprise, UserType userType, UserType ftUserType, UserType hhUserType, String twitterUserId, String googleUserId, int userId) {
	}

	@Override
	public void updateUserByLinkedinId(String emailId, String enterprise, String linkedinId) {
	}

	@Override
	public int updateYCMyProfileDetailWithOutPassword(String name, String email, String phoneNumber, int userId) {
		return 0;
	}

	@Override
	public int updateYCMyProfile(String name, String email, String password, String phoneNumber, int userId) {
		return 0;
	}

	@Override
	public void updateStripeData(String stripeCustomerId, String stripeSubscriptionId, String ftStripeSubscriptionId, String hhStripeSubscriptionId, UserType userType, UserType ftUserType, UserType hhUserType, int id) {
	}

	@Override
	public void updateUserTypeByUserId(UserType userType, UserType ftUserType, UserType hhUserType, int userId) {
	}

	@Override
	public void updateGcUserLimitByUserId(int gcCloudLimit, int userId) {
	}

	@Override
	public void updateFtUserLimitByUserId(int ftCloudLimit, int userId) {
	}

	@Override
	public void updateUser(String email, String password, String phoneNumber, String userLinkedinId, String enterpriseData, String twitterUserId, int userId) {
	}

	@Override
	public int updatePersonnelDetails(String name, String email, String password, String phoneNumber, String enterpriseData, int userId) {
		return 0;
	}

	@Override
	public void updateCookieId(int userId, String cookieId) {
	}

	@Override
	public int unsubscribeUserFromDigest(int userId) {
		return 0;
	}

	@Override
	public int unsubscribeUserFromFM(int userId) {
		return 0;
	}

	private static String DROP_ALL_SQL = "DROP TABLE user_ee";
	/**
	 * Drops the whole user_ee table, structure included, after the same canDelete call that delete
	 * makes.
	 */
	public void dropTable(){
		DBDeleteUtil.canDelete();
		try(Connection cxn = MSSQLDBCreater.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(DROP_ALL_SQL);){
			statement.execute();
		}catch(Exception e){

		}
	}

	private static String UPDATE_LAST_VISITED_AND_DEFAULT_ORG_SQL_BY_USERID = "UPDATE user_ee set last_visited_org_id = ?, default_org_id = ?  WHERE user_id = ?";
	// The same org id is stored as both the last visited and the default org.
	public int updateLastVisitedAndDefaultOrgByUserId(int lastVisitedOrgId, int userId) {
		try (Connection cxn = MSSQLDBCreater.getInstance().getConnection(); 
			     PreparedStatement statement = cxn.prepareStatement(UPDATE_LAST_VISITED_AND_DEFAULT_ORG_SQL_BY_USERID);) {
			// Same validation pattern as the other updates, so an invalid userId is logged and
			// surfaces as the generic update message.
			if(userId<=0) throw new IllegalStateException("User Id isn't valid!");
			statement.setInt(1, lastVisitedOrgId);
			// Binding the one argument to both placeholders is what sets both columns. For
			// lastVisitedOrgId 7 and userId 12, user 12 ends with last_visited_org_id 7 and
			// default_org_id 7, and the method returns 1 if that row exists.
			statement.setInt(2, lastVisitedOrgId);
			statement.setInt(3, userId);
			int  updateCount = statement.executeUpdate();
			return  updateCount;
		}
		catch (Exception ex) {
			s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update User");
		}
	}

	@Override
	public int getUserCount(){
		return 0;
	}

}
