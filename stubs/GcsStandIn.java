package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Google Cloud Storage's JSON API and Google's OAuth token endpoint, for GCSClientFactory, GCSWriter and
 * GCSReader. POST /token takes the service-account JWT grant, checks its RS256 signature against the public key of the
 * key id it names and its issuer, audience and expiry, and issues a random access token; the storage calls take only
 * issued tokens. It does the resumable upload (POST .../o?uploadType=resumable gives a session in Location, then PUT or
 * POST of the bytes to it), the media download (?alt=media), object and bucket metadata, listing (prefix, delimiter)
 * and deletion. Objects are kept on disk as dir/BUCKET/URL-encoded-name; the public keys as dir/.keys/KEY_ID.json.
 * newServiceAccount makes a key pair and a bucket and gives the key file that storage-gcs.json holds.
 */
public class GcsStandIn {

	private static final String JWT_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";

	public static HttpServer start(int port, File dir) throws IOException {
		Set<String> tokens = ConcurrentHashMap.newKeySet();
		Map<String, File> sessions = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/token", exchange -> {
			try {
				Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String error = JWT_GRANT.equals(form.get("grant_type")) ? checkAssertion(dir, form.get("assertion")) : "unsupported grant_type";
				if (error != null) {
					reply(exchange, 400, new JSONObject().put("error", "invalid_grant").put("error_description", error));
					return;
				}
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				reply(exchange, 200, new JSONObject().put("access_token", token).put("expires_in", 3600).put("token_type", "Bearer"));
			} catch (Exception e) {
				reply(exchange, 400, new JSONObject().put("error", "invalid_request").put("error_description", String.valueOf(e)));
			}
		});
		server.createContext("/upload/storage/v1/b/", exchange -> {
			Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
			File session = sessions.remove(params.getOrDefault("upload_id", ""));
			if (session != null) {
				// the session URI is the credential, as with GCS
				Files.write(session.toPath(), exchange.getRequestBody().readAllBytes());
				reply(exchange, 200, metadata(session));
				return;
			}
			String[] path = exchange.getRequestURI().getRawPath().substring("/upload/storage/v1/b/".length()).split("/");
			if (!authorized(exchange, tokens)) {
				return;
			}
			File bucket = bucket(dir, path[0]);
			if (bucket == null || !"resumable".equals(params.get("uploadType"))) {
				reply(exchange, 404, error(404, "No such bucket or upload type"));
				return;
			}
			String name = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("name");
			File object = object(bucket, name);
			if (object == null) {
				reply(exchange, 400, error(400, "Invalid object name"));
				return;
			}
			String uploadId = UUID.randomUUID().toString();
			sessions.put(uploadId, object);
			exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
					+ "/upload/storage/v1/b/" + path[0] + "/o?uploadType=resumable&upload_id=" + uploadId);
			reply(exchange, 200, "");
		});
		server.createContext("/storage/v1/b/", exchange -> {
			if (!authorized(exchange, tokens)) {
				return;
			}
			String[] path = exchange.getRequestURI().getRawPath().substring("/storage/v1/b/".length()).split("/o", 2);
			Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
			File bucket = bucket(dir, path[0]);
			if (bucket == null) {
				reply(exchange, 404, error(404, "The specified bucket does not exist."));
			} else if (path.length == 1) {
				reply(exchange, 200, new JSONObject().put("kind", "storage#bucket").put("name", bucket.getName()));
			} else if (path[1].isEmpty() || "/".equals(path[1])) {
				reply(exchange, 200, list(bucket, params.getOrDefault("prefix", ""), params.get("delimiter")));
			} else {
				File object = object(bucket, URLDecoder.decode(path[1].substring(1), StandardCharsets.UTF_8));
				if (object == null || !object.isFile()) {
					reply(exchange, 404, error(404, "No such object"));
				} else if ("DELETE".equals(exchange.getRequestMethod())) {
					Files.delete(object.toPath());
					exchange.sendResponseHeaders(204, -1);
					exchange.close();
				} else if ("media".equals(params.get("alt"))) {
					reply(exchange, 200, Files.readAllBytes(object.toPath()));
				} else {
					reply(exchange, 200, metadata(object));
				}
			}
		});
		server.start();
		return server;
	}

	/**
	 * A new service account key for clientEmail, with the bucket made: the JSON key file (storage-gcs.json) to give
	 * GCSClientFactory, its token_uri pointing at this stand-in.
	 */
	public static String newServiceAccount(File dir, String clientEmail, String bucket, String tokenUri) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		String keyId = UUID.randomUUID().toString().replace("-", "");
		File keys = new File(dir, ".keys");
		keys.mkdirs();
		new File(dir, bucket).mkdirs();
		Files.writeString(new File(keys, keyId + ".json").toPath(), new JSONObject().put("client_email", clientEmail)
				.put("token_uri", tokenUri).put("public_key", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded())).toString());
		String privateKey = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
				.encodeToString(keyPair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
		return new JSONObject().put("type", "service_account").put("project_id", "stand-in").put("private_key_id", keyId)
				.put("private_key", privateKey).put("client_email", clientEmail).put("token_uri", tokenUri).put("bucket", bucket)
				.toString(2);
	}

	/**
	 * Why the JWT grant is refused, or null when it is good.
	 */
	private static String checkAssertion(File dir, String jwt) throws Exception {
		String[] parts = (jwt != null) ? jwt.split("\\.") : new String[0];
		if (parts.length != 3) {
			return "not a signed JWT";
		}
		JSONObject header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
		JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
		String keyId = header.optString("kid");
		File keyFile = new File(new File(dir, ".keys"), keyId + ".json");
		if (!"RS256".equals(header.optString("alg")) || !keyId.matches("[0-9a-f]+") || !keyFile.isFile()) {
			return "unknown key";
		}
		JSONObject key = new JSONObject(Files.readString(keyFile.toPath()));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.getString("public_key")))));
		signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
			return "Invalid JWT Signature.";
		}
		long now = Instant.now().getEpochSecond();
		if (!key.getString("client_email").equals(claims.optString("iss")) || !key.getString("token_uri").equals(claims.optString("aud"))) {
			return "Invalid issuer or audience";
		}
		if (claims.optLong("exp") < now || claims.optLong("iat") > now + 60 || !claims.optString("scope").contains("devstorage")) {
			return "Invalid JWT: expired, not yet valid or without a storage scope";
		}
		return null;
	}

	private static boolean authorized(HttpExchange exchange, Set<String> tokens) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7))) {
			return true;
		}
		reply(exchange, 401, error(401, "Invalid Credentials"));
		return false;
	}

	private static File bucket(File dir, String name) {
		File bucket = new File(dir, URLDecoder.decode(name, StandardCharsets.UTF_8));
		return (bucket.getName().matches("[a-z0-9][a-z0-9._-]*") && bucket.isDirectory()) ? bucket : null;
	}

	private static File object(File bucket, String name) {
		if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
			return null;
		}
		return new File(bucket, URLEncoder.encode(name, StandardCharsets.UTF_8));
	}

	private static JSONObject metadata(File object) {
		return new JSONObject().put("kind", "storage#object").put("bucket", object.getParentFile().getName())
				.put("name", URLDecoder.decode(object.getName(), StandardCharsets.UTF_8)).put("size", String.valueOf(object.length()))
				.put("updated", Instant.ofEpochMilli(object.lastModified()).toString());
	}

	/**
	 * The objects whose name starts with the prefix; with a delimiter, the names cut after it go to "prefixes".
	 */
	private static JSONObject list(File bucket, String prefix, String delimiter) {
		Map<String, File> objects = new TreeMap<>();
		for (File file : bucket.listFiles()) {
			objects.put(URLDecoder.decode(file.getName(), StandardCharsets.UTF_8), file);
		}
		JSONArray items = new JSONArray();
		Set<String> prefixes = new TreeSet<>();
		for (Map.Entry<String, File> entry : objects.entrySet()) {
			String name = entry.getKey();
			if (!name.startsWith(prefix)) {
				continue;
			}
			int cut = (delimiter != null && !delimiter.isEmpty()) ? name.indexOf(delimiter, prefix.length()) : -1;
			if (cut >= 0) {
				prefixes.add(name.substring(0, cut + delimiter.length()));
			} else {
				items.put(metadata(entry.getValue()));
			}
		}
		JSONObject listing = new JSONObject().put("kind", "storage#objects").put("items", items);
		return prefixes.isEmpty() ? listing : listing.put("prefixes", new JSONArray(prefixes));
	}

	private static Map<String, String> query(String query) {
		Map<String, String> params = new HashMap<>();
		for (String pair : (query != null) ? query.split("&") : new String[0]) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static JSONObject error(int code, String message) {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
		reply(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/**
	 * GcsStandIn [port [dir [keyFile [bucket [clientEmail]]]]]: with a keyFile, a new service account key for the bucket
	 * is written there (give it to the program as storage-gcs.json).
	 */
	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8094;
		File dir = new File((args.length > 1) ? args[1] : "gcs-standin");
		start(port, dir);
		if (args.length > 2) {
			String bucket = (args.length > 3) ? args[3] : "ycrash";
			String clientEmail = (args.length > 4) ? args[4] : "storage@stand-in.iam.gserviceaccount.com";
			Files.writeString(new File(args[2]).toPath(), newServiceAccount(dir, clientEmail, bucket, "http://127.0.0.1:" + port + "/token"));
			System.out.println("Service account key for bucket " + bucket + " written to " + args[2]);
		}
		System.out.println("GCS stand-in on http://127.0.0.1:" + port + " (-DgcsEndpoint), token URI http://127.0.0.1:" + port
				+ "/token, objects in " + dir.getAbsolutePath());
	}
}
