package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the captcha verifier (reCAPTCHA's siteverify), for tests and manual runs: POST /token issues a token, as
 * the captcha widget gives a person who solved it; POST /siteverify (secret, response) answers {"success":true} once for
 * each token it issued, when the secret is the one it was started with.
 */
public class CaptchaStandIn {

	public static HttpServer start(int port, String secret) throws IOException {
		Set<String> issued = ConcurrentHashMap.newKeySet();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/token", exchange -> {
			String token = UUID.randomUUID().toString();
			issued.add(token);
			reply(exchange, 200, token);
		});
		server.createContext("/siteverify", exchange -> {
			Map<String, String> form = readForm(exchange);
			String error = null;
			if (!secret.equals(form.get("secret"))) {
				error = "invalid-input-secret";
			} else if (!issued.remove(form.getOrDefault("response", ""))) {
				error = "invalid-input-response";
			}
			reply(exchange, 200, (error == null) ? "{\"success\": true}" : "{\"success\": false, \"error-codes\": [\"" + error + "\"]}");
		});
		server.start();
		return server;
	}

	static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8093;
		String secret = (args.length > 1) ? args[1] : "captcha-secret";
		start(port, secret);
		System.out.println("Captcha stand-in on http://127.0.0.1:" + port + "/siteverify, secret " + secret);
	}
}
