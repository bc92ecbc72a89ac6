package com.renvalor.framework.notification;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renvalor.util.TContext;
import com.sun.net.httpserver.HttpServer;

import stubs.SesStandIn;

public class EmailSenderTest {

    @TempDir
    Path dir;

    private HttpServer ses;
    private File mailDir;

    @BeforeEach
    public void startSes() throws Exception {
        mailDir = dir.resolve("mail").toFile();
        ses = SesStandIn.start(0, mailDir, "company.example");
        System.setProperty("sesEndpoint", "http://127.0.0.1:" + ses.getAddress().getPort());
        // These are the system properties from which the AWS SDK reads its access key and secret.
        System.setProperty("aws.accessKeyId", "AKIDTEST");
        System.setProperty("aws.secretKey", "test-secret");
    }

    @AfterEach
    public void stopSes() {
        ses.stop(0);
        System.clearProperty("sesEndpoint");
        System.clearProperty("aws.accessKeyId");
        System.clearProperty("aws.secretKey");
        System.clearProperty(EmailSender.DISABLE_EMAIL_SYSTEM_PROPERTY);
        System.clearProperty(EmailConfig.SUPPORT_EMAIL);
        TContext.getTContext().clear();
    }

    @Test
    public void theThreeSendFormsArriveWhole() throws Exception {
        // Setting the property makes EmailConfig.supportEmail() return this address, so the From
        // check below can match it.
        System.setProperty(EmailConfig.SUPPORT_EMAIL, "help@company.example");
        Path attachment = Files.writeString(dir.resolve("report.txt"), "GC report");

        EmailSender.send(EmailConfig.supportEmail(), "jo@mail.example", "Plain", "Hello Jo");
        MimeMessage m = onlyMail();
        assertEquals("help@company.example", ((InternetAddress) m.getFrom()[0]).getAddress());
        // The message is a multipart whose first part is itself a multipart holding the text, and
        // bodyPart unwraps those two levels.
        assertEquals("Hello Jo", bodyPart(m, 0).getBodyPart(0).getContent());
        assertTrue(bodyPart(m, 0).getBodyPart(0).isMimeType("text/plain"));

        // The seven-argument form sends an HTML body with the file at this path attached, plus one
        // Cc and one Bcc.
        EmailSender.send(EmailSender.DEFAULT_EMAIL, "jo@mail.example", "Html", "<b>Hi</b>", attachment.toString(),
                "cc@mail.example", "bcc@mail.example");
        assertHtmlWithAttachment(onlyMail(), "jo@mail.example");

        // The list form puts every address into To, in the order given.
        EmailSender.send(EmailSender.DEFAULT_EMAIL, List.of("jo@mail.example", "al@mail.example"), "Html", "<b>Hi</b>",
                attachment.toString(), "cc@mail.example", "bcc@mail.example");
        assertHtmlWithAttachment(onlyMail(), "jo@mail.example", "al@mail.example");
    }

    @Test
    public void refusedDisabledOrTestMailsDoNotArrive() throws Exception {
        // SES refuses a sender that is not verified; the send logs it and returns
        EmailSender.send("someone@other.example", "jo@mail.example", "Refused", "body");
        assertEquals(0, mailDir.list().length);

        System.setProperty(EmailSender.DISABLE_EMAIL_SYSTEM_PROPERTY, "true");
        EmailSender.send(EmailSender.DEFAULT_EMAIL, "jo@mail.example", "Disabled", "body");
        assertEquals(0, mailDir.list().length);
        // Cleared at once, so that the next case tests test mode on its own.
        System.clearProperty(EmailSender.DISABLE_EMAIL_SYSTEM_PROPERTY);

        // In test mode each send appends its recipient, subject and body to TContext instead of
        // sending, joining successive values with '=-='. Two sends give 'First=-=Second'.
        TContext.getTContext().put(TContext.TEST, Boolean.TRUE);
        EmailSender.send(EmailSender.DEFAULT_EMAIL, "jo@mail.example", "First", "one");
        EmailSender.send(EmailSender.DEFAULT_EMAIL, "al@mail.example", "Second", "two");
        assertEquals(0, mailDir.list().length);
        assertEquals("jo@mail.example=-=al@mail.example", TContext.getTContext().get(EmailSender.TO_TEXT));
        assertEquals("First=-=Second", TContext.getTContext().get(EmailSender.SUBJECT_TEXT));
        assertEquals("one=-=two", TContext.getTContext().get(EmailSender.BODY_TEXT));
    }

    /**
     * Asserts that exactly one file exists and deletes it after parsing, so the next send's check
     * again finds exactly one.
     */
    private MimeMessage onlyMail() throws Exception {
        File[] mails = mailDir.listFiles();
        assertEquals(1, mails.length);
        MimeMessage message;
        try (InputStream is = new FileInputStream(mails[0])) {
            message = new MimeMessage(Session.getInstance(new Properties()), is);
        }
        Files.delete(mails[0].toPath());
        return message;
    }

    private static MimeMultipart bodyPart(MimeMessage m, int index) throws Exception {
        return (MimeMultipart) ((MimeMultipart) m.getContent()).getBodyPart(index).getContent();
    }

    private static void assertHtmlWithAttachment(MimeMessage m, String... to) throws Exception {
        assertEquals("Html", m.getSubject());
        assertArrayEquals(to, Arrays.stream(m.getRecipients(Message.RecipientType.TO)).map(a -> ((InternetAddress) a).getAddress()).toArray());
        // Cc and Bcc are both kept as headers in the stored message; getHeader joins repeated
        // values with ','.
        assertEquals("cc@mail.example", m.getHeader("Cc", ","));
        assertEquals("bcc@mail.example", m.getHeader("Bcc", ","));
        assertEquals("<b>Hi</b>", bodyPart(m, 0).getBodyPart(0).getContent());
        assertTrue(bodyPart(m, 0).getBodyPart(0).isMimeType("text/html"));
        MimeMultipart mixed = (MimeMultipart) m.getContent();
        // The attachment is the second part of the outer multipart. It is named by the file name
        // without its directory, and it reads back as the file's text.
        assertEquals("report.txt", mixed.getBodyPart(1).getFileName());
        assertEquals("GC report", mixed.getBodyPart(1).getContent());
    }
}
