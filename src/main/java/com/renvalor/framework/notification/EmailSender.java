/*
 * Builds MIME email messages and hands them to Amazon SES as raw bytes, or records their fields in
 * TContext during tests instead of sending. Each public send overload first checks
 * disableSendEmail. It then builds a mixed multipart whose first part wraps an alternative
 * multipart holding the body, may add a file attachment, and calls the private send. The private
 * send serializes the message and either calls SES or appends the fields to TContext. Failures are
 * logged and swallowed, so callers see no exception from a failed send. The class also holds
 * sender addresses, recipient lists and HTML signature templates that are filled through
 * TextBuilder.
 */
package com.renvalor.framework.notification;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailService;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClientBuilder;
import com.amazonaws.services.simpleemail.model.RawMessage;
import com.amazonaws.services.simpleemail.model.SendRawEmailRequest;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailSender {

    public static final Logger s_logger
            = LogManager.getLogger(EmailSender.class);

    public static final String RENVALOR_EMAIL_SIGNATURE_NAME = "Renvalor Team";
    /**
     * Computed once when the class is loaded, through fromEmail, so a later change to the
     * supportEmail property does not alter it. fromEmail can use DEFAULT_EMAIL, which is declared
     * further down, because a static final String initialized with a literal is a constant
     * variable and is already available during static initialization.
     */
    public static final String FROM = fromEmail();
    public static final String FROM_YC = "yCrash Team<support@company.example>";
    public static final String FROM_YC_CLOUD = "yCrash Cloud Team<support@company.example>";
    public static final String SALES_EMAIL = "sales@company.example";
    /**
     * Resolved once when the class is loaded, like FROM, so it reflects the supportEmail property
     * only as it was at that moment.
     */
    public static final String TEAM_EMAIL = EmailConfig.supportEmail();
    public static final String ADMIN_EMAIL = "admin@company.example";
    public static final String GEETHA_EMAIL = "member11@company.example";
    /**
     * Keys under which the test branch of the private send stores the accumulated sender,
     * recipients, subject and body in TContext, so tests can read back what would have been sent.
     */
    public static final String FROM_TEXT = "FROM";
    public static final String TO_TEXT = "TO";
    public static final String SUBJECT_TEXT = "SUBJECT";
    public static final String BODY_TEXT = "BODY";
    /**
     * A comma-separated list, which fits the String to, cc and bcc parameters because
     * InternetAddress.parse splits on commas. The List overload needs one address per entry
     * instead.
     */
    public static final String ALL_TEAM_EMAIL = "member1@company.example,member2@company.example,member3@company.example,"
            + "member4@company.example,member5@company.example,member6@company.example,"
            + "member7@company.example,member8@company.example,member9@company.example,"
            + "partner@partner.example,"
            + "member10@company.example,contributor@mail.example";
    /**
     * Name of the system property read by disableSendEmail. The value true, in any letter case,
     * stops every send overload before any message is built.
     */
    public static final String DISABLE_EMAIL_SYSTEM_PROPERTY = "disableEmail";

    public static final String TRUE = "true";

    public static final String YC_ANSWERS_FROM = "answers@product.example";
    public static final String YC_ANSWERS_TEAM_EMAIL = "answers@product.example";
    /**
     * Comma-separated like ALL_TEAM_EMAIL, so it can be passed directly as a to, cc or bcc string.
     */
    public static final String ADMIN_EMAILID = "member1@company.example,member3@company.example,member5@company.example,member7@company.example";

    /**
     * A static HTML signature whose @{name} placeholder is left unfilled here. buildEmailSignature
     * gives TextBuilder a similar template together with a name value.
     */
    public static final String EMAIL_SIGNATURE = "<img class=\"CToWUd\" "
            + "src=\"https://lh6.googleusercontent.com/1KDg3Ug03__f0_pw3aPVUz3C-1BOsYv9uOifsy3i5DnkYzZ-LnbbomrMWGu0MqEUXHHon6RjAT9pLzllQS1k6IGF8"
            + "6BoaUT7erJGLLjeqoaB_391SBaQLn97m6gDv_YQyOg2hv71\" alt=\"\" width=\"70\" height=\"5\" /><br/><p style=\"line-height:17.66px;margin-top:0px;margin-bottom"
            + ":0px\"><font face=\"tahoma, sans-serif\"><span style=\"font-size:16px;vertical-align:baseline;white-space:pre-wrap;background-color:transparent\"><b>"
            + "<font color=\"#666666\"><font size=\"2\">@{name} | </font></font></b></span><b style=\"font-size:16px;white-space:pre-wrap\"><font color=\"#666666\">"
            + "<font size=\"2\">+1 (555) 010 0199</font></font></b></font></p><span style=\"color: #000000;\"><span style=\"color: #000000;\"><em>Dramatically improve"
            + " application performance. Drastically reduce troubleshooting time.</em></span></span><br/><p dir=\"ltr\" style=\"background-color:transparent;font-style"
            + ":normal;font-variant:normal;font-stretch:normal;line-height:17.66px;letter-spacing:normal;margin-bottom:0px;margin-top:0px;text-align:left;text-decoration"
            + ":none;text-indent:0px;text-transform:none;white-space:normal;word-spacing:0px\"><b><font face=\"arial black, sans-serif\" size=\"4\"><font color=\"#6aa8"
            + "4f\">y</font></font></b><font color=\"#222222\" style=\"font-size:12.8px;font-family:arial,sans-serif;font-weight:bold\">Crash&nbsp;</font>"
            + "<span style=\"font-size:12.8px;font-family:arial,sans-serif;font-weight:bold;color:rgb(34,34,34)\">|<span>&nbsp;</span></span><span "
            + "style=\"font-size:14.66px;font-family:arial,sans-serif;font-weight"
            + ":bold;color:rgb(37,201,248);background-color:transparent;vertical-align:baseline;white-space:pre-wrap\">GC</span><font color=\"#222222\" "
            + "style=\"font-size:12.8px;font-family:arial,sans-serif;font-weight:bold\">easy |<span>&nbsp;</span></font><span style=\"font-size:14.66px;"
            + "font-family:Arial;font-weight:bold;color:rgb(224,141,73);background-color:transparent;vertical-align:baseline;white-space:pre-wrap\">fast"
            + "</span><span style=\"font-size:14.66px;font-family:Arial;font-weight:bold;color:rgb(67,67,67);background-color:transparent;vertical-align:baseline;"
            + "white-space:pre-wrap\">Thread </span><b style=\"font-size:12.8px;font-family:arial,sans-serif;font-weight:400;color:rgb(34,34,34);"
            + "background-color:transparent\">|&nbsp;</b><b style=\"font-size:12.8px;font-family:arial,sans-serif;color:rgb(34,34,34);background-color:transparent\">"
            + "<span style=\"background-color:transparent;color:rgb(251,77,42);font-size:14.66px;vertical-align:baseline;white-space:pre-wrap\">Heap</span>Hero</b></p>";

    /**
     * A signature without any placeholder, ready to append to an HTML body as it stands.
     */
    public static final String YC_EMAIL_SIGNATURE = "<img class=\"CToWUd\" " +
            "src=\"https://lh6.googleusercontent.com/1KDg3Ug03__f0_pw3aPVUz3C-1BOsYv9uOifsy3i5DnkYzZ-LnbbomrMWGu0MqEUXHHon6RjAT9pLz"
            + "llQS1k6IGF86BoaUT7erJGLLjeqoaB_391SBaQLn97m6gDv_YQyOg2hv71\" alt=\"\" width=\"70\" height=\"5\" /><br/>"
            + "<strong><span style=\"color: #666666; font-family: 'Proxima Nova';\">Detective Engineer | "
            + "</span><span style=\"color: #666666;\"><span style=\"font-family: 'times new roman', serif; font-size: small;\">+1 (555) "
            + "010 0199 </span></span></strong><br/><span style=\"color: #000000;\"><span style=\"color: #000000;\"><em>Dramatically improve application performance. "
            + "Drastically reduce computing cost.</em></span></span><br/><p>&nbsp;</p>";

    public static final String YC_ANSWERS_EMAIL_SIGNATURE = "<img class=\"CToWUd\" "
            + "src=\"https://lh6.googleusercontent.com/1KDg3Ug03__f0_pw3aPVUz3C-1BOsYv9uOifsy3i5DnkYzZ-LnbbomrMWGu0MqEUXHHon6R"
            + "jAT9pLzllQS1k6IGF86BoaUT7erJGLLjeqoaB_391SBaQLn97m6gDv_YQyOg2hv71\" alt=\"\" width=\"70\" height=\"5\" /><br/><p style="
            + "\"line-height:17.66px;margin-top:0px;margin-bottom:0px\"><b><font face=\"arial black, sans-serif\" size=\"4\"><font "
            + "color=\"#6aa84f\">y</font></font></b><font color=\"#222222\" "
            + "style=\"font-size:12.8px;font-family:arial,sans-serif;font-weight:bold\">"
            + "Crash&nbsp;</font> | </font></font></b></span><b style=\"font-size:16px;white-space:pre-wrap\"><font color=\"#666666\">"
            + "<font size=\"2\">+1 (555) 010 0199</font></font></b></font></p>";


    /**
     * Fallback sender for fromEmail. It must stay a literal constant so that it is usable while
     * FROM, which is declared above it, is being initialized.
     */
    public static final String DEFAULT_EMAIL = "Renvalor Team<support@company.example>";

    /**
     * Sends a plain-text body to one or more comma-separated addresses. It builds the same
     * mixed-over-alternative structure as the HTML overloads, but with a text/plain body and with
     * no attachment, cc or bcc. Any exception, including an address that fails to parse, is caught
     * here.
     */
    public static void send(String from,
            String to,
            String subject,
            String body) throws IOException, MessagingException {
        try {
            // disableSendEmail returns true when sending is allowed, so this exits early only when
            // the disableEmail property is true. In that case nothing is built or recorded, not
            // even in TContext during tests.
            if (!disableSendEmail()) {
                return;
            }

            // The session serves only to build and serialize the MIME message. No mail transport
            // is opened, because delivery goes through SES as raw bytes.
            Session session = Session.getDefaultInstance(new Properties());
            MimeMessage message = new MimeMessage(session);
            // Encodes the subject as UTF-8 so that non-ASCII text survives in the header.
            message.setSubject(subject, "UTF-8");
            message.setFrom(new InternetAddress(from));
            // InternetAddress.parse accepts a comma-separated list, so one string can name several
            // recipients. A malformed address throws here and is handled by the catch below.
            message.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(to));

            // An alternative multipart is meant to hold variants of the same body. Only one
            // variant is added here.
            MimeMultipart msg_body = new MimeMultipart("alternative");
            //Create a wrapper for the text part
            MimeBodyPart wrap = new MimeBodyPart();
            // Define the text part.
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setContent(body, "text/plain; charset=UTF-8");

            msg_body.addBodyPart(textPart);

            // The alternative multipart is nested in its own body part so that it can sit inside
            // the outer mixed multipart. In the HTML overloads, attachments are added to that
            // mixed multipart as siblings of this part.
            wrap.setContent(msg_body);

            MimeMultipart msg = new MimeMultipart("mixed");

            msg.addBodyPart(wrap);

            //add the Multipart to the message
            message.setContent(msg);

            // Subject, body, from and to travel separately from the message because the private
            // send needs them for its log lines and TContext records.
            send(message, subject, body, from, to);
        } catch (Exception e) {
            // Logged at info level, while the other two overloads log their failures at error
            // level.
            s_logger.info("The email was not sent because: " + e.getMessage() + ", details: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Sends an HTML body with optional cc, bcc and one file attachment given as a path. Any cc,
     * bcc or attachment value that StringUtil.isValid rejects is skipped. Errors are logged and
     * not rethrown.
     */
    public static void send(String from,
            String to,
            String subject,
            String body,
            String attachment,
            String cc,
            String bcc) throws IOException, Exception {
        try {
            if (!disableSendEmail()) {
                return;
            }

            Session session = Session.getDefaultInstance(new Properties());
            MimeMessage message = new MimeMessage(session);
            message.setSubject(subject, "UTF-8");
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(to));
            // cc and bcc are parsed the same way as to, so each may hold several comma-separated
            // addresses. A bad address aborts the whole send.
            if (StringUtil.isValid(cc)) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            }
            if (StringUtil.isValid(bcc)) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
            }

            MimeMultipart msg_body = new MimeMultipart("alternative");
            //Create a wrapper for the HTML part
            MimeBodyPart wrap = new MimeBodyPart();
            // Define the HTML part.
            MimeBodyPart htmlPart = new MimeBodyPart();
            // The body is declared as text/html, so callers pass markup such as the signature
            // constants.
            htmlPart.setContent(body, "text/html; charset=UTF-8");

            msg_body.addBodyPart(htmlPart);

            wrap.setContent(msg_body);

            // Outer container whose first part is always the wrapped body.
            MimeMultipart msg = new MimeMultipart("mixed");

            msg.addBodyPart(wrap);

            // The attachment goes in its own part so the body is kept
            if (StringUtil.isValid(attachment)) {
                // FileDataSource does not read the file yet; the file is read when the private
                // send serializes the message, so a missing file fails there and is logged there.
                // The attachment's file name is the last element of the given path.
                MimeBodyPart att = new MimeBodyPart();
                DataSource fds = new FileDataSource(attachment);
                att.setDataHandler(new DataHandler(fds));
                att.setFileName(fds.getName());
                msg.addBodyPart(att);
            }

            //add the Multipart to the message
            message.setContent(msg);

            send(message, subject, body, from, to);
        } catch (Exception e) {
            s_logger.error("Failed to send email - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Behaves like the String-recipient overload, except that recipients arrive as a list with one
     * address per entry.
     */
    public static void send(String from,
            List<String> to,
            String subject,
            String body,
            String attachment,
            String cc,
            String bcc) throws IOException, Exception {
        try {
            if (!disableSendEmail()) {
                return;
            }

            Session session = Session.getDefaultInstance(new Properties());
            MimeMessage message = new MimeMessage(session);
            message.setSubject(subject, "UTF-8");
            message.setFrom(new InternetAddress(from));
            // Each entry goes through the InternetAddress constructor, which takes exactly one
            // address. An entry holding several comma-separated addresses, or a malformed one,
            // throws and aborts the send. A null list fails at to.size() and is logged by the
            // catch.
            int counter = 0;
            InternetAddress[] recipientAddress = new InternetAddress[to.size()];
            for (String email : to) {
                // Each recipient is logged before it is converted, so when an entry fails to
                // convert it is the last one logged.
                s_logger.info("Sending email to " + email);
                recipientAddress[counter] = new InternetAddress(email);
                counter++;
            }
            message.setRecipients(Message.RecipientType.TO,
                    recipientAddress);
            if (StringUtil.isValid(cc)) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            }
            if (StringUtil.isValid(bcc)) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
            }

            MimeMultipart msg_body = new MimeMultipart("alternative");
            //Create a wrapper for the HTML part
            MimeBodyPart wrap = new MimeBodyPart();
            // Define the HTML part.
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(body, "text/html; charset=UTF-8");

            msg_body.addBodyPart(htmlPart);

            wrap.setContent(msg_body);

            MimeMultipart msg = new MimeMultipart("mixed");

            msg.addBodyPart(wrap);

            if (StringUtil.isValid(attachment)) {
                MimeBodyPart att = new MimeBodyPart();
                DataSource fds = new FileDataSource(attachment);
                att.setDataHandler(new DataHandler(fds));
                att.setFileName(fds.getName());
                msg.addBodyPart(att);
            }

            //add the Multipart to the message
            message.setContent(msg);

            // The list's toString text stands in as the to value for the log line and the TContext
            // record. The message itself already carries the parsed addresses.
            send(message, subject, body, from, to.toString());
        } catch (Exception e) {
            s_logger.error("Failed to send email - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Serializes the finished message and sends it as a raw SES request. When TContext reports a
     * test run, it instead appends from, to, subject and body to TContext. A new SES client is
     * built on every call, with the endpoint taken from the sesEndpoint system property or a
     * default, and the signing region fixed to US_WEST_2. Exceptions, including an attachment file
     * that cannot be read during serialization, are logged and not rethrown.
     */
    private static void send(MimeMessage message,
            String subject,
            String body,
            String from,
            String to) {
        try {
            s_logger.info("Attempting to send an email through Amazon SES "
                    + "using the AWS SDK for Java...");

            // Instantiate an Amazon SES client, which will make the service
            // call with the supplied AWS credentials.
            AmazonSimpleEmailService client = AmazonSimpleEmailServiceClientBuilder
                    .standard()
                    // Choose the AWS region of the Amazon SES endpoint you want to connect to. Note that your sandbox
                    // status, sending limits, and Amazon SES identity-related settings are specific to a given
                    // AWS region, so be sure to select an AWS region in which you set up Amazon SES.
                    .withEndpointConfiguration(new EndpointConfiguration(System.getProperty("sesEndpoint", "https://email.us-west-2.amazonaws.com"), Regions.US_WEST_2.getName()))
                    .build();

            // writeTo writes the complete message with its headers and every multipart part. This
            // is also where a file attachment is actually read.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            message.writeTo(outputStream);

            // SES receives these raw bytes, so the multipart layout and attachments built by the
            // callers reach it unchanged.
            RawMessage rawMessage
                    = new RawMessage(ByteBuffer.wrap(outputStream.toByteArray()));
            SendRawEmailRequest rawEmailRequest
                    = new SendRawEmailRequest(rawMessage);

            // Only outside tests does a request leave the process. Test runs still build the full
            // message above, so serialization errors surface in tests too.
            if (!TContext.isTest()) {
                client.sendRawEmail(rawEmailRequest);

                s_logger.info("Email with subject : " + subject + " has been sent to: " + to);
            } else {
                // Each field is appended to any earlier value with the separator =-=, so repeated
                // sends in one test accumulate. For example, sending to a and then to b leaves TO
                // as a=-=b. When there is no earlier value, the new value is stored alone.
                String fromValue
                        = (String) TContext.getTContext().get(
                                FROM_TEXT);
                fromValue = fromValue != null ? fromValue + "=-=" + from : from;
                TContext.getTContext().put(FROM_TEXT, fromValue);

                String toValue = (String) TContext.getTContext().get(
                        TO_TEXT);
                toValue = toValue != null ? toValue + "=-=" + to : to;
                TContext.getTContext().put(TO_TEXT, toValue);

                String subValue = (String) TContext.getTContext().get(
                        SUBJECT_TEXT);
                subValue = subValue != null ? subValue + "=-=" + subject : subject;
                TContext.getTContext().put(SUBJECT_TEXT, subValue);

                String bodyValue = (String) TContext.getTContext().get(
                        BODY_TEXT);
                bodyValue = bodyValue != null ? bodyValue + "=-=" + body : body;
                TContext.getTContext().put(BODY_TEXT, bodyValue);
                s_logger.info("Email with subject : " + subject + " has NOT been sent to: " + to + ". Since it's a test email");
            }
        } catch (Exception e) {
            s_logger.error("Failed to send an email - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Hands TextBuilder.buildText the signature template and a map whose single key, name, matches
     * the @{name} placeholder in the markup.
     */
    public static String buildEmailSignature(String name){
        Map<String,Object> inputMap = new HashMap<>();
        inputMap.put("name", name);
        return TextBuilder.buildText("<img class=\"CToWUd\" "
                + "src=\"https://lh6.googleusercontent.com/1KDg3Ug03__f0_pw3aPVUz3C-1BOsYv9uOifsy3i5DnkYzZ-LnbbomrMWGu0MqEUXHHon6RjAT9pLzll"
                + "QS1k6IGF8"
                + "6BoaUT7erJGLLjeqoaB_391SBaQLn97m6gDv_YQyOg2hv71\" alt=\"\" width=\"70\" height=\"5\" /><br/><p style=\"line-height:17.66px;margin-t"
                + "op:0px;margin-bottom"
                + ":0px\"><font face=\"tahoma, sans-serif\"><span style=\"font-size:16px;vertical-align:baseline;white-space:pre-wrap;backgroun"
                + "d-color:transparent\"><b>"
                + "<font color=\"#666666\"><font size=\"2\">@{name} | </font></font></b></span><b style=\"font-size:16px;white-space:pre-wrap\"><fon"
                + "t color=\"#666666\">"
                + "<font size=\"2\">+1 (555) 010 0199</font></font></b></font></p><span style=\"color: #000000;\"><span style=\"color: #00000"
                + "0;\"><em>Dramatically improve"
                + " application performance. Drastically reduce troubleshooting time.</em></span></span><br/><p dir=\"ltr\" style=\"background-c"
                + "olor:transparent;font-style"
                + ":normal;font-variant:normal;font-stretch:normal;line-height:17.66px;letter-spacing:normal;margin-bottom:0px;margin-top:0px;"
                + "text-align:left;text-decoration"
                + ":none;text-indent:0px;text-transform:none;white-space:normal;word-spacing:0px\"><b><font face=\"arial black, sans-serif\" "
                + "size=\"4\"><font color=\"#6aa8"
                + "4f\">y</font></font></b><font color=\"#222222\" style=\"font-size:12.8px;font-family:arial,sans-serif;font-weight:bold\">Cra"
                + "sh&nbsp;</font>"
                + "<span style=\"font-size:12.8px;font-family:arial,sans-serif;font-weight:bold;color:rgb(34,34,34)\">|<span>&nbsp;</span></spa"
                + "n><span "
                + "style=\"font-size:14.66px;font-family:arial,sans-serif;font-weight"
                + ":bold;color:rgb(37,201,248);background-color:transparent;vertical-align:baseline;white-space:pre-wrap\">GC</span><font color=\"#2"
                + "22222\" "
                + "style=\"font-size:12.8px;font-family:arial,sans-serif;font-weight:bold\">easy |<span>&nbsp;</span></font><span style=\"font-siz"
                + "e:14.66px;"
                + "font-family:Arial;font-weight:bold;color:rgb(224,141,73);background-color:transparent;vertical-align:baseline;white-space:pre"
                + "-wrap\">fast"
                + "</span><span style=\"font-size:14.66px;font-family:Arial;font-weight:bold;color:rgb(67,67,67);background-color:transparent;ve"
                + "rtical-align:baseline;"
                + "white-space:pre-wrap\">Thread </span><b style=\"font-size:12.8px;font-family:arial,sans-serif;font-weight:400;color:rgb(34,34"
                + ",34);"
                + "background-color:transparent\">|&nbsp;</b><b style=\"font-size:12.8px;font-family:arial,sans-serif;color:rgb(34,34,34);backgr"
                + "ound-color:transparent\">"
                + "<span style=\"background-color:transparent;color:rgb(251,77,42);font-size:14.66px;vertical-align:baseline;white-space:pre-wra"
                + "p\">Heap</span>Hero</b></p>", inputMap);

    }

    /**
     * Uses the same single-key name map with TextBuilder.buildText, but with the shorter signature
     * markup.
     */
    public static String buildYCAnswersEmailSignature(String name){
        Map<String,Object> inputMap = new HashMap<>();
        inputMap.put("name", name);
        return TextBuilder.buildText("<img class=\"CToWUd\" "
                + "src=\"https://lh6.googleusercontent.com/1KDg3Ug03__f0_pw3aPVUz3C-1BOsYv9uOifsy3i5DnkYzZ-LnbbomrMWGu0MqEUXHHon6R"
                + "jAT9pLzllQS1k6IGF86BoaUT7erJGLLjeqoaB_391SBaQLn97m6gDv_YQyOg2hv71\" alt=\"\" width=\"70\" height=\"5\" /><br/><p style="
                + "\"line-height:17.66px;margin-top:0px;margin-bottom:0px\"><b><font face=\"arial black, sans-serif\" size=\"4\"><font "
                + "color=\"#6aa84f\">y</font></font></b><font color=\"#222222\" "
                + "style=\"font-size:12.8px;font-family:arial,sans-serif;font-weight:bold\">"
                + "Crash&nbsp;</font> | </font></font></b></span><b style=\"font-size:16px;white-space:pre-wrap\"><font color=\"#666666\">"
                + "<font size=\"2\">+1 (555) 010 0199</font></font></b></font></p>", inputMap);
    }

    // Returns true when sending is allowed, false when the disableEmail property is "true"
    public static boolean disableSendEmail() {
        // Only the text true, in any letter case, counts as disabled. A missing property or any
        // other value allows sending. If reading the property throws, the method falls through to
        // false, so every send is then skipped.
        try {
            String isDisableEmailProperty = System.getProperty(DISABLE_EMAIL_SYSTEM_PROPERTY);
            if (TRUE.equalsIgnoreCase(isDisableEmailProperty)) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to disable email: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Chooses the value for FROM: the supportEmail value, or DEFAULT_EMAIL if StringUtil.isValid
     * rejects that value or the lookup throws.
     */
    private static String fromEmail() {
        try {
            String supportEmail = EmailConfig.supportEmail();
            if (!StringUtil.isValid(supportEmail)) {
                return DEFAULT_EMAIL;
            }
            return supportEmail;
        } catch (Exception e) {
            s_logger.error("Failed to add from email: " + ExceptionUtil.getDetails(e));
        }
        return DEFAULT_EMAIL;
    }
}
