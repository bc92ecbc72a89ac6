/*
 * Drives the deployed sign-in servlet over HTTP with form-encoded POSTs, then checks its JSON
 * answers and its side effects through the DAOs and the API access cache. Each test first inserts
 * a fresh user through newUser and then calls one of the two signIn helpers; the three-argument
 * one builds the emailId/password form and parses the answer body as JSON. Before each test a
 * local mail server from SesStandIn is started on a free port and system properties are set; after
 * each test the server is stopped and the properties are cleared. Mail received during one test is
 * therefore written only into that test's own temp dir.
 */
package com.renvalor.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.DeployedWebApp;
import com.renvalor.dao.GCThresholdDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.cache.CacheAPIAccess;
import com.renvalor.util.CodecUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.SesStandIn;

public class SignInServletInternalTest {

	/**
	 * Fresh for each test, so the count of mail files checked later covers only that test's
	 * messages.
	 */
	@TempDir
	Path dir;

	private HttpServer ses;

	@BeforeEach
	public void startSes() throws Exception {
		ses = SesStandIn.start(0, dir.toFile(), "company.example");
		// Port 0 lets the OS pick a free port, so the endpoint can only be built after start, from
		// the bound address.
		System.setProperty("sesEndpoint", "http://127.0.0.1:" + ses.getAddress().getPort());
		System.setProperty("aws.accessKeyId", "AKIDTEST");
		System.setProperty("aws.secretKey", "test-secret");
		System.setProperty("siteURL", "https://site.example");
	}

	@AfterEach
	public void stopSes() {
		// Stops with zero delay; clearing the properties keeps later tests in the same JVM from
		// seeing a server that is gone.
		ses.stop(0);
		System.clearProperty("sesEndpoint");
		System.clearProperty("aws.accessKeyId");
		System.clearProperty("aws.secretKey");
		System.clearProperty("siteURL");
	}

	/**
	 * The password is stored exactly as passed, so callers choose between an encoded and a
	 * plain-text value; nanoTime keeps each email distinct across tests and runs against the same
	 * database.
	 */
	private static User newUser(String password, boolean verified) {
		User user = new User();
		user.setName("Jo");
		user.setEmail("signin-" + System.nanoTime() + "@mail.example");
		user.setPassword(password);
		user.setIsVerified(verified);
		user.setUserType(UserType.BASIC);
		UserDAO dao = UserDAOFactory.getUserDAO();
		dao.insert(user);
		// Re-reads the user by email so the returned object carries what the database holds, such
		// as the user id the tests look up later.
		return dao.selectByEmail(user.getEmail());
	}

	private static HttpResponse<String> signIn(String params) throws Exception {
		// The body is sent as given, with no encoding here, so callers must URL-encode any value
		// that needs it, as they do for the email.
		return DeployedWebApp.send(HttpRequest.newBuilder(java.net.URI.create(DeployedWebApp.start() + "/SignInServletInternal"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(params)));
	}

	private static JSONObject signIn(User user, String password, String more) throws Exception {
		// Only the email is URL-encoded; the password and the extra string go in raw, so a
		// non-empty more must start with '&'.
		return new JSONObject(signIn("emailId=" + URLEncoder.encode(user.getEmail(), StandardCharsets.UTF_8) + "&password=" + password + more).body());
	}

	/**
	 * A verified user signs in: the GC threshold row and the API key (GCeasy), the remember-me cookie, and for
	 * yCrash cloud the first team.
	 */
	@Test
	public void verifiedUserSignsIn() throws Exception {
		// The stored password is the Base64 of the MD5 hex of "secret1" while the request sends
		// the plain text, so the sign-in must match the submitted text against the encoded value.
		User user = newUser(CodecUtil.base64Encode(CodecUtil.md5Hex("secret1")), true);
		HttpResponse<String> answer = signIn("emailId=" + URLEncoder.encode(user.getEmail(), StandardCharsets.UTF_8)
				+ "&password=secret1&rememberMe=true&app=GC_EASY");
		assertTrue(new JSONObject(answer.body()).getBoolean("status"), answer.body());
		// Picks the REMEMBER_ME value out of all Set-Cookie headers; orElseThrow fails the test if
		// no such cookie was sent.
		String cookie = answer.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("REMEMBER_ME=")).findFirst().orElseThrow();
		// The cookie value runs up to its first ';' and must equal the cookie id now stored on the
		// user row.
		assertEquals(cookie.substring("REMEMBER_ME=".length(), cookie.indexOf(';')), UserDAOFactory.getUserDAO().select(user.getUserId()).getCookieId());
		assertNotNull(new GCThresholdDAO().selectByUserId(user.getUserId()));
		assertNotNull(CacheAPIAccess.getAPIAccessByUserId(user.getUserId()));

		// A second sign-in with the YCC app value; afterwards the user belongs to exactly one org,
		// and that org is recorded as last visited with an id above zero.
		assertTrue(signIn(user, "secret1", "&app=YCC").getBoolean("status"));
		assertEquals(1, UserOrgDAOFactory.getUserOrgDAO().selectByUserId(user.getUserId()).size());
		assertTrue(UserDAOFactory.getUserDAO().select(user.getUserId()).getLastVisitedOrgId() > 0);
	}

	/**
	 * The password check, the plain-text upgrade, the refusals, and the verification mail of an unverified user.
	 */
	@Test
	public void passwordRulesAndVerificationMail() throws Exception {
		User user = newUser("plain-pw", false);
		assertEquals("Sorry! Your password is incorrect", signIn(user, "wrong", "").getString("message"));
		// With both fields empty, both messages come back together, joined by a comma and a space
		// in this order.
		assertEquals("Please enter email address, Please enter password", new JSONObject(signIn("emailId=&password=").body()).getString("message"));
		// The nanoTime suffix keeps this address from matching any user that was inserted.
		assertEquals("Sorry! Your account doesn't exist", new JSONObject(signIn("emailId=nobody-" + System.nanoTime() + "@mail.example&password=x").body()).getString("message"));

		// a plain-text stored password signs in once and is kept encoded from then on
		JSONObject answer = signIn(user, "plain-pw", "");
		assertTrue(answer.getBoolean("status"));
		assertTrue(answer.getString("message").contains(user.getEmail()));
		// After the first successful sign-in the row holds the encoded form instead of the plain
		// text.
		assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("plain-pw")), UserDAOFactory.getUserDAO().select(user.getUserId()).getPassword());
		// Signing in again shows the same plain text still matches now that the stored value is
		// encoded.
		assertTrue(signIn(user, "plain-pw", "").getBoolean("status"));

		File[] mails = dir.toFile().listFiles();
		// Expected to match the two successful sign-ins of this unverified user.
		assertEquals(2, mails.length);
		// listFiles gives no order, so reading mails[0] relies on both mails agreeing in the
		// recipient and link checked here.
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(mails[0]));
		assertEquals(user.getEmail(), mail.getAllRecipients()[0].toString());
		// Descends two multipart levels: part 0 of the message, then part 0 of that part, which
		// holds the text.
		String body = (String) ((MimeMultipart) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent()).getBodyPart(0).getContent();
		// The link is quoted, uses the siteURL property set before the test, and carries
		// app=GC_EASY even though these requests sent no app value.
		assertTrue(body.contains("\"https://site.example/verify?app=GC_EASY&id="), body);
	}
}
