/*
 * Wraps an XMLObject as the single child of a new SOAP 1.1 Body inside a new Envelope.
 * SOAPHttpEncoder sends this shape, and SOAPHttpDecoder reads it back by taking the Body's first
 * child.
 */
package kr.co.jallalor.swift.common.profile;

import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.XMLObject;

/**
 * @desc    : SOAP 1.1 Envelope 생성 (Body 에 메시지를 담는다)
 */
public final class SOAPEnvelopeManager {

    private static final SOAPEnvelopeManager INSTANCE = new SOAPEnvelopeManager();

    private SOAPEnvelopeManager() {
    }

    public static SOAPEnvelopeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Each call builds a new Body and a new Envelope around the given message.
     */
    public Envelope createSOAPMessage(XMLObject message) {
        Body body = SAMLMessageSupport.build(Body.DEFAULT_ELEMENT_NAME);
        body.getUnknownXMLObjects().add(message);
        Envelope envelope = SAMLMessageSupport.build(Envelope.DEFAULT_ELEMENT_NAME);
        envelope.setBody(body);
        return envelope;
    }
}
