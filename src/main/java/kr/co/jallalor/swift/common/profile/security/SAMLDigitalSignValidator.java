/*
 * Checks the binding-level signatures of SAML messages against one RSA public key held for the
 * validator's lifetime. Each public signValidate overload rebuilds the exact string the sender
 * signed and hands it to the private verify method. That string comes from the raw query string,
 * from saved URL-decoded parameters encoded again, or from SimpleSign form fields with the message
 * base64-decoded. verify maps the SigAlg URI to a JCA algorithm and checks the base64 signature.
 * Missing parameters, bad base64 and provider errors all end as false with a warning instead of an
 * exception.
 */
package kr.co.jallalor.swift.common.profile.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.xml.security.SecurityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    : 바인딩 서명(HTTP-Redirect 쿼리 서명, HTTP-POST-SimpleSign 서명) 검증.
 *            Redirect: the raw query string parts "SAMLRequest|SAMLResponse=..&RelayState=..&SigAlg=.." as
 *            OpenSAML's HTTPRedirectDeflateEncoder signed them. SimpleSign: "SAMLRequest|SAMLResponse=<the
 *            base64-decoded message>&RelayState=..&SigAlg=.." unencoded, as HTTPPostSimpleSignEncoder signed it.
 */
public class SAMLDigitalSignValidator {

    private static final Logger LOG = LoggerFactory.getLogger(SAMLDigitalSignValidator.class);

    /**
     * Key every overload verifies with; set once by the constructor.
     */
    private final RSAPublicKey publicKey;

    public SAMLDigitalSignValidator(RSAPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /** HTTP-POST-SimpleSign: the request's form parameters, verified with the JDK's providers. */
    public boolean signValidate(HttpServletRequest request) {
        // getParameter returns the form fields already form-decoded, which is what the
        // saved-parameter SimpleSign overload expects.
        return signValidate(request, request.getParameter("SAMLRequest"), request.getParameter("SAMLResponse"),
                request.getParameter("RelayState"), request.getParameter("Signature"), request.getParameter("SigAlg"));
    }

    /** HTTP-POST-SimpleSign from saved (form-decoded) parameters, verified with the JDK's providers. */
    public boolean signValidate(HttpServletRequest request, String SAMLRequest, String SAMLResponse,
            String RelayState, String Signature, String SigAlg) {

        // SAMLRequest wins when both are present; the chosen name becomes the first key of the
        // signed content, so it must match the one the sender signed.
        String name = SAMLRequest != null ? "SAMLRequest" : "SAMLResponse";
        String message = SAMLRequest != null ? SAMLRequest : SAMLResponse;
        // Without a message or SigAlg the signed content cannot be rebuilt, so the check fails
        // early instead of verifying a partial string.
        if (message == null || SigAlg == null) {
            LOG.warn("SimpleSign validation: no SAML message or no SigAlg");
            return false;
        }
        String decodedMessage;
        try {
            // SimpleSign signs the decoded XML, not its base64 text; the MIME decoder tolerates
            // line breaks in the value, e.g. base64 wrapped every 76 characters.
            decodedMessage = new String(Base64.getMimeDecoder().decode(message), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            LOG.warn("SimpleSign validation: " + name + " is not base64", e);
            return false;
        }

        // Values are appended without URL encoding, in the order message, RelayState, SigAlg, e.g.
        // "SAMLResponse=<xml>&RelayState=abc&SigAlg=<uri>".
        StringBuilder signedContent = new StringBuilder(name).append('=').append(decodedMessage);
        // RelayState is left out entirely when absent, since it is only part of the signed content
        // when it was sent.
        if (RelayState != null) {
            signedContent.append("&RelayState=").append(RelayState);
        }
        signedContent.append("&SigAlg=").append(SigAlg);
        // A null provider lets the JDK choose the Signature implementation.
        return verify(signedContent.toString(), Signature, SigAlg, null);
    }

    /** HTTP-Redirect: the raw query string of the request, verified with the named JCA provider. */
    public boolean signValidate(HttpServletRequest request, String provider) {
        // getQueryString keeps the URL-encoded form the encoder signed; decoding and encoding
        // again could differ in hex letter case or in which characters are escaped.
        String queryString = request.getQueryString();
        // Each rawParameter result is a whole "name=value" part, so the pieces are joined with '&'
        // directly.
        String message = rawParameter(queryString, "SAMLRequest");
        if (message == null) {
            message = rawParameter(queryString, "SAMLResponse");
        }
        String sigAlg = rawParameter(queryString, "SigAlg");
        if (message == null || sigAlg == null) {
            LOG.warn("Redirect validation: no SAML message or no SigAlg in query string " + queryString);
            return false;
        }

        // The order is fixed as message, RelayState when present, then SigAlg, whatever their
        // order in the URL; e.g. "SigAlg=s&SAMLRequest=m&Signature=x" yields
        // "SAMLRequest=m&SigAlg=s".
        StringBuilder signedContent = new StringBuilder(message);
        String relayState = rawParameter(queryString, "RelayState");
        if (relayState != null) {
            signedContent.append('&').append(relayState);
        }
        signedContent.append('&').append(sigAlg);
        // Signature and SigAlg are passed decoded, via getParameter, because verify base64-decodes
        // the one and looks up the other as a URI.
        return verify(signedContent.toString(), request.getParameter("Signature"), request.getParameter("SigAlg"),
                provider);
    }

    /**
     * HTTP-Redirect from saved (URL-decoded) parameters: each is URL-encoded again as the encoder did
     * (UTF-8, java.net.URLEncoder), verified with the named JCA provider.
     */
    public boolean signValidate(HttpServletRequest request, String SAMLRequest, String SAMLResponse,
            String RelayState, String Signature, String SigAlg, String provider) {

        String name = SAMLRequest != null ? "SAMLRequest" : "SAMLResponse";
        String message = SAMLRequest != null ? SAMLRequest : SAMLResponse;
        if (message == null || SigAlg == null) {
            LOG.warn("Redirect validation: no SAML message or no SigAlg");
            return false;
        }
        try {
            // Each decoded value is URL-encoded again with URLEncoder, which turns spaces into
            // '+'; urlEncode also trims the value first.
            StringBuilder signedContent = new StringBuilder(name).append('=').append(urlEncode(message));
            // A blank RelayState such as "  " is treated as absent and not included.
            if (RelayState != null && RelayState.trim().length() > 0) {
                signedContent.append("&RelayState=").append(urlEncode(RelayState));
            }
            signedContent.append("&SigAlg=").append(urlEncode(SigAlg));
            return verify(signedContent.toString(), Signature, SigAlg, provider);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected; it surfaces as an
            // unchecked exception rather than a false result.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Verifies the UTF-8 bytes of the rebuilt content with the held public key, and logs that
     * content on a mismatch so it can be compared with what the sender signed.
     */
    private boolean verify(String signedContent, String signature, String sigAlg, String provider) {
        String jcaAlgorithm = SecurityHelper.getAlgorithmIDFromURI(sigAlg);
        // getAlgorithmIDFromURI gives null for an unmapped URI, so an unsupported algorithm is a
        // plain false result.
        if (jcaAlgorithm == null || signature == null) {
            LOG.warn("Signature validation: unknown SigAlg " + sigAlg + " or no Signature");
            return false;
        }
        try {
            Signature verifier = provider == null ? Signature.getInstance(jcaAlgorithm)
                    : Signature.getInstance(jcaAlgorithm, provider);
            verifier.initVerify(publicKey);
            verifier.update(signedContent.getBytes(StandardCharsets.UTF_8));
            // Malformed base64 in the signature throws IllegalArgumentException, caught below;
            // whitespace and line breaks are ignored.
            boolean valid = verifier.verify(Base64.getMimeDecoder().decode(signature));
            if (!valid) {
                LOG.warn("Signature does not verify over " + signedContent);
            }
            return valid;
        } catch (GeneralSecurityException e) {
            // Covers an unknown algorithm or provider name and a key the algorithm cannot use.
            LOG.warn("Signature validation failed", e);
            return false;
        } catch (IllegalArgumentException e) {
            LOG.warn("Signature is not base64", e);
            return false;
        }
    }

    /** The "name=value" part of a raw query string, as it came (still URL-encoded), or null. */
    private static String rawParameter(String queryString, String name) {
        if (queryString == null) {
            return null;
        }
        // Returns the first part that begins with the name plus '='; e.g. SigAlg in
        // "a=1&SigAlg=x%3Ay" gives "SigAlg=x%3Ay", and the '=' keeps a longer name with the same
        // prefix from matching.
        for (String part : queryString.split("&")) {
            if (part.startsWith(name + "=")) {
                return part;
            }
        }
        return null;
    }

    /**
     * Trims before encoding, so leading or trailing spaces of a saved value never become part of
     * the signed content.
     */
    private static String urlEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value.trim(), "UTF-8");
    }
}
