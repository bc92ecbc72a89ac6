/*
 * Creates or updates a user account from a posted JSON body and replies with a JSON Response.
 * doGet and doPost both call doProcess, which parses the body into SaveUserRequest and runs field
 * and captcha checks, each of which ends the request with a failure message. It then updates the
 * user found by email or inserts a new one. On success the reply holds the AES-encrypted user id
 * and the verified flag, after a cloud-trial check through SigninServletExternal. The finally
 * block writes the Response, so early returns also send a reply.
 */
package com.renvalor.common.servlet;

import com.google.gson.Gson;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.AESUtil;
import com.renvalor.util.App;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.util.RTUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class SaveUserAccountInformationServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(SaveUserAccountInformationServlet.class);

	public static final String FAILED_MSG = "Sorry! Failed to save account information due to invalid request.";
	public static final String NAME_NOT_FOUND = "Full name is not valid in request.";
	public static final String EMAIL_NOT_FOUND = "Email id is not valid in request.";
	public static final String INVALID_EMAIL_FORMAT_MSG = "Email address format is not valid in request.";
	public static final String INVALID_PHONE = "Phone number is not valid in request.";
	public static final String INVALID_PASSWORD = "Password is not valid in request.";

	public SaveUserAccountInformationServlet() {
		super();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// doProcess catches its own errors inside its try, so this catch sees only failures
		// outside it, such as from getWriter, and only logs them.
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to store user informatin - " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to store user informatin - " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		Response res = new Response();
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		Gson gson = new Gson();
		try {
			String readRequestBody = HTTPRequestReader.readRequestBody(request);
			// Gson returns null for an empty body, which the next check turns into FAILED_MSG;
			// JSON keys with no matching field are ignored.
			SaveUserRequest accountInfoRequest = gson.fromJson(readRequestBody, SaveUserRequest.class);
			App app = App.getApp(request);

			if (accountInfoRequest == null) {
				s_logger.info(FAILED_MSG);
				res.setStatus(Boolean.FALSE);
				res.setMessage(FAILED_MSG);
				return;
			}
			// Name and email are required; password and phone are optional, but when present they
			// must pass isSecureInput.
			if (!StringUtil.isValid(accountInfoRequest.getName()) || !SecurityUtil.isSecureInput(accountInfoRequest.getName())) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(NAME_NOT_FOUND);
				return;
			}
			if (!StringUtil.isValid(accountInfoRequest.getEmail()) || !SecurityUtil.isSecureInput(accountInfoRequest.getEmail())) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(EMAIL_NOT_FOUND);
				return;
			}
			// The format check runs only after the email has been found present and accepted by
			// isSecureInput.
			if(!SignupUtil.validateEmail(accountInfoRequest.getEmail())) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(INVALID_EMAIL_FORMAT_MSG);
				return;
			}
			if (StringUtil.isValid(accountInfoRequest.getPassword()) && !SecurityUtil.isSecureInput(accountInfoRequest.getPassword())) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(INVALID_PASSWORD);
				return;
			}
			if (StringUtil.isValid(accountInfoRequest.getPhone()) && !SecurityUtil.isSecureInput(accountInfoRequest.getPhone())) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(INVALID_PHONE);
				return;
			}

			// Emails in RTUtil's test list skip the captcha; every other email needs a non-empty
			// captcha that CaptchaVerifier accepts for this request.
			if (!RTUtil.getTestEmailIds().contains(accountInfoRequest.getEmail())) {
				boolean captchaCertified = StringUtil.isValid(accountInfoRequest.getCaptcha())
						&& CaptchaVerifier.verify(accountInfoRequest.getCaptcha(), request);
				if (!captchaCertified) {
					res.setMessage("Sorry! Captcha verification failed");
					res.setStatus(Boolean.FALSE);
					return;
				}
			}

			UserDAO dao = UserDAOFactory.getUserDAO();
			// The email alone decides between the update and insert branches.
			User userData = dao.selectByEmail(accountInfoRequest.getEmail());
			if (userData != null) {
				s_logger.info("User " + accountInfoRequest.getEmail() + " found in DB. Updating account information.");
				
				String password = userData.getPassword();
				// Updating requires the caller's current password. The input is hashed to MD5 hex,
				// Base64-encoded and compared with the stored value. A missing password, a user
				// with no stored password, or a mismatch each end with FAILED_MSG.
				if (!StringUtil.isValid(accountInfoRequest.getPassword()) || password == null
						|| !password.equals(CodecUtil.base64Encode(CodecUtil.md5Hex(accountInfoRequest.getPassword())))) {
					res.setStatus(Boolean.FALSE);
					res.setMessage(FAILED_MSG);
					return;
				}
				// The check above demands a match, so password equals the stored hash here; this
				// branch changes name and phone but leaves the password as it was.
				if (StringUtil.isValid(accountInfoRequest.getPassword())) {
					String md5Pwd = CodecUtil.md5Hex(accountInfoRequest.getPassword());
					password = CodecUtil.base64Encode(md5Pwd);
				}

				dao.updateNamePasswordPhoneByUserId(accountInfoRequest.getName(), password,
						accountInfoRequest.getPhone(), userData.getUserId());

				// Re-read after the update so the reply reflects the stored row.
				userData = dao.select(userData.getUserId());

				JSONObject obj = new JSONObject();
				// The numeric user id leaves the server only in encrypted form.
				obj.put("userId", AESUtil.encrypt(String.valueOf(userData.getUserId()), "AES_KEY_PLACEHOLDER"));
				obj.put("isVerified", userData.isVerified());
				// obj.length() is 2 here and serves only as the list's initial capacity; the list
				// holds just this one object.
				List<JSONObject> list = new ArrayList<JSONObject>(obj.length());
				list.add(obj);
				// Runs before the success status is set; if it throws, the catch reports
				// GENERIC_ERROR even though the account change is already saved.
				SigninServletExternal.checkAndInsertCloudTrial(userData.getUserId(), app.toString());
				res.setData(list);
				res.setStatus(Boolean.TRUE);
			} else {
				s_logger.info("Inserting account information for user " + accountInfoRequest.getEmail());

				// New users start unverified, with BASIC for every user type and 25 for both
				// GcCloudLimit and FtCloudLimit.
				User user = new User();
				user.setName(accountInfoRequest.getName());
				user.setEmail(accountInfoRequest.getEmail());
				user.setPhoneNum(accountInfoRequest.getPhone());
				user.setUserType(UserType.BASIC);
				user.setFtUserType(UserType.BASIC);
				user.setHhUserType(UserType.BASIC);
				user.setIsVerified(Boolean.FALSE);
				user.setGcCloudLimit(25);
				user.setFtCloudLimit(25);
				user.setYcUserType(UserType.BASIC);
				// The stored form is Base64 of the MD5 hex string, the same form the update branch
				// compares against.
				String md5Pwd = CodecUtil.md5Hex(accountInfoRequest.getPassword());
				String base64Pwd = CodecUtil.base64Encode(md5Pwd);

				user.setPassword(base64Pwd);
				dao.insert(user);
				// Re-read by email to get the user id, which this code never sets on user before
				// the insert.
				userData = dao.selectByEmail(user.getEmail());
				
				JSONObject obj = new JSONObject();
				obj.put("userId", AESUtil.encrypt(String.valueOf(userData.getUserId()), "AES_KEY_PLACEHOLDER"));
				obj.put("isVerified", userData.isVerified());
				List<JSONObject> list = new ArrayList<JSONObject>(obj.length());
				list.add(obj);
				SigninServletExternal.checkAndInsertCloudTrial(userData.getUserId(), app.toString());
				res.setData(list);
				res.setStatus(Boolean.TRUE);
			}
		} catch (Exception e) {
			s_logger.error("Failed to store user informatin - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			// Unexpected errors reach the client only as the generic message from
			// SignupServletInternal; the details go to the log.
			res.setMessage(SignupServletInternal.GENERIC_ERROR);
		} finally {
			// Runs on every path inside the try, so early returns still send their failure
			// Response.
			out.print(gson.toJson(res));
			out.flush();
		}
	}

	/**
	 * Gson target for the request body; the JSON keys must match the field names name, email,
	 * password, phone and captcha.
	 */
	static class SaveUserRequest {

		private String name;
		private String email;
		private String password;
		private String phone;
		private String captcha;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getCaptcha() {
			return captcha;
		}

		public void setCaptcha(String captcha) {
			this.captcha = captcha;
		}

	}
}
