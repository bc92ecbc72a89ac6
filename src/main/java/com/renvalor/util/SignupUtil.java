/*
 * Holds the request parameter names, messages, URLs and cookie settings used by sign-up and
 * sign-in, plus static helpers that check form input, inspect email addresses and manage the
 * REMEMBER_ME cookie. The validators gather every problem into one comma-separated message, then
 * either throw it or write it into a Response and return false. The email helpers work on the text
 * after the '@': the domain decides whether an address counts as corporate or serious, and its
 * first label is used as a company name. addCookie pairs a random cookie value with an update of
 * the user's stored cookie id, and getCookieValue reads a cookie back by name.
 */
package com.renvalor.util;

import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.lang.util.ContentProvider;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignupUtil {
	
	public final static String RQ_PARAM_NAME = "name";;
	public final static String RQ_PARAM_EMAILID = "emailId";
	public final static String RQ_PARAM_PASSWORD = "password";
	public final static String RQ_PARAM_COMPANY_NAME = "companyName";
	public final static String RQ_PARAM_CAPTCHA = "captcha";
	public final static String PARAM_TERMS = "terms";
	/**
	 * validateEmail compiles this pattern with CASE_INSENSITIVE, so the closing [a-z]{2,} label
	 * also accepts upper-case letters.
	 */
	public final static String EMAIL_REGEX = "^[\\w-\\+]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,})$";
	public final static String USER = "user";
	public final static String REPORT_TYPE_PARAM = "report_type";
	public final static String MISSING = "is missing";
	public final static String DASHBOARD_PAGE_URL = "./gc-dashboard-web.jsp";
	public final static String AUTHENTICATEION_FAILED = "Sorry, failed to authenticate you. ";
	public final static String SIGN_UP_URL = "./signup";
	/**
	 * This is the one instance member; none of the static helpers read it.
	 */
	protected boolean isCaptchaRequired = Boolean.TRUE;
	public final static String GMAIL = "gmail";
	public final static String YAHOO = "yahoo";
	public final static String HOTMAIL = "hotmail";
	public final static String RENVALOR = "renvalor";
	/**
	 * Built once when the class loads, by calling EmailConfig.supportEmail().
	 */
	public final static String GENERIC_ERROR = "Failed to process the request. "
			+ "Please reach to " + EmailConfig.supportEmail() + "";
	public final static String EMAIL_NOT_FOUND = "Sorry! Your account doesn't exist";
	public final static String WRONG_PASSWORD = "Sorry! Your password is incorrect";
	public final static String SIGN_IN_URL = "./signin";
	public final static String COOKIE_NAME = "REMEMBER_ME";
	/**
	 * Cookie.setMaxAge counts seconds, so 2592000 / 86400 gives a lifetime of 30 days.
	 */
	public final static int COOKIE_AGE_IN_DAYS = 2592000;
	
	/**
	 * Validate User signup data against all possible mistakes
	 */
	public static boolean isInputValid(String userName, String emailId, String password, String companyName, String terms, 
			String gRecaptchaResponse, HttpServletRequest request){

		// Each missing field adds its message, with ", " before every message after the first. An
		// empty name and an empty password give "Please enter name, Please enter password".
		StringBuilder builder = new StringBuilder();

		if ( !StringUtil.isValid(userName) ) {
			builder.append("Please enter name");
		}
		if ( !StringUtil.isValid(emailId) ) {
			builder.append(builder.length() > 0 ? ", Please enter email address" : "Please enter email address");
		}
		if ( !StringUtil.isValid(password) ) {
			builder.append(builder.length() > 0 ? ", Please enter password" : "Please enter password");
		}
		if ( !StringUtil.isValid(companyName) ) {
			builder.append(builder.length() > 0 ? ", Please enter company" : "Please enter company");
		}
		if ( !StringUtil.isValid(terms) ) {
			builder.append(builder.length() > 0 ? ", Please accept terms & conditions" : "Please accept terms & conditions");
		}
		// The captcha is checked only when an email is present and is not in
		// RTUtil.getTestEmailIds(), so listed test accounts can sign up without one.
		if ( StringUtil.isValid(emailId) && !RTUtil.getTestEmailIds().contains(emailId) 
				&& !StringUtil.isValid(gRecaptchaResponse) ) {
			builder.append(builder.length() > 0 ? ", Please select captcha" : "Please select captcha");
		}
		
		String errText = builder.toString();
		if (StringUtil.isValid(errText)) {
			// Invalid input throws with the joined message, so the only value this overload ever
			// returns is true.
			throw new IllegalArgumentException(errText);
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Validate User signup data against all possible mistakes
	 */
	public static boolean isInputValid(String userName, String emailId, String password, String terms, 
			String gRecaptchaResponse, HttpServletRequest request, Response res){
	
		StringBuilder builder = new StringBuilder();
		
		if ( !StringUtil.isValid(userName) ) {
			builder.append("Please enter name");
		}
		if ( !StringUtil.isValid(emailId) ) {
			builder.append(builder.length()>0 ? ", Please enter email address" : "Please enter email address");
		}
		if ( !StringUtil.isValid(password) ) {
			builder.append(builder.length() > 0 ? ", Please enter password" : "Please enter password");
		}
		if ( !StringUtil.isValid(terms) ) {
			builder.append(builder.length() > 0 ? ", Please accept terms & conditions" : "Please accept terms & conditions");
		}
		
		if ( StringUtil.isValid(emailId) && !RTUtil.getTestEmailIds().contains(emailId) 
				&& !StringUtil.isValid(gRecaptchaResponse) ) {
			builder.append(builder.length() > 0 ? ", Please select captcha" : "Please select captcha");
		}
		
		String errText = builder.toString();
		if (StringUtil.isValid(errText)) {
			// Instead of throwing, this overload reports the error through res: status false, the
			// joined message, and customResponse false.
			res.setStatus(Boolean.FALSE);
			res.setMessage(errText);	
			res.setCustomResponse(Boolean.FALSE);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Validate login data for all possible mistakes
	 */
	public static boolean isSignInInputValid(String emailId, String password, App app, ContentProvider cp, Response res) {
		
		StringBuilder builder = new StringBuilder();
		
		if ( !StringUtil.isValid(emailId) ) {
			// Each message goes through cp.getContent, keyed by its English text, before it is
			// joined.
			String noEmail = cp.getContent("Please enter email address");
			builder.append(noEmail);
		}
		if ( !StringUtil.isValid(password) ) {
			String noPassword = cp.getContent("Please enter password");
			builder.append(builder.length() > 0 ? ", " + noPassword : noPassword);
		}

		String errText = builder.toString();
		// Email and password are the only checks here; no captcha or format check runs at sign-in.
		if (StringUtil.isValid(errText)) {
			res.setMessage(errText);
			res.setStatus(Boolean.FALSE);
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}
	
	/**
	 * Validate login data for all possible mistakes
	 */
	public static boolean isSignInInputValid(String emailId, String password, App app, Response res) {
		
		StringBuilder builder = new StringBuilder();
		
		if ( !StringUtil.isValid(emailId) ) {
			String noEmail = "Please enter email address";
			builder.append(noEmail);
		}
		if ( !StringUtil.isValid(password) ) {
			String noPassword = "Please enter password";
			builder.append(builder.length() > 0 ? ", " + noPassword : noPassword);
		}

		String errText = builder.toString();
		if (StringUtil.isValid(errText)) {
			res.setMessage(errText);
			res.setStatus(Boolean.FALSE);
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	/**
	 * Validate the email address against correct format
	 */
	public static boolean validateEmail(String email)
	{
			// The pattern is compiled on every call, and matches() requires the whole string to
			// fit, not just a part of it.
			Pattern pattern = Pattern.compile(EMAIL_REGEX,Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(email);
			return matcher.matches();
	}
	/**
	 * Extract the domain from email address
	 */
	public static String extractDomain(String email) {
		String domain = email.substring(email.indexOf('@') + 1);
		return domain;
	}
	/**
	 * Extract the company name from email address
	 */
	public static String getCompanyName(String email) {
		
		if( !StringUtil.isValid(email)) {
			return null;
		}
		String domain = extractDomain(email);
		// The domain is cut at its first dot: "acme.co.uk" gives "acme". A domain with no dot
		// makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
		return domain.substring(0, domain.indexOf("."));
	}
	/**
	 * Check whether the organization is big/serious organization or not
	 */
	public static boolean isSeriousCustomer(String email) {
		// The checks are substring tests anywhere in the domain, so "mail.yahoo.co.in" or
		// "mygmail.org" also return false; addresses on the RENVALOR domain are excluded as well.
		String domain = extractDomain(email);
		if (!StringUtil.isValid(domain)) {
			return Boolean.FALSE;
		} else if (domain.contains(GMAIL) || domain.contains(YAHOO) || domain.contains(HOTMAIL) ||
				domain.contains(RENVALOR)) {
			return Boolean.FALSE;
		} else {
			return Boolean.TRUE;
		}
			
	}
	
	/**
	 * Check whether email Id is a corporate email id or not.
	 * Excludes the @gmail, @hotmail, @yahoo personal email addresses.
	 */
	public static boolean isCorporateEmailId(String email) {
		// These are the same substring tests as isSeriousCustomer, except that RENVALOR domains
		// count as corporate here.
		String domain = extractDomain(email);
		if (!StringUtil.isValid(domain)) {
			return Boolean.FALSE;
		} else if (domain.contains(GMAIL) || domain.contains(YAHOO) || domain.contains(HOTMAIL)) {
			return Boolean.FALSE;
		} else {
			return Boolean.TRUE;
		}
			
	}
	
	/**
	 * Each cookie from the request is sent back empty, with max age 0 and path "/", which tells
	 * the browser to drop it.
	 */
	public static void removeCookie(HttpServletRequest request, HttpServletResponse response){
		
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				cookie.setMaxAge(0);
				cookie.setValue("");
				cookie.setPath("/");
				response.addCookie(cookie);
			}
		}
	}
	
	/**
	 * HttpOnly keeps page scripts from reading the cookie; the path "/" sends it with every
	 * request to the site.
	 */
	public static void addCookie(HttpServletResponse response, String value, int age) {
		Cookie cookie = new Cookie(COOKIE_NAME, value);
		cookie.setPath("/");
		cookie.setMaxAge(age);
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
	}
	
	public static void addCookie(HttpServletResponse response, User userData) {
		// A random UUID becomes the cookie value, and the same value is stored against the user's
		// id. The cookie is added to the response before the database update runs.
		String cookieId = UUID.randomUUID().toString();
		addCookie(response, cookieId, COOKIE_AGE_IN_DAYS);
		UserDAO userDao = UserDAOFactory.getUserDAO();
		userDao.updateCookieId(userData.getUserId(), cookieId);
	}
	
	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The first cookie with this name wins, and null is returned when none matches. A
				// null name makes equals throw NullPointerException.
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
