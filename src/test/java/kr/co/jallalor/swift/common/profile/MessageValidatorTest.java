/*
 * Checks two things in MessageValidator: the time window on SAML messages, and whether an entity
 * ID belongs to a configured IdP. Responses are built through SAMLMessageSupport and carry one
 * assertion whose Conditions hold the window. Logout requests come from SAMLLogoutRequestManager
 * with a validity in milliseconds. OpenSAML is bootstrapped once, before any object is built.
 */
package kr.co.jallalor.swift.common.profile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Response;

public class MessageValidatorTest {

    @BeforeClass
    public static void bootstrap() throws Exception {
        DefaultBootstrap.bootstrap();
    }

    /**
     * Builds a success Response from "idp-one" that holds a single Assertion; its Conditions set
     * NotBefore and NotOnOrAfter, the window that validateMessageTime is tested against.
     */
    private static Response response(DateTime notBefore, DateTime notOnOrAfter) {
        Conditions conditions = SAMLMessageSupport.build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(notBefore);
        conditions.setNotOnOrAfter(notOnOrAfter);
        Assertion assertion = SAMLMessageSupport.build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setConditions(conditions);
        Response response = SAMLMessageSupport.response(Response.DEFAULT_ELEMENT_NAME, "idp-one", null,
                "urn:oasis:names:tc:SAML:2.0:status:Success");
        response.getAssertions().add(assertion);
        return response;
    }

    @Test
    public void responseTimeWindow() {
        DateTime now = new DateTime();
        // Now lies inside a window of one minute either side, so the first check passes. The
        // second window ended a second ago and the third starts a minute from now, so both fail.
        assertTrue(MessageValidator.validateMessageTime(response(now.minusMinutes(1), now.plusMinutes(1))));
        assertFalse(MessageValidator.validateMessageTime(response(now.minusMinutes(2), now.minusSeconds(1))));
        assertFalse(MessageValidator.validateMessageTime(response(now.plusMinutes(1), now.plusMinutes(2))));
    }

    @Test
    public void logoutRequestTimeWindow() {
        SAMLLogoutRequestManager manager = SAMLLogoutRequestManager.getInstance();
        // The last argument is the validity in milliseconds. With 60000 the request must pass;
        // with a negative -1000 it must be rejected.
        assertTrue(MessageValidator.validateMessageTime(
                manager.createLogoutRequest("idp-one", null, "https://sp.example.org", "user", 60000)));
        assertFalse(MessageValidator.validateMessageTime(
                manager.createLogoutRequest("idp-one", null, "https://sp.example.org", "user", -1000)));
    }

    @Test
    public void entityIDMustBeAConfiguredIdP() throws Exception {
        String path = new File(getClass().getResource("/sp_config_test.xml").toURI()).getPath();
        ConfigurationManager configurationManager = new ConfigurationManager(path, "SwiftSP");
        // Both agent IDs from the test configuration pass, and an ID that is not in the file does
        // not.
        assertTrue(MessageValidator.checkEntityID(configurationManager, "idp-one"));
        assertTrue(MessageValidator.checkEntityID(configurationManager, "idp-two"));
        assertFalse(MessageValidator.checkEntityID(configurationManager, "idp-unknown"));
    }
}
