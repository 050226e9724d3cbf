// Stand-in for the Swift IDP (the maker's identity provider, which cannot be had): the SAML 2.0 tools it
// works with, on OpenSAML 2 and the JDK only: keys, message building, XML and binding signatures, SOAP.
package idpstub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

final class Saml {

    /** What the stand-in refuses, with the reason shown to the caller. */
    static final class Refused extends Exception {
        Refused(String reason) {
            super(reason);
        }
    }

    static final SecureRandom RANDOM = new SecureRandom();
    private static final BasicParserPool POOL = new BasicParserPool();

    private Saml() {
    }

    static synchronized void bootstrap() throws Exception {
        if (Configuration.getBuilderFactory().getBuilder(Response.DEFAULT_ELEMENT_NAME) == null) {
            DefaultBootstrap.bootstrap();
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    static String newId() {
        return "_" + hex(random(16));
    }

    static byte[] random(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static byte[] sha1(String text) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    static Issuer issuer(String value) {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(value);
        return issuer;
    }

    static <T extends RequestAbstractType> T request(QName name, String issuer, String destination) {
        T request = build(name);
        request.setID(newId());
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime());
        request.setIssuer(issuer(issuer));
        request.setDestination(destination);
        return request;
    }

    static <T extends StatusResponseType> T response(QName name, String issuer, String inResponseTo, String status,
            String destination) {
        T response = build(name);
        response.setID(newId());
        response.setVersion(SAMLVersion.VERSION_20);
        response.setIssueInstant(new DateTime());
        response.setIssuer(issuer(issuer));
        response.setInResponseTo(inResponseTo);
        response.setDestination(destination);
        StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(status);
        Status st = build(Status.DEFAULT_ELEMENT_NAME);
        st.setStatusCode(code);
        response.setStatus(st);
        return response;
    }

    static String statusOf(SAMLObject message) {
        StatusResponseType response = (StatusResponseType) message;
        return response.getStatus() == null || response.getStatus().getStatusCode() == null ? null
                : response.getStatus().getStatusCode().getValue();
    }

    // ---------------------------------------------------------------- keys (PEM files)

    private static byte[] pem(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]+-----", ""));
    }

    static PrivateKey privateKey(File file) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem(file)));
    }

    static X509Certificate certificate(File file) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
    }

    /** An X.509 certificate file, or Swift's own PEM of a bare PUBLIC KEY. */
    static PublicKey publicKey(File file) throws Exception {
        if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).contains("CERTIFICATE")) {
            return certificate(file).getPublicKey();
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pem(file)));
    }

    // ---------------------------------------------------------------- XML

    static XMLObject unmarshall(Element element) throws Exception {
        return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }

    static XMLObject parse(InputStream in) throws Exception {
        return unmarshall(POOL.parse(in).getDocumentElement());
    }

    static XMLObject parse(String xml) throws Exception {
        return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static Element marshall(XMLObject object) throws Exception {
        return object.getDOM() != null ? object.getDOM()
                : Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
    }

    static String toXml(XMLObject object) throws Exception {
        return XMLHelper.nodeToString(marshall(object));
    }

    /** Enveloped XML signature (RSA-SHA256, exclusive c14n), reference to the message's ID. */
    static void signXml(SignableSAMLObject object, Credential credential) throws Exception {
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        object.setSignature(signature);
        Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
        Signer.signObject(signature);
    }

    static void verifyXml(SignableSAMLObject object, PublicKey key) throws Refused {
        if (object.getSignature() == null) {
            throw new Refused("unsigned " + object.getElementQName().getLocalPart());
        }
        try {
            new SAMLSignatureProfileValidator().validate(object.getSignature());
            new SignatureValidator(SecurityHelper.getSimpleCredential(key, null)).validate(object.getSignature());
        } catch (Exception e) {
            throw new Refused("XML signature of " + object.getElementQName().getLocalPart() + " fails: " + e);
        }
    }

    // ---------------------------------------------------------------- binding signatures

    /** HTTP-Redirect: the signature over the raw query "SAMLRequest|SAMLResponse=..&RelayState=..&SigAlg=..". */
    static void verifyRedirect(HttpServletRequest request, PublicKey key) throws Exception {
        String message = null, relayState = null, sigAlg = null;
        for (String part : String.valueOf(request.getQueryString()).split("&")) {
            if (part.startsWith("SAMLRequest=") || part.startsWith("SAMLResponse=")) {
                message = part;
            } else if (part.startsWith("RelayState=")) {
                relayState = part;
            } else if (part.startsWith("SigAlg=")) {
                sigAlg = part;
            }
        }
        if (message == null || sigAlg == null) {
            throw new Refused("redirect message without SigAlg");
        }
        String signed = message + (relayState == null ? "" : "&" + relayState) + "&" + sigAlg;
        verify(signed, request.getParameter("Signature"), URLDecoder.decode(sigAlg.substring(7), "UTF-8"), key);
    }

    /** HTTP-POST-SimpleSign: the signature over "SAMLRequest|SAMLResponse=<the XML>&RelayState=..&SigAlg=..". */
    static void verifySimpleSign(HttpServletRequest request, PublicKey key) throws Exception {
        String name = request.getParameter("SAMLRequest") != null ? "SAMLRequest" : "SAMLResponse";
        String xml = new String(Base64.getMimeDecoder().decode(request.getParameter(name)), StandardCharsets.UTF_8);
        String relayState = request.getParameter("RelayState");
        String sigAlg = request.getParameter("SigAlg");
        String signed = name + "=" + xml + (relayState == null ? "" : "&RelayState=" + relayState) + "&SigAlg=" + sigAlg;
        verify(signed, request.getParameter("Signature"), sigAlg, key);
    }

    private static void verify(String signed, String signature, String sigAlg, PublicKey key) throws Exception {
        String algorithm = sigAlg == null ? null : SecurityHelper.getAlgorithmIDFromURI(sigAlg);
        if (algorithm == null || signature == null) {
            throw new Refused("no binding signature or unknown SigAlg " + sigAlg);
        }
        java.security.Signature verifier = java.security.Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(signed.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getMimeDecoder().decode(signature))) {
            throw new Refused("binding signature does not verify");
        }
    }

    // ---------------------------------------------------------------- SOAP 1.1

    static Envelope envelope(XMLObject message) {
        Body body = build(Body.DEFAULT_ELEMENT_NAME);
        body.getUnknownXMLObjects().add(message);
        Envelope envelope = build(Envelope.DEFAULT_ELEMENT_NAME);
        envelope.setBody(body);
        return envelope;
    }

    static XMLObject soapBody(InputStream in) throws Exception {
        XMLObject root = parse(in);
        if (!(root instanceof Envelope) || ((Envelope) root).getBody().getUnknownXMLObjects().isEmpty()) {
            throw new Refused("not a SOAP envelope with a message");
        }
        return ((Envelope) root).getBody().getUnknownXMLObjects().get(0);
    }

    /** POSTs the message in a SOAP envelope and returns the message of the reply's Body. */
    static XMLObject soapCall(String url, XMLObject message) throws Exception {
        byte[] body = toXml(envelope(message)).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        connection.setRequestProperty("SOAPAction", "http://www.oasis-open.org/committees/security");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int status = connection.getResponseCode();
        if (status != 200) {
            throw new Refused("SOAP peer " + url + " answered HTTP " + status + " " + connection.getHeaderField("Location"));
        }
        try (InputStream in = connection.getInputStream()) {
            return soapBody(in);
        }
    }
}
