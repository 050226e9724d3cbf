/*
 * Static helpers for a SAML web application: cookies written as raw Set-Cookie headers, SAML IDs,
 * auto-submitting POST forms, enveloped XML signing and verification, and conversion between XML
 * objects, strings, SOAP envelopes and JDOM. The SAML methods use OpenSAML's global Configuration
 * factories, so they only work once the library has been bootstrapped. The only shared state is a
 * SecureRandom and a parser pool, both reused across calls.
 */
package kr.co.jallalor.swift.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.input.DOMBuilder;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.impl.SAMLObjectContentReference;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.signature.ContentReference;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @desc    : 쿠키, SAML 메시지 서명/검증, 직렬화 등 공통 유틸리티
 *            (SAML 관련 메소드는 SamlBootstrap.bootstrap() 이후에 사용)
 */
public final class BaseUtil {

    private static final Logger LOG = LoggerFactory.getLogger(BaseUtil.class);

    /**
     * One generator for all IDs; SecureRandom is thread-safe.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Maps a 4-bit value to its lowercase hex digit.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** DOCTYPE 을 허용하지 않는 OpenSAML 파서 (thread-safe) */
    private static final BasicParserPool PARSER_POOL = new BasicParserPool();

    private BaseUtil() {
    }

    // ------------------------------------------------------------------ cookie

    /**
     * @desc : 요청의 쿠키 값, 없으면 null
     */
    public static String getCookie(HttpServletRequest request, String name) {
        // getCookies returns null, not an empty array, when the request carries no cookies.
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        // The first cookie with the name wins when several share it.
        for (Cookie cookie : cookies) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * @desc : 세션 쿠키 (Path=/, HttpOnly; https 요청이면 Secure; SameSite=None) 설정
     */
    public static void setCookie(HttpServletRequest request, HttpServletResponse response,
            String name, String value) {
        setCookie(request, response, name, value, null);
    }

    /**
     * @desc : domain 을 지정한 세션 쿠키 설정 (domain 이 null 이거나 비어 있으면 host 쿠키)
     */
    public static void setCookie(HttpServletRequest request, HttpServletResponse response,
            String name, String value, String domain) {
        // Name and value are checked before anything is written, so an illegal character or a null
        // value throws IllegalArgumentException and no header is added.
        checkCookieToken(name);
        checkCookieToken(value);
        StringBuilder sb = new StringBuilder();
        // Path=/ makes the cookie visible to every path of the host, e.g. "sid=abc; Path=/;
        // HttpOnly; Secure; SameSite=None" over https.
        sb.append(name).append('=').append(value).append("; Path=/");
        // A blank domain counts as none; a given one is trimmed before it is both checked and
        // written.
        if (domain != null && domain.trim().length() > 0) {
            checkCookieToken(domain.trim());
            sb.append("; Domain=").append(domain.trim());
        }
        sb.append("; HttpOnly");
        // Browsers accept SameSite=None only together with Secure, so the pair is added only for
        // https requests.
        if (request.isSecure()) {
            // IdP 에서 POST 로 돌아오는 요청(cross-site)에도 쿠키가 실리도록
            sb.append("; Secure; SameSite=None");
        }
        // addHeader rather than setHeader, so several cookies can be set in one response.
        response.addHeader("Set-Cookie", sb.toString());
    }

    /**
     * @desc : 쿠키 삭제 (Path=/ 의 host 쿠키)
     */
    public static void removeCookie(HttpServletRequest request, HttpServletResponse response,
            String name) {
        checkCookieToken(name);
        StringBuilder sb = new StringBuilder();
        // Max-Age=0 and a past Expires both tell the browser to drop the cookie; it matches only a
        // cookie set with Path=/ and no Domain.
        sb.append(name).append("=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; HttpOnly");
        if (request.isSecure()) {
            sb.append("; Secure; SameSite=None");
        }
        response.addHeader("Set-Cookie", sb.toString());
    }

    /**
     * Rejects controls, space, DEL and anything non-ASCII, plus ';', ',', '"' and '\', which would
     * split the header into extra attributes; e.g. "a;b" throws.
     */
    private static void checkCookieToken(String s) {
        if (s == null) {
            throw new IllegalArgumentException("cookie token is null");
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= 0x20 || c >= 0x7f || c == ';' || c == ',' || c == '"' || c == '\\') {
                throw new IllegalArgumentException("illegal character in cookie token");
            }
        }
    }

    // ------------------------------------------------------------------ ids, html

    /**
     * @desc : SAML ID (xsd:ID, '_' + 128bit 난수의 hex)
     */
    public static String getUniqueID() {
        // 16 random bytes become 32 lowercase hex digits after '_'; the underscore is needed
        // because an xsd:ID cannot begin with a digit.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder("_");
        for (byte b : bytes) {
            // The masks remove sign extension: byte 0xA5 is -91, -91 >> 4 is -6, whose low four
            // bits are 0xA, and -91 & 0x0f is 5, giving "a5".
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * @desc : url 로 name=value (와 RelayState) 를 POST 하는 자동 전송 HTML 폼 응답
     */
    public static void sendHttpPostBinding(HttpServletResponse response, String url,
            String name, String value, String relayState) throws IOException {
        // The content type is set before getWriter so the writer encodes in UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        // Keeps a page holding a SAML message out of browser and proxy caches.
        response.setHeader("Cache-Control", "no-cache, no-store");
        response.setHeader("Pragma", "no-cache");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html>");
        out.println("<html><head><meta charset=\"UTF-8\"/><title>Swift SSO</title></head>");
        // The form posts itself when the page loads; the noscript button covers browsers without
        // JavaScript.
        out.println("<body onload=\"document.forms[0].submit()\">");
        out.println("<noscript><p>JavaScript is disabled. Press Continue.</p></noscript>");
        // Every inserted value is HTML-escaped, so a quote in a URL or value cannot close the
        // attribute.
        out.println("<form method=\"post\" action=\"" + escapeHtml(url) + "\">");
        out.println("<input type=\"hidden\" name=\"" + escapeHtml(name) + "\" value=\""
                + escapeHtml(value) + "\"/>");
        // The RelayState field is omitted when null; an empty string still yields an empty field.
        if (relayState != null) {
            out.println("<input type=\"hidden\" name=\"RelayState\" value=\""
                    + escapeHtml(relayState) + "\"/>");
        }
        out.println("<noscript><input type=\"submit\" value=\"Continue\"/></noscript>");
        out.println("</form></body></html>");
        out.flush();
    }

    /**
     * Null becomes an empty string; the five escapes cover both element text and quoted
     * attributes, e.g. a"b becomes a&quot;b.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ XML signature

    /**
     * @desc : SAML 메시지에 enveloped XML 서명 (RSA-SHA256, exclusive c14n) 을 넣는다.
     *         Reference URI 는 "#" + 메시지 ID (= id) 이다. 서명 후 메시지의 DOM 이 만들어져 있다.
     */
    public static void signSAMLObject(SignableSAMLObject samlObject, String id,
            RSAPublicKey publicKey, RSAPrivateKey privateKey)
            throws MarshallingException, SignatureException {
        // A mismatch is only logged: the Reference still points at the message's own ID, not at
        // id.
        if (id != null && !id.equals(samlObject.getSignatureReferenceID())) {
            LOG.warn("Signing {}: message ID {} differs from the given ID {}",
                    samlObject.getElementQName().getLocalPart(),
                    samlObject.getSignatureReferenceID(), id);
        }
        // The private key signs; the public key is what goes into KeyInfo.
        Credential credential = SecurityHelper.getSimpleCredential(publicKey, privateKey);

        Signature signature = (Signature) Configuration.getBuilderFactory()
                .getBuilder(Signature.DEFAULT_ELEMENT_NAME)
                .buildObject(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);

        KeyInfo keyInfo = (KeyInfo) Configuration.getBuilderFactory()
                .getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME)
                .buildObject(KeyInfo.DEFAULT_ELEMENT_NAME);
        // Embeds the public key so the receiver can see which key made the signature.
        KeyInfoHelper.addPublicKey(keyInfo, publicKey);
        signature.setKeyInfo(keyInfo);

        // setSignature 가 SAMLObjectContentReference (#ID, enveloped + exc-c14n) 를 추가한다
        samlObject.setSignature(signature);
        // Sets each SAML content reference's digest to SHA-256 to go with the RSA-SHA256 signature
        // method; other reference types are left as they are.
        for (ContentReference reference : signature.getContentReferences()) {
            if (reference instanceof SAMLObjectContentReference) {
                ((SAMLObjectContentReference) reference)
                        .setDigestAlgorithm(SignatureConstants.ALGO_ID_DIGEST_SHA256);
            }
        }

        // Marshalling must come before signObject: it builds the DOM with an empty Signature
        // element, which signObject then fills in.
        Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(samlObject);
        marshaller.marshall(samlObject);
        Signer.signObject(signature);
    }

    /**
     * @desc : SAML 메시지의 enveloped 서명을 publicKey 로 검증한다.
     *         서명이 없거나, SAML 서명 프로파일에 맞지 않거나, 검증에 실패하면 false.
     */
    public static boolean verifySAMLObject(SignableSAMLObject samlObject, RSAPublicKey publicKey) {
        // A message with no signature, or a missing key, is reported as not verified rather than
        // as an error.
        Signature signature = samlObject.getSignature();
        if (signature == null || publicKey == null) {
            LOG.debug("No signature or no key: not verified");
            return false;
        }
        try {
            // Validation works on the DOM, so an object built in memory is marshalled first.
            if (samlObject.getDOM() == null) {
                Configuration.getMarshallerFactory().getMarshaller(samlObject).marshall(samlObject);
            }
            // a parsed DOM marshalled again (taken out of its SOAP document) loses its ID registration
            Element dom = samlObject.getDOM();
            // Registering ID as an ID attribute lets the "#ID" Reference resolve during
            // validation; without it the lookup of the referenced element fails.
            if (dom.hasAttributeNS(null, "ID")) {
                dom.setIdAttributeNS(null, "ID", true);
            }
            // The profile check runs first: it requires one enveloped reference to the message's
            // own ID with permitted transforms, so a signature over some other element is refused.
            new SAMLSignatureProfileValidator().validate(signature);
            // Checks digest and signature value with the given public key only; the KeyInfo inside
            // the message is not used to pick the key.
            new SignatureValidator(SecurityHelper.getSimpleCredential(publicKey, null))
                    .validate(signature);
            return true;
        } catch (ValidationException e) {
            LOG.info("SAML signature not valid: {}", e.getMessage());
            return false;
        } catch (MarshallingException e) {
            LOG.info("SAML message could not be marshalled: {}", e.getMessage());
            return false;
        }
    }

    // ------------------------------------------------------------------ XML <-> string

    /**
     * @desc : XMLObject 를 XML 문자열로 (DOM 이 없으면 먼저 marshall)
     */
    public static String stringFromXMLObject(XMLObject xmlObject) throws MarshallingException {
        // An existing DOM is reused as is, so a signed object keeps the exact form that was
        // signed.
        Element element = xmlObject.getDOM();
        if (element == null) {
            Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(xmlObject);
            // getMarshaller returns null for an element type with no registered marshaller.
            if (marshaller == null) {
                throw new MarshallingException("No marshaller for " + xmlObject.getElementQName());
            }
            element = marshaller.marshall(xmlObject);
        }
        return XMLHelper.nodeToString(element);
    }

    /**
     * @desc : SOAP 메시지 문자열에서 Body 의 SAML 메시지를 꺼낸다.
     *         ArtifactResponse 이면 그 안에 실린 메시지를 돌려준다 (없으면 ArtifactResponse 자체).
     *         SOAP Envelope 가 아닌 문서이면 문서 요소를 그대로 돌려준다.
     */
    public static XMLObject getXMLObjectFromSOAP(String soapMessage)
            throws XMLParserException, UnmarshallingException {
        // Parsed from the string's UTF-8 bytes with the shared pool.
        Document document = PARSER_POOL.parse(
                new ByteArrayInputStream(soapMessage.getBytes(StandardCharsets.UTF_8)));
        Element root = document.getDocumentElement();
        Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(root);
        if (unmarshaller == null) {
            throw new UnmarshallingException("No unmarshaller for element " + root.getNodeName());
        }
        XMLObject xmlObject = unmarshaller.unmarshall(root);

        // Only the first child of Body is taken, e.g. a Body holding an ArtifactResponse gives
        // that ArtifactResponse.
        if (xmlObject instanceof Envelope) {
            Body body = ((Envelope) xmlObject).getBody();
            List<XMLObject> contents = body == null ? null : body.getUnknownXMLObjects();
            if (contents == null || contents.isEmpty()) {
                throw new UnmarshallingException("SOAP Body holds no message");
            }
            xmlObject = contents.get(0);
        }
        // The carried message keeps its DOM as an element inside the parsed SOAP document.
        if (xmlObject instanceof ArtifactResponse && ((ArtifactResponse) xmlObject).getMessage() != null) {
            xmlObject = ((ArtifactResponse) xmlObject).getMessage();
        }
        return xmlObject;
    }

    /**
     * @desc : W3C DOM Element 를 JDOM Element 로 변환
     */
    public static org.jdom.Element toJdom(Element element) {
        return new DOMBuilder().build(element);
    }
}
