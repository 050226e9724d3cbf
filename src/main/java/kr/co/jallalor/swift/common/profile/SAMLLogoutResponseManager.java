/*
 * Builds a LogoutResponse carrying a status code. The singleton holds no state.
 */
package kr.co.jallalor.swift.common.profile;

import org.opensaml.saml2.core.LogoutResponse;

/**
 * @desc    : SAML LogoutResponse 생성
 */
public final class SAMLLogoutResponseManager {

    private static final SAMLLogoutResponseManager INSTANCE = new SAMLLogoutResponseManager();

    private SAMLLogoutResponseManager() {
    }

    public static SAMLLogoutResponseManager getInstance() {
        return INSTANCE;
    }

    /**
     * A null or empty id gets a freshly generated one.
     */
    public LogoutResponse createLogoutResponse(String issuer, String id, String statusCode) {
        return SAMLMessageSupport.response(LogoutResponse.DEFAULT_ELEMENT_NAME, issuer, id, statusCode);
    }
}
