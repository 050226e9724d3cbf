/*
 * Sends one SAML message as a SOAP 1.1 HTTP response. The constructor keeps the message, and
 * messageEncode wraps it through SOAPEnvelopeManager, marshals the envelope to DOM, serializes it
 * and writes it with no-cache headers.
 */
package kr.co.jallalor.swift.common.binding;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import kr.co.jallalor.swift.common.profile.SOAPEnvelopeManager;

import org.opensaml.common.SAMLObject;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * @desc    : SAML 메시지를 SOAP 1.1 Envelope 에 담아 HTTP 응답으로 보낸다 (SAML SOAP binding, back channel)
 */
public class SOAPHttpEncoder {

    private final SAMLObject message;

    public SOAPHttpEncoder(SAMLObject message) {
        this.message = message;
    }

    /** Writes the envelope as the response body (text/xml, UTF-8, not cached). */
    public void messageEncode(HttpServletResponse response) throws MarshallingException, IOException {
        Envelope envelope = SOAPEnvelopeManager.getInstance().createSOAPMessage(message);
        Element dom = Configuration.getMarshallerFactory().getMarshaller(envelope).marshall(envelope);
        // The length is counted in UTF-8 bytes rather than characters, so Content-Length still
        // matches a body holding multi-byte text.
        byte[] body = XMLHelper.nodeToString(dom).getBytes(StandardCharsets.UTF_8);

        // Headers are set before getOutputStream, because writing may commit the response.
        response.setHeader("Cache-control", "no-cache, no-store");
        response.setHeader("Pragma", "no-cache");
        response.setContentType("text/xml; charset=UTF-8");
        response.setContentLength(body.length);
        OutputStream out = response.getOutputStream();
        out.write(body);
        // The stream is flushed but left open for the container.
        out.flush();
    }
}
