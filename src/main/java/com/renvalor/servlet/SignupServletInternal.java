package com.renvalor.servlet;

import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.AESUtil;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.TextBuilder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The sign-up helpers that sign-in and account saving share: the verification link mailed to an unverified user and
 * the message that tells it was sent.
 */
public class SignupServletInternal {
	private static final Logger s_logger = LogManager.getLogger(SignupServletInternal.class);

	public static final String GENERIC_ERROR = SignupUtil.GENERIC_ERROR;

	/**
	 * The page that the link opens; its id is the user id AES-encrypted as SaveUserAccountInformationServlet answers it.
	 */
	private static final String VERIFY_PATH = "/verify";
	private static final String AES_KEY = "AES_KEY_PLACEHOLDER";
	/**
	 * -DsiteURL: the web application's address that the link starts with; else the address the request arrived at.
	 */
	private static final String SITE_URL_PROPERTY = "siteURL";

	private static final String VERIFICATION_SUBJECT = "Verify your @{product} account";
	private static final String VERIFICATION_BODY = "<p>Hi @{name},</p><p>Please click on the link below to verify your @{product} account.</p>"
			+ "<p><a href=\"@{link}\">@{link}</a></p>";

	/**
	 * Mails the user a link to verify the account, from the support address through EmailSender.
	 */
	public static void sendVerificationLink(String email, String name, int userId, HttpServletRequest request, String appName) {
		try {
			App app = App.lineantValueOf(appName);
			String link = System.getProperty(SITE_URL_PROPERTY, request.getScheme() + "://" + request.getLocalName() + ":" + request.getLocalPort() + request.getContextPath())
					+ VERIFY_PATH + "?app=" + appName + "&id=" + URLEncoder.encode(AESUtil.encrypt(String.valueOf(userId), AES_KEY), StandardCharsets.UTF_8);
			Map<String, Object> inputMap = new HashMap<>();
			inputMap.put("name", name);
			inputMap.put("link", link);
			inputMap.put("product", productName(app));
			EmailSender.send(EmailSender.FROM, email, TextBuilder.buildText(VERIFICATION_SUBJECT, inputMap),
					TextBuilder.buildText(VERIFICATION_BODY, inputMap) + EmailSender.buildEmailSignature(EmailSender.RENVALOR_EMAIL_SIGNATURE_NAME), null, null, null);
			s_logger.info("Verification link sent to user " + userId);
		} catch (Exception e) {
			s_logger.error("Failed to send the verification link to user " + userId + " - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The HTML message shown after the verification link was sent; @{email} stands for the address.
	 */
	public static String buildVerificationSentMessage(App app) {
		return "<h1 class=\"split-message-heading txt-center word-break\">We have sent a verification link to <span id=\"resend-link\">@{email}</span>.</h1>"
				+ "<div class=\"form-text-line txt-center\"><p>Please click on that link to verify your " + productName(app) + " account.</p></div>"
				+ "<div class=\"form-text-line txt-center\"><p>Didn't get an email? <a onclick=\"resend()\" class=\"hyperlink cursor-p\">Send Again</a></p></div>";
	}

	private static String productName(App app) {
		if (app == null) {
			return "yCrash";
		}
		switch (app) {
		case GC_EASY:
			return "GCeasy";
		case FAST_THREAD:
			return "fastThread";
		case HEAP_HERO:
			return "HeapHero";
		default:
			return "yCrash";
		}
	}
}
