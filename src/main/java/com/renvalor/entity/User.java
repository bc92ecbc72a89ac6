package com.renvalor.entity;

import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;

import java.util.Date;

/**
 * Carries one account's data: login and contact details, social-login ids, Stripe ids and UserType
 * for separate product lines, GC thresholds, org choices, subscription flags and per-product cloud
 * limits. It is a plain holder whose only logic is getEmailPrefix, which hands the email to
 * StringParserUtil with the "@" separator and turns any failure into null. The no-arg constructor
 * gives a blank user with digestSubscription already true. The long constructor fills everything
 * except ycUserType, which is set only through setYcUserType.
 */
public class User {

	private int userId;
	private String email;
	private String password;
	private String enterprise;
	private String phoneNum;
	private String linkedinId;
	private String stripeCustomerId;
	private String stripeSubscriptionId;
	/**
	 * The ft and hh prefixes mark the same Stripe id and UserType fields kept once per product
	 * line; the unprefixed fields belong to the gc line, as gcSubscriptionStartDate beside
	 * ftSubscriptionStartDate shows.
	 */
	private String ftStripeSubscriptionId;
	private String hhStripeSubscriptionId;
	private UserType userType;
	private UserType ftUserType;
	private UserType hhUserType;
	private String pictureURL;
	private String name;
	private String twitterUserId;
	private GCThreshold gcThreshold;
	private String googleUserId;
	private String cookieId;
	private boolean newsletterSubscription;
	private Date gcSubscriptionStartDate;
	private Date ftSubscriptionStartDate;
	private boolean isVerified;
	private int defaultOrgId;
	private int lastVisitedOrgId;
	/**
	 * Starts as true so a user built with the no-arg constructor is subscribed; the full
	 * constructor overwrites it with its argument.
	 */
	private boolean digestSubscription = true;
	private int gcCloudLimit;
	private int ftCloudLimit;
	private boolean fmSubscribe;
	private UserType ycUserType;

	/**
	 * Separator used by getEmailPrefix; AT_LEN caches its length, 1, for the same call.
	 */
	public static final String AT = "@";

	public User() {

	}

	/**
	 * Parameters are assigned in a different order from the declarations, but each field gets its
	 * matching parameter, so the order has no effect. ycUserType is not among them and stays null.
	 */
	public User(int userId, String email, String password, String enterprise, String phoneNum, String linkedinId,
            String stripeCustomerId, String stripeSubscriptionId, String ftStripeSubscriptionId, String hhStripeSubscriptionId,
            UserType userType, UserType ftUserType, UserType hhUserType, String stripeEmailId, String pictureURL, String twitterUserId,
            String name, GCThreshold gcThreshold, String googleUserId, String cookieId, boolean newsletterSubscription,
            Date gcSubscriptionStartDate, Date ftSubscriptionStartDate, boolean isVerified, int defaultOrgId, int lastVisitedOrgId,
            boolean digestSubscription, int gcCloudLimit, int ftCloudLimit, boolean fmSubscribe) {

		this.userId = userId;
		this.email = email;
		this.password = password;
		this.enterprise = enterprise;
		this.phoneNum = phoneNum;
		this.linkedinId = linkedinId;
		this.stripeCustomerId = stripeCustomerId;
		this.stripeSubscriptionId = stripeSubscriptionId;
		this.ftStripeSubscriptionId = ftStripeSubscriptionId;
		this.hhStripeSubscriptionId = hhStripeSubscriptionId;
		this.userType = userType;
		this.pictureURL = pictureURL;
		this.ftUserType = ftUserType;
		this.twitterUserId = twitterUserId;
		this.name = name;
		this.gcThreshold = gcThreshold;
		this.googleUserId = googleUserId;
		this.cookieId = cookieId;
        this.hhUserType = hhUserType;
        this.newsletterSubscription = newsletterSubscription;
        this.gcSubscriptionStartDate = gcSubscriptionStartDate;
        this.ftSubscriptionStartDate = ftSubscriptionStartDate;
        this.isVerified = isVerified;
        this.defaultOrgId = defaultOrgId;
        this.lastVisitedOrgId = lastVisitedOrgId;
        this.digestSubscription = digestSubscription;
        this.gcCloudLimit = gcCloudLimit;
        this.ftCloudLimit = ftCloudLimit;
        this.fmSubscribe = fmSubscribe;
	}

	/**
	 * Static initializers run in textual order, and AT is declared above, so AT_LEN is 1 and never
	 * 0.
	 */
	public static final int AT_LEN = AT.length();

	/**
	 * Returns null when StringUtil.isValid rejects the email, and also when ploughBeforeLastIndex
	 * throws, since every exception is caught here. Callers therefore see null for both missing
	 * and malformed input and cannot tell them apart.
	 */
	public String getEmailPrefix() {
		try {
			if (!StringUtil.isValid(email))
				return null;
			return StringParserUtil.ploughBeforeLastIndex(email, AT, AT_LEN);
		} catch (Exception e) {
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTwitterUserId() {
		return twitterUserId;
	}

	public void setTwitterUserId(String twitterUserId) {
		this.twitterUserId = twitterUserId;
	}

	public UserType getFtUserType() {
		return ftUserType;
	}

	public void setFtUserType(UserType ftUserType) {
		this.ftUserType = ftUserType;
	}

	public String getPictureURL() {
		return pictureURL;
	}

	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}

	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	public String getLinkedinId() {
		return linkedinId;
	}

	public void setLinkedinId(String linkedinId) {
		this.linkedinId = linkedinId;
	}

	public String getStripeCustomerId() {
		return stripeCustomerId;
	}

	public void setStripeCustomerId(String stripeCustomerId) {
		this.stripeCustomerId = stripeCustomerId;
	}

	public String getStripeSubscriptionId() {
		return stripeSubscriptionId;
	}

	public void setStripeSubscriptionId(String stripeSubscriptionId) {
		this.stripeSubscriptionId = stripeSubscriptionId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * Returns the stored string exactly as it was set; this class does not transform it.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	/**
	 * This pair and getGcThreshold/setGcThreshold read and write the same field, so a value set
	 * through either spelling is seen by both.
	 */
	public GCThreshold getGCThreshold() {
		return gcThreshold;
	}

	public void setGCThreshold(GCThreshold gcThreshold) {
		this.gcThreshold = gcThreshold;
	}

	public GCThreshold getGcThreshold() {
		return gcThreshold;
	}

	public void setGcThreshold(GCThreshold gcThreshold) {
		this.gcThreshold = gcThreshold;
	}

	public String getGoogleUserId() {
		return googleUserId;
	}

	public void setGoogleUserId(String googleUserId) {
		this.googleUserId = googleUserId;
	}

	public String getCookieId() {
		return cookieId;
	}

	public void setCookieId(String cookieId) {
		this.cookieId = cookieId;
	}

	public UserType getHhUserType() {
		return hhUserType;
	}

	public void setHhUserType(UserType hhUserType) {
		this.hhUserType = hhUserType;
	}

	public String getFtStripeSubscriptionId() {
		return ftStripeSubscriptionId;
	}

	public void setFtStripeSubscriptionId(String ftStripeSubscriptionId) {
		this.ftStripeSubscriptionId = ftStripeSubscriptionId;
	}

	public String getHhStripeSubscriptionId() {
		return hhStripeSubscriptionId;
	}

	public void setHhStripeSubscriptionId(String hhStripeSubscriptionId) {
		this.hhStripeSubscriptionId = hhStripeSubscriptionId;
	}

	public boolean isNewsletterSubscription() {
		return newsletterSubscription;
	}

	public void setNewsletterSubscription(boolean newsletterSubscription) {
		this.newsletterSubscription = newsletterSubscription;
	}

	/**
	 * Date getters return the stored object itself, so changing the returned Date changes this
	 * user's value.
	 */
	public Date getGcSubscriptionStartDate() {
		return gcSubscriptionStartDate;
	}

	public void setGcSubscriptionStartDate(Date gcSubscriptionStartDate) {
		this.gcSubscriptionStartDate = gcSubscriptionStartDate;
	}

	public Date getFtSubscriptionStartDate() {
		return ftSubscriptionStartDate;
	}

	public void setFtSubscriptionStartDate(Date ftSubscriptionStartDate) {
		this.ftSubscriptionStartDate = ftSubscriptionStartDate;
	}

	public boolean isVerified() {
		return isVerified;
	}

	/**
	 * Named setIsVerified, not setVerified, so code that looks up setters by property name must
	 * use this exact name.
	 */
	public void setIsVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}

    /**
     * Both org ids are ints, so a user built with the no-arg constructor reports org 0 until they
     * are set.
     */
    public int getDefaultOrgId() {
        return defaultOrgId;
    }

    public void setDefaultOrgId(int defaultOrgId) {
        this.defaultOrgId = defaultOrgId;
    }

    public int getLastVisitedOrgId() {
        return lastVisitedOrgId;
    }

    public void setLastVisitedOrgId(int lastVisitedOrgId) {
        this.lastVisitedOrgId = lastVisitedOrgId;
    }

    public boolean isDigestSubscription() {
        return digestSubscription;
    }

    public void setDigestSubscription(boolean digestSubscription) {
        this.digestSubscription = digestSubscription;
    }

    /**
     * Limits are plain ints with no range check here; 0 is both the no-arg default and a value a
     * caller can set on purpose.
     */
    public int getGcCloudLimit() {
        return gcCloudLimit;
    }

    public void setGcCloudLimit(int gcCloudLimit) {
        this.gcCloudLimit = gcCloudLimit;
    }

    public int getFtCloudLimit() {
        return ftCloudLimit;
    }

    public void setFtCloudLimit(int ftCloudLimit) {
        this.ftCloudLimit = ftCloudLimit;
    }

    public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

    public boolean isFmSubscribe() {
        return fmSubscribe;
    }

    public void setFmSubscribe(boolean fmSubscribe) {
        this.fmSubscribe = fmSubscribe;
    }

    public UserType getYcUserType() {
        return ycUserType;
    }

    /**
     * The only way to set ycUserType, since neither constructor assigns it.
     */
    public void setYcUserType(UserType ycUserType) {
        this.ycUserType = ycUserType;
    }
}
