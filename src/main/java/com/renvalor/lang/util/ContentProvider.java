/*
 * Translates display text for one page into the language chosen for the current request. Per-page
 * tables are read lazily from a CSV file whose folder depends on the request's App, and are kept
 * in a static map that every instance shares. A page, language or entry that is missing, and any
 * error, all return the input text unchanged, so callers always get a usable string.
 */
package com.renvalor.lang.util;

import com.renvalor.lang.entity.Language;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContentProvider {
    private static final Logger s_logger = LogManager.getLogger(ContentProvider.class);

    private static final String CSV_EXT = ".csv";
    public static final String LANG_FOLDER = "lang/";

    /**
     * Keyed by page name, then Language, then source text. The synchronized wrapper makes each
     * single get or put atomic across request threads.
     */
    public static Map<String, Map<Language, Map<String, String>>> content = Collections.synchronizedMap(new HashMap<>());

    private String pageName;
    private HttpServletRequest request;

    public ContentProvider() {
    }

    public ContentProvider(String pageName, HttpServletRequest request) {
        this.pageName = pageName;
        this.request = request;
    }

    public String getContent(String text) {
        String translatedText = null;
        Language selectedLanguage = null;
        try {
            // Without a page name there is no CSV file to load, so the text passes through
            // untranslated.
            if (!StringUtil.isValid(pageName)) {
                return text;
            }

            selectedLanguage = Language.getLanguage(request);
            Map<Language, Map<String, String>> pageContent = content.get(pageName);
            // The page's table is loaded on first use. Other pages already in the shared map are
            // left as they are.
            if (pageContent == null) {
                initializeContent();
                pageContent = content.get(pageName);
            }

            // Still null when loading failed. The failure was logged in initializeContent, and
            // nothing was cached, so the next call tries the load again.
            if (pageContent == null) {
                return text;
            }

            Map<String, String> languageMap = pageContent.get(selectedLanguage);
            if (languageMap == null) {
                return text;
            }

            translatedText = languageMap.get(text);
            // An empty or missing translation falls back to the source text, which doubles as the
            // lookup key.
            if (!StringUtil.isValid(translatedText)) {
                return text;
            }
            return translatedText;
        } catch (Exception e) {
            s_logger.error("Failed to get translated text: " + text + " in " + selectedLanguage.language()
                    + " language, due to " + ExceptionUtil.getBriefDetails(e));
            return text;
        }
    }

    private synchronized void initializeContent() {
        try {
            App app = App.getApp(request);
            // For example, an App whose toString() is "Abc" and the page "gc-signin-modal" give
            // "lang/abc/gc-signin-modal.csv".
            String fileName = LANG_FOLDER + app.toString().toLowerCase() + "/" + pageName + CSV_EXT;
            content.put(pageName, I18NUtility.readCSV(fileName));
        } catch (Exception e) {
            s_logger.error("Failed to initialize the map with all languages - " + ExceptionUtil.getDetails(e));
        }
    }

    public String getPageName() {
        return pageName;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
