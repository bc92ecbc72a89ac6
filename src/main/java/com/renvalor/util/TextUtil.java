/*
 * Static text and request helpers. One group builds relative URL prefixes: it counts slashes in
 * the servlet path or request URI and emits one ../ per level beyond the first, adjusting for
 * local hosts and a question-detail parameter. Another group masks values, either hiding a leading
 * percentage with asterisks or keeping a leading part visible and masking the rest. The remaining
 * methods escape, trim, strip and clean text, or check a JDBC result set for a column. Many of
 * them catch exceptions, log them and return the input or a fixed fallback.
 */
package com.renvalor.util;

import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;

public class TextUtil {

    public static final Logger s_logger = LogManager.getLogger(TextUtil.class);

    public static final String URL_SEP = "/";
    public static final String URL_PATH_PREFIX = "../";
    public static final String MASK_DATA = "maskData";
    public static final String PASSWORD = "password";
    public static final String ISQUESTIONDETAILPAGE = "isQuestionDetailPage";
    public static final String QUESTION_DETAILPAGE_TRUE = "t";
    /**
     * Serves both as the full-mask percentage and as the divisor that turns a percentage into a
     * fraction.
     */
    public static final double MASK_100 = 100;
    /**
     * Returned by getMaskData when masking throws.
     */
    public static final String NOT_REPORTED = "Not Report in the Heap dump.";

    /**
     * Backslashes must be doubled before quotes are escaped; in the other order, the backslash
     * added before each quote would be doubled as well. a"b\c becomes a\"b\\c. Null input throws.
     */
    public static String escapeJSON(String json) {
        return json.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static int findMatchingCharCount(String text1, String text2) {

        // Null on either side gives 0. Otherwise it counts equal characters at equal indexes up to
        // the shorter length, so abcd against abxd gives 3.
        if (text1 == null || text2 == null) {
            return 0;
        }
        final int text1Length = text1.length();

        int matchCount = 0;
        for (int position = 0; position < text1Length; position++) {

            Character text1Character = text1.charAt(position);

            if (position >= text2.length()) {
                return matchCount;
            }

            if (text1Character.equals(text2.charAt(position))) {
                matchCount++;
            }
        }

        return matchCount;
    }


    public static String getUrlPrefix(HttpServletRequest request) {
        String requestServletPath = request.getServletPath().toString();
        return buildPrefix(requestServletPath, request);
    }

    public static String getUrlPrefixByForwardRequestURI(HttpServletRequest request) {
        String requestURLPath = request.getRequestURI().toString();
        String serverHostName = request.getServerName();
        boolean isLocalHost = URLBuilder.isLocalHost(serverHostName);
        boolean isLocalIp = TextUtil.isLocalIp(requestURLPath, serverHostName);
        // Each slash is one level; for a local host or local IP the path is treated as one level
        // shallower.
        int nestingCount = StringUtils.countMatches(requestURLPath, URL_SEP);
        nestingCount = (isLocalHost || isLocalIp) ? nestingCount - 1 : nestingCount;
        // The question-detail flag adds one level back.
        boolean isquestionDetailFlag = isQuestionDetailPageFlagPassed(request);
        if (isquestionDetailFlag) {
            nestingCount = isquestionDetailFlag ? nestingCount + 1 : nestingCount;
        }

        // Each level beyond the first becomes ../, so /a/b/c has 3 slashes and yields ../../. A
        // count of 0 or 1 gives an empty prefix.
        if (nestingCount <= 1) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int counter = 0; counter < nestingCount - 1; counter++) {
            builder.append(URL_PATH_PREFIX);
        }
        return builder.toString();
    }

    public static boolean isQuestionDetailPageFlagPassed(HttpServletRequest request) {
        try {
            // Only the exact value t counts as true; a missing, blank or any other value is false.
            String questionDetailPageString = request.getParameter(ISQUESTIONDETAILPAGE);
            if (!StringUtil.isValid(questionDetailPageString)) {
                return Boolean.FALSE;
            } else if (questionDetailPageString.equals(QUESTION_DETAILPAGE_TRUE)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to retrieve isQuestionDetailPageFlagPassed: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
    private static boolean isLocalIp(String requestServletPath, String serverHostName) {
        try {
            InetAddress ipAddr = InetAddress.getLocalHost();
            String localHostIP = ipAddr.getHostAddress();
            // Requires both a fixed path fragment in the URI and a server name equal to this
            // machine's local address; a lookup failure counts as not local.
            if (requestServletPath.contains("ycrashanswers") && serverHostName.equals(localHostIP)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to detect isLocalIp - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public static String getURLWithPrefix(HttpServletRequest request, String url) {
        StringBuilder builder = new StringBuilder();
        builder.append(getUrlPrefix(request)).append(url);
        return builder.toString();
    }

    public static String getURLWithPrefixYCAnswers(HttpServletRequest request, String url) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(getUrlPrefixByForwardRequestURI(request)).append(url);
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build URL prefix - " + ExceptionUtil.getDetails(e));
            // On any failure the URL is returned without a prefix.
            return url;
        }
    }

    public static String buildPrefix(String path, HttpServletRequest request) {
        try {
            // /x/y gives 2 levels and ../. A top-level path falls back to the original URI that
            // the servlet container sets for error dispatches.
            int nestingCount = StringUtils.countMatches(path, URL_SEP);
            if (nestingCount <= 1) {
                try {
                    String forwardedUrl = (String) request.getAttribute("javax.servlet.error.request_uri");
                    // countMatches returns 0 for a null attribute, which leads to the empty
                    // prefix.
                    nestingCount = StringUtils.countMatches(forwardedUrl, URL_SEP);
                } catch (Exception e) {
                    // skip the error
                }

                if (nestingCount <= 1) {
                    return "";
                }

            }
            StringBuilder builder = new StringBuilder();
            for (int counter = 0; counter < nestingCount - 1; counter++) {
                builder.append(URL_PATH_PREFIX);
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Error while building url prefix: " + e.getMessage());
            return "";
        }
    }

    public static String createMaskData(double maskPercentage, String propVal) {
        int len = propVal.length();
        // Rounds up, so any positive percentage masks at least one character of a non-empty value.
        // For example, 7 characters at 50 give ceil(3.5) = 4, and abcdefg becomes ****efg.
        // Percentages above 100 run past the end and throw.
        int charactersToMask = (int) Math.ceil(len * maskPercentage / MASK_100);
        StringBuilder maskedString = new StringBuilder(propVal);
        for (int i = 0; i < charactersToMask; i++) {
            maskedString.setCharAt(i, '*');
        }
        return maskedString.toString();
    }

    public static String getMaskData(String propKey, String propVal, HttpServletRequest request, Double maskPercentage) {
        try {
            // Any key containing password, in any letter case, is fully masked whatever
            // maskPercentage is.
            if (propKey.toLowerCase().contains(PASSWORD)) {
                return createMaskData(MASK_100, propVal);
            }
            if (maskPercentage == null) {
                return propVal;
            } else {
                return createMaskData(maskPercentage, propVal);
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute buildSystemProperties(): " + ExceptionUtil.getDetails(e));
        }
        // Reached when masking throws, for example for a null key or value or a percentage over
        // 100.
        return NOT_REPORTED;
    }

    public static boolean isNumeric(String str) {
        // Allows an optional leading plus, no minus, and must end in a digit: +3.5 and .5 match,
        // 5. and -1 do not, and null is false.
        return str != null && str.matches("[+]?\\d*\\.?\\d+");
    }

    public static final String replaceLastStringOccurance(String text,
            String toReplace, String replacement) {
        try {
            // Replaces only the last match, so a.b.c with . and - gives a.b-c. With no match the
            // text is returned unchanged; a null argument is logged and the text is returned.
            int start = text.lastIndexOf(toReplace);
            if (start == -1) {
                return text;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(text.substring(0, start)).append(replacement)
                    .append(text.substring(start + toReplace.length()));
            return builder.toString();
        } catch (Exception e) {
            s_logger.info("Failed to replace last string occurance: " + text + ", "
                    + toReplace + ", " + replacement + ", " + ExceptionUtil.getDetails(e));
        }
        return text;
    }

    public static String trimStr(String str, int length, boolean isReadMore) {
        try {
            if (!isReadMore) {
                // The cut leaves room for the three dots, so the result has exactly length
                // characters: abcdefghij at 8 gives abcde...
                return (str.length() > length
                        ? str.substring(0, Math.min(str.length(), length - 3))
                        + "..."
                        : str);
            } else {
                // Reserves 13 characters for the span's visible text, " read more...", which is 13
                // characters including its leading space; the markup itself is not counted.
                return (str.length() > length
                        ? str.substring(0, Math.min(str.length(), length - 13))
                        + " <span class=\"green\">read more...</span>"
                        : str);
            }
        } catch (Exception e) {
            // A length below 3, or below 13 in read-more mode, makes the end index negative and
            // lands here, and the string comes back untrimmed.
            s_logger.error("Failed to trim the string - " + str
                    + ", with length - " + length);
        }
        return str;
    }

    public static String removeHTML(String str) {
        if (!StringUtil.isValid(str)) {
            return str;
        }
        try {
            // Jsoup parses the fragment as a document, and text() returns its text content with
            // tags removed and whitespace collapsed.
            return Jsoup.parse(str).text();
        } catch (Exception e) {
            s_logger.error("Failed to remove HTML: " + str + ", "
                    + ExceptionUtil.getBriefDetails(e));
        }
        return str;
    }

    public static String removeNonAlphanumeric(String str) {
        if (!StringUtil.isValid(str)) {
            return str;
        }
        // Keeps letters, digits, hyphen, dot and space; the hyphen after 0-9 is literal. a_b.c!
        // d-1 becomes ab.c d-1.
        return str.replaceAll("[^a-zA-Z0-9-\\. ]", "");
    }

    public static String removeNonAlphanumericTight(String str) {
        if (!StringUtil.isValid(str)) {
            return str;
        }
        // Only letters, digits and hyphen survive, so a.b c-1 becomes abc-1.
        return str.replaceAll("[^a-zA-Z0-9-]", "");
    }

    public static String getNameFromEmail(String email) {
        try {
            if (!StringUtil.isValid(email)) {
                return "";
            }
            if (!email.contains("@")) {
                return email;
            }
            // Takes the text before the first @. Blank input gives an empty string, and input
            // without @ is returned whole.
            return email.substring(0, email.indexOf("@"));
        } catch (Exception ex) {
            s_logger.error("Exception while getting name from email " + ExceptionUtil.getDetails(ex));
        }
        return email;
    }

    public static String makeSingleLine(List<String> payload, boolean isRemoveEscape) {
        StringBuilder sb = new StringBuilder();
        try {
            for (String str : payload) {
                sb.append(str);
            }
        } catch (Exception e) {
            s_logger.error("Failed to build JSON in single line - " + ExceptionUtil.getDetails(e));
        }
        // Joins the entries with no separator. When isRemoveEscape is set, every backslash is
        // removed, because the pattern matches a single backslash. A null list is logged and
        // yields an empty string.
        return isRemoveEscape ? sb.toString().replaceAll("\\\\", "") : sb.toString();
    }

    public static String encodeSpecialCharacters(String input) {
        try {
            if (input == null) {
                return "";
            }
            // Only the double quote, less-than and greater-than are replaced; other characters
            // pass through, and null gives an empty string.
            String[][] htmlEntityMap = {
                    {"\"", "&quot;"},
                    {"<", "&lt;"},
                    {">", "&gt;"},
            };
            for (String[] mapping : htmlEntityMap) {
                input = input.replace(mapping[0], mapping[1]);
            }
        } catch (Exception e) {
            s_logger.error("Failed to encode the characters - " + ExceptionUtil.getBriefDetails(e));
        }
        return input;
    }

    public static boolean hasZeroAfterDecimal(double value) {
        // Zero is excluded explicitly. Otherwise whole values such as 3.0 or -2.0 give true, and
        // 3.5 gives false.
        if (value == 0) {
            return Boolean.FALSE;
        }
        return value % 1 == 0;
    }

    public static boolean doesColumnExist(String columnName, ResultSet rs) throws SQLException {

        ResultSetMetaData meta = rs.getMetaData();
        int numCol = meta.getColumnCount();
        // JDBC columns are numbered from 1, and names are compared ignoring case through
        // getColumnName rather than the label.
        for (int i = 1; i <= numCol; i++) {
            if (meta.getColumnName(i).equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    public static String maskString(String input, int visiblePercentage) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        // Null or empty input returns before this range check, so an out-of-range percentage is
        // not reported for it.
        if (visiblePercentage < 0 || visiblePercentage > 100) {
            throw new IllegalArgumentException("Visible percentage must be between 0 and 100.");
        }

        int length = input.length();
        // Integer division rounds down: 8 characters at 30 give 240/100 = 2 visible, so abcdefgh
        // becomes ab******.
        int visibleLength = (int) (length * visiblePercentage / 100);

        String visiblePart = input.substring(0, visibleLength);
        String maskedPart = createMask(length - visibleLength);

        return visiblePart + maskedPart;
    }

    /**
     * Creates a mask string of the specified length.
     *
     * @param maskLength the length of the mask.
     * @return a string consisting of '*' characters.
     */
    private static String createMask(int maskLength) {
        StringBuilder mask = new StringBuilder();
        for (int i = 0; i < maskLength; i++) {
            mask.append('*');
        }
        return mask.toString();
    }
}
