/*
 * Builds the ArtifactResponse that returns a resolved message, with a freshly generated ID and the
 * given status code.
 */
package kr.co.jallalor.swift.common.profile;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.ArtifactResponse;

/**
 * @desc    : SAML ArtifactResponse 생성 (해석된 메시지를 담는다)
 */
public final class SAMLArtifactResponseManager {

    private static final SAMLArtifactResponseManager INSTANCE = new SAMLArtifactResponseManager();

    private SAMLArtifactResponseManager() {
    }

    public static SAMLArtifactResponseManager getInstance() {
        return INSTANCE;
    }

    /**
     * The given message is placed inside the response's Message element as passed in.
     */
    public ArtifactResponse createArtifactResponse(String issuer, String statusCode, SAMLObject message) {
        ArtifactResponse artifactResponse = SAMLMessageSupport.response(ArtifactResponse.DEFAULT_ELEMENT_NAME,
                issuer, null, statusCode);
        artifactResponse.setMessage(message);
        return artifactResponse;
    }
}
