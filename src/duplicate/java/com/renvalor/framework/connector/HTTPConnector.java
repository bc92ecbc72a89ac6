/*
 * Sends HTTP requests through HttpURLConnection and hands back a response body, a raw stream, a
 * status code or the open connection. All methods are static, and the methods that send requests
 * each open a fresh connection, set the method and headers, write an optional body, then read the
 * reply; nothing but the logger and the IS_SANITIZE flag is shared between calls. IS_SANITIZE
 * gates console output, stack traces and elapsed-time lines. postBinRequest, postRequest and the
 * four-argument getRequest check the status against a small accepted set and throw
 * IllegalStateException otherwise, while the other request methods leave status handling to
 * getInputStream or the caller.
 */
package com.renvalor.framework.connector;

import com.renvalor.util.log.LogSanitizer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encapsulate connectivity to BE services.
 *  
 */
public class HTTPConnector {

	protected static final Logger s_logger = LogManager.getLogger(HTTPConnector.class);

	/**
	 * Method names passed to setRequestMethod by the fixed-method helpers; httpRequest takes any
	 * method string instead.
	 */
	public static final String POST_METHOD = "POST";
	public static final String PUT_METHOD = "PUT";
	public static final String GET_METHOD = "GET";
	public static final String DELETE_METHOD = "DELETE";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_ENCODING = "Content-Encoding";
	private static final String LINE_FEED = "\r\n";

	// Console diagnostics are printed only when log sanitizing is off
	private static boolean IS_SANITIZE = LogSanitizer.isSanitized() ? false : true;

	/**
	 * Encapsulate the details of consuming the url and return the response.
	 * 
	 * @param endPoint
	 * @param filePath
	 * @return
	 */
	public static String postBinRequest(String endPoint, String filePath) throws Exception{
		// Start time for the elapsed-time line printed in finally, which runs on success and
		// failure alike.
		long mseconds = System.currentTimeMillis();
		try{
			if(IS_SANITIZE){
				System.out.println("End Point: "+LogSanitizer.sanitize(endPoint));
			}

			URL url = new URL(endPoint);

			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(POST_METHOD);
			connection.setDoOutput(true);

			// Fixed header values; the file's bytes are copied below without change, so these
			// labels describe the file as given.
			connection.setRequestProperty(CONTENT_TYPE, "text");
			connection.setRequestProperty(CONTENT_ENCODING, "zip");

			// The output stream is closed before getResponseCode so the body is complete when the
			// response is requested; the copy moves one byte per read call.
			try(InputStream is = new FileInputStream(filePath)) {
				try(OutputStream os = connection.getOutputStream()) {
					int byteRead;
					while((byteRead = is.read()) != -1){
						os.write(byteRead);	
					}
				}	
			}

			s_logger.info("Sending request to "+endPoint);

			int respCode = connection.getResponseCode();
			// Only 200 and 202 pass here; a 201, which postRequest accepts, reaches the throw.
			if(respCode != HttpURLConnection.HTTP_OK && respCode != HttpURLConnection.HTTP_ACCEPTED){
				s_logger.error("Server responded with status code: "+respCode+", message: "+connection.getResponseMessage());
				throw new IllegalStateException("Server responded with status code: "+respCode+", message: "+connection.getResponseMessage());
			}

			StringBuilder sb = new StringBuilder();
			byte[] buff = new byte[4096];
			int n = 0;
			// Each chunk of up to 4096 bytes is decoded on its own with the platform default
			// charset and appended.
			try (InputStream is1 = connection.getInputStream()) {
				while ((n = is1.read(buff)) != -1) {
					sb.append(new String(buff, 0, n));
				}
			}

			if(IS_SANITIZE){
				s_logger.info("Response from "+LogSanitizer.sanitize(endPoint)+", Status code - "+respCode);
			}

			return sb.toString();
		} catch (Exception e) {
			if(IS_SANITIZE){
				System.out.println("HTTPConnector :: postRequest() :: Failed to shoot request to "+
						LogSanitizer.sanitize(endPoint)+", contents: "+(filePath)+", because of: "+e);

				e.printStackTrace();
			}
			// The original exception is rethrown unchanged after the optional diagnostics.
			throw e;
		} finally {
			if (IS_SANITIZE) {
				System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - mseconds));
			}
		}
	}

	/**
	 * Same as the four-argument form with no extra headers.
	 */
	public static String postRequest(String endPoint, String request, String contentType) throws Exception {
		return postRequest(endPoint, request, contentType, null);
	}

	/**
	 * Encapsulate the details of consuming the url and return the response.
	 * 
	 * @param endPoint
	 * @param request
	 * @param contentType
	 * @return
	 */
	public static String postRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders) throws Exception{
		long mseconds = System.currentTimeMillis();
		try{

			URL url = new URL(endPoint);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(POST_METHOD);
			connection.setDoOutput(true);
			connection.setDoInput(true);

			// A null contentType sends no Content-Type header; httpHeaders are applied afterwards,
			// so a Content-Type key in the map replaces this value.
			if(contentType != null){
				connection.setRequestProperty("Content-Type", contentType);
			}

			if(httpHeaders != null) {
				for (String headers : httpHeaders.keySet()) {
					connection.setRequestProperty(headers, httpHeaders.get(headers));
				}
			}

			// With a null request no body is written, and getResponseCode below still sends the
			// request; the body is encoded with the platform default charset.
			if(request != null){
				try (OutputStream os = connection.getOutputStream()) {
					byte[] lBytes = request.getBytes();
					os.write(lBytes);
				}
			}


			s_logger.info("Sending request to "+LogSanitizer.sanitize(endPoint));

			int respCode = connection.getResponseCode();
			// Accepts 200, 201 and 202; for example a 204 reaches the throw even though the
			// request was accepted by the server.
			if(respCode != HttpURLConnection.HTTP_OK && respCode != HttpURLConnection.HTTP_ACCEPTED && respCode != HttpURLConnection.HTTP_CREATED){
				s_logger.error("Server responded with status code: "+respCode+", message: "+connection.getResponseMessage());
				throw new IllegalStateException("Server responded with status code: "+respCode+", message: "+connection.getResponseMessage());
			}

			StringBuilder sb = new StringBuilder();
			byte[] buff = new byte[4096];
			int n = 0;
			try (InputStream is = connection.getInputStream()) {
				while ((n = is.read(buff)) != -1) {
					sb.append(new String(buff, 0, n));
				}
			}

			s_logger.info("Response from "+LogSanitizer.sanitize(endPoint)+", Status code - "+respCode);

			return sb.toString();
		} catch (Exception e) {
			// The stack trace is printed whatever IS_SANITIZE holds, and the exception is
			// rethrown.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Copies the caller's InputStream as the raw request body and returns the status code without
	 * reading the response body.
	 */
	public static int uploadMultipartRequest(String url, String boundary, String fileName, 
			InputStream inputStream, Map<String, String> httpHeaders, String contentType) throws Exception {

		try {

			URL u = new URL(url);
			HttpURLConnection httpConn = (HttpURLConnection) u.openConnection();
			httpConn.setUseCaches(false);
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setRequestProperty("Content-Type", contentType);
			httpConn.setRequestProperty("User-Agent", "CodeJava Agent");

			// The PrintWriter wraps the same stream; file bytes go straight to outputStream, and
			// closing the writer closes the underlying request stream before the status is read.
			OutputStream outputStream = httpConn.getOutputStream();
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream), true);
			writer.flush();

			// Read file data and write it to output stream
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
			// The caller's inputStream is closed here once the copy finishes, so the caller must
			// not read it again.
			inputStream.close();

			writer.flush();
			writer.close();

			// checks server's status code
			int statusCode = httpConn.getResponseCode();
			return statusCode;

		} catch (Exception e) {
			System.out.println("Failed to upload multipart file - "+fileName+", due to - "+e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Configures the connection and writes any body, then returns it without reading a response;
	 * the caller decides when to call getResponseCode or getInputStream and handles the status
	 * itself.
	 */
	public static HttpURLConnection httpRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders, String methodType) throws Exception{
		long mseconds = System.currentTimeMillis();
		try{

			URL url = new URL(endPoint);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(methodType);
			connection.setDoOutput(true);
			connection.setDoInput(true);

			if(contentType != null){
				connection.setRequestProperty("Content-Type", contentType);
			}

			if(httpHeaders != null) {
				for (String headers : httpHeaders.keySet()) {
					connection.setRequestProperty(headers, httpHeaders.get(headers));
				}
			}

			if(request != null){
				try (OutputStream os = connection.getOutputStream()) {
					byte[] lBytes = request.getBytes();
					os.write(lBytes);
				}
			}


			s_logger.info("Sending request to "+LogSanitizer.sanitize(endPoint));
			// The elapsed time printed in finally covers only setup and the body write, since no
			// response has been requested yet.
			return connection;

		} catch (Exception e) {
			if(IS_SANITIZE){
				System.out.println("HTTPConnector :: postMultipartRequest() :: Failed to shoot request to "+
						LogSanitizer.sanitize(endPoint)+", contents: "+(request)+", because of: "+e);
				e.printStackTrace();
			}
			throw e;
		} finally {
			if (IS_SANITIZE) {
				System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - mseconds));
			}
		}

	}

	public static String putRequest(String endPoint, String request){
		return null;
	}

	/**
	 * Encapsulate the details of consuming the url and return the response.
	 * 
	 * @param endPoint
	 * @param request
	 * @param contentType
	 * @return
	 */
	public static String getRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders) throws Exception{
		// Same flow as postRequest with GET set, plus console diagnostics and elapsed time gated
		// by IS_SANITIZE.
		long mseconds = System.currentTimeMillis();
		try{


			URL url = new URL(endPoint);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(GET_METHOD);
			connection.setDoOutput(true);

			if(contentType != null){
				connection.setRequestProperty("Content-Type", contentType);
			}

			if(httpHeaders != null) {
				for (String headers : httpHeaders.keySet()) {
					connection.setRequestProperty(headers, httpHeaders.get(headers));
				}
			}

			if(request != null){
				try (OutputStream os = connection.getOutputStream()) {
					byte[] lBytes = request.getBytes();
					os.write(lBytes);
				}
			}


			s_logger.info("Sending request to "+LogSanitizer.sanitize(endPoint));

			int respCode = connection.getResponseCode();
			// Same accepted set as postRequest: 200, 201 and 202.
			if(respCode != HttpURLConnection.HTTP_OK && respCode != HttpURLConnection.HTTP_ACCEPTED && respCode != HttpURLConnection.HTTP_CREATED){
				s_logger.error("Server responded with status code: "+respCode+", message: "+connection.getResponseMessage());
				throw new IllegalStateException("Server responded with status code: "+respCode+", message: "+connection.getResponseMessage());
			}

			StringBuilder sb = new StringBuilder();
			byte[] buff = new byte[4096];
			int n = 0;
			try (InputStream is = connection.getInputStream()) {
				while ((n = is.read(buff)) != -1) {
					sb.append(new String(buff, 0, n));
				}
			}

			s_logger.info("Response from "+LogSanitizer.sanitize(endPoint)+", Status code - "+respCode);

			return sb.toString();

		} catch (Exception e) {
			if(IS_SANITIZE){
				System.out.println("HTTPConnector :: getRequest() :: Failed to shoot request to "+
						LogSanitizer.sanitize(endPoint)+", contents: "+(request)+", because of: "+e);
				e.printStackTrace();
			}
			throw e;
		} finally {
			if (IS_SANITIZE) {
				System.out.println(endPoint + " Elapsed Time: " + (System.currentTimeMillis() - mseconds));
			}
		}

	}


	/**
	 * Encapsulate the details of consuming the url and return the response.
	 * 
	 * @param endPoint
	 * @param contentType
	 * @return
	 */
	public static InputStream getRequest(String endPoint, String contentType, Map<String, String> httpHeaders) throws Exception{

		// Returns the live response stream, which the caller owns and must close; no status set is
		// checked, so getInputStream throwing IOException for 400 and above is the only failure
		// path for bad codes.
		long mseconds = System.currentTimeMillis();

		try{

			if(IS_SANITIZE){
				System.out.println("End Point: "+LogSanitizer.sanitize(endPoint)+", Content Type:"+contentType);
			}

			URL url = new URL(endPoint);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(GET_METHOD);
			connection.setDoOutput(true);

			if(contentType != null){
				connection.setRequestProperty("Content-Type", contentType);
			}
			if(httpHeaders != null) {
				for (String headers : httpHeaders.keySet()) {
					connection.setRequestProperty(headers, httpHeaders.get(headers));
				}
			}

			// getResponseCode is called only for these prints; getInputStream below sends the
			// request in either case.
			if(IS_SANITIZE){
				System.out.println("Response Code: "+connection.getResponseCode());
				System.out.println("Response Message: "+connection.getResponseMessage());
			}

			return connection.getInputStream();

		} catch (Exception e) {
			if(IS_SANITIZE){
				System.out.println("HTTPConnector :: getRequest() :: Failed to shoot request to "+
						LogSanitizer.sanitize(endPoint)+", because of: "+e);
				e.printStackTrace();
			}
			throw e;
		} finally {

			// Timing stops when the stream is handed back, before the caller reads any of the
			// body.
			if(IS_SANITIZE){
				System.out.println(LogSanitizer.sanitize(endPoint)+" Elapsed Time: "+(System.currentTimeMillis() - mseconds));
			}
		}

	}

	/**
	 * Encapsulate the details of consuming the url and return the response.
	 * 
	 * @param endPoint
	 * @param request
	 * @param contentType
	 * @return
	 */
	public static String deleteRequest(String endPoint, String request, String contentType, Map<String, String> httpHeaders) throws Exception{
		// Reads the whole DELETE response into a string; there is no accepted-status check, so
		// only codes of 400 and above fail, through getInputStream throwing IOException.
		long mseconds = System.currentTimeMillis();

		try{

			if(IS_SANITIZE){
				System.out.println("End Point: "+LogSanitizer.sanitize(endPoint)+", Content Type:"+contentType);
			}

			URL url = new URL(endPoint);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(DELETE_METHOD);
			connection.setDoOutput(true);

			if(contentType != null){
				connection.setRequestProperty("Content-Type", contentType);
			}

			if(httpHeaders != null) {
				for (String headers : httpHeaders.keySet()) {
					connection.setRequestProperty(headers, httpHeaders.get(headers));
				}
			}

			StringBuilder sb = new StringBuilder();
			byte[] buff = new byte[4096];
			int n = 0;
			try (InputStream is = connection.getInputStream()) {
				while ((n = is.read(buff)) != -1) {
					sb.append(new String(buff, 0, n));
				}
			}

			return sb.toString();

		} catch (Exception e) {
			if(IS_SANITIZE){
				System.out.println("HTTPConnector :: getRequest() :: Failed to shoot request to "+
						LogSanitizer.sanitize(endPoint)+", contents: "+(request)+", because of: "+e);
				e.printStackTrace();
			}
			throw e;
		} finally {

			if(IS_SANITIZE){
				System.out.println(LogSanitizer.sanitize(endPoint)+" Elapsed Time: "+(System.currentTimeMillis() - mseconds));
			}
		}
	}

	/**
	 * Reads the file as UTF-8 and rejoins the lines with a line feed after each one, so "a\r\nb"
	 * becomes "a\nb\n" and an empty file gives an empty string; bytes that are not valid UTF-8
	 * make readAllLines throw.
	 */
	public static String readFileContents(String filePath) throws Exception {
		StringBuilder content = new StringBuilder();
		List<String> lines = Files.readAllLines(Paths.get(filePath),StandardCharsets.UTF_8);
		for(String string : lines){
			content.append(string).append("\n");
		}
		return content.toString();
	}

	/**
	 * Reads a local file and posts it through the three-argument postRequest with content type
	 * text, discarding the returned body.
	 */
	public static void main(String[] args) throws Exception{
		String endPoint = "http://api.analyzer.example/analyzeGC?apiKey=YOUR_API_KEY";
		String GCContent =  readFileContents("C:\\workspace\\tier1app-svn\\trunk\\tier1app\\test\\data\\g1\\g1-comma.txt");
		String contentType = "text";
		postRequest(endPoint, GCContent, contentType);
	}


}
