package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Amazon SES (the Query API that the AWS SDK 1.x client speaks), for EmailSender: it takes
 * Action=SendRawEmail, keeps each message it accepts as <MessageId>.eml in its folder and answers with the MessageId.
 * Like SES it sends only from a verified identity (an address or a whole domain, given at start) to at least one
 * recipient, and refuses anything else with an SES error reply.
 */
public class SesStandIn {

	private static final String NS = "http://ses.amazonaws.com/doc/2010-12-01/";

	public static HttpServer start(int port, File mailDir, String... verifiedIdentities) throws IOException {
		mailDir.mkdirs();
		Set<String> identities = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		identities.addAll(List.of(verifiedIdentities));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> handle(exchange, mailDir, identities));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File mailDir, Set<String> identities) throws IOException {
		try {
			Map<String, String> params = new HashMap<>();
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			if (!"POST".equals(exchange.getRequestMethod()) || !"SendRawEmail".equals(params.get("Action"))) {
				error(exchange, 400, "InvalidAction", "The action " + params.get("Action") + " is not valid for this endpoint.");
				return;
			}
			String data = params.get("RawMessage.Data");
			if (data == null || data.isEmpty()) {
				error(exchange, 400, "ValidationError", "1 validation error detected: Value null at 'rawMessage.data' failed to satisfy constraint: Member must not be null");
				return;
			}
			byte[] raw = Base64.getDecoder().decode(data);
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));

			String source = params.get("Source");
			if (source == null) {
				Address[] from = message.getFrom();
				source = (from != null && from.length > 0) ? ((InternetAddress) from[0]).getAddress() : null;
			} else {
				source = new InternetAddress(source).getAddress();
			}
			if (source == null) {
				error(exchange, 400, "InvalidParameterValue", "Missing required header 'From'.");
				return;
			}
			String domain = source.substring(source.indexOf('@') + 1);
			if (!identities.contains(source) && !identities.contains(domain)) {
				error(exchange, 400, "MessageRejected", "Email address is not verified. The following identities failed the check in region US-WEST-2: " + source);
				return;
			}
			List<String> destinations = new ArrayList<>();
			for (int i = 1; params.containsKey("Destinations.member." + i); i++) {
				destinations.add(params.get("Destinations.member." + i));
			}
			if (destinations.isEmpty() && message.getAllRecipients() == null) {
				error(exchange, 400, "InvalidParameterValue", "The message has no recipients.");
				return;
			}

			String messageId = String.format(Locale.ROOT, "%016x-%s-000000", System.currentTimeMillis(), UUID.randomUUID());
			Files.write(new File(mailDir, messageId + ".eml").toPath(), raw);
			reply(exchange, 200, "<SendRawEmailResponse xmlns=\"" + NS + "\"><SendRawEmailResult><MessageId>" + messageId
					+ "</MessageId></SendRawEmailResult><ResponseMetadata><RequestId>" + UUID.randomUUID()
					+ "</RequestId></ResponseMetadata></SendRawEmailResponse>");
		} catch (Exception e) {
			error(exchange, 400, "InvalidParameterValue", "Illegal content: " + e.getMessage());
		}
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		reply(exchange, status, "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
				+ message.replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error><RequestId>" + UUID.randomUUID()
				+ "</RequestId></ErrorResponse>");
	}

	private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * Arguments: [port (8091)] [mail folder (ses-mail)] [verified identities... (company.example)]
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		File dir = new File(args.length > 1 ? args[1] : "ses-mail");
		String[] identities = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[] { "company.example" };
		HttpServer server = start(port, dir, identities);
		System.out.println("SES stand-in: -DsesEndpoint=http://127.0.0.1:" + server.getAddress().getPort() + ", mails kept in "
				+ dir.getAbsolutePath() + ", verified: " + String.join(", ", identities));
		Thread.currentThread().join();
	}
}
