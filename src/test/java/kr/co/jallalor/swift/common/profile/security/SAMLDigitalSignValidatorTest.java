/*
 * Checks SAMLDigitalSignValidator on signed query strings and on SimpleSign POST forms. A logout
 * request is encoded by HTTPRedirectDeflateEncoderEx with the "Initech" provider name. A logout
 * response is encoded by OpenSAML's HTTPPostSimpleSignEncoder. Both write into a response proxy
 * that records what is sent. The recorded query or form is then replayed through a request proxy
 * to the validator, which holds the matching public key. Each case also changes one signed value
 * and expects the check to fail. One key pair is made for all tests.
 */
package kr.co.jallalor.swift.common.profile.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.jallalor.swift.common.profile.SAMLLogoutRequestManager;
import kr.co.jallalor.swift.common.profile.SAMLLogoutResponseManager;

import org.apache.velocity.app.VelocityEngine;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.encoding.HTTPPostSimpleSignEncoder;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.security.SecurityHelper;

import com.initech.provider.crypto.InitechProvider;

public class SAMLDigitalSignValidatorTest {

    /**
     * The relay state holds '&' and '=' on purpose. This shows it survives URL and HTML encoding
     * and is still covered by the signature.
     */
    private static final String RELAY_STATE = "sp/index.jsp?a=1&b=2";

    private static KeyPair keys;

    @BeforeClass
    public static void setUp() throws Exception {
        DefaultBootstrap.bootstrap();
        // Registers the Initech JCA provider before any signing, because both the redirect
        // encoding and the checks below ask for "Initech".
        InitechProvider.addAsProvider();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA. The same pair signs and verifies in every test.
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    @Test
    public void redirectQuerySignedWithInitechIsVerified() throws Exception {
        Map<String, Object> sent = new HashMap<String, Object>();
        // The encoder calls sendRedirect on the recording response, so the full signed URL is
        // stored under the "sendRedirect" key.
        new HTTPRedirectDeflateEncoderEx().encode(context(sent,
                SAMLLogoutRequestManager.getInstance().createLogoutRequest("sp", null, null, "user", 60000)),
                "Initech");
        // Only the part after the first '?' is kept, as a browser would send it back; the limit of
        // 2 leaves any later '?' inside the query.
        String query = ((String) sent.get("sendRedirect")).split("\\?", 2)[1];
        SAMLDigitalSignValidator validator = new SAMLDigitalSignValidator((RSAPublicKey) keys.getPublic());

        HttpServletRequest request = request("GET", query, null);
        assertEquals(RELAY_STATE, request.getParameter("RelayState"));
        // SigAlg shows the redirect signature was made with RSA-SHA1.
        assertEquals("http://www.w3.org/2000/09/xmldsig#rsa-sha1", request.getParameter("SigAlg"));
        // The validator has two entry points. One reads the parameters from the request itself.
        // The other is handed the message, a null third value, the relay state, the signature and
        // the algorithm separately.
        assertTrue(validator.signValidate(request, "Initech"));
        assertTrue(validator.signValidate(request, request.getParameter("SAMLRequest"), null,
                request.getParameter("RelayState"), request.getParameter("Signature"),
                request.getParameter("SigAlg"), "Initech"));

        // Changing "a=1" to "a=2" inside the encoded relay state must break the signature. Handing
        // a different relay state to the explicit form must break it too.
        assertFalse(validator.signValidate(request("GET", query.replace("a%3D1", "a%3D2"), null), "Initech"));
        assertFalse(validator.signValidate(request, request.getParameter("SAMLRequest"), null, "other",
                request.getParameter("Signature"), request.getParameter("SigAlg"), "Initech"));
    }

    @Test
    public void simpleSignPostIsVerified() throws Exception {
        Map<String, Object> sent = new HashMap<String, Object>();
        VelocityEngine velocityEngine = new VelocityEngine();
        velocityEngine.setProperty("resource.loader", "classpath");
        velocityEngine.setProperty("classpath.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocityEngine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        velocityEngine.init();
        // The SimpleSign encoder renders the Velocity template into the recorded body. The engine
        // above loads templates from the classpath and discards its own logging.
        new HTTPPostSimpleSignEncoder(velocityEngine, "/saml2-post-simplesign-binding.vm").encode(context(sent,
                SAMLLogoutResponseManager.getInstance().createLogoutResponse("sp", null,
                        "urn:oasis:names:tc:SAML:2.0:status:Success")));

        Map<String, String> form = new HashMap<String, String>();
        // Collects each input's name and value from the rendered form. The values are HTML-escaped
        // there, so they are unescaped as a browser would before posting.
        Matcher input = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(sent.get("body").toString());
        while (input.find()) {
            form.put(input.group(1), htmlUnescape(input.group(2)));
        }
        // The action URL is written with hex character entities, so the assertion matches that
        // encoded form rather than the plain URL.
        assertTrue(sent.get("body").toString().contains("action=\"https&#x3a;&#x2f;&#x2f;peer.example.org&#x2f;slo\""));
        assertEquals(RELAY_STATE, form.get("RelayState"));
        SAMLDigitalSignValidator validator = new SAMLDigitalSignValidator((RSAPublicKey) keys.getPublic());

        // For POST the validator reads the form fields. Changing RelayState afterwards must make
        // verification fail.
        assertTrue(validator.signValidate(request("POST", null, form)));

        form.put("RelayState", "sp/other.jsp");
        assertFalse(validator.signValidate(request("POST", null, form)));
    }

    /**
     * Builds the outbound context the encoders need: a response adapter, the message, the peer
     * endpoint, the relay state and the signing credential. Any concrete Endpoint type would do,
     * and only its location is set.
     */
    private static BasicSAMLMessageContext<SAMLObject, SAMLObject, SAMLObject> context(final Map<String, Object> sent,
            SAMLObject message) {
        Endpoint endpoint = (Endpoint) Configuration.getBuilderFactory()
                .getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME)
                .buildObject(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
        endpoint.setLocation("https://peer.example.org/slo");

        // Every byte written to the response's output stream collects here under "body", which the
        // POST test parses as the rendered form.
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        sent.put("body", body);
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(javax.servlet.WriteListener listener) {
            }
        };
        // The proxy stands for HttpServletResponse. getOutputStream returns the capturing stream,
        // and each one-argument call is recorded by method name, for example sendRedirect. All
        // other calls return null.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                SAMLDigitalSignValidatorTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("getOutputStream")) {
                        return out;
                    }
                    if (args != null && args.length == 1) {
                        sent.put(method.getName(), args[0]);
                    }
                    return null;
                });

        BasicSAMLMessageContext<SAMLObject, SAMLObject, SAMLObject> context =
                new BasicSAMLMessageContext<SAMLObject, SAMLObject, SAMLObject>();
        // The second argument is the adapter's secure-transport flag.
        context.setOutboundMessageTransport(new HttpServletResponseAdapter(response, true));
        context.setOutboundSAMLMessage(message);
        context.setPeerEntityEndpoint(endpoint);
        context.setRelayState(RELAY_STATE);
        context.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(keys.getPublic(),
                keys.getPrivate()));
        return context;
    }

    /** GET: raw query string; POST: form parameters. */
    private static HttpServletRequest request(final String method, final String query,
            final Map<String, String> form) {
        return (HttpServletRequest) Proxy.newProxyInstance(SAMLDigitalSignValidatorTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
                    if (m.getName().equals("getMethod")) {
                        return method;
                    }
                    if (m.getName().equals("getQueryString")) {
                        return query;
                    }
                    // For POST, getParameter reads the given map. For GET it scans the raw query
                    // and URL-decodes the value of the first matching parameter, giving null when
                    // none matches. getMethod and getQueryString return what was passed in.
                    if (m.getName().equals("getParameter")) {
                        if (form != null) {
                            return form.get(args[0]);
                        }
                        // Appending "=" to the name keeps a parameter from matching a longer name
                        // that merely starts with it.
                        for (String part : query.split("&")) {
                            if (part.startsWith(args[0] + "=")) {
                                return URLDecoder.decode(part.substring(part.indexOf('=') + 1), "UTF-8");
                            }
                        }
                    }
                    return null;
                });
    }

    /** What a browser submits for an ESAPI-encoded value (&#xHH;, &amp;). */
    private static String htmlUnescape(String value) {
        // Replaces each &#xHH; with the character of that hex code and each &amp; with '&',
        // leaving other text unchanged. For example, "&#x41;" becomes "A". quoteReplacement stops
        // a decoded '$' or '\' from being read as a group reference.
        StringBuffer result = new StringBuffer();
        Matcher entity = Pattern.compile("&#x([0-9a-fA-F]+);|&amp;").matcher(value);
        while (entity.find()) {
            entity.appendReplacement(result, Matcher.quoteReplacement(entity.group(1) == null ? "&"
                    : String.valueOf((char) Integer.parseInt(entity.group(1), 16))));
        }
        return entity.appendTail(result).toString();
    }
}
