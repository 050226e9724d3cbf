package kr.co.jallalor.swift.common.profile;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Conditions;

/**
 * @desc    : SAML AuthnRequest 생성
 */
public final class SAMLAuthnRequestManager {

    private static final SAMLAuthnRequestManager INSTANCE = new SAMLAuthnRequestManager();

    private SAMLAuthnRequestManager() {
    }

    public static SAMLAuthnRequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param assertionConsumerServiceURL where the IdP answers (left out when empty)
     * @param destination the IdP endpoint (left out when empty)
     * @param notBefore milliseconds before now the request becomes valid (Conditions NotBefore)
     * @param notOnOrAfter milliseconds after now the request expires (Conditions NotOnOrAfter)
     */
    public AuthnRequest createAuthnRequest(String issuer, String id, String assertionConsumerServiceURL,
            String destination, int attributeConsumingServiceIndex, String protocolBinding, long notBefore,
            long notOnOrAfter) {

        DateTime now = new DateTime();
        AuthnRequest authnRequest = SAMLMessageSupport.request(AuthnRequest.DEFAULT_ELEMENT_NAME, issuer, id, now);
        if (!SAMLMessageSupport.isEmpty(destination)) {
            authnRequest.setDestination(destination);
        }
        if (!SAMLMessageSupport.isEmpty(assertionConsumerServiceURL)) {
            authnRequest.setAssertionConsumerServiceURL(assertionConsumerServiceURL);
        }
        authnRequest.setAttributeConsumingServiceIndex(attributeConsumingServiceIndex);
        authnRequest.setProtocolBinding(protocolBinding);

        Conditions conditions = SAMLMessageSupport.build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minus(notBefore));
        conditions.setNotOnOrAfter(now.plus(notOnOrAfter));
        authnRequest.setConditions(conditions);
        return authnRequest;
    }
}
