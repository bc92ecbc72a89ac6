package com.renvalor.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renvalor.util.FileUtil;
import com.sun.net.httpserver.HttpServer;

import stubs.ZohoStandIn;

public class ZohoCRMConnectorTest {

	private static final String LEAD = "{\"data\":[{\"Last_Name\":\"Doe\",\"Email\":\"jo@mail.example\"}]}";

	@TempDir
	Path uploadDir;

	private HttpServer zoho;
	private File leadsDir;

	@BeforeEach
	public void startZoho() throws Exception {
		leadsDir = uploadDir.resolve("leads").toFile();
		zoho = ZohoStandIn.start(0, leadsDir, "client-1", "secret-1", "refresh-1");
		String base = "http://127.0.0.1:" + zoho.getAddress().getPort();
		System.setProperty("zohoTokenURL", base + "/oauth/v2/token");
		System.setProperty("zohoLeadsURL", base + "/crm/v6/Leads");
		System.setProperty(FileUtil.UPLOAD_DIR, uploadDir.toString());
	}

	@AfterEach
	public void stopZoho() {
		zoho.stop(0);
		System.clearProperty("zohoTokenURL");
		System.clearProperty("zohoLeadsURL");
		System.clearProperty(FileUtil.UPLOAD_DIR);
	}

	private void writeZohoXml(String refreshToken) throws IOException {
		Properties zohoXml = new Properties();
		zohoXml.setProperty("clientId", "client-1");
		zohoXml.setProperty("clientSecret", "secret-1");
		zohoXml.setProperty("refreshToken", refreshToken);
		try (OutputStream os = Files.newOutputStream(uploadDir.resolve(FileUtil.ZOHO_PROPERTIES))) {
			zohoXml.storeToXML(os, null);
		}
		// the connector reads zoho.xml once, when its class loads
		ZohoCRMConnector.zohoProperties = FileUtil.loadZohoProperties();
	}

	@Test
	public void theJobPostsTheLeadWithAFreshToken() throws Exception {
		writeZohoXml("refresh-1");
		// The connector is run as a Runnable on its own thread and joined, so the lead file exists
		// before the directory is listed.
		Thread job = new Thread(new ZohoCRMConnector(LEAD));
		job.start();
		job.join();

		File[] leads = leadsDir.listFiles();
		assertEquals(1, leads.length);
		JSONObject lead = new JSONObject(Files.readString(leads[0].toPath()));
		assertEquals("Doe", lead.getString("Last_Name"));
		assertEquals("jo@mail.example", lead.getString("Email"));

		// doWork called directly returns the response body, whose first data entry carries the
		// code SUCCESS.
		String response = (String) new ZohoCRMConnector(LEAD).doWork();
		assertEquals("SUCCESS", new JSONObject(response).getJSONArray("data").getJSONObject(0).getString("code"));
	}

	@Test
	public void aRefusedRefreshTokenPostsNoLead() throws Exception {
		writeZohoXml("revoked");
		// With the refresh token refused, no access token comes back, doWork throws, and nothing
		// reaches leadsDir.
		assertNull(ZohoCRMConnector.getAccessToken());
		IOException e = assertThrows(IOException.class, () -> new ZohoCRMConnector(LEAD).doWork());
		assertEquals("Failed to insert lead", e.getMessage());
		assertEquals(0, leadsDir.list().length);
	}
}
