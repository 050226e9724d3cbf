/*
 * Runs the whole service provider web application in an embedded test server started once for the
 * class, and drives it over HTTP with the test browser. The tests check the signed metadata, the
 * session filter's redirects, the application session API, the guarded reload command, the error
 * page and the admin console. All tests share the one server and its files under the server's home
 * directory. Changes one test makes, such as the admin update of the configuration, therefore stay
 * visible to later tests.
 */
package kr.co.jallalor.swift.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.sp.support.Browser;
import kr.co.jallalor.swift.sp.support.Browser.Page;
import kr.co.jallalor.swift.sp.support.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.SignatureValidator;
import org.w3c.dom.Element;

import adminstub.AdminClient;

/**
 * Start, page filter, metadata, reload, errors, SP API and admin console on the shipped configuration
 * (copied under target/).
 */
public class WebAppTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server starts so that the reload command has a value to check against;
        // the reload test passes the same value as the ek parameter.
        System.setProperty("SwiftEmgcKey", "test-emergency-key");
        server = TestServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Shuts the shared server down once every test in the class has run.
        server.stop();
    }

    @Test
    public void metadataIsTheSpEntityDescriptorSignedWithItsKey() throws Exception {
        Page page = new Browser().fetch(server.url("/SSO/metadata"));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The parser must be namespace aware so that the root element carries the metadata
        // namespace, which OpenSAML uses to look up the unmarshaller.
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(page.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        EntityDescriptor metadata = (EntityDescriptor) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
        assertEquals("swift-sp", metadata.getEntityID());
        try (FileInputStream cert = new FileInputStream(new File(server.home, "keys/sp_cert.pem"))) {
            // The validator throws, and so fails the test, if the signature was not made with the
            // private key that matches the certificate in keys/sp_cert.pem.
            new SignatureValidator(SecurityHelper.getSimpleCredential(
                    CertificateFactory.getInstance("X.509").generateCertificate(cert).getPublicKey(), null))
                    .validate(metadata.getSignature());
        }
    }

    @Test
    public void pageWithoutSessionGoesToSingleSignOnAndSkippedOnesPass() throws Exception {
        Browser browser = new Browser();
        Page page = browser.fetch(server.url("/app/index.jsp?entity_id=swift-idp-post"));
        // fetch does not follow the redirect, so the Location header itself is checked. The
        // requested path, without its leading slash and URL-encoded, becomes RelayState, and the
        // entity_id parameter is passed on.
        assertEquals(server.url("/SSO/singleSignOn?RelayState=" + URLEncoder.encode("app/index.jsp?entity_id=swift-idp-post", "UTF-8")
                + "&entity_id=swift-idp-post"), page.location);
        // Without a session, a missing static file answers 404 rather than a redirect, and the
        // error page answers 200.
        assertEquals(404, browser.fetch(server.url("/app/missing.css")).status);
        assertEquals(200, browser.fetch(server.url("/error.jsp?errcode=7600")).status);
    }

    @Test
    public void spApiManagesTheSessionOfAnApplicationPage() throws Exception {
        Browser local = new Browser();
        // Logs in locally by posting the user ID, which sets the session cookie that the create
        // call below then uses.
        local.request("POST", server.url("/login.jsp"), Collections.singletonMap("userID", "bob"));
        assertTrue(local.open(server.url("/app/?api=create&user=bob")).body.contains("id=\"created\""));

        Browser user = new Browser();
        // A second browser holding only the copied session cookie sees the same session, so the
        // session is found by that cookie alone.
        user.cookies.put(ConfigurationManager.SP_SESSION_COOKIE_NAME, local.cookies.get(ConfigurationManager.SP_SESSION_COOKIE_NAME));
        String body = user.open(server.url("/app/")).body;
        assertTrue(body.contains("id=\"SSO_USER_ID\">bob<") && body.contains("id=\"userID\">bob<"));
        assertTrue(body.contains("id=\"authnIndex\">0<")
                && body.contains("id=\"authnClass\">urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport<"));
        // Stored information is shown as a map, so the key dept with value Sales appears as
        // {value=Sales} under info-dept.
        assertTrue(user.open(server.url("/app/?api=addInfo&key=dept&value=Sales")).body.contains("id=\"info-dept\">{value=Sales}<"));
        assertFalse(user.open(server.url("/app/?api=removeInfo&key=dept")).body.contains("info-dept"));
        // The RelayState given to api=sso must come back unchanged in the single sign-on redirect,
        // here still encoded once.
        String relayState = URLEncoder.encode("app/?tab=2&x=1", "UTF-8");
        assertEquals(server.url("/SSO/singleSignOn?RelayState=" + relayState + "&entity_id=swift-idp-post"),
                user.fetch(server.url("/app/?api=sso&entity_id=swift-idp-post&RelayState=" + relayState)).location);
        assertTrue(user.open(server.url("/app/?api=remove")).body.contains("id=\"exist\">false<"));
        // Once the session has been removed, the page filter sends the same browser to single
        // sign-on again.
        assertTrue(user.fetch(server.url("/app/")).location.startsWith(server.url("/SSO/singleSignOn")));
    }

    @Test
    public void reloadNeedsTheEmergencyKey() throws Exception {
        Browser browser = new Browser();
        // open follows the redirect, so url is the final error page; a wrong key and a missing key
        // end the same way.
        assertEquals(server.url("/error.jsp?errcode=7905"), browser.open(server.url("/SSO/reload?ek=wrong")).url);
        assertEquals(server.url("/error.jsp?errcode=7905"), browser.open(server.url("/SSO/reload")).url);
        assertTrue(browser.open(server.url("/SSO/reload?ek=test-emergency-key")).body.contains("Initialization has been completed"));
        assertTrue(browser.fetch(server.url("/SSO/metadata")).body.contains("entityID=\"swift-sp\""));
    }

    @Test
    public void unknownCommandGoesToTheErrorPage() throws Exception {
        Page page = new Browser().open(server.url("/SSO/noSuchCommand"));
        assertEquals(server.url("/error.jsp?errcode=7214"), page.url);
        // The page must show the message text that the error handler gives for the same code.
        assertTrue(page.body.contains(new SwiftErrorHandler().getErrorMessage(7214)));
    }

    @Test
    public void adminConsoleGetsUpdatesAndReportsAndRefusesABadSignature() throws Exception {
        // The admin console listens on its own port, apart from the web application.
        String admin = "http://localhost:" + server.adminPort;
        Map<?, ?> get = AdminClient.call(admin, AdminClient.request("GET", "sp_config.xml", null));
        // A CD of 0 marks success, and MSG carries the requested file, MIME Base64 encoded.
        assertEquals(0, get.get("CD"));
        String config = new String(Base64.getMimeDecoder().decode((String) get.get("MSG")), StandardCharsets.UTF_8);
        assertTrue(config.contains("<EntityID>swift-sp</EntityID>"));

        // Raises NotOnOrAfter from 300 to 600 and sends the whole file back as the update.
        Map<?, ?> update = AdminClient.call(admin, AdminClient.request("UPDATE", "sp_config.xml",
                config.replace("<NotOnOrAfter>300</NotOnOrAfter>", "<NotOnOrAfter>600</NotOnOrAfter>")));
        assertEquals(0, update.get("CD"));
        File file = new File(server.home, "conf/sp_config.xml");
        // Reads the file back from disk with a fresh manager, so the update must have been written
        // to the file, not only held in memory.
        assertEquals("600", new ConfigurationManager(file.getPath(), "SwiftSP").getElementValue("NotOnOrAfter"));
        // The update leaves exactly one backup copy, named with the sp_config- prefix.
        assertEquals(1, new File(server.home, "conf/backup").list((dir, name) -> name.startsWith("sp_config-")).length);

        Map<?, ?> status = AdminClient.call(admin, AdminClient.request("STATUS", "sp_config.xml", null));
        for (String part : new String[] {"conn", "rc", "conf", "cache", "admin", "meta"}) {
            // The part name is the assertion message, so a failure names the status entry that was
            // not true.
            assertEquals(part, "true", status.get(part));
        }

        // Decodes a signed request so that its command can be changed after signing.
        String signed = new String(Base64.getMimeDecoder().decode(AdminClient.request("STATUS", "sp_config.xml", null)), StandardCharsets.UTF_8);
        // Swapping the command to DELETE and re-encoding keeps the original signature, which no
        // longer matches the content.
        String altered = Base64.getMimeEncoder().encodeToString(signed.replace("STATUS", "DELETE").getBytes(StandardCharsets.UTF_8));
        // A refused call puts the error message text into CD instead of 0.
        assertEquals(new SwiftErrorHandler().getErrorMessage(7505), AdminClient.call(admin, altered).get("CD"));
        // The configuration file must still show the installed status, so the altered request had
        // no effect.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<Status>installed</Status>"));
    }
}
