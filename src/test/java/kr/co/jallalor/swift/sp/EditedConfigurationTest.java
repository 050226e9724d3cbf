/*
 * Starts one test server from a configuration copy edited before start-up. The tests run in name
 * order because the admin DELETE in c changes what the SP serves afterwards. Start-up reads the
 * private-key password from standard input, so start swaps in scripted input and a console tee,
 * then restores both in a finally block. The last test starts separate servers whose configuration
 * or key path is broken and expects them to refuse service.
 */
package kr.co.jallalor.swift.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.sp.support.Browser;
import kr.co.jallalor.swift.sp.support.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import adminstub.AdminClient;

/**
 * On an edited copy of the configuration: the key password typed on standard input, the IdP health
 * check down, pre/after process classes, the admin DELETE; then starts that cannot read the
 * configuration or the key.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditedConfigurationTest {

    private static TestServer server;
    /**
     * Collects everything start-up prints, so the first test can count the password prompts.
     */
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        // The SwiftEmgcKey value is what c later passes as ek to /SSO/reload.
        System.setProperty("SwiftEmgcKey", "test-emergency-key");
        InputStream in = System.in;
        PrintStream out = System.out;
        // Supplies a wrong password and then the right one. TypedLines hands out one line per
        // read, so each prompt consumes exactly one answer.
        System.setIn(new TypedLines("wrong\nswiftsp\n"));
        // The tee copies every byte to CONSOLE and still to the real standard output. Autoflush is
        // on.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                CONSOLE.write(b);
                out.write(b);
            }
        }, true));
        try {
            server = TestServer.start(home -> {
                // With use="false" on the configured password, start-up must prompt for it on the
                // console.
                TestServer.replace(home, "conf/sp_config.xml", "<PrivateKeyPasswd use=\"true\">swiftsp<", "<PrivateKeyPasswd use=\"false\">-<");
                // Inserting "1/" after "localhost:" points the IdP health check at port 1, where
                // nothing answers, and pushes the old port into the path.
                TestServer.replace(home, "conf/sp_filter.xml", "<URL>http://localhost:", "<URL>http://localhost:1/");
                // Turns on the pre-process class MarkingProcess.
                TestServer.replace(home, "conf/sp_filter.xml", "<PreProcessClass use=\"false\">-",
                        "<PreProcessClass use=\"true\">kr.co.jallalor.swift.sp.filter.MarkingProcess");
                // Turns on the after-process class, the nested MarkingProcess$After.
                TestServer.replace(home, "conf/sp_filter.xml", "<AfterProcessClass use=\"false\">-",
                        "<AfterProcessClass use=\"true\">kr.co.jallalor.swift.sp.filter.MarkingProcess$After");
            });
        } finally {
            // Restored even if start fails, so other tests get the real streams back.
            System.setIn(in);
            System.setOut(out);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void a_keyPasswordIsAskedAgainWhileWrong() throws Exception {
        String console = new String(CONSOLE.toByteArray(), StandardCharsets.UTF_8);
        // Splitting with limit -1 gives one more part than there are prompts, so subtracting 1
        // counts them exactly. Two prompts are expected, one per typed line.
        assertEquals(2, console.split("Please Input type to Swift SSO PrivateKey Password", -1).length - 1);
        assertTrue(console.contains("Swift SSO PrivateKey Password is invalid."));
        // Signed metadata shows the key was loaded with the second, correct password.
        assertTrue(new Browser().fetch(server.url("/SSO/metadata")).body.contains("<ds:SignatureValue>"));
    }

    @Test
    public void b_healthCheckDownSendsToTheAppLoginPageAndProcessesRun() throws Exception {
        Browser local = new Browser();
        // With the health check down, the protected page redirects to the app's own login.jsp
        // instead of the IdP. The pre-process leaves the MarkingProcessRan cookie.
        assertEquals(server.url("/login.jsp"), local.fetch(server.url("/app/")).location);
        assertTrue(local.cookies.containsKey("MarkingProcessRan"));
        // Logs in locally as carol, then has the app create the SP session through api=create.
        local.request("POST", server.url("/login.jsp"), Collections.singletonMap("userID", "carol"));
        assertTrue(local.open(server.url("/app/?api=create&user=carol")).body.contains("id=\"created\""));

        Browser user = new Browser();
        // A fresh browser carrying only the copied SP session cookie is shown carol, and the
        // after-process sets AfterRan.
        user.cookies.put(ConfigurationManager.SP_SESSION_COOKIE_NAME, local.cookies.get(ConfigurationManager.SP_SESSION_COOKIE_NAME));
        assertTrue(user.open(server.url("/app/")).body.contains("id=\"userID\">carol<"));
        assertTrue(user.cookies.containsKey("AfterRan"));
    }

    @Test
    public void c_adminDeleteMarksTheSpRemoved() throws Exception {
        // The admin DELETE of sp_config.xml must answer with CD 0. The reload then prompts for the
        // password again, hence the new scripted input.
        assertEquals(0, AdminClient.call("http://localhost:" + server.adminPort, AdminClient.request("DELETE", "sp_config.xml", null)).get("CD"));
        Browser browser = new Browser();
        InputStream in = System.in;
        System.setIn(new TypedLines("swiftsp\n"));
        try {
            assertTrue(browser.open(server.url("/SSO/reload?ek=test-emergency-key")).body.contains("Initialization has been completed"));
        } finally {
            System.setIn(in);
        }
        // After the reload, a metadata request ends on the error page with errcode 7214.
        assertEquals(server.url("/error.jsp?errcode=7214"), browser.open(server.url("/SSO/metadata")).url);
    }

    @Test
    public void d_aStartThatCannotReadItsConfigurationOrKeyLeavesTheSpUnavailable() throws Exception {
        // Each pair edits sp_config.xml. Dropping "</Swift>" leaves the XML unreadable, and
        // renaming the key path points at a file that does not exist. Either start must answer
        // 503.
        String[][] faults = { { "</Swift>", "" }, { "keys/sp_key.der", "keys/missing.der" } };
        for (String[] fault : faults) {
            TestServer broken = TestServer.start(home -> TestServer.replace(home, "conf/sp_config.xml", fault[0], fault[1]));
            try {
                // fault[0] is the assertion message, naming the edit that failed.
                assertEquals(fault[0], 503, new Browser().fetch(broken.url("/SSO/metadata")).status);
            } finally {
                broken.stop();
            }
        }
    }

    /** Standard input as a terminal gives it: one line per read. */
    private static final class TypedLines extends InputStream {
        /**
         * The bytes of the scripted text; position is the next one to hand out.
         */
        private final byte[] text;
        private int position;

        TypedLines(String text) {
            this.text = text.getBytes(StandardCharsets.UTF_8);
        }

        public int read() {
            // Returns bytes one at a time, then -1 once the text is used up.
            return position < text.length ? text[position++] : -1;
        }

        public int read(byte[] buffer, int offset, int length) {
            int count = 0;
            // Stops right after a newline, so a buffering reader gets at most one line per call.
            // -1 is returned only when no byte is left.
            while (count < length && position < text.length) {
                buffer[offset + count++] = text[position++];
                if (text[position - 1] == '\n') {
                    break;
                }
            }
            return count == 0 ? -1 : count;
        }
    }
}
