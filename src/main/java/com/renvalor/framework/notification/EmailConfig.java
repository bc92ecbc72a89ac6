/*
 * Supplies the support address, which is the supportEmail system property when StringUtil.isValid
 * accepts it and a fixed fallback otherwise, and wraps that address in an HTML mailto link.
 */
package com.renvalor.framework.notification;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailConfig {
    public static final String SUPPORT_EMAIL = "supportEmail";
    public static final String TEAM_EMAIL = "support@company.example";
    public static final String NON_CORPORATE_EMAIL = "tester@mail.example";

    public static final Logger s_logger = LogManager
            .getLogger(EmailConfig.class);

    /**
     * The property is read on every call, so later changes take effect. Any exception while
     * reading it is logged and the fallback is returned.
     */
    public static String supportEmail() {
        try {
            String emailId = System.getProperty(SUPPORT_EMAIL);
            if (!StringUtil.isValid(emailId)) {
                return TEAM_EMAIL;
            }
            return emailId;
        } catch (Exception e) {
            s_logger.error("Failed to get support Email: " + ExceptionUtil.getDetails(e));
        }
        return TEAM_EMAIL;
    }

    public static String getSupportEmailWithHTMLForYCApp() {
        String email = supportEmail();
        return "<a class=\"hyperlink font-bold font-underline\" href=\"mailto:" + email + "\">" + email + "</a>";
    }
}
