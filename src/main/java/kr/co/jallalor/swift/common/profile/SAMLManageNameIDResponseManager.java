/*
 * Builds a ManageNameIDResponse with a status code and an optional Destination.
 */
package kr.co.jallalor.swift.common.profile;

import org.opensaml.saml2.core.ManageNameIDResponse;

/**
 * @desc    : SAML ManageNameIDResponse 생성
 */
public final class SAMLManageNameIDResponseManager {

    private static final SAMLManageNameIDResponseManager INSTANCE = new SAMLManageNameIDResponseManager();

    private SAMLManageNameIDResponseManager() {
    }

    public static SAMLManageNameIDResponseManager getInstance() {
        return INSTANCE;
    }

    /**
     * The parameter order is issuer, destination, id, which differs from the other managers. An
     * empty destination is omitted, and an empty id gets a fresh one.
     */
    public ManageNameIDResponse createManageNameIDResponse(String issuer, String destination, String id,
            String statusCode) {

        ManageNameIDResponse response = SAMLMessageSupport.response(ManageNameIDResponse.DEFAULT_ELEMENT_NAME,
                issuer, id, statusCode);
        if (!SAMLMessageSupport.isEmpty(destination)) {
            response.setDestination(destination);
        }
        return response;
    }
}
