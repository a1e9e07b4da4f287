/*
 * Checks SendMail against an in-process GreenMail SMTP server on a free port, with user alice and
 * password secret. One test sends a mail in this JVM and inspects what arrived; the other runs
 * SendMail in child JVMs with a wrong password and with a missing body file. The port reaches
 * SendMail through the mail.smtp.port system property here, and as a -D option in the child JVMs.
 * Mailboxes are purged before each test, so the received-message counts concern that test only.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

class SendMailTest {
    static GreenMail greenMail;
    @TempDir
    Path dir;

    @BeforeAll
    static void startSmtpServer() {
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.setUser("alice@example.com", "alice", "secret");
        greenMail.start();
        System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
    }

    @AfterAll
    static void stopSmtpServer() {
        greenMail.stop();
    }

    @BeforeEach
    void purge() throws Exception {
        greenMail.purgeEmailFromAllMailboxes();
    }

    /**
     * Arguments in order: SMTP host, sender, recipient, subject, login user, password and body
     * file path; the body is written afresh into each test's temp dir.
     */
    String[] args(String password) throws Exception {
        Path body = dir.resolve("body.txt");
        Files.writeString(body, "Controller 2:\nbattery low.\n");
        return new String[] {"127.0.0.1", "ops@example.com", "alice@example.com", "Battery low", "alice", password,
                body.toString()};
    }

    @Test
    void logsInAndMailsTheFile() throws Exception {
        SendMail.main(args("secret"));
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("ops@example.com", mails[0].getFrom()[0].toString());
        assertEquals("alice@example.com", mails[0].getAllRecipients()[0].toString());
        assertEquals("Battery low", mails[0].getSubject());
        // Line endings are normalised and the trailing newline is dropped, because the delivered
        // body may use CRLF.
        assertEquals("Controller 2:\nbattery low.", mails[0].getContent().toString().replace("\r\n", "\n").strip());
    }

    @Test
    void failuresEndWithTheErrorAndDeliverNothing() throws Exception {
        assertFails(args("wrong"), "AuthenticationFailedException");
        String[] args = args("secret");
        // Index 6 is the body path; pointing it at a file that was never written makes the run
        // fail, and the error must name that file.
        args[6] = dir.resolve("missing.txt").toString();
        assertFails(args, "missing.txt");
    }

    /* Runs SendMail in a JVM of its own, as it ends that JVM */
    void assertFails(String[] args, String error) throws Exception {
        // Uses this JVM's own java binary and class path, so the child finds SendMail and the mail
        // libraries.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dmail.smtp.port=" + greenMail.getSmtp().getPort(), "-cp", System.getProperty("java.class.path"), "SendMail"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // stderr is merged into stdout and read to the end before waitFor, so the child cannot
        // stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        // The child must exit with status 1; on a mismatch the failure message shows its output.
        assertEquals(1, process.waitFor(), output);
        assertTrue(output.contains(error), output);
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
