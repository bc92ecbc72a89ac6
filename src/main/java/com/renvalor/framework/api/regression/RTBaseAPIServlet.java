/*
 * Base servlet for regression-test API calls, handling GET and POST the same way. doPost reads the
 * whole body into memory, gathers the API key, Origin, root name and unit flag, and passes them to
 * the subclass's analyze. The result goes back as a raw String or as Gson JSON. Any exception
 * becomes a fixed failure answer in the requested form.
 */
package com.renvalor.framework.api.regression;

import com.google.gson.Gson;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The regression-test API: reads the request, hands it to analyze(..) and writes its answer as JSON or XML.
 */
public abstract class RTBaseAPIServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(RTBaseAPIServlet.class);

	public static final String API_KEY_HEADER = "x-api-key";
	public static final String XML_ROOT_ELEMENT = "xmlRootElement";
	public static final String NORMALIZED_UNITS = "normalizeUnits";
	public static final String FAILED_MSG = "Failed to process the request.";

	protected abstract Object analyze(String filePath, String fileName, List<String> content, HttpServletRequest request, AuthData authData,
			String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception;

	protected PayloadReaderOne.Mode readMode() {
		return PayloadReaderOne.Mode.READ_TO_MEMORY;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// GET requests follow the same path as POST.
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// This is resolved before the try, so the error path can still answer in the requested
		// form.
		AcceptType acceptType = AcceptType.fromRequest(request);
		// This is declared outside the try so the error answer uses any root name already read. If
		// reading the body fails first, it stays null and the XML falls back to the default root.
		String xmlRootElement = null;
		Object result;
		try {
			// the body before any parameter: a form-typed body (curl -d) would otherwise be taken for parameters
			List<String> content = PayloadReaderOne.readToMemory(request);
			xmlRootElement = request.getParameter(XML_ROOT_ELEMENT);
			// Without an x-api-key header, AuthData holds a null key.
			AuthData authData = new AuthData(request.getHeader(API_KEY_HEADER));
			// Only "true" turns unit normalization on, in any letter case. A missing parameter or
			// any other value leaves it off.
			boolean isNormalizedUnits = "true".equalsIgnoreCase(request.getParameter(NORMALIZED_UNITS));
			// filePath and fileName are null because the body reaches analyze as in-memory lines.
			result = analyze(null, null, content, request, authData, request.getHeader("Origin"), acceptType, xmlRootElement, isNormalizedUnits);
		} catch (Exception e) {
			s_logger.error("Failed to process " + request.getRequestURI() + ": " + ExceptionUtil.getDetails(e));
			// The error answer uses FAILED_MSG as both message and data, with status false.
			result = BaseAPIResponseBuilder.buildBaseErrorResponse(new BaseJSONResponse(), FAILED_MSG, FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
		}
		// The encoding is set before getWriter, because the writer takes its charset when it is
		// first obtained.
		response.setCharacterEncoding("UTF-8");
		// A String result goes out as is, with an XML content type only when XML was asked for.
		// Any other object, such as a JSON-mode error BaseJSONResponse, goes through Gson.
		if (result instanceof String) {
			response.setContentType(AcceptType.XML == acceptType ? "application/xml" : "text/plain");
			response.getWriter().write((String) result);
		} else {
			response.setContentType("application/json");
			response.getWriter().write(new Gson().toJson(result));
		}
	}
}
