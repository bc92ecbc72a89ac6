/*
 * Checks HTTPConnector's request helpers against an in-process JDK HttpServer on the loopback
 * address. The server records each request as method|Content-Type|Content-Encoding|X-Key|body in
 * received and sends the same text back. Helpers that return the body are checked directly, and
 * those that return a status or a connection are checked through received. One test covers each
 * helper's success path; the other covers how each reacts to a 500, 404 or 202 status.
 */
package com.renvalor.framework.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

public class HTTPConnectorTest {

	@TempDir
	Path dir;

	private HttpServer server;
	private String url;
	/**
	 * Written by the server's handler thread and read by the test thread, so it is volatile to
	 * make the latest request visible.
	 */
	private volatile String received;

	// answers every request with the status its ?status= asks for (200 else), echoing what it got
	@BeforeEach
	public void startServer() throws IOException {
		// Port 0 takes a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			received = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
					+ exchange.getRequestHeaders().getFirst("Content-Encoding") + "|" + exchange.getRequestHeaders().getFirst("X-Key")
					+ "|" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getQuery();
			byte[] body = received.getBytes(StandardCharsets.UTF_8);
			// substring(7) drops the seven characters of 'status=', so '?status=500' gives 500.
			// The query must be exactly status=<code>.
			exchange.sendResponseHeaders(query == null ? 200 : Integer.parseInt(query.substring(7)), body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	@AfterEach
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void eachCallReachesTheServer() throws Exception {
		Map<String, String> headers = Map.of("X-Key", "k1");
		// A header that a helper does not send is echoed as null. Here there is no
		// Content-Encoding, and no X-Key without a header map.
		assertEquals("POST|text/plain|null|null|hello", HTTPConnector.postRequest(url, "hello", "text/plain"));
		assertEquals("POST|application/json|null|k1|{}", HTTPConnector.postRequest(url, "{}", "application/json", headers));

		Path gcLog = Files.writeString(dir.resolve("gc.log"), "line 1\nline 2");
		// readFileContents ends every line with a newline, including the last one, which the file
		// itself lacks.
		assertEquals("line 1\nline 2\n", HTTPConnector.readFileContents(gcLog.toString()));
		// postBinRequest sends Content-Type text and Content-Encoding zip. The echoed body is the
		// file's text as written, without the newline that readFileContents adds.
		assertEquals("POST|text|zip|null|line 1\nline 2", HTTPConnector.postBinRequest(url, gcLog.toString()));

		String multipart = "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nabc\r\n--B--\r\n";
		// The caller builds the boundary and the parts, and the stream is sent as given. The
		// helper returns only the status code, so the body is checked through received.
		assertEquals(200, HTTPConnector.uploadMultipartRequest(url, "B", "a.txt",
				new ByteArrayInputStream(multipart.getBytes(StandardCharsets.UTF_8)), headers, "multipart/form-data; boundary=B"));
		assertEquals("POST|multipart/form-data; boundary=B|null|null|" + multipart, received);

		// httpRequest hands back the connection. getResponseCode waits for the answer, so received
		// is already set when the next line reads it.
		HttpURLConnection put = HTTPConnector.httpRequest(url, "v2", "text/plain", headers, HTTPConnector.PUT_METHOD);
		assertEquals(200, put.getResponseCode());
		assertEquals("PUT|text/plain|null|k1|v2", received);

		assertEquals("GET|text/plain|null|k1|", HTTPConnector.getRequest(url, null, "text/plain", headers));
		// The three-argument form returns the response stream itself, which the caller must close.
		try (InputStream is = HTTPConnector.getRequest(url, "text/plain", headers)) {
			assertEquals("GET|text/plain|null|k1|", new String(is.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Passing null for the body and content type sends a DELETE with no Content-Type at all.
		assertEquals("DELETE|null|null|k1|", HTTPConnector.deleteRequest(url, null, null, headers));
	}

	@Test
	public void anErrorStatusIsReported() throws Exception {
		String failing = url + "?status=500";
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> HTTPConnector.postRequest(failing, "x", "text/plain"));
		// postRequest throws, and its message starts with the status code it got.
		assertTrue(e.getMessage().startsWith("Server responded with status code: 500"));
		assertThrows(IllegalStateException.class, () -> HTTPConnector.getRequest(failing, null, null, null));
		Path file = Files.writeString(dir.resolve("f"), "x");
		assertThrows(IllegalStateException.class, () -> HTTPConnector.postBinRequest(failing, file.toString()));
		// 202 and 201 are successes too
		assertEquals("POST|text/plain|null|null|x", HTTPConnector.postRequest(url + "?status=202", "x", "text/plain"));

		// uploadMultipartRequest and httpRequest do not throw on 500; they leave the code to the
		// caller.
		assertEquals(500, HTTPConnector.uploadMultipartRequest(failing, "B", "f", new ByteArrayInputStream(new byte[1]), null, "text/plain"));
		assertEquals(500, HTTPConnector.httpRequest(failing, null, null, null, HTTPConnector.DELETE_METHOD).getResponseCode());
		// The stream form of getRequest and deleteRequest report an error status as IOException
		// rather than IllegalStateException.
		assertThrows(IOException.class, () -> HTTPConnector.getRequest(url + "?status=404", null, null));
		assertThrows(IOException.class, () -> HTTPConnector.deleteRequest(failing, null, null, null));
	}
}
