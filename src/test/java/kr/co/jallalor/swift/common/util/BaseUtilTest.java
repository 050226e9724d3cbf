/*
 * Checks BaseUtil's signing of a SAML LogoutRequest. A signature made with one RSA key verifies
 * with its public key, both on the object in memory and after a round trip through XML text. It
 * fails with another key, with altered content, or when no signature is present. SamlBootstrap
 * sets up OpenSAML once per class, then two key pairs are made.
 */
package kr.co.jallalor.swift.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.parse.BasicParserPool;
import org.w3c.dom.Element;

public class BaseUtilTest {

    private static KeyPair keyPair;
    private static KeyPair otherKeyPair;

    @BeforeClass
    public static void setUpClass() throws Exception {
        SamlBootstrap.bootstrap();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        // The second pair gives a valid key that must still be rejected.
        otherKeyPair = generator.generateKeyPair();
    }

    @Test
    public void signatureVerifiesAndFailsOnAlteredMessageOrWrongKey() throws Exception {
        LogoutRequest request = logoutRequest();
        // Signs the request in place, passing its own ID along with both halves of the first key
        // pair.
        BaseUtil.signSAMLObject(request, request.getID(),
                (RSAPublicKey) keyPair.getPublic(), (RSAPrivateKey) keyPair.getPrivate());
        assertTrue(BaseUtil.verifySAMLObject(request, (RSAPublicKey) keyPair.getPublic()));

        // as the receiver sees it: serialized, parsed and unmarshalled again
        String xml = BaseUtil.stringFromXMLObject(request);
        // stringFromXMLObject followed by parse rebuilds the object from text, so the check also
        // proves the signature survives serialization.
        assertTrue(BaseUtil.verifySAMLObject(parse(xml), (RSAPublicKey) keyPair.getPublic()));
        assertFalse(BaseUtil.verifySAMLObject(parse(xml), (RSAPublicKey) otherKeyPair.getPublic()));

        // Swapping the NameID value inside the signed XML must break verification. The next assert
        // makes sure the replace really changed the text.
        String altered = xml.replace(">user01<", ">admin<");
        assertFalse(altered.equals(xml));
        assertFalse(BaseUtil.verifySAMLObject(parse(altered), (RSAPublicKey) keyPair.getPublic()));
    }

    @Test
    public void unsignedMessageDoesNotVerify() throws Exception {
        // The request is never signed, so the parsed copy has no signature and verification must
        // return false.
        LogoutRequest request = parse(BaseUtil.stringFromXMLObject(logoutRequest()));
        assertFalse(BaseUtil.verifySAMLObject(request, (RSAPublicKey) keyPair.getPublic()));
    }

    /**
     * Builds a LogoutRequest with a fresh unique ID, SAML 2.0, the current issue instant, a
     * destination, issuer "test-sp" and NameID "user01". "user01" is the value the tamper test
     * replaces.
     */
    private static LogoutRequest logoutRequest() {
        XMLObjectBuilderFactory builders = Configuration.getBuilderFactory();
        LogoutRequest request = (LogoutRequest) builders.getBuilder(LogoutRequest.DEFAULT_ELEMENT_NAME)
                .buildObject(LogoutRequest.DEFAULT_ELEMENT_NAME);
        request.setID(BaseUtil.getUniqueID());
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime());
        request.setDestination("http://localhost:9090/idp/SSO/singleLogOutService");
        Issuer issuer = (Issuer) builders.getBuilder(Issuer.DEFAULT_ELEMENT_NAME)
                .buildObject(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue("test-sp");
        request.setIssuer(issuer);
        NameID nameID = (NameID) builders.getBuilder(NameID.DEFAULT_ELEMENT_NAME)
                .buildObject(NameID.DEFAULT_ELEMENT_NAME);
        nameID.setValue("user01");
        request.setNameID(nameID);
        return request;
    }

    /**
     * Parses the XML into a DOM and unmarshalls its root with the unmarshaller registered for that
     * element, so the object is rebuilt only from the text.
     */
    private static LogoutRequest parse(String xml) throws Exception {
        Element element = new BasicParserPool()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        return (LogoutRequest) Configuration.getUnmarshallerFactory().getUnmarshaller(element)
                .unmarshall(element);
    }
}
