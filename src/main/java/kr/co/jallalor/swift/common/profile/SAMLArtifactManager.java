package kr.co.jallalor.swift.common.profile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.metadata.ArtifactResolutionService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.SSODescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    : SAML 2.0 Type 0x0004 Artifact 생성, 해석, 해석 서비스(ArtifactResolutionService) 주소 찾기
 */
public final class SAMLArtifactManager {

    private static final Logger LOG = LoggerFactory.getLogger(SAMLArtifactManager.class);

    private static final SAMLArtifactManager INSTANCE = new SAMLArtifactManager();

    private final SecureRandom random = new SecureRandom();

    private SAMLArtifactManager() {
    }

    public static SAMLArtifactManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param resolveURL where this entity resolves the artifact
     * @param own this entity's metadata: SourceID is the SHA-1 of its entityID, EndpointIndex the index of its
     *            ArtifactResolutionService at resolveURL
     * @param index EndpointIndex when no ArtifactResolutionService of own has resolveURL as Location
     */
    public SAML2ArtifactType0004 createArtifact(String resolveURL, EntityDescriptor own, int index) {
        byte[] sourceID;
        try {
            sourceID = MessageDigest.getInstance("SHA-1").digest(own.getEntityID().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        int endpointIndex = index;
        ArtifactResolutionService service = findService(own, resolveURL, null);
        if (service != null && service.getIndex() != null) {
            endpointIndex = service.getIndex();
        }

        byte[] messageHandle = new byte[20];
        random.nextBytes(messageHandle);

        byte[] endpointIndexBytes = { (byte) (endpointIndex >> 8), (byte) endpointIndex };
        return new SAML2ArtifactType0004(endpointIndexBytes, sourceID, messageHandle);
    }

    /** The artifact a SAMLart parameter carries; IllegalArgumentException when it is not a type 0x0004 one. */
    public SAML2ArtifactType0004 getArtifact(String SAMLart) {
        if (SAMLart == null) {
            throw new IllegalArgumentException("SAMLart is missing");
        }
        return SAML2ArtifactType0004.parseArtifact(Base64.getMimeDecoder().decode(SAMLart));
    }

    /**
     * @return Location of the peer's ArtifactResolutionService whose index is the artifact's EndpointIndex, else
     *         the one whose index is the given one, else null
     */
    public String getEndpointURL(SAML2ArtifactType0004 artifact, EntityDescriptor peer, int index) {
        byte[] endpointIndex = artifact.getEndpointIndex();
        int artifactIndex = ((endpointIndex[0] & 0xff) << 8) | (endpointIndex[1] & 0xff);

        ArtifactResolutionService service = findService(peer, null, artifactIndex);
        if (service == null) {
            service = findService(peer, null, index);
        }
        if (service == null) {
            LOG.warn("No ArtifactResolutionService with index " + artifactIndex + " or " + index + " in metadata of "
                    + peer.getEntityID());
            return null;
        }
        return service.getLocation();
    }

    /** The first ArtifactResolutionService of the entity with that Location (when given) and index (when given). */
    private ArtifactResolutionService findService(EntityDescriptor entity, String location, Integer index) {
        for (RoleDescriptor role : entity.getRoleDescriptors()) {
            if (!(role instanceof SSODescriptor)) {
                continue;
            }
            for (ArtifactResolutionService service : ((SSODescriptor) role).getArtifactResolutionServices()) {
                if ((location == null || location.equals(service.getLocation()))
                        && (index == null || index.equals(service.getIndex()))) {
                    return service;
                }
            }
        }
        return null;
    }
}
