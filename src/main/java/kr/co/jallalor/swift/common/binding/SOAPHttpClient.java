package kr.co.jallalor.swift.common.binding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    : SOAP 1.1 메시지를 HTTP POST 로 보내고 응답 본문을 받는다 (SAML SOAP binding, back channel)
 */
public class SOAPHttpClient {

    private static final Logger LOG = LoggerFactory.getLogger(SOAPHttpClient.class);

    private static final String SOAP_ACTION = "http://www.oasis-open.org/committees/security";

    /**
     * @param soapMessage the SOAP envelope
     * @param url the peer's endpoint
     * @param timeout connect and read timeout in milliseconds
     * @return the reply body (a SOAP envelope)
     * @throws IOException when the peer cannot be reached or answers other than HTTP 200
     */
    public String sendSOAPMessage(String soapMessage, String url, int timeout) throws IOException {
        LOG.debug("Sending SOAP message to " + url);
        byte[] body = soapMessage.getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            connection.setRequestProperty("SOAPAction", SOAP_ACTION);
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            String reply = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("SOAP request to " + url + " answered HTTP " + status + ": " + reply);
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
