/*
 * Reads and writes rows of the user table over plain JDBC for the UserDAO interface. Each public
 * method borrows its own connection from JDBCConnector, prepares one SQL string (a static constant
 * except in updateUserByDynamicQuery), binds its arguments and closes both resources through
 * try-with-resources, so no transaction spans two calls. Read methods turn result rows into User
 * objects through map (one row, or null when none is left), mapAll (map called until it yields
 * null) or mapAllUsers (its own loop over the same columns). Failures inside a try block,
 * including validation checks placed there, are logged with ExceptionUtil.getDetails and rethrown
 * as an IllegalStateException with a generic message. Calls share no state beyond the static
 * logger and the SQL strings, so they can be made in any order.
 */
package com.renvalor.dao;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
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

/**
 * Callers of this class see only unchecked IllegalStateException for database problems, never
 * SQLException, so the underlying cause of a failure is found only in the error log, not in the
 * exception they catch.
 */
public class UserDBDAO implements UserDAO {

    /**
     * Shared by every method: failures are logged at error level with the cause's details, and map
     * and mapAll also log at info level for each row mapped and each list built.
     */
    public final static Logger s_logger = LogManager.getLogger(UserDBDAO.class);

    /**
     * Lists 20 columns; the order in which insert binds its placeholders must follow this list,
     * not the order of the method's parameters. For example, name is the first argument but the
     * 11th placeholder. Columns read by map but absent here (the stripe ids, is_yca_digest,
     * fm_subscribe) take whatever the table gives an omitted column on a new row.
     */
    private static String INSERT_USER_SQL = "INSERT INTO user (email, password, enterprise, phone_num, linkedin_user_id, user_type, ft_user_type, "
            + "hh_user_type, twitter_user_id, google_user_id, name, picture, cookie_id, newsletter_subscription, is_verified, "
            + "last_visited_org_id, default_org_id, gc_cloud_limit, ft_cloud_limit, yc_user_type) VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    @Override
    public void insert(User user) {
        // Unpacks every field and delegates to the 20-argument overload, passing getPictureURL as
        // the picture column. A null user throws NullPointerException here, before any connection
        // is opened and outside any catch, so it is not logged.
        insert(user.getName(),
                user.getEmail(),
                user.getPassword(),
                user.getEnterprise(),
                user.getPhoneNum(),
                user.getLinkedinId(),
                user.getUserType(),
                user.getFtUserType(),
                user.getHhUserType(),
                user.getTwitterUserId(),
                user.getGoogleUserId(),
                user.getPictureURL(),
                user.getCookieId(),
                user.isNewsletterSubscription(),
                user.isVerified(),
                user.getLastVisitedOrgId(),
                user.getDefaultOrgId(),
                user.getGcCloudLimit(),
                user.getFtCloudLimit(),
                user.getYcUserType());
    }

    /**
     * Two checks run before a connection is opened and outside the try block, so their
     * IllegalStateException reaches the caller with its own message and without a log entry. Once
     * past them, any failure during binding or execution is logged and replaced by a generic
     * message. Nothing is returned, so the new user_id is not available to the caller from this
     * call.
     */
    @Override
    public void insert(String name, String emailId, String password, String enterprise, String phoneNum, String linkedinId, UserType userType, UserType ftUserType,
                       UserType hhUserType, String twitterUserId, String googleUserId, String picture, String cookieId, boolean newsletterSubscription, boolean isVerified,
                       int lastVisitedOrgId, int defaultOrgId, int gcCloudLimit, int ftCloudLimit, UserType ycUserType) {
// Validate the inputs
        if (userType == null && ftUserType == null && hhUserType==null) {
            throw new IllegalStateException("User Type isn't valid!");
        }
        // The email must pass StringUtil.isValid; whatever that method rejects stops the insert
        // before any database work.
        if (!StringUtil.isValid(emailId)) {
            throw new IllegalStateException("Email Id isn't valid!");
        }
        // Resources close in reverse order (statement, then connection) when the block ends, on
        // success and on failure alike.
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_USER_SQL)) {

            if (!StringUtil.isValid(emailId)) {
                statement.setString(1, null);
            } else {
                statement.setString(1, emailId);
            }

            // Password and enterprise go through StringUtil.isValid, so any value that method
            // rejects, not only a Java null, is written as NULL. From phone_num onward only a Java
            // null becomes NULL and every other string is stored exactly as given.
            if (!StringUtil.isValid(password)) {
                statement.setString(2, null);
            } else {
                statement.setString(2, password);
            }

            if (!StringUtil.isValid(enterprise)) {
                statement.setString(3, null);
            } else {
                statement.setString(3, enterprise);
            }

            if (phoneNum == null) {
                statement.setString(4, null);
            } else {
                statement.setString(4, phoneNum);
            }

            if (linkedinId == null) {
                statement.setString(5, null);
            } else {
                statement.setString(5, linkedinId);
            }

            // Type enums are stored as their toString text; map later reads these columns back
            // through UserType.lineantValueOf, so the stored text is what that method receives
            // when the row is read.
            if (userType == null) {
                statement.setString(6, null);
            } else {
                statement.setString(6, userType.toString());
            }

            if (ftUserType == null) {
                statement.setString(7, null);
            } else {
                statement.setString(7, ftUserType.toString());
            }

            if (hhUserType == null) {
                statement.setString(8, null);
            } else {
                statement.setString(8, hhUserType.toString());
            }

            if (twitterUserId == null) {
                statement.setString(9, null);
            } else {
                statement.setString(9, twitterUserId);
            }

            if (googleUserId == null) {
                statement.setString(10, null);
            } else {
                statement.setString(10, googleUserId);
            }

            if (name == null) {
                statement.setString(11, null);
            } else {
                statement.setString(11, name);
            }

            if (picture == null) {
                statement.setString(12, null);
            } else {
                statement.setString(12, picture);
            }

            if (cookieId == null) {
                statement.setString(13, null);
            } else {
                statement.setString(13, cookieId);
            }

            // Primitive arguments cannot be null, so these five columns always receive a value; an
            // org id or limit of 0 is stored as 0, not as NULL.
            statement.setBoolean(14, newsletterSubscription);
            statement.setBoolean(15, isVerified);

            statement.setInt(16, lastVisitedOrgId);
            statement.setInt(17, defaultOrgId);
            statement.setInt(18, gcCloudLimit);
            statement.setInt(19, ftCloudLimit);
            // The yc type is bound last, as the 20th placeholder, and may be null on its own since
            // the validation above ignores it.
            if(ycUserType== null){
                statement.setString(20, null);
            }else {
                statement.setString(20, ycUserType.toString());
            }

            // The boolean returned by execute is ignored; a caller that needs the generated
            // user_id must read the row back, for example with selectByEmail.
            statement.execute();
        } catch (Exception e) {
            // The message carries most arguments for diagnosis but not password, hhUserType, name,
            // picture, cookieId or the org and limit values.
            s_logger.error("Failed to insert user. emailId: " + emailId + ", Enterprise: " + enterprise + ", phoneNum: " + phoneNum
                    + "linkedinId: " + linkedinId + "userType: " + userType + " stripeEmailId:" + userType + " product type:" + ftUserType
                    + " twitter user id:" + twitterUserId + " Google user id: " + googleUserId + " subscription Flag: " + newsletterSubscription
                    + ", isVerified: " + isVerified + " - Exception:  " + ExceptionUtil.getDetails(e));
            // Every SQL failure, such as a constraint violation or a lost connection, reaches the
            // caller as this one generic message; the specific cause exists only in the log line
            // above.
            throw new IllegalStateException("Sorry, couldn't insert the user");
        }
    }

    private static String SELECT_USER_SQL = "SELECT * FROM user WHERE user_id = ?";
    private static final String SELECT_USER_COUNT_SQL = "SELECT COUNT(*) FROM user";

    /**
     * Returns null, not an exception, when no row has this user_id, because map yields null on an
     * empty result; only database errors turn into IllegalStateException.
     */
    @Override
    public User select(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL)) {
            statement.setInt(1, userId);
            // The result set is not in the try header; closing the statement at the end of the
            // block also closes its current result set under JDBC rules.
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    /**
     * COUNT(*) without GROUP BY returns exactly one row even on an empty table, so the first
     * branch is the normal path and the 0 fallback is reached only if no row comes back.
     */
    @Override
    public int getUserCount() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_COUNT_SQL)) {
            // Unlike the select methods, the result set here has its own try-with-resources, so it
            // closes before the statement does.
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
                return 0;
            }
        } catch (Exception e) {
            s_logger.error("Failed to fetch user count: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user count.");
        }
    }

    private static String SELECT_USER_BY_ORG_ID_SQL = "SELECT * FROM user WHERE last_visited_org_id = ?";

    /**
     * Uses mapAllUsers rather than mapAll; both produce the same User fields, but this path skips
     * the per-row info log that map writes. Returns an empty list, never null, when no user last
     * visited orgId.
     */
    @Override
    public List<User> selectUserByLastVisitedOrgId(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_BY_ORG_ID_SQL)) {
            statement.setInt(1, orgId);
            ResultSet resultSet = statement.executeQuery();
            return mapAllUsers(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select user records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User by last_visited_org_id");
        }
    }

    private static String SELECT_USER_SQL_BY_EMAIL = "SELECT * FROM user WHERE email = ?";

    /**
     * Only the first row the database returns is mapped, so if several rows share the email the
     * result depends on database order, since the SQL has no ORDER BY. selectAllByEmail returns
     * every match. A null emailId matches nothing, because SQL equality with NULL is never true,
     * and yields null.
     */
    @Override
    public User selectByEmail(String emailId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_EMAIL)) {
            statement.setString(1, emailId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    private static String SELECT_USER_SQL_BY_EMAIL_PASSWORD = "SELECT * FROM user WHERE email = ? AND password = ?";

    @Override
    public User selectByEmail_Password(String email, String password) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_EMAIL_PASSWORD)) {
            statement.setString(1, email);
            statement.setString(2, password);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't find the User");
        }
    }

    @Override
    public List<User> selectAllByEmail(String emailId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_EMAIL)) {
            statement.setString(1, emailId);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    //Select All by subscribed to Digest
    private static String SELECT_USER_SQL_BY_DIGEST = "SELECT * FROM user WHERE is_yca_digest = true";

    @Override
    public List<User> selectAllBySubscribedToDigest() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_DIGEST)) {
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve Users");
        }
    }

    /**
     * Select User by linkedin ID.
     */
    private static String SELECT_USER_SQL_BY_LINKEDIN_ID = "SELECT * FROM user WHERE linkedin_user_id = ?";

    @Override
    public User selectByLinkedinId(String linkedinId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_LINKEDIN_ID)) {
            statement.setString(1, linkedinId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    /**
     * Select User by Google ID.
     */
    private static String SELECT_USER_SQL_BY_GOOGLE_ID = "SELECT * FROM user WHERE google_user_id = ?";

    @Override
    public User selectByGoogleUserId(String googleUserId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_GOOGLE_ID)) {
            statement.setString(1, googleUserId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    /**
     * Select User by Twitter ID.
     */
    private static String SELECT_USER_SQL_BY_TWITTER_USER_ID = "SELECT * FROM user WHERE twitter_user_id = ?";

    @Override
    public User selectByTwitterUserId(String twitterId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_TWITTER_USER_ID)) {
            statement.setString(1, twitterId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    /**
     * Select User by Stripe customer Id.
     */
    private static String SELECT_USER_SQL_BY_STRIPE_CUSTOMER_ID = "SELECT * FROM user WHERE stripe_customer_id = ?";

    @Override
    public User selectByStripeCustomerId(String stripeCustomerId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_STRIPE_CUSTOMER_ID)) {
            statement.setString(1, stripeCustomerId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    /**
     * Select User by GCeasy Stripe subscription Id.
     */
    private static String SELECT_USER_SQL_BY_GC_STRIPE_SUBSCRIPTION_ID = "SELECT * FROM user WHERE stripe_subscription_id = ?";

    @Override
    public User selectByGCeasyStripeSubscriptionId(String stripeSubscriptionId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_GC_STRIPE_SUBSCRIPTION_ID)) {
            statement.setString(1, stripeSubscriptionId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    /**
     * Select User by Cookie Id.
     */
    private static String SELECT_USER_SQL_BY_COOKIE_ID = "SELECT * FROM user WHERE cookie_id = ?";

    @Override
    public User selectByCookieId(String cookieId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_COOKIE_ID)) {
            statement.setString(1, cookieId);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    @Override
    public User waitAndSelectByStripeCustomerId(String stripeCustomerId, int sleepTimeout) {
        try {
            User userData = selectByStripeCustomerId(stripeCustomerId);
            if (userData == null) {
                // sleepTimeout is in seconds and multiplied as an int; 3 gives a 3000 ms pause, 0
                // gives none. A negative value makes Thread.sleep throw IllegalArgumentException,
                // and an interrupt throws InterruptedException; the catch turns either into
                // IllegalStateException.
                Thread.sleep(sleepTimeout * 1000);
            }
            return selectByStripeCustomerId(stripeCustomerId);
        } catch (Exception e) {
            s_logger.error("Failed to select records by customer id in waitAndSelectByStripeCustomerId() method - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    private static final String SELECT_ALL_QUERY = "SELECT * FROM user";

    @Override
    public List<User> selectAll() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_QUERY)) {
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);

        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve users");
        }
    }

    /**
     * Each call advances the cursor by exactly one row and maps it, returning null once no row is
     * left; mapAll relies on that null to stop. Columns are read by name, so the query feeding it
     * must return all of them: a query selecting only email would throw SQLException here.
     */
    protected static User map(ResultSet resultSet) throws Exception {
        User user = null;
        if (resultSet.next()) {
            user = new User();
            user.setEmail(resultSet.getString("email"));
            user.setEnterprise(resultSet.getString("enterprise"));
            user.setPassword(resultSet.getString("password"));
            user.setUserId(resultSet.getInt("user_id"));
            user.setPhoneNum(resultSet.getString("phone_num"));
            user.setLinkedinId(resultSet.getString("linkedin_user_id"));
            user.setStripeCustomerId(resultSet.getString("stripe_customer_id"));
            user.setStripeSubscriptionId(resultSet.getString("stripe_subscription_id"));
            user.setFtStripeSubscriptionId(resultSet.getString("ft_stripe_subscription_id"));
            user.setHhStripeSubscriptionId(resultSet.getString("hh_stripe_subscription_id"));
            // The type columns may hold NULL, since insert writes NULL for an absent type; the raw
            // string, null included, goes straight to UserType.lineantValueOf.
            String userTypeString = resultSet.getString("user_type");
            user.setUserType(UserType.lineantValueOf(userTypeString));
            String ftUserTypeString = resultSet.getString("ft_user_type");
            user.setFtUserType(UserType.lineantValueOf(ftUserTypeString));
            String hhUserType=resultSet.getString("hh_user_type");
            user.setHhUserType(UserType.lineantValueOf(hhUserType));
            user.setTwitterUserId(resultSet.getString("twitter_user_id"));
            user.setGoogleUserId(resultSet.getString("google_user_id"));
            user.setName(resultSet.getString("name"));
            user.setPictureURL(resultSet.getString("picture"));
            user.setCookieId(resultSet.getString("cookie_id"));
            // JDBC getBoolean and getInt return false and 0 for SQL NULL, so a missing flag reads
            // as false and a missing org id or limit as 0.
            user.setNewsletterSubscription(resultSet.getBoolean("newsletter_subscription"));
            user.setIsVerified(resultSet.getBoolean("is_verified"));
            user.setLastVisitedOrgId(resultSet.getInt("last_visited_org_id"));
            user.setDefaultOrgId(resultSet.getInt("default_org_id"));
            // is_yca_digest and fm_subscribe are read here but never written by insert; their
            // values come from the table for new rows or from the unsubscribe and dynamic-query
            // methods.
            user.setDigestSubscription(resultSet.getBoolean("is_yca_digest"));
            user.setGcCloudLimit(resultSet.getInt("gc_cloud_limit"));
            user.setFtCloudLimit(resultSet.getInt("ft_cloud_limit"));
            user.setFmSubscribe(resultSet.getBoolean("fm_subscribe"));
            String ycUserType = resultSet.getString("yc_user_type");
            user.setYcUserType(UserType.lineantValueOf(ycUserType));
            // Logged at info for every row mapped, so list queries built on mapAll write one line
            // per user.
            s_logger.info(" Email {} is_yca_digest {}",user.getEmail(),user.isDigestSubscription());
        }
        return user;
    }

    /**
     * Calls map until it returns null. Tracing three rows: the first map gives u1, the loop gives
     * u2 and u3, the fourth call finds no row and ends the loop, size 3. With no rows the first
     * call already gives null and an empty list is returned, never null.
     */
    public static List<User> mapAll(ResultSet resultSet) throws Exception {
        List<User> users = new ArrayList<>();
        User user = map(resultSet);
        if (user != null) {
            users.add(user);
            while (user != null) {
                user = map(resultSet);
                if (user != null) {
                    users.add(user);
                }
            }
        }
        // The count is logged even when it is 0.
        s_logger.info("Number of users found {}", users.size());
        return users;
    }

    /**
     * Maps the same columns as map with its own loop and without the per-row info log. Because the
     * column list is written out twice, a new column has to be added here and in map to appear on
     * both read paths.
     */
    public static List<User> mapAllUsers(ResultSet resultSet) throws Exception {
        List<User> users = new ArrayList<>();
        while (resultSet.next()) {
            User user = new User();
            user.setEmail(resultSet.getString("email"));
            user.setEnterprise(resultSet.getString("enterprise"));
            user.setPassword(resultSet.getString("password"));
            user.setUserId(resultSet.getInt("user_id"));
            user.setPhoneNum(resultSet.getString("phone_num"));
            user.setLinkedinId(resultSet.getString("linkedin_user_id"));
            user.setStripeCustomerId(resultSet.getString("stripe_customer_id"));
            user.setStripeSubscriptionId(resultSet.getString("stripe_subscription_id"));
            user.setFtStripeSubscriptionId(resultSet.getString("ft_stripe_subscription_id"));
            user.setHhStripeSubscriptionId(resultSet.getString("hh_stripe_subscription_id"));
            String userTypeString = resultSet.getString("user_type");
            user.setUserType(UserType.lineantValueOf(userTypeString));
            String ftUserTypeString = resultSet.getString("ft_user_type");
            user.setFtUserType(UserType.lineantValueOf(ftUserTypeString));
            String hhUserType=resultSet.getString("hh_user_type");
            user.setHhUserType(UserType.lineantValueOf(hhUserType));
            user.setTwitterUserId(resultSet.getString("twitter_user_id"));
            user.setGoogleUserId(resultSet.getString("google_user_id"));
            user.setName(resultSet.getString("name"));
            user.setPictureURL(resultSet.getString("picture"));
            user.setCookieId(resultSet.getString("cookie_id"));
            user.setNewsletterSubscription(resultSet.getBoolean("newsletter_subscription"));
            user.setIsVerified(resultSet.getBoolean("is_verified"));
            user.setLastVisitedOrgId(resultSet.getInt("last_visited_org_id"));
            user.setDefaultOrgId(resultSet.getInt("default_org_id"));
            user.setDigestSubscription(resultSet.getBoolean("is_yca_digest"));
            user.setGcCloudLimit(resultSet.getInt("gc_cloud_limit"));
            user.setFtCloudLimit(resultSet.getInt("ft_cloud_limit"));
            user.setFmSubscribe(resultSet.getBoolean("fm_subscribe"));
            String ycUserType = resultSet.getString("yc_user_type");
            user.setYcUserType(UserType.lineantValueOf(ycUserType));
            users.add(user);
        }
        return users;
    }

    private static String UPDATE_NAME_PHONE_SQL_BY_USERID = "UPDATE user set name = ?, password=?, phone_num = ? WHERE user_id = ?";

    /**
     * Checks run inside the try after the connection is opened, so a failed check is caught by
     * this method's own catch, logged, and reaches the caller only as "Sorry, couldn't update
     * User". Only name is checked; password and phoneNum are written as given, null included.
     */
    @Override
    public int updateNamePasswordPhoneByUserId(String name, String password, String phoneNum, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_NAME_PHONE_SQL_BY_USERID)) {

            if (!StringUtil.isValid(name)) {
                throw new IllegalStateException("Name isn't valid!");
            }

            // Only 0 is rejected here, while the other update methods reject every id up to 0; a
            // negative id reaches the UPDATE and simply matches whatever rows carry it.
            if (userId == 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            statement.setString(1, name);
            statement.setString(2, password);
            statement.setString(3, phoneNum);
            statement.setInt(4, userId);

            // The affected-row count is returned so callers can tell a missing user (0) from an
            // update that matched a row.
            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_PASSWORD_SQL_BY_USERID = "UPDATE user set password = ?  WHERE user_id = ?";

    @Override
    public int updatePasswordByUserId(String password, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_PASSWORD_SQL_BY_USERID)) {

            // The id check runs first, then the password check; either failure is converted to the
            // generic message by the catch.
            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            if (!StringUtil.isValid(password)) {
                throw new IllegalStateException("Password isn't valid!");
            }

            statement.setString(1, password);
            statement.setInt(2, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_PHONE_NUMBER_SQL_BY_USERID = "UPDATE user set phone_num = ?  WHERE user_id = ?";

    @Override
    public int updatePhoneNumberByUserId(String phoneNum, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_PHONE_NUMBER_SQL_BY_USERID)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            if (!StringUtil.isValid(phoneNum)) {
                throw new IllegalStateException("PhoneNumber isn't valid!");
            }

            statement.setString(1, phoneNum);
            statement.setInt(2, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_NAME_SQL_BY_USERID = "UPDATE user set name = ?  WHERE user_id = ?";

    @Override
    public int updateNameByUserId(String name, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_NAME_SQL_BY_USERID)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            if (!StringUtil.isValid(name)) {
                throw new IllegalStateException("Name isn't valid!");
            }

            statement.setString(1, name);
            statement.setInt(2, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_ENTERPRISE_SQL_BY_USERID = "UPDATE user set enterprise = ?  WHERE user_id = ?";

    @Override
    public int updateEnterpriseByUserId(String enterprise, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_ENTERPRISE_SQL_BY_USERID)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            statement.setString(1, enterprise);
            statement.setInt(2, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_NAME_ENTERPRISE_SQL_BY_USERID = "UPDATE user set name = ?, enterprise = ?  WHERE user_id = ?";

    @Override
    public int updateNameAndEnterpriseByUserId(String name, String enterprise, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_NAME_ENTERPRISE_SQL_BY_USERID)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            if (!StringUtil.isValid(name)) {
                throw new IllegalStateException("Name isn't valid!");
            }

            if (!StringUtil.isValid(enterprise)) {
                throw new IllegalStateException("Enterprise isn't valid!");
            }

            statement.setString(1, name);
            statement.setString(2, enterprise);
            statement.setInt(3, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_NEWSLETTER_SUBSCRIPTION_SQL_BY_EMAILID = "UPDATE user set newsletter_subscription = ?  WHERE email = ?";

    @Override
    public int updateNewsletterSubscrptionByEmailId(boolean newsletterSubscription, String emailId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_NEWSLETTER_SUBSCRIPTION_SQL_BY_EMAILID)) {

            if (!StringUtil.isValid(emailId)) {
                throw new IllegalStateException("Emailid isn't valid!");
            }

            statement.setBoolean(1, newsletterSubscription);
            statement.setString(2, emailId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_IS_VERIFIED_SQL_BY_USERID = "UPDATE user set is_verified = ?  WHERE user_id = ?";

    @Override
    public int updateIsVerifiedByUserId(boolean isVerified, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_IS_VERIFIED_SQL_BY_USERID)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            statement.setBoolean(1, isVerified);
            statement.setInt(2, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_LAST_VISITED_ORG_SQL_BY_USERID = "UPDATE user set last_visited_org_id = ?  WHERE user_id = ?";

    @Override
    public int updateLastVisitedOrgByUserId(int lastVisitedOrgId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_LAST_VISITED_ORG_SQL_BY_USERID)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            statement.setInt(1, lastVisitedOrgId);
            statement.setInt(2, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_DEFAULT_ORG_SQL_BY_USERID = "UPDATE user set default_org_id = ?  WHERE user_id = ?";

    @Override
    public int updateDefaultOrgByUserId(int defaultOrgId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_DEFAULT_ORG_SQL_BY_USERID)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            statement.setInt(1, defaultOrgId);
            statement.setInt(2, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_LAST_VISITED_AND_DEFAULT_ORG_SQL_BY_USERID = "UPDATE user set last_visited_org_id = ?, default_org_id = ?  WHERE user_id = ?";

    @Override
    public int updateLastVisitedAndDefaultOrgByUserId(int lastVisitedOrgId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_LAST_VISITED_AND_DEFAULT_ORG_SQL_BY_USERID)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            statement.setInt(1, lastVisitedOrgId);
            statement.setInt(2, lastVisitedOrgId);
            statement.setInt(3, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String UPDATE_IS_VERIFY_LAST_VISITED_ORG_SQL_BY_USERID = "UPDATE user set is_verified = ?, last_visited_org_id = ?  WHERE user_id = ?";

    @Override
    public int updateIsVerifiedAndLastVisitedOrgByUserId(boolean isVerified, int lastVisitedOrgId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_IS_VERIFY_LAST_VISITED_ORG_SQL_BY_USERID)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            statement.setBoolean(1, isVerified);
            statement.setInt(2, lastVisitedOrgId);
            statement.setInt(3, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    /**
     * Update user by User id
     */

    private static String UPDATE_USER_SQL_BY_USER_ID = "UPDATE user set linkedin_user_id = ?, enterprise = ?, user_type = ?, ft_user_type = ?, hh_user_type = ?, twitter_user_id = ?, google_user_id = ?  WHERE user_id = ?";

    @Override
    public void updateByUserId(String linkedInId, String enterprise, UserType userType, UserType ftUserType, UserType hhUserType, String twitterUserId,
                               String googleUserId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_SQL_BY_USER_ID)) {

            if (userType == null && ftUserType == null) {
                throw new IllegalStateException("User Type isn't valid!");
            }

            statement.setString(1, linkedInId);
            statement.setString(2, enterprise);
            // The ternaries keep a null type from calling toString, which would throw
            // NullPointerException before the statement runs.
            statement.setString(3, userType != null ? userType.toString() : null);
            statement.setString(4, ftUserType != null ? ftUserType.toString() : null);
            statement.setString(5, hhUserType != null ? hhUserType.toString() : null);
            statement.setString(6, twitterUserId);
            statement.setString(7, googleUserId);
            statement.setInt(8, userId);

            statement.executeUpdate();

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    /**
     * Update user by Linkedin id
     */

    private static String UPDATE_USER_SQL_BY_LINKEDIN_ID = "UPDATE user set email= ?, enterprise=? WHERE linkedin_user_id = ?";

    @Override
    public void updateUserByLinkedinId(String emailId, String enterprise, String linkedinId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_SQL_BY_LINKEDIN_ID)) {

            statement.setString(1, emailId);
            statement.setString(2, enterprise);
            statement.setString(3, linkedinId);

            statement.executeUpdate();

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }


    @Override
    public void updateUserByDynamicQuery(String query) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(query)) {
            statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    /**
     * Update user emailId by User id
     */

    private static String UPDATE_USER_EMAIL_BY_USER_ID = "UPDATE user set email= ? WHERE user_id = ?";

    @Override
    public void updateUserEmailByUserId(String emailId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_EMAIL_BY_USER_ID)) {

            statement.setString(1, emailId);
            statement.setInt(2, userId);

            statement.executeUpdate();

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    /**
     * Update YC user details without password
     */

    private static String UPDATE_YC_MY_PROFILE_WITH_OUT_PASSWORD = "UPDATE user set name = ?, email = ?, phone_num = ? WHERE user_id = ?";

    @Override
    public int updateYCMyProfileDetailWithOutPassword(String name, String email, String phoneNumber, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_YC_MY_PROFILE_WITH_OUT_PASSWORD)) {

            statement.setString(1, name);
            statement.setString(2, email);
            statement.setString(3, phoneNumber);
            statement.setInt(4, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    /**
     * Update YC user details
     */

    private static String UPDATE_YC_MY_PROFILE_DETAILS = "UPDATE user set name = ?, email = ?, password = ?, phone_num = ? WHERE user_id = ?";

    @Override
    public int updateYCMyProfile(String name, String email, String password, String phoneNumber, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_YC_MY_PROFILE_DETAILS)) {

            statement.setString(1, name);
            statement.setString(2, email);
            statement.setString(3, password);
            statement.setString(4, phoneNumber);
            statement.setInt(5, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    /**
     * Update user Stripe data.
     */

    private static String UPDATE_STRIPE_DATA = "UPDATE user set stripe_customer_id = ?, stripe_subscription_id = ?, ft_stripe_subscription_id = ?, hh_stripe_subscription_id = ?, user_type = ?, ft_user_type = ?, hh_user_type = ? WHERE user_id = ?";

    @Override
    public void updateStripeData(String stripeCustomerId, String stripeSubscriptionId, String ftStripeSubscriptionId, String hhStripeSubscriptionId, UserType userType, UserType ftUserType,
                                 UserType hhUserType, int id) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_STRIPE_DATA)) {

            if (userType == null && ftUserType == null) {
                throw new IllegalStateException("User Type isn't valid!");
            }

            statement.setString(1, stripeCustomerId);
            statement.setString(2, stripeSubscriptionId);
            statement.setString(3, ftStripeSubscriptionId);
            statement.setString(4, hhStripeSubscriptionId);
            statement.setString(5, userType != null ? userType.toString() : null);
            statement.setString(6, ftUserType != null ? ftUserType.toString() : null);
            statement.setString(7, hhUserType != null ? hhUserType.toString() : null);
            statement.setInt(8, id);

            statement.executeUpdate();

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    /**
     * Update user types by User id
     */

    private static String UPDATE_USER_TYPE_BY_USER_ID = "UPDATE user set user_type = ?, ft_user_type = ?, hh_user_type = ? WHERE user_id = ?";

    @Override
    public void updateUserTypeByUserId(UserType userType, UserType ftUserType, UserType hhUserType, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_TYPE_BY_USER_ID)) {

            if (userType == null && ftUserType == null && hhUserType == null) {
                throw new IllegalStateException("User Type isn't valid!");
            }

            statement.setString(1, userType != null ? userType.toString() : null);
            statement.setString(2, ftUserType != null ? ftUserType.toString() : null);
            statement.setString(3, hhUserType != null ? hhUserType.toString() : null);
            statement.setInt(4, userId);

            statement.executeUpdate();

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    /**
     * Update user GC cloud limit by User id
     */

    private static String UPDATE_GC_USER_LIMIT_BY_USER_ID = "UPDATE user set gc_cloud_limit = ? WHERE user_id = ?";

    @Override
    public void updateGcUserLimitByUserId(int gcCloudLimit, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_GC_USER_LIMIT_BY_USER_ID)) {

            statement.setInt(1, gcCloudLimit);
            statement.setInt(2, userId);

            statement.executeUpdate();

        } catch (Exception e) {
            s_logger.error("Failed to update gc_pro_limit column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't gc_cloud_limit column");
        }
    }

    /**
     * Update user FT cloud limit by User id
     */

    private static String UPDATE_FT_USER_LIMIT_BY_USER_ID = "UPDATE user set ft_cloud_limit = ? WHERE user_id = ?";

    @Override
    public void updateFtUserLimitByUserId(int ftCloudLimit, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_FT_USER_LIMIT_BY_USER_ID)) {

            statement.setInt(1, ftCloudLimit);
            statement.setInt(2, userId);

            statement.executeUpdate();

        } catch (Exception e) {
            s_logger.error("Failed to update ft_pro_limit column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't ft_cloud_limit column");
        }
    }

    /**
     * Update userData by User id
     */

    private static String UPDATE_USER_DATA = "UPDATE user set email = ?, password = ?, phone_num = ?, linkedin_user_id = ?, enterprise = ?, " +
            "twitter_user_id = ? WHERE user_id = ?";

    @Override
    public void updateUser(String email, String password, String phoneNumber, String userLinkedinId, String enterpriseData, String twitterUserId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_DATA)) {

            statement.setString(1, email);
            statement.setString(2, password);
            statement.setString(3, phoneNumber);
            statement.setString(4, userLinkedinId);
            statement.setString(5, enterpriseData);
            statement.setString(6, twitterUserId);
            statement.setInt(7, userId);

            statement.executeUpdate();

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    /**
     * Update Personnel Details
     */

    private static String UPDATE_PERSONNEL_DETAILS = "UPDATE user set name = ?, email = ?, password = ?, phone_num = ?, enterprise = ? WHERE user_id = ?";

    @Override
    public int updatePersonnelDetails(String name, String email, String password, String phoneNumber, String enterpriseData, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_PERSONNEL_DETAILS)) {

            statement.setString(1, name);
            statement.setString(2, email);
            statement.setString(3, password);
            statement.setString(4, phoneNumber);
            statement.setString(5, enterpriseData);
            statement.setString(5, enterpriseData);
            statement.setInt(6, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    /**
     * Update User CookieId
     */
    private static String UPDATE_USER_COOKIE_ID_SQL = "UPDATE user set cookie_id = ? WHERE user_id = ?";

    @Override
    public void updateCookieId(int userId, String cookieId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_COOKIE_ID_SQL)) {

            statement.setString(1, cookieId);
            statement.setInt(2, userId);

            statement.executeUpdate();

        } catch (Exception e) {
            s_logger.error("Failed to update user cookie id" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update cookie id");
        }
    }

    //Unsubscribe User From Digest
    private static String UNSUBSCRIBE_FROM_DIGEST_SQL_BY_USERID = "UPDATE user set is_yca_digest = false  WHERE user_id = ?";

    @Override
    public int unsubscribeUserFromDigest(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UNSUBSCRIBE_FROM_DIGEST_SQL_BY_USERID)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            statement.setInt(1, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String DELETE_ALL_USER_SQL = "DELETE FROM user";

    @Override
    public void delete() {

        DBDeleteUtil.canDelete();

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_USER_SQL)) {
            // The statement has no WHERE clause, so every row of the table is removed.
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user");
        }
    }

    private static String DELETE_ALL_BY_EMAIL_ID_SQL = "DELETE FROM user where email = ?";

    @Override
    public void deleteByUserEmail(String emailId) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_EMAIL_ID_SQL)) {
            statement.setString(1, emailId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user");
        }
    }

    @Override
    public List<User> select(Integer[] userIds) {
        return null;
    }

    @Override
    public void insert(String name, String emailId, boolean isVerified, int lastVisitedOrgId, int defaultOrgId) {

    }

    private static String SELECT_ALL_USER_BY_EMAIL = "SELECT email FROM user WHERE email like ?";

    @Override
    public List<String> selectAllEmailByUsername(String userName) {
        List<String> emails = new ArrayList<String>();
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_BY_EMAIL)) {
            statement.setString(1, userName + "%");
            ResultSet resultSet = statement.executeQuery();
            // Only the email column is selected, so rows are read directly by position; map cannot
            // be used here because it reads every column by name.
            while (resultSet.next()) {
                emails.add(resultSet.getString(1));
            }
            return emails;

        } catch (Exception e) {
            s_logger.error("Failed to select emails " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve User emails");
        }
    }

    //Unsubscribe user from FM
    private static String UNSUBSCRIBE_FROM_FM_SQL_BY_USERID = "UPDATE user set fm_subscribe = false  WHERE user_id = ?";

    @Override
    public int unsubscribeUserFromFM(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UNSUBSCRIBE_FROM_FM_SQL_BY_USERID)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }

            statement.setInt(1, userId);

            int updatedRows = statement.executeUpdate();

            return updatedRows;

        } catch (Exception e) {
            s_logger.error("Failed to update fm_subscribe column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update fm_subscribe column");
        }
    }

}
