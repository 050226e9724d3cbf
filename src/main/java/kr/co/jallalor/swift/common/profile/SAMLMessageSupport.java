/*
 * Package-private helpers that the message managers build on. build fetches an OpenSAML object
 * from the global builder factory. request and response fill the header fields that SAML 2.0
 * messages share. IDs come from one static secure-random generator created when the class loads.
 */
package kr.co.jallalor.swift.common.profile;

import java.security.NoSuchAlgorithmException;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.common.IdentifierGenerator;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;

/**
 * @desc    : SAML 메시지 관리자들이 함께 쓰는 생성 도구 (ID, IssueInstant, Version, Issuer, Status)
 */
final class SAMLMessageSupport {

    private static final IdentifierGenerator ID_GENERATOR;

    static {
        // The checked exception is rethrown unchecked. Inside a static initializer this fails
        // class loading with ExceptionInInitializerError, and later uses of the class get
        // NoClassDefFoundError.
        try {
            ID_GENERATOR = new SecureRandomIdentifierGenerator();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private SAMLMessageSupport() {
    }

    /** An OpenSAML object of the given element, from the bootstrapped builder factory. */
    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T build(QName elementName) {
        // The cast is unchecked, and T is whatever the call site assigns to. Asking for an element
        // whose builder makes a different type therefore fails with ClassCastException at that
        // assignment.
        return (T) Configuration.getBuilderFactory().getBuilder(elementName).buildObject(elementName);
    }

    static boolean isEmpty(String value) {
        // Both null and "" count as empty. Whitespace does not.
        return value == null || value.length() == 0;
    }

    /** A request message: ID (fresh when none given), Version 2.0, IssueInstant now, Issuer. */
    static <T extends RequestAbstractType> T request(QName elementName, String issuer, String id, DateTime now) {
        T request = build(elementName);
        // A null or empty id gets a fresh random identifier. A given id is used as is.
        request.setID(isEmpty(id) ? ID_GENERATOR.generateIdentifier() : id);
        request.setVersion(SAMLVersion.VERSION_20);
        // The caller supplies now so it can derive other times from the same instant, as the
        // AuthnRequest and LogoutRequest managers do for their expiry.
        request.setIssueInstant(now);
        request.setIssuer(issuer(issuer));
        return request;
    }

    /** A status response message: ID (fresh when none given), Version 2.0, IssueInstant now, Issuer, Status. */
    static <T extends StatusResponseType> T response(QName elementName, String issuer, String id,
            String statusCode) {
        T response = build(elementName);
        response.setID(isEmpty(id) ? ID_GENERATOR.generateIdentifier() : id);
        response.setVersion(SAMLVersion.VERSION_20);
        // Unlike request, a response always takes the current time.
        response.setIssueInstant(new DateTime());
        response.setIssuer(issuer(issuer));

        StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        // The Status holds only this one top-level StatusCode, with no nested code or message. The
        // value is stored as given.
        code.setValue(statusCode);
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(code);
        response.setStatus(status);
        return response;
    }

    private static Issuer issuer(String value) {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(value);
        return issuer;
    }
}
