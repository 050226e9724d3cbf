/*
 * Builds an ArtifactResolve that asks the issuing party for the message an artifact stands for.
 * The singleton holds no state.
 */
package kr.co.jallalor.swift.common.profile;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;

/**
 * @desc    : SAML ArtifactResolve 생성
 */
public final class SAMLArtifactResolveManager {

    private static final SAMLArtifactResolveManager INSTANCE = new SAMLArtifactResolveManager();

    private SAMLArtifactResolveManager() {
    }

    public static SAMLArtifactResolveManager getInstance() {
        return INSTANCE;
    }

    /**
     * The ID is always fresh and IssueInstant is now. SAMLart is stored in the Artifact element as
     * the string received, without decoding.
     */
    public ArtifactResolve createArtifactResolve(String issuer, String SAMLart) {
        ArtifactResolve artifactResolve = SAMLMessageSupport.request(ArtifactResolve.DEFAULT_ELEMENT_NAME, issuer,
                null, new DateTime());
        Artifact artifact = SAMLMessageSupport.build(Artifact.DEFAULT_ELEMENT_NAME);
        artifact.setArtifact(SAMLart);
        artifactResolve.setArtifact(artifact);
        return artifactResolve;
    }
}
