package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.DeployedWebApp;
import com.renvalor.dao.CloudTrialDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.util.AESUtil;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.RTUtil;

import java.net.URI;
import java.net.http.HttpRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.CaptchaStandIn;

public class SaveUserAccountInformationServletTest {

	private HttpServer captcha;
	private String captchaURL;

	@BeforeEach
	public void startCaptcha() throws Exception {
		captcha = CaptchaStandIn.start(0, "test-secret");
		captchaURL = "http://127.0.0.1:" + captcha.getAddress().getPort();
		// Jetty runs inside this JVM, so properties set here reach CaptchaVerifier in the servlet.
		System.setProperty(CaptchaVerifier.VERIFY_URL_PROPERTY, captchaURL + "/siteverify");
		System.setProperty(CaptchaVerifier.SECRET_PROPERTY, "test-secret");
	}

	@AfterEach
	public void stopCaptcha() {
		captcha.stop(0);
		System.clearProperty(CaptchaVerifier.VERIFY_URL_PROPERTY);
		System.clearProperty(CaptchaVerifier.SECRET_PROPERTY);
	}

	private static JSONObject save(String body) throws Exception {
		return new JSONObject(DeployedWebApp.send(HttpRequest.newBuilder(URI.create(DeployedWebApp.start() + "/SaveUserAccountInformationServlet?app=YCC"))
				.POST(HttpRequest.BodyPublishers.ofString(body))).body());
	}

	private String token() throws Exception {
		// Each POST to /token gives a new token, and the tests use each one once.
		return DeployedWebApp.send(HttpRequest.newBuilder(URI.create(captchaURL + "/token")).POST(HttpRequest.BodyPublishers.noBody())).body();
	}

	private static int userId(JSONObject answer) {
		assertTrue(answer.getBoolean("status"), answer.toString());
		// status is asserted first, with the whole answer as the failure message; the id comes
		// back encrypted in data[0].userId.
		return Integer.parseInt(AESUtil.decrypt(answer.getJSONArray("data").getJSONObject(0).getString("userId"), "AES_KEY_PLACEHOLDER"));
	}

	/**
	 * An account is created with a solved captcha (BASIC, unverified, with its cloud trial), then updated with its
	 * password; a wrong password changes nothing.
	 */
	@Test
	public void accountIsCreatedThenUpdated() throws Exception {
		String email = "save-" + System.nanoTime() + "@mail.example";
		JSONObject created = save("{\"name\":\"Jo\",\"email\":\"" + email + "\",\"password\":\"secret1\",\"phone\":\"555\",\"captcha\":\"" + token() + "\"}");
		int userId = userId(created);
		assertFalse(created.getJSONArray("data").getJSONObject(0).getBoolean("isVerified"));
		User user = UserDAOFactory.getUserDAO().select(userId);
		assertEquals(UserType.BASIC, user.getUserType());
		// The stored password is the Base64 of the MD5 hex of the plain text.
		assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("secret1")), user.getPassword());
		assertTrue(new CloudTrialDAO().isCloudTrialPresent(userId, "YCC"));

		// An existing e-mail makes the request an update that needs the stored password; a wrong
		// one is refused with FAILED_MSG and the name is left as it was.
		JSONObject wrongPassword = save("{\"name\":\"Eve\",\"email\":\"" + email + "\",\"password\":\"guess\",\"captcha\":\"" + token() + "\"}");
		assertEquals(SaveUserAccountInformationServlet.FAILED_MSG, wrongPassword.getString("message"));
		assertEquals("Jo", UserDAOFactory.getUserDAO().select(userId).getName());

		// The right password updates name and phone on the same user id and leaves the stored hash
		// unchanged.
		assertEquals(userId, userId(save("{\"name\":\"Joanna\",\"email\":\"" + email + "\",\"password\":\"secret1\",\"phone\":\"556\",\"captcha\":\"" + token() + "\"}")));
		user = UserDAOFactory.getUserDAO().select(userId);
		assertEquals("Joanna", user.getName());
		assertEquals("556", user.getPhoneNum());
		assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("secret1")), user.getPassword());
	}

	/**
	 * Each field refused with its message; a captcha is asked, its token accepted once, except of the test e-mail ids.
	 */
	@Test
	public void refusalsAndCaptcha() throws Exception {
		String email = "refused-" + System.nanoTime() + "@mail.example";
		// Each row pairs a body with the expected message. An empty body gives FAILED_MSG, and
		// markup in the name counts as a missing name. A missing or made-up captcha fails
		// verification even when the other fields are valid.
		String[][] refusals = {
				{ "", SaveUserAccountInformationServlet.FAILED_MSG },
				{ "{\"email\":\"" + email + "\"}", SaveUserAccountInformationServlet.NAME_NOT_FOUND },
				{ "{\"name\":\"<b>Jo</b>\",\"email\":\"" + email + "\"}", SaveUserAccountInformationServlet.NAME_NOT_FOUND },
				{ "{\"name\":\"Jo\",\"email\":\" \"}", SaveUserAccountInformationServlet.EMAIL_NOT_FOUND },
				{ "{\"name\":\"Jo\",\"email\":\"jo-at-mail\"}", SaveUserAccountInformationServlet.INVALID_EMAIL_FORMAT_MSG },
				{ "{\"name\":\"Jo\",\"email\":\"" + email + "\",\"password\":\"<script>\"}", SaveUserAccountInformationServlet.INVALID_PASSWORD },
				{ "{\"name\":\"Jo\",\"email\":\"" + email + "\",\"phone\":\"javascript:x\"}", SaveUserAccountInformationServlet.INVALID_PHONE },
				{ "{\"name\":\"Jo\",\"email\":\"" + email + "\",\"captcha\":\"made-up\"}", "Sorry! Captcha verification failed" },
				{ "{\"name\":\"Jo\",\"email\":\"" + email + "\",\"password\":\"pw\"}", "Sorry! Captcha verification failed" } };
		for (String[] refusal : refusals) {
			JSONObject answer = save(refusal[0]);
			assertFalse(answer.getBoolean("status"), refusal[0]);
			assertEquals(refusal[1], answer.getString("message"), refusal[0]);
		}

		String token = token();
		String body = "{\"name\":\"Jo\",\"email\":\"" + email + "\",\"password\":\"pw\",\"captcha\":\"" + token + "\"}";
		userId(save(body));
		// Sending the same token twice: the first save succeeds and the second is refused.
		assertEquals("Sorry! Captcha verification failed", save(body).getString("message"));

		// The regression tester's e-mail passes with a made-up captcha, and the finally block
		// deletes that account so later runs start without it.
		String tester = "{\"name\":\"Tester\",\"email\":\"" + RTUtil.REGRESSION_TESTER_EMAIL + "\",\"password\":\"pw\",\"captcha\":\"made-up\"}";
		try {
			userId(save(tester));
		} finally {
			UserDAOFactory.getUserDAO().deleteByUserEmail(RTUtil.REGRESSION_TESTER_EMAIL);
		}
	}
}
