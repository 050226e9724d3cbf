/*
 * Checks SAMLArtifactManager's type 0004 artifacts. An artifact made for an entity must survive
 * base64 encoding and parsing. It must carry a 20-byte message handle, the SHA-1 of the entity ID
 * as source ID, and a two-byte endpoint index. It must then resolve back to an artifact resolution
 * service URL in the peer's metadata. That metadata is built in memory as an EntityDescriptor
 * whose SP role holds two SOAP services.
 */
package kr.co.jallalor.swift.common.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.metadata.ArtifactResolutionService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;

public class SAMLArtifactManagerTest {

    private static final String SOAP = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";

    @BeforeClass
    public static void bootstrap() throws Exception {
        DefaultBootstrap.bootstrap();
    }

    /**
     * Each entity gets services with index 1 and 2 at prefix + "/resolve1" and prefix +
     * "/resolve2", so every index maps plainly to one URL.
     */
    private static EntityDescriptor entity(String entityID, String prefix) {
        SPSSODescriptor sp = SAMLMessageSupport.build(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        sp.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");
        for (int index = 1; index <= 2; index++) {
            ArtifactResolutionService service = SAMLMessageSupport.build(
                    ArtifactResolutionService.DEFAULT_ELEMENT_NAME);
            service.setBinding(SOAP);
            service.setIndex(index);
            service.setLocation(prefix + "/resolve" + index);
            sp.getArtifactResolutionServices().add(service);
        }
        EntityDescriptor entity = SAMLMessageSupport.build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        entity.setEntityID(entityID);
        entity.getRoleDescriptors().add(sp);
        return entity;
    }

    @Test
    public void artifactRoundTripsAndResolvesToTheIndexedService() throws Exception {
        SAMLArtifactManager manager = SAMLArtifactManager.getInstance();
        EntityDescriptor own = entity("https://sp.example.org", "https://sp.example.org/SSO");

        // The resolve URL matches the entity's second service, so index 2 goes into the artifact
        // and reads back below as the bytes {0, 2}. The fallback 0 is not used.
        SAML2ArtifactType0004 made = manager.createArtifact("https://sp.example.org/SSO/resolve2", own, 0);
        SAML2ArtifactType0004 parsed = manager.getArtifact(made.base64Encode());

        assertArrayEquals(made.getMessageHandle(), parsed.getMessageHandle());
        assertEquals(20, parsed.getMessageHandle().length);
        // The source ID is the 20-byte SHA-1 digest of the UTF-8 bytes of the entity ID.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(
                "https://sp.example.org".getBytes(StandardCharsets.UTF_8)), parsed.getSourceID());
        assertArrayEquals(new byte[] { 0, 2 }, parsed.getEndpointIndex());

        // resolved by the peer holding this metadata: the service with index 2
        assertEquals("https://sp.example.org/SSO/resolve2", manager.getEndpointURL(parsed, own, 1));
        // an unknown resolve URL gives the fallback index, resolved at the service with that index
        SAML2ArtifactType0004 fallback = manager.getArtifact(
                manager.createArtifact("https://elsewhere.example.org", own, 1).base64Encode());
        // The URL matched no service, so the artifact carries the fallback 1 as {0, 1}. The other
        // peer's index 1 service is then returned, and the trailing 2 plays no part.
        assertArrayEquals(new byte[] { 0, 1 }, fallback.getEndpointIndex());
        assertEquals("https://idp.example.org/resolve1",
                manager.getEndpointURL(fallback, entity("https://idp.example.org", "https://idp.example.org"), 2));
    }

    @Test
    public void endpointIndexUnknownToThePeerFallsBackToTheGivenIndex() {
        SAMLArtifactManager manager = SAMLArtifactManager.getInstance();
        // "none" matches no service, so the artifact carries the fallback 7. The peer has only
        // indexes 1 and 2, so getEndpointURL falls back to its last argument and returns the index
        // 2 service.
        SAML2ArtifactType0004 artifact = manager.createArtifact("none", entity("a", "x"), 7);
        assertEquals("https://idp.example.org/resolve2",
                manager.getEndpointURL(artifact, entity("https://idp.example.org", "https://idp.example.org"), 2));
    }
}
