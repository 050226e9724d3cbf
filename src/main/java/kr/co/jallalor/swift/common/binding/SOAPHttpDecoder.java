/*
 * Turns an inbound SAML SOAP-binding HTTP request into a BasicSAMLMessageContext. messageDecode
 * checks the method, parses the body with a shared parser pool and unmarshals it into a SOAP 1.1
 * Envelope. It then takes the first Body child as the SAML message and copies its ID and Issuer
 * into the context. Every failure along the way surfaces as MessageDecodingException.
 * Unmarshallers come from OpenSAML's global Configuration, which has to hold them before the first
 * call.
 */
package kr.co.jallalor.swift.common.binding;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * @desc    : HTTP POST 로 받은 SOAP 1.1 메시지에서 SAML 메시지를 꺼낸다 (SAML SOAP binding, back channel)
 */
public class SOAPHttpDecoder {

    private static final Logger LOG = LoggerFactory.getLogger(SOAPHttpDecoder.class);

    /**
     * Static, so requests on every thread parse through this one pool.
     */
    private static final BasicParserPool PARSER_POOL = new BasicParserPool();

    /**
     * Reads the request body as a SOAP envelope; the first element of its Body is the inbound SAML message.
     *
     * @return a context holding the envelope (inbound message), the SAML message, its ID and its Issuer
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public BasicSAMLMessageContext messageDecode(HttpServletRequest request) throws MessageDecodingException {
        // Checked before the body is read, so a GET or any other method is refused whatever it
        // carries.
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            throw new MessageDecodingException("A SOAP message must come by HTTP POST, not " + request.getMethod());
        }

        Envelope envelope;
        try {
            // Only the document element is kept, because its name decides which unmarshaller
            // applies.
            Element root = PARSER_POOL.parse(request.getInputStream()).getDocumentElement();
            Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(root);
            // Null means the factory has no unmarshaller registered for the root element's name.
            if (unmarshaller == null) {
                throw new MessageDecodingException("No unmarshaller for " + root.getLocalName());
            }
            XMLObject xmlObject = unmarshaller.unmarshall(root);
            // Any other known XMLObject is refused here, such as a bare SAML message posted
            // without an envelope.
            if (!(xmlObject instanceof Envelope)) {
                throw new MessageDecodingException("The request body is not a SOAP 1.1 Envelope");
            }
            envelope = (Envelope) xmlObject;
        } catch (IOException e) {
            throw new MessageDecodingException("Unable to read the SOAP request", e);
        } catch (XMLParserException e) {
            throw new MessageDecodingException("Unable to parse the SOAP request", e);
        } catch (UnmarshallingException e) {
            throw new MessageDecodingException("Unable to unmarshall the SOAP request", e);
        }

        // A missing Body and an empty Body end in the same error below. Only the first child
        // counts, and any further children are ignored.
        List<XMLObject> bodyContent = envelope.getBody() == null ? null : envelope.getBody().getUnknownXMLObjects();
        if (bodyContent == null || bodyContent.isEmpty() || !(bodyContent.get(0) instanceof SAMLObject)) {
            throw new MessageDecodingException("The SOAP Body holds no SAML message");
        }
        SAMLObject samlMessage = (SAMLObject) bodyContent.get(0);

        // The envelope becomes the inbound message and the SAML element the inbound SAML message,
        // so callers can reach both.
        BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
        messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));
        messageContext.setInboundMessage(envelope);
        messageContext.setInboundSAMLMessage(samlMessage);

        // Only requests and status responses yield an ID and an Issuer. Any other SAMLObject
        // leaves both unset in the context.
        Issuer issuer = null;
        if (samlMessage instanceof RequestAbstractType) {
            messageContext.setInboundSAMLMessageId(((RequestAbstractType) samlMessage).getID());
            issuer = ((RequestAbstractType) samlMessage).getIssuer();
        } else if (samlMessage instanceof StatusResponseType) {
            messageContext.setInboundSAMLMessageId(((StatusResponseType) samlMessage).getID());
            issuer = ((StatusResponseType) samlMessage).getIssuer();
        }
        if (issuer != null) {
            messageContext.setInboundMessageIssuer(issuer.getValue());
        }
        // The issuer shows as null in this line when none was found.
        LOG.debug("Decoded SOAP message " + samlMessage.getElementQName().getLocalPart() + " from "
                + messageContext.getInboundMessageIssuer());
        return messageContext;
    }
}
