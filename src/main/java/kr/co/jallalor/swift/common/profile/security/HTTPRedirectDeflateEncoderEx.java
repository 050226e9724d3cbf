package kr.co.jallalor.swift.common.profile.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import org.opensaml.saml2.binding.encoding.HTTPRedirectDeflateEncoder;
import org.opensaml.ws.message.MessageContext;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    : OpenSAML HTTP-Redirect(DEFLATE) encoder whose query string signature is made with a named JCA provider.
 *            The signed query string, SigAlg (OpenSAML's global security configuration: rsa-sha1 for an RSA key)
 *            and the redirect are those of HTTPRedirectDeflateEncoder.
 */
public class HTTPRedirectDeflateEncoderEx extends HTTPRedirectDeflateEncoder {

    private static final Logger LOG = LoggerFactory.getLogger(HTTPRedirectDeflateEncoderEx.class);

    private String provider;

    /**
     * @param provider name of the JCA provider that signs the query string (null: the JDK's choice)
     */
    public void encode(MessageContext messageContext, String provider) throws MessageEncodingException {
        this.provider = provider;
        encode(messageContext);
    }

    @Override
    protected String generateSignature(Credential signingCredential, String algorithmURI, String queryString)
            throws MessageEncodingException {

        String jcaAlgorithm = SecurityHelper.getAlgorithmIDFromURI(algorithmURI);
        if (jcaAlgorithm == null) {
            throw new MessageEncodingException("No JCA algorithm for signature algorithm " + algorithmURI);
        }
        LOG.debug("Signing query string with " + jcaAlgorithm + " of provider " + provider + ": " + queryString);
        try {
            Signature signer = provider == null ? Signature.getInstance(jcaAlgorithm)
                    : Signature.getInstance(jcaAlgorithm, provider);
            signer.initSign((PrivateKey) SecurityHelper.extractSigningKey(signingCredential));
            signer.update(queryString.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeBytes(signer.sign(), Base64.DONT_BREAK_LINES);
        } catch (GeneralSecurityException e) {
            throw new MessageEncodingException("Unable to sign URL query string with provider " + provider, e);
        } catch (ClassCastException e) {
            throw new MessageEncodingException("The signing credential holds no private key", e);
        }
    }
}
