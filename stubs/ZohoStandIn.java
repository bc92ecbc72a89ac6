/*
 * Runs a loopback HTTP server whose token handler issues access tokens into a shared set, and
 * whose Leads handler accepts only tokens from that set and saves each valid lead as a JSON file.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Zoho's OAuth token endpoint and the Zoho CRM Leads API, for ZohoCRMConnector.
 * POST /oauth/v2/token (grant_type=refresh_token) exchanges the refresh token it was started with, for the client id
 * and secret it was started with, for a new access token; other requests get Zoho's error reply.
 * POST /crm/v6/Leads with "Authorization: Zoho-oauthtoken <a token it issued>" records each lead of "data" as
 * <id>.json in its folder and answers with the record ids; without a token it issued the request is refused (401).
 */
public class ZohoStandIn {

	public static HttpServer start(int port, File leadsDir, String clientId, String clientSecret, String refreshToken)
			throws IOException {
		leadsDir.mkdirs();
		Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/oauth/v2/token", exchange -> {
			Map<String, String> params = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			if (!"refresh_token".equals(params.get("grant_type"))) {
				reply(exchange, 200, new JSONObject().put("error", "unsupported_grant_type"));
			} else if (!clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret"))) {
				reply(exchange, 200, new JSONObject().put("error", "invalid_client"));
			} else if (!refreshToken.equals(params.get("refresh_token"))) {
				reply(exchange, 200, new JSONObject().put("error", "invalid_code"));
			} else {
				String token = "1000." + UUID.randomUUID().toString().replace("-", "");
				// Issued tokens stay valid for as long as the server runs, unlike Zoho, where an
				// access token lapses after the expires_in seconds.
				issuedTokens.add(token);
				// api_domain points back at this server, not at Zoho's API domain.
				reply(exchange, 200, new JSONObject().put("access_token", token).put("scope", "ZohoCRM.modules.leads.CREATE")
						.put("api_domain", "http://127.0.0.1:" + exchange.getLocalAddress().getPort())
						.put("token_type", "Bearer").put("expires_in", 3600));
			}
		});
		server.createContext("/crm/v6/Leads", exchange -> handleLeads(exchange, leadsDir, issuedTokens));
		server.start();
		return server;
	}

	private static void handleLeads(HttpExchange exchange, File leadsDir, Set<String> issuedTokens) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Zoho-oauthtoken ") || !issuedTokens.contains(auth.substring(16))) {
			reply(exchange, 401, new JSONObject().put("code", "INVALID_TOKEN").put("details", new JSONObject())
					.put("message", "invalid oauth token").put("status", "error"));
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, new JSONObject().put("code", "INVALID_REQUEST_METHOD")
					.put("message", "The http request method type is not a valid one").put("status", "error"));
			return;
		}
		JSONArray data;
		try {
			data = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
		} catch (Exception e) {
			reply(exchange, 400, new JSONObject().put("code", "INVALID_DATA").put("message", "invalid data: " + e.getMessage())
					.put("status", "error"));
			return;
		}
		JSONArray results = new JSONArray();
		boolean added = false;
		// Any number of records is accepted here, unlike Zoho, which rejects an insert of more
		// than 100 records.
		for (int i = 0; i < data.length(); i++) {
			JSONObject lead = data.optJSONObject(i);
			if (lead == null || lead.optString("Last_Name").isEmpty()) {
				results.put(new JSONObject().put("code", "MANDATORY_NOT_FOUND").put("details", new JSONObject().put("api_name", "Last_Name"))
						.put("message", "required field not found").put("status", "error"));
				continue;
			}
			String id = Long.toString(System.nanoTime());
			Files.writeString(new File(leadsDir, id + ".json").toPath(), lead.toString(), StandardCharsets.UTF_8);
			results.put(new JSONObject().put("code", "SUCCESS").put("details", new JSONObject().put("id", id))
					.put("message", "record added").put("status", "success"));
			added = true;
		}
		reply(exchange, added ? 201 : 400, new JSONObject().put("data", results));
	}

	private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * Arguments: [port (8092)] [leads folder (zoho-leads)] [client id] [client secret] [refresh token] (the values of zoho.xml;
	 * zoho-client, zoho-secret, zoho-refresh when not given)
	 */
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 1 ? args[1] : "zoho-leads");
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8092, dir, args.length > 2 ? args[2] : "zoho-client",
				args.length > 3 ? args[3] : "zoho-secret", args.length > 4 ? args[4] : "zoho-refresh");
		int port = server.getAddress().getPort();
		System.out.println("Zoho stand-in: -DzohoTokenURL=http://127.0.0.1:" + port + "/oauth/v2/token -DzohoLeadsURL=http://127.0.0.1:"
				+ port + "/crm/v6/Leads, leads kept in " + dir.getAbsolutePath());
		Thread.currentThread().join();
	}
}
