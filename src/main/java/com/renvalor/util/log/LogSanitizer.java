/*
 * Masks values before they are logged, but only when the maskYCLogs system property reads "true"
 * in any letter case. That setting is read once and then kept in static fields. sanitize picks a
 * strategy for each value. http and https URLs keep their scheme, their path and the last label of
 * the host. Values with "@" after at least two characters keep their domain. Everything else keeps
 * two characters at each end. Each masking step catches exceptions and returns either MASK or its
 * own input.
 */
package com.renvalor.util.log;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogSanitizer {
    private static final Logger s_logger = LogManager.getLogger(LogSanitizer.class);
//    add `-DmaskYCLogs=true` in the `Arguments` part for data masking!
    public static final String APP_MASKING_PROPERTY = "maskYCLogs";

    /**
     * A fixed run of eleven stars, used for values that are too short or cannot be parsed, so the
     * mask does not reveal the value's length.
     */
    public static final String MASK = "***********";
    public static String sanitize(String appLogStatement) {
        try {
            // When masking is off, the value is returned untouched, null included.
            if(!isSanitized()) {
                return appLogStatement;
            }
            if(appLogStatement != null && (appLogStatement.startsWith("http://") || appLogStatement.startsWith("https://"))) {
                return maskHttpUrl(appLogStatement);
            }
            else if(isEmail(appLogStatement)) {
                return partialMaskEmail(appLogStatement);
            }
            else {
                return partialMask(appLogStatement);
            }
        } catch (Exception e) {
            // On any exception the unmasked input is returned.
            s_logger.error("Failed at sanitize:" + ExceptionUtil.getBriefDetails(e));
            return appLogStatement;
        }
    }

    public static Boolean cachedIsSanitized = null; // value computed and stored only once
    /**
     * Tells isSanitized that cachedIsSanitized already holds a result. It is set in the finally
     * block, so a failed read is also cached as false and the property is not read again.
     */
    public static boolean isSanitizedFlag = false;
    public static boolean isSanitized() {
        if(isSanitizedFlag) {
            return cachedIsSanitized;
        }
        try {
            String maskingProperty = System.getProperty(APP_MASKING_PROPERTY);
            if (StringUtil.isValid(maskingProperty)) {
                cachedIsSanitized = "true".equalsIgnoreCase(maskingProperty);
            } else {
                // Default behavior when property is not set
                cachedIsSanitized = false;
            }
        } catch (Exception e) {
            s_logger.error("Error checking masking property: " + ExceptionUtil.getBriefDetails(e));
            cachedIsSanitized = false;
        } finally {
            isSanitizedFlag = true;
        }

        return cachedIsSanitized;
    }

    public static String partialMask(String input) {
        try {
            // Null and inputs of four characters or fewer become MASK, since keeping two
            // characters at each end would leave nothing hidden.
            if (input == null || input.length() <= 4) {
                return MASK;
            }

            int unmaskedChars = 2;

            // Example: "secret123" has 9 characters, so 9 - 4 = 5 stars go between "se" and "23",
            // giving "se*****23"; the output keeps the input's length.
            int maskedLength = input.length() - unmaskedChars * 2;
            if (maskedLength <= 0) {
                return MASK;
            }

            StringBuilder sb = new StringBuilder();
            // prefix
            sb.append(input.substring(0, unmaskedChars));
            // middle -> masked
            for (int i = 0; i < maskedLength; i++) {
                sb.append("*");
            }
            // postfix
            sb.append(input.substring(input.length() - unmaskedChars));

            return sb.toString();
        } catch(Exception e) {
            s_logger.info("Failed at partialMask" + ExceptionUtil.getBriefDetails(e));
            return input;
        }
    }

    private static String maskHttpUrl(String url) {
        try {
            URL parsedUrl = new URL(url);
            String protocol = parsedUrl.getProtocol();
            String host = parsedUrl.getHost();
            String path = parsedUrl.getPath();

            String maskedHost = partialMaskHost(host);

            StringBuilder maskedUrl = new StringBuilder();
            maskedUrl.append(protocol).append("://").append(maskedHost);

            if (path != null) {
                maskedUrl.append(path);
            }

            return maskedUrl.toString();
        } catch (Exception e) {
            return MASK;
        }
    }

    private static String partialMaskHost(String host) {
        try {
            if (host == null || host.length() <= 4) {
                return MASK;
            }

            // Split host into subdomain and domain
            int lastDotIndex = host.lastIndexOf('.');
            // With no dot, or a dot within the first two characters, the whole host is masked.
            // Otherwise everything from the last dot on is kept, and a short remainder such as
            // "abc" in "abc.com" becomes MASK followed by ".com".
            if (lastDotIndex <= 1) {
                return partialMask(host);
            }

            String subdomain = host.substring(0, lastDotIndex);
            String domain = host.substring(lastDotIndex);

            // Partially mask the subdomain
            String maskedSubdomain = partialMask(subdomain);

            // Reconstruct the host
            return maskedSubdomain + domain;
        } catch(Exception e){
            s_logger.info("Failed at partialMaskHost" + ExceptionUtil.getBriefDetails(e));
            return host;
        }
    }

    private static boolean isEmail(String input) {
        return input != null && input.contains("@") && input.indexOf("@") > 1;
    }

    private static String partialMaskEmail(String email) {
        try {
            if (email == null || !email.contains("@")) {
                return MASK;
            }

            String[] parts = email.split("@");
            String localPart = parts[0];
            String domain = parts[1];

            // Partially mask the local part
            String maskedLocalPart = partialMask(localPart);

            // Reconstruct the email
            return maskedLocalPart + "@" + domain;
        } catch(Exception e){
            s_logger.info("Failed at maskEmail" + ExceptionUtil.getBriefDetails(e));
            return email;
        }
    }
}
