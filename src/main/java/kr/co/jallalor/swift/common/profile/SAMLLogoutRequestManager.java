/*
 * Builds a LogoutRequest that names the user whose sessions should end. Its NotOnOrAfter deadline
 * is measured from the request's own IssueInstant.
 */
package kr.co.jallalor.swift.common.profile;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.NameID;

/**
 * @desc    : SAML LogoutRequest 생성
 */
public final class SAMLLogoutRequestManager {

    private static final SAMLLogoutRequestManager INSTANCE = new SAMLLogoutRequestManager();

    private SAMLLogoutRequestManager() {
    }

    public static SAMLLogoutRequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param nameID the user whose sessions end
     * @param notOnOrAfter milliseconds after now the request expires
     */
    public LogoutRequest createLogoutRequest(String issuer, String id, String destination, String nameID,
            long notOnOrAfter) {

        // One instant serves both IssueInstant and the deadline. For example, notOnOrAfter 60000
        // expires the request exactly one minute after it was issued, and MessageValidator refuses
        // it from then on.
        DateTime now = new DateTime();
        LogoutRequest logoutRequest = SAMLMessageSupport.request(LogoutRequest.DEFAULT_ELEMENT_NAME, issuer, id, now);
        // A null or empty destination leaves the Destination attribute out.
        if (!SAMLMessageSupport.isEmpty(destination)) {
            logoutRequest.setDestination(destination);
        }
        logoutRequest.setNotOnOrAfter(now.plus(notOnOrAfter));

        NameID samlNameID = SAMLMessageSupport.build(NameID.DEFAULT_ELEMENT_NAME);
        samlNameID.setValue(nameID);
        logoutRequest.setNameID(samlNameID);
        return logoutRequest;
    }
}
