/*
 * Decides whether an admin request document is signed over its whole content. Validate parses the
 * bytes with DOCTYPE refused and marks ID-like attributes so fragment references resolve. It then
 * verifies the first ds:Signature with the key that the signature's own KeyInfo supplies, and
 * requires a reference covering the document root. It returns true only when both checks pass.
 * Parse and signature-format problems surface as exceptions rather than as false.
 */
package kr.co.jallalor.swift.common.profile.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @desc    : Admin 요청 XML 의 enveloped ds:Signature 검증 (JSR-105), KeyInfo 가 담은 키(KeyValue, X509Data)로 검증한다.
 */
public final class AdminDigitalSignValidator {

    private static final Logger LOG = LoggerFactory.getLogger(AdminDigitalSignValidator.class);

    private AdminDigitalSignValidator() {
    }

    /**
     * @param xml the admin request document
     * @return true when it holds a ds:Signature that verifies (signature value and every reference)
     *         and whose references cover the whole request (URI "" or the root element's ID)
     */
    public static boolean Validate(byte[] xml) throws IOException, SAXException, ParserConfigurationException,
            MarshalException, XMLSignatureException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Any DOCTYPE makes parsing throw, so entity declarations and external DTDs in the request
        // are never processed.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        // This must run before validation, because references such as URI="#abc" are resolved with
        // getElementById, which only finds attributes flagged as IDs.
        markIdAttributes(document.getDocumentElement());

        // The search runs by namespace over the whole document. Only the first match in document
        // order is verified, and any further signatures are ignored.
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() == 0) {
            LOG.warn("Admin request carries no ds:Signature");
            return false;
        }

        DOMValidateContext context = new DOMValidateContext(new KeyInfoKeySelector(), signatures.item(0));
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        // validate checks the SignatureValue and every Reference digest. It returns false on a
        // mismatch and throws on structural or key-selection problems.
        boolean valid = signature.validate(context);
        if (!valid) {
            // This extra call re-runs only the value check, so the log tells a bad signature value
            // apart from a bad reference digest.
            LOG.warn("Admin request signature does not verify (signature value valid: "
                    + signature.getSignatureValue().validate(context) + ")");
        }
        // 일부 요소만 덮는 서명이면 나머지는 바뀌어도 검증되므로, 요청 전체를 덮는 참조가 있어야 한다
        boolean coversRequest = false;
        // One qualifying reference is enough. URI "" means the whole document, and URI "#req1"
        // qualifies only when the root element carries ID req1. A reference pointing at a child
        // element never qualifies.
        for (Object reference : signature.getSignedInfo().getReferences()) {
            String uri = ((Reference) reference).getURI();
            coversRequest |= "".equals(uri) || (uri != null && uri.startsWith("#")
                    && document.getElementById(uri.substring(1)) == document.getDocumentElement());
        }
        if (!coversRequest) {
            LOG.warn("Admin request signature does not cover the whole request");
        }
        return valid && coversRequest;
    }

    /** Lets same-document references (URI="#...") find elements by their ID / Id / id attribute. */
    private static void markIdAttributes(Element element) {
        // Walks the element tree recursively. The local name is compared, so a prefixed x:ID also
        // counts, and the node name covers attributes that have no local name.
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getLocalName() != null ? attributes.item(i).getLocalName()
                    : attributes.item(i).getNodeName();
            if ("ID".equals(name) || "Id".equals(name) || "id".equals(name)) {
                element.setIdAttributeNode((org.w3c.dom.Attr) attributes.item(i), true);
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                markIdAttributes((Element) child);
            }
        }
    }

    /** Takes the verification key from the signature's own KeyInfo: a KeyValue or an X509Certificate. */
    private static final class KeyInfoKeySelector extends KeySelector {

        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {

            // Without KeyInfo there is no key, so key selection fails and signature.validate
            // throws.
            if (keyInfo == null) {
                throw new KeySelectorException("The signature has no KeyInfo");
            }
            // KeyInfo entries are tried in order, and the first usable key wins: a KeyValue, or
            // the first certificate inside an X509Data. Other entries are skipped, and the purpose
            // and algorithm arguments are not consulted.
            for (Object info : keyInfo.getContent()) {
                try {
                    if (info instanceof KeyValue) {
                        return result(((KeyValue) info).getPublicKey());
                    }
                } catch (KeyException e) {
                    throw new KeySelectorException(e);
                }
                if (info instanceof X509Data) {
                    for (Object data : (List<?>) ((X509Data) info).getContent()) {
                        if (data instanceof X509Certificate) {
                            return result(((X509Certificate) data).getPublicKey());
                        }
                    }
                }
            }
            // No entry yielded a key, and this exception propagates out of validate.
            throw new KeySelectorException("No KeyValue or X509Certificate in KeyInfo");
        }

        private static KeySelectorResult result(final PublicKey key) {
            return new KeySelectorResult() {
                public Key getKey() {
                    return key;
                }
            };
        }
    }
}
