/*
 * Drives the regression-test servlets over HTTP in the deployed web app. Storage tests read from
 * an S3Proxy in front of an in-memory jclouds blob store. Every test works on the one
 * regression-tester e-mail, so that user's reset keys, trials and user row are deleted before and
 * after each test, and the upload directory is pointed at a per-test temporary folder. Each test
 * creates the user, adds rows through DAOs or direct SQL, posts to a servlet and checks the
 * answer's status, message and data fields and the rows left in the tables.
 */
package com.renvalor.framework.api.regression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.DeployedWebApp;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.license.dao.TrialDAO;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.RTUtil;
import com.renvalor.util.StorageConfigurations;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/**
 * The regression-test API through the deployed web application, on MariaDB and S3Proxy.
 */
public class RTServletsTest {

	/**
	 * Every helper here acts on this one address, and the servlet answers carry it with the user
	 * id, so the servlets locate the test user by it.
	 */
	private static final String EMAIL = RTUtil.REGRESSION_TESTER_EMAIL;

	@TempDir
	Path uploadDir;

	@BeforeEach
	public void noTestUser() throws Exception {
		// Set before anything runs so that the storage servlet writes its files under the
		// temporary folder that the storage test reads.
		System.setProperty(FileUtil.UPLOAD_DIR, uploadDir.toString());
		// Removes a user left behind by an earlier failed run, since createTestUser inserts with
		// this same e-mail.
		deleteTestUser();
	}

	@AfterEach
	public void clearSettings() throws Exception {
		deleteTestUser();
		System.clearProperty(FileUtil.UPLOAD_DIR);
		// Resets the storage choice made by the storage test so that it does not carry over into
		// later tests.
		StorageConfigurations.resetConfiguration();
	}

	@Test
	public void deleteUserRemovesTheTestUserWithTeamTrialAndResetKeys() throws Exception {
		int userId = createTestUser();
		// a yCrash cloud sign-in makes the user's first team
		assertTrue(json(post("/SignInServletInternal", "emailId=" + EMAIL + "&password=secret1&app=YCC", null)).getBoolean("status"));
		// The first org of the user is the team the sign-in made. Its id is kept so the org and
		// user_org rows can be checked as gone.
		int orgId = UserOrgDAOFactory.getUserOrgDAO().selectByUserId(userId).get(0).getOrgId();
		// A trial and a reset key give the delete servlet rows in trial and reset_password to
		// remove as well.
		new TrialDAO().insert(userId, "gceasy", "licenses/rt.lic", 1, 14, "127.0.0.1", "api-key", "India", "Tester");
		insertResetKey(userId, "gceasy", "key-1", "2025-01-01 10:00:00");

		// The request carries no e-mail. The servlet acts on the regression-tester user alone, and
		// its message is the fixed prefix, the e-mail and SUCCESS_MSG.
		JSONObject answer = json(post("/RTDeleteUserServlet", "", null));
		assertEquals("Congratulations! " + EMAIL + RTDeleteUserServlet.SUCCESS_MSG, answer.getString("message"));
		assertTrue(answer.getBoolean("status"));
		assertEquals(0, count("SELECT COUNT(*) FROM user WHERE user_id = ?", userId));
		assertEquals(0, count("SELECT COUNT(*) FROM org WHERE org_id = ?", orgId));
		assertEquals(0, count("SELECT COUNT(*) FROM yc_analysis_limit WHERE user_id = ?", userId));
		assertEquals(0, count("SELECT COUNT(*) FROM user_org WHERE org_id = ?", orgId));
		assertEquals(0, count("SELECT COUNT(*) FROM trial WHERE user_id = ?", userId));
		assertEquals(0, count("SELECT COUNT(*) FROM reset_password WHERE user_id = ?", userId));

		// nobody left to delete
		answer = json(post("/RTDeleteUserServlet", "", null));
		assertFalse(answer.getBoolean("status"));
		assertEquals(RTDeleteUserServlet.DOESNOT_EXIST, answer.getString("message"));
	}

	@Test
	public void cloudAccountVerificationListsTheTestUsersThatExist() throws Exception {
		// Before any test user exists, the servlet answers with status false and its fixed
		// message.
		JSONObject answer = json(post("/RTCloudAccountVerificationServlet", "", null));
		assertFalse(answer.getBoolean("status"));
		assertEquals("Sorry! User doesn't exist.", answer.getString("message"));

		int userId = createTestUser();
		answer = json(post("/RTCloudAccountVerificationServlet", "", null));
		assertTrue(answer.getBoolean("status"));
		// data is a JSON string inside the JSON answer, so it is parsed a second time. Each id is
		// the e-mail and the user id joined by '#', for example EMAIL#42.
		assertEquals(EMAIL + "#" + userId, new JSONObject(answer.getString("data")).getJSONArray("ids").getString(0));
	}

	@Test
	public void resetPasswordGivesTheNewestKeyOfTheApp() throws Exception {
		// With no test user there is no key to give, and the status is false.
		JSONObject answer = json(post("/RTResetPasswordServlet?app=gceasy", "", null));
		assertFalse(answer.getBoolean("status"));

		int userId = createTestUser();
		insertResetKey(userId, "gceasy", "older", "2025-01-01 10:00:00");
		insertResetKey(userId, "gceasy", "newest", "2025-01-02 10:00:00");
		insertResetKey(userId, "fastthread", "other-app", "2025-01-03 10:00:00");
		// Of the two gceasy keys, the one with the later created_at wins even though the
		// fastthread key is later still. The servlet therefore filters by app before taking the
		// newest key.
		answer = json(post("/RTResetPasswordServlet?app=gceasy", "", null));
		assertTrue(answer.getBoolean("status"));
		JSONObject data = new JSONObject(answer.getString("data"));
		assertEquals(userId, data.getInt("userId"));
		assertEquals("newest", data.getString("resetKey"));
	}

	@Test
	public void trialInstructionGivesTheTrialIdOfTheApp() throws Exception {
		int userId = createTestUser();
		// insert returns the new trial's id, which the servlet must hand back in data.trialId.
		int trialId = new TrialDAO().insert(userId, "fastthread", "licenses/rt.lic", 1, 14, "127.0.0.1", "api-key", "India", "Tester");

		JSONObject answer = json(post("/RTTrialInstructionServlet?app=fastthread", "", null));
		assertTrue(answer.getBoolean("status"));
		assertEquals(trialId, new JSONObject(answer.getString("data")).getInt("trialId"));

		// no trial of that app
		answer = json(post("/RTTrialInstructionServlet?app=gceasy", "", null));
		assertFalse(answer.getBoolean("status"));
		assertEquals(RTTrialInstructionServlet.FAILED_MSG, answer.getString("message"));
	}

	@Test
	public void answersAreXMLWhenAcceptAsksForItElseJSON() throws Exception {
		int userId = createTestUser();
		// An Accept of application/xml switches the answer to XML, with the root element named by
		// xmlRootElement. data keeps its JSON text, with the quotes escaped as &quot;.
		String xml = post("/RTCloudAccountVerificationServlet?xmlRootElement=rt", "", "application/xml");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rt><status>true</status>"
				+ "<message>Congratulations! Successfully retrive user Id.</message>"
				+ "<data>{&quot;ids&quot;:[&quot;" + EMAIL + "#" + userId + "&quot;]}</data></rt>", xml);
		assertTrue(json(post("/RTCloudAccountVerificationServlet", "", "application/json")).getBoolean("status"));
	}

	@Test
	public void storageSwitchesToS3GCSAndLocalDiskAndRefusesUnknownTypes() throws Exception {
		// The transient provider keeps blobs in memory. The ycrashdumps container holds, under
		// regression-test/, the two files that the storage servlet copies for S3 and for GCS.
		BlobStoreContext context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
		BlobStore blobStore = context.getBlobStore();
		blobStore.createContainerInLocation(null, "ycrashdumps");
		String storageXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
				+ "<properties><entry key=\"s3.accessKey\">access-key</entry><entry key=\"s3.secreteKey\">secret-key</entry></properties>\n";
		String gcsJson = "{\"type\":\"service_account\",\"client_email\":\"rt@test.iam.gserviceaccount.com\"}";
		blobStore.putBlob("ycrashdumps", blobStore.blobBuilder("regression-test/storage.xml").payload(storageXml).build());
		blobStore.putBlob("ycrashdumps", blobStore.blobBuilder("regression-test/storage-gcs.json").payload(gcsJson).build());
		// Port 0 lets the proxy take a free port, which is read back with getPort for the
		// endpoint.
		S3Proxy s3Proxy = StandIns.startS3Proxy(blobStore, 0);
		try {
			// This fragment is shared by the S3 and gcs requests. Only secretKey changes in the
			// failing request at the end.
			String s3 = "\"accessKey\":\"access-key\",\"region\":\"us-east-1\",\"endPoint\":\"http://127.0.0.1:" + s3Proxy.getPort() + "\"";
			Path xmlFile = uploadDir.resolve(FileUtil.STORAGE_PROPERTIES);
			Path gcsFile = uploadDir.resolve(FileUtil.GCS_STORAGE_PROPERTIES);

			JSONObject answer = json(post("/RTStorageServlet", "{\"storageType\":\"S3\",\"secretKey\":\"secret-key\"," + s3 + "}", null));
			assertEquals("Congratulations! S3 storage is configured!", answer.getString("message"));
			// The file written to the upload directory must match the stored blob byte for byte.
			assertEquals(storageXml, Files.readString(xmlFile));
			assertTrue(StorageConfigurations.isS3Configured());

			// The type is given in lower case here and is still accepted. Switching to GCS also
			// removes the S3 storage.xml.
			answer = json(post("/RTStorageServlet", "{\"storageType\":\"gcs\",\"secretKey\":\"secret-key\"," + s3 + "}", null));
			assertEquals("Congratulations! GCS storage is configured!", answer.getString("message"));
			assertEquals(gcsJson, Files.readString(gcsFile));
			assertFalse(Files.exists(xmlFile));

			// an unknown type is refused and leaves the configuration as it is
			answer = json(post("/RTStorageServlet", "{\"storageType\":\"FTP\"}", null));
			assertEquals(RTStorageServlet.INVALID_STORAGE_MSG, answer.getString("message"));
			assertTrue(Files.exists(gcsFile));

			// Choosing local disk removes the GCS credentials file, leaving neither storage file
			// behind.
			answer = json(post("/RTStorageServlet", "{\"storageType\":\"LOCAL_DISK\"}", null));
			assertEquals(RTStorageServlet.LOCAL_STORAGE_CONFIGURED, answer.getString("message"));
			assertTrue(answer.getBoolean("status"));
			assertFalse(Files.exists(gcsFile));

			// S3 refuses a wrong secret key
			answer = json(post("/RTStorageServlet", "{\"storageType\":\"S3\",\"secretKey\":\"wrong\"," + s3 + "}", null));
			assertEquals(RTStorageServlet.FAILED_MSG, answer.getString("message"));
			assertFalse(answer.getBoolean("status"));
		} finally {
			// Runs in finally so that a failed assertion still stops the proxy and frees its port.
			s3Proxy.stop();
			context.close();
		}
	}

	/**
	 * Every call is a POST with a form content type, even when the body is JSON. Accept is sent
	 * only when given; with none, the answers come back as JSON, as the tests show.
	 */
	private static String post(String path, String body, String accept) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(DeployedWebApp.start() + path))
				.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/x-www-form-urlencoded"); // as curl -d
		if (accept != null) {
			request.header("Accept", accept);
		}
		return DeployedWebApp.send(request).body();
	}

	private static JSONObject json(String answer) {
		return new JSONObject(answer);
	}

	/**
	 * The password is stored as base64 of the MD5 hex of secret1, which the YCC sign-in with
	 * password=secret1 accepts. The id is read back by e-mail.
	 */
	private static int createTestUser() {
		User user = new User();
		user.setName("Regression Tester");
		user.setEmail(EMAIL);
		user.setUserType(UserType.BASIC);
		user.setIsVerified(true);
		user.setPassword(CodecUtil.base64Encode(CodecUtil.md5Hex("secret1")));
		UserDAOFactory.getUserDAO().insert(user);
		return UserDAOFactory.getUserDAO().selectByEmail(EMAIL).getUserId();
	}

	/**
	 * reset_password and trial rows are removed first because their subqueries find the user by
	 * e-mail. Deleting the user row first would leave those rows in place. With no such user, all
	 * three statements simply match nothing.
	 */
	private static void deleteTestUser() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement reset = cxn.prepareStatement("DELETE FROM reset_password WHERE user_id IN (SELECT user_id FROM user WHERE email = ?)");
				PreparedStatement trial = cxn.prepareStatement("DELETE FROM trial WHERE user_id IN (SELECT user_id FROM user WHERE email = ?)");
				PreparedStatement user = cxn.prepareStatement("DELETE FROM user WHERE email = ?")) {
			for (PreparedStatement statement : new PreparedStatement[] { reset, trial, user }) {
				statement.setString(1, EMAIL);
				statement.execute();
			}
		}
	}

	/**
	 * created_at is passed as 'yyyy-MM-dd HH:mm:ss' text. The newest-key test depends on these
	 * values ordering the keys.
	 */
	private static void insertResetKey(int userId, String app, String key, String createdAt) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("INSERT INTO reset_password (user_id, app, reset_key, created_at) VALUES (?, ?, ?, ?)")) {
			statement.setInt(1, userId);
			statement.setString(2, app);
			statement.setString(3, key);
			statement.setString(4, createdAt);
			statement.execute();
		}
	}

	/**
	 * Runs a single COUNT(*) query with one int parameter. next() moves to its only row before it
	 * is read.
	 */
	private static int count(String sql, int id) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			statement.setInt(1, id);
			ResultSet resultSet = statement.executeQuery();
			resultSet.next();
			return resultSet.getInt(1);
		}
	}
}
