/*
 * Declares the user persistence contract met by the database-specific implementations that
 * UserDAOFactory picks from: inserts, lookups by id, email or external account ids, many narrow
 * column updates, and deletes. It also holds one logger that all implementers share.
 */
package com.renvalor.dao;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface UserDAO {

	/**
	 * Interface fields are implicitly public static final, so this is a constant; implementers can
	 * refer to s_logger unqualified, and their messages are logged under the UserDAO name, not
	 * their own class name.
	 */
	public static Logger s_logger = LogManager.getLogger(UserDAO.class);
	
	public void insert(User user);
	/**
	 * Here lastVisitedOrgId comes before defaultOrgId, but in the long insert below it comes
	 * after; both are int, so swapped arguments compile without any warning.
	 */
	public void insert(String email, String password, boolean isEmailVerified, int lastVisitedOrgId, int defaultOrgId);

	/**
	 * Twenty parameters, with many Strings and UserTypes side by side, are matched only by
	 * position, so check each call against this declaration.
	 */
	public void insert(String name, String email, String password, String phone, String enterpise, String linkedinId, UserType gcUserType, UserType ftUserType, UserType fmUserType, String googleId, String twitterId, String stripeCustomerId, String cookieId, boolean isEmailVerified, boolean isDefaultSubscibedToNewlsetters, int defaultOrgId, int lastVisitedOrgId, int gcUserLimit, int ftUserLimit, UserType userType);
	
	public User select(int userId);
	public int getUserCount();
	public List<User> select(Integer[] userIds);

	public List<User> selectUserByLastVisitedOrgId(int lastVisitedOrganisation);
	public User selectByEmail(String email);
	public User selectByEmail_Password(String email, String password);
	
	public List<User> selectAllByEmail(String emails);
	public List<User> selectAllBySubscribedToDigest();
	public User selectByLinkedinId(String linkedin);
	public User selectByGoogleUserId(String google);
	public User selectByTwitterUserId(String twitter);
	public User selectByStripeCustomerId(String stripeCustomerId);
	public User selectByGCeasyStripeSubscriptionId(String stripeProductId);
	
	public User selectByCookieId(String cookieId);
	
	public User waitAndSelectByStripeCustomerId(String stripeCustomerId, int waitSeconds);
	public List<User> selectAll();
	
	/**
	 * The update methods in this group take the new values first and the target userId last.
	 */
	int updateNamePasswordPhoneByUserId(String name, String password,String phone, int userId);
	int updatePasswordByUserId(String password, int userId);
	int updatePhoneNumberByUserId(String phone, int userId);
	int updateNameByUserId(String name, int userId);
	int updateEnterpriseByUserId(String enterprise, int userId);
	int updateNameAndEnterpriseByUserId(String name, String enterprise, int userId);
	
	
	int updateNewsletterSubscrptionByEmailId(boolean isSubscribedToDigest, String userEmailId);
	int updateIsVerifiedByUserId(boolean isEmailVerified,int userId);
	int updateLastVisitedOrgByUserId(int lastVisitedOrgId,int userId);
	int updateLastVisitedAndDefaultOrgByUserId(int lastVisitedOrgId,int userId);
	int updateIsVerifiedAndLastVisitedOrgByUserId(boolean isEmailVerified, int lastVisitedOrgId,int userId);
	int updateDefaultOrgByUserId(int defaultOrgId, int userId);
	
	public void updateByUserId(String email, String password, UserType gcUserType, UserType ftUserType, UserType fmUserType, String phone, String enterpise, int userId);
	
	public void updateUserByLinkedinId(String userName, String profilePicURL, String linkedinId);
	public void updateUserByDynamicQuery(String query);
	
	public void updateUserEmailByUserId (String email, int userId);
	
	int updateYCMyProfileDetailWithOutPassword(String phone, String enterpise,  String department, int userId);
	int updateYCMyProfile(String phone, String enterpise, String department, String description, int userId);
	
	void updateStripeData(String email, String stripeCustomerId, String stripeSubscriptionId, String stripeProductId, UserType gcUserType, UserType ftUserType, UserType fmUserType, int userId);
	/**
	 * The three UserType values follow the same gc, ft, fm order used by insert, updateByUserId
	 * and updateStripeData.
	 */
	void updateUserTypeByUserId(UserType gcUserType, UserType ftUserType, UserType fmUserType,int userId);
	void updateGcUserLimitByUserId(int gcUserLimit, int userId);
	void updateFtUserLimitByUserId(int ftUserLimit, int userId);
	
	public void updateUser(String name, String email, String password, String allowedOrgIds, String characteristics, String description, int userId);
		
	int updatePersonnelDetails(String name,String email,String phone,String address, String address2,int userId);
	
	/**
	 * Reverses the usual order by taking userId first and the new value second.
	 */
	public void updateCookieId(int userId, String cookieId);
    int unsubscribeUserFromDigest(int userId);
	
	void delete();
	void deleteByUserEmail(String email);
	List<String> selectAllEmailByUsername(String email);

	public int unsubscribeUserFromFM(int userId);
}
