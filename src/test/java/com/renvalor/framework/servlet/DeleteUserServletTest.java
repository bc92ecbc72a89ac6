/*
 * Posts a JSON list of e-mails to /DeleteUserServlet in the deployed web app and then checks the
 * database. Each user made by newUser also has an api_access row and a GC threshold row, so the
 * test can see these go with the user. An unknown e-mail in the middle of the list does not stop
 * the others. The second test points JDBC_URL at a non-local host and expects a refusal with
 * everything kept.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.DeployedWebApp;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.dao.GCThresholdDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;

import java.net.URI;
import java.net.http.HttpRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class DeleteUserServletTest {

	private static User newUser() {
		User user = new User();
		// nanoTime keeps the e-mails distinct between users and between runs.
		user.setEmail("delete-" + System.nanoTime() + "@mail.example");
		user.setUserType(UserType.BASIC);
		UserDAO dao = UserDAOFactory.getUserDAO();
		dao.insert(user);
		// The user is read back by e-mail to get the id the database assigned, which the two rows
		// below need.
		user = dao.selectByEmail(user.getEmail());
		new APIAccessDAO().insert(user.getUserId(), "key-" + user.getEmail(), 20, 24, "127.0.0.1");
		new GCThresholdDAO().insert(user.getUserId(), 5f, 95f);
		return user;
	}

	private static JSONObject delete(String... emails) throws Exception {
		// The body is {"emails":[...]}, sent without a Content-Type header.
		String body = new JSONObject().put("emails", emails).toString();
		return new JSONObject(DeployedWebApp.send(HttpRequest.newBuilder(URI.create(DeployedWebApp.start() + "/DeleteUserServlet"))
				.POST(HttpRequest.BodyPublishers.ofString(body))).body());
	}

	/**
	 * The users and their rows are deleted; an unknown e-mail id is passed over.
	 */
	@Test
	public void usersAndTheirDataAreDeleted() throws Exception {
		User jo = newUser();
		User al = newUser();
		// The unknown e-mail sits between the two real ones, so the second user is deleted only if
		// the servlet carries on past it.
		assertTrue(delete(jo.getEmail(), "nobody-" + System.nanoTime() + "@mail.example", al.getEmail()).getBoolean("status"));
		for (User user : new User[] { jo, al }) {
			assertNull(UserDAOFactory.getUserDAO().selectByEmail(user.getEmail()));
			assertNull(new APIAccessDAO().selectAPIAccessByUserId(user.getUserId()));
			assertNull(new GCThresholdDAO().selectByUserId(user.getUserId()));
		}
	}

	/**
	 * The guard: nothing is deleted when the database is not on this machine.
	 */
	@Test
	public void nothingIsDeletedFromARemoteDatabase() throws Exception {
		User jo = newUser();
		// The test URL is kept and restored in finally, and the properties are reloaded after each
		// change. This keeps later calls on the local database even when the request fails.
		String testURL = System.getProperty("JDBC_URL");
		JSONObject answer;
		try {
			System.setProperty("JDBC_URL", "jdbc:mysql://db.example.com:3306/security");
			JDBCConnector.loadJDBCProperties();
			answer = delete(jo.getEmail());
		} finally {
			System.setProperty("JDBC_URL", testURL);
			JDBCConnector.loadJDBCProperties();
		}
		// After refusing, the servlet must leave the user in place.
		assertEquals("Sorry, deleting data is not allowed on this database", answer.getString("message"));
		assertNotNull(UserDAOFactory.getUserDAO().selectByEmail(jo.getEmail()));
		// Deletes the user again now that the local URL is back, so no row outlives the test.
		delete(jo.getEmail());
	}
}
