// Stand-in for the Swift IDP (the maker's identity provider, which cannot be had). It plays each SwiftIDP
// entry of sp_config.xml (entityID, key, binding) at that entry's URL under the SP's webapp: it decodes the
// SP's messages in every binding, verifies the SP's signatures with the SP's public key and refuses what
// fails, and answers only with what it computed from them and its user file stubs/idp/users.properties.
// At each entry URL: singleSignOn, login, artifactResolve, singleLogOutResponse, sessionLogOut,
// attributeQuery, nameIdentifierManagementService, redirectSLO, health, metadata (signed);
// IdP-initiated: start?action=logoutSoap|logoutRedirect|nameIdInsert|nameIdUpdate|nameIdTerminate
// &user=U[&binding=artifact|redirect|post][&RelayState=R], start?action=setAttribute&user=U&attr=A&value=V;
// test hooks: testhook?fault=tamper|issuer|expired (the entry's next message), testhook?fault=replay,
// testhook?fault=metadata (the entry's next metadata request answers 503).
package idpstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.app.VelocityEngine;
import org.joda.time.DateTime;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.binding.encoding.HTTPPostSimpleSignEncoder;
import org.opensaml.saml2.binding.encoding.HTTPRedirectDeflateEncoder;
import org.opensaml.saml2.core.*;
import org.opensaml.saml2.metadata.*;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IdpServlet extends HttpServlet {

    private static final String SUCCESS = StatusCode.SUCCESS_URI;
    private static final String COOKIE = "SWIFT_IDP_STANDIN";
    /** The columns of users.properties, after which comes the federation ID. */
    private static final List<String> COLUMNS = Arrays.asList("name", "email", "department");

    /** One SwiftIDP entry of sp_config.xml. */
    private static final class Entry {
        String entityId, url, binding, name;
        Credential credential;
        X509Certificate certificate;
        volatile String fault;        // test hook: tamper | issuer | expired, for the next message sent; metadata
        volatile String[] last;       // binding, URL, RelayState, XML of the last message sent
    }

    /** A browser's session at the stand-in (cookie COOKIE). */
    private static final class Login {
        final String sessionIndex = Saml.newId();
        volatile String user, sloUser, relayState;
        volatile DateTime authnInstant;
        volatile AuthnRequest authnRequest;
        volatile Entry authnEntry;
        volatile String[] link;       // entityID, user, federation ID after success ("" = unlinked)
    }

    /** A decoded, checked message of the SP. */
    private static final class In {
        SAMLObject message;
        String binding, relayState;
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();
    private final Map<String, Login> logins = new ConcurrentHashMap<String, Login>();
    private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>();
    private final Map<String, String> federation = new ConcurrentHashMap<String, String>(); // "entityID user"
    private final Map<String, String> artifacts = new ConcurrentHashMap<String, String>(); // handle -> XML
    private final Set<String> seenIds = ConcurrentHashMap.<String>newKeySet();
    private final List<String> authnClasses = new ArrayList<String>();
    private volatile String spUrl;
    private String spEntityId, spBase;
    private java.security.PublicKey spKey;
    private SPSSODescriptor spMetadata;
    private Credential throwaway;
    private VelocityEngine velocity;

    private synchronized void setUp() throws Exception {
        if (spUrl != null) {
            return;
        }
        Saml.bootstrap();
        String home = System.getProperty("SwiftHomeDir");
        File idpHome = new File(System.getProperty("SwiftIdpHome", "stubs/idp"));
        String configPath = System.getProperty("SPConfigFilePath", home + "conf/sp_config.xml");
        Document config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configPath));
        spEntityId = text(config.getDocumentElement(), "EntityID");
        spKey = Saml.publicKey(new File(home, text(config.getDocumentElement(), "PublicKeyPath")));
        try (FileInputStream in = new FileInputStream(new File(home, text(config.getDocumentElement(), "MetadataFilePath")))) {
            spMetadata = ((EntityDescriptor) Saml.parse(in)).getSPSSODescriptor(SAMLConstants.SAML20P_NS);
        }
        NodeList classes = config.getElementsByTagName("AuthnContextClass");
        for (int i = 0; i < classes.getLength(); i++) {
            authnClasses.add(((Element) classes.item(i)).getAttribute("class"));
        }
        NodeList idps = config.getElementsByTagName("SwiftIDP");
        for (int i = 0; i < idps.getLength(); i++) {
            Element idp = (Element) idps.item(i);
            Entry e = new Entry();
            e.entityId = idp.getAttribute("entityID");
            e.url = text(idp, "URL");
            e.binding = ((Element) idp.getElementsByTagName("SAMLBinding").item(0)).getAttribute("type");
            e.name = e.url.substring(e.url.lastIndexOf('/') + 1);
            e.certificate = Saml.certificate(new File(idpHome, "keys/idp_" + e.name + ".crt"));
            e.credential = SecurityHelper.getSimpleCredential(e.certificate.getPublicKey(),
                    Saml.privateKey(new File(idpHome, "keys/idp_" + e.name + ".key.pem")));
            entries.put(new URL(e.url).getPath(), e);
        }
        Properties file = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(idpHome, "users.properties")),
                StandardCharsets.UTF_8)) {
            file.load(in);
        }
        for (String user : file.stringPropertyNames()) {
            String[] values = (file.getProperty(user) + "||||").split("\\|", -1);
            users.put(user, Arrays.copyOf(values, COLUMNS.size()));
            for (Entry e : entries.values()) {
                if (!values[COLUMNS.size()].trim().isEmpty()) {
                    federation.put(e.entityId + " " + user, values[COLUMNS.size()].trim());
                }
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        throwaway = SecurityHelper.getSimpleCredential(pair.getPublic(), pair.getPrivate());
        velocity = new VelocityEngine();
        velocity.setProperty("resource.loader", "classpath");
        velocity.setProperty("classpath.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.init();
        String url = text(config.getDocumentElement(), "URL");
        spBase = url.substring(0, url.lastIndexOf('/'));
        spUrl = url;
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            setUp();
            Entry e = entries.get(req.getContextPath() + req.getServletPath());
            String op = req.getPathInfo() == null ? "" : req.getPathInfo();
            if (e == null) {
                resp.sendError(404);
            } else if (op.equals("/health")) {
                text(resp, 200, "OK");
            } else if (op.equals("/metadata")) {
                metadata(e, resp);
            } else if (op.equals("/singleSignOn")) {
                singleSignOn(e, req, resp);
            } else if (op.equals("/login")) {
                login(e, req, resp);
            } else if (op.equals("/artifactResolve")) {
                artifactResolve(e, req, resp);
            } else if (op.equals("/singleLogOutResponse")) {
                spLogout(e, req, resp);
            } else if (op.equals("/sessionLogOut")) {
                sessionLogOut(req, resp);
            } else if (op.equals("/attributeQuery")) {
                attributeQuery(e, req, resp);
            } else if (op.equals("/nameIdentifierManagementService")) {
                manageNameIdResponse(e, req, resp);
            } else if (op.equals("/redirectSLO")) {
                logoutResponse(e, req, resp);
            } else if (op.equals("/start")) {
                start(e, req, resp);
            } else if (op.equals("/testhook")) {
                testHook(e, req, resp);
            } else {
                resp.sendError(404);
            }
        } catch (Saml.Refused r) {
            log("refused: " + r.getMessage());
            text(resp, 403, "Swift IDP stand-in refused: " + r.getMessage());
        } catch (Exception x) {
            log("failed", x);
            text(resp, 500, "Swift IDP stand-in failed: " + x);
        }
    }

    // ------------------------------------------------------------------ SP-initiated profiles

    private void singleSignOn(Entry e, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthnRequest authn = (AuthnRequest) expect(receive(e, req), AuthnRequest.class).message;
        Conditions conditions = authn.getConditions();
        checkTime(conditions == null ? null : conditions.getNotBefore(),
                conditions == null ? null : conditions.getNotOnOrAfter());
        acs(authn);
        Login login = login(req, resp);
        login.authnRequest = authn;
        login.authnEntry = e;
        login.relayState = req.getParameter("RelayState");
        if (login.user != null && !Boolean.TRUE.equals(authn.isForceAuthn())) {
            answer(login, resp);
        } else {
            loginForm(e, resp, null);
        }
    }

    private void login(Entry e, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Login login = login(req, resp);
        String user = req.getParameter("user") == null ? "" : req.getParameter("user").trim();
        if (login.authnRequest == null) {
            throw new Saml.Refused("no sign-on request is waiting");
        } else if (!users.containsKey(user)) {
            loginForm(e, resp, "Unknown user ID: " + user);
        } else {
            login.user = user;
            login.authnInstant = new DateTime();
            answer(login, resp);
        }
    }

    /** The Response to the waiting AuthnRequest, for the logged-in user, in the entry's binding. */
    private void answer(Login login, HttpServletResponse resp) throws Exception {
        AuthnRequest authn = login.authnRequest;
        Entry e = login.authnEntry;
        login.authnRequest = null;
        String acs = acs(authn);
        Response response = Saml.response(Response.DEFAULT_ELEMENT_NAME, e.entityId, authn.getID(), SUCCESS, acs);
        Assertion assertion = assertion(e, login.user, acs, authn.getID(), requestedNames(authn), e.binding, true);
        AuthnStatement statement = Saml.build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        statement.setAuthnInstant(login.authnInstant);
        statement.setSessionIndex(login.sessionIndex);
        AuthnContextClassRef classRef = Saml.build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        classRef.setAuthnContextClassRef(authnClass(authn));
        AuthnContext context = Saml.build(AuthnContext.DEFAULT_ELEMENT_NAME);
        context.setAuthnContextClassRef(classRef);
        statement.setAuthnContext(context);
        assertion.getAuthnStatements().add(statement);
        response.getAssertions().add(assertion);
        send(e, resp, e.binding, response, acs, login.relayState);
    }

    private String acs(AuthnRequest authn) throws Saml.Refused {
        String acs = authn.getAssertionConsumerServiceURL() == null ? spUrl + "/singleSignOnService"
                : authn.getAssertionConsumerServiceURL();
        if (!acs.startsWith(spBase + "/")) {
            throw new Saml.Refused("AssertionConsumerServiceURL " + acs + " is not the SP's");
        }
        return acs;
    }

    /** The attribute names of the SP metadata's AttributeConsumingService the request names (else the first). */
    private List<String> requestedNames(AuthnRequest authn) {
        List<String> names = new ArrayList<String>();
        AttributeConsumingService chosen = null;
        for (AttributeConsumingService service : spMetadata.getAttributeConsumingServices()) {
            if (chosen == null || Integer.valueOf(service.getIndex()).equals(authn.getAttributeConsumingServiceIndex())) {
                chosen = service;
            }
        }
        if (chosen != null) {
            for (RequestedAttribute attribute : chosen.getRequestAttributes()) {
                for (XMLObject value : attribute.getAttributeValues()) {
                    names.add(textOf(value));
                }
            }
        }
        return names;
    }

    /** The AuthnContextClassRef: the first the request asks for that sp_config.xml lists, else the first listed. */
    private String authnClass(AuthnRequest authn) {
        if (authn.getRequestedAuthnContext() != null) {
            for (AuthnContextClassRef ref : authn.getRequestedAuthnContext().getAuthnContextClassRefs()) {
                if (authnClasses.contains(ref.getAuthnContextClassRef())) {
                    return ref.getAuthnContextClassRef();
                }
            }
        }
        return authnClasses.get(0);
    }

    private void spLogout(Entry e, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        In in = expect(receive(e, req), LogoutRequest.class);
        LogoutRequest request = (LogoutRequest) in.message;
        checkTime(null, request.getNotOnOrAfter());
        endLogins(request.getNameID() == null ? null : request.getNameID().getValue());
        Login mine = find(req);
        if (mine != null) {
            mine.user = null;
        }
        LogoutResponse response = Saml.response(LogoutResponse.DEFAULT_ELEMENT_NAME, e.entityId, request.getID(),
                SUCCESS, null);
        send(e, resp, in.binding, response, spUrl + "/singleLogOutService", in.relayState);
    }

    private void sessionLogOut(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Login mine = find(req);
        if (mine != null) {
            mine.user = null;
        }
        String relayState = req.getParameter("RelayState");
        if (relayState == null || relayState.isEmpty() || relayState.equals("null")) {
            text(resp, 200, "Logged out at the Swift IDP stand-in");
        } else if (relayState.contains(":") || relayState.startsWith("//")) {
            throw new Saml.Refused("RelayState " + relayState + " is not a page of the SP");
        } else {
            resp.sendRedirect(spBase + "/" + relayState.replaceFirst("^/+", ""));
        }
    }

    private void attributeQuery(Entry e, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        In in = expect(receive(e, req), AttributeQuery.class);
        AttributeQuery query = (AttributeQuery) in.message;
        String user = query.getSubject().getNameID().getValue();
        if (!users.containsKey(user)) {
            throw new Saml.Refused("unknown user " + user);
        }
        List<String> names = new ArrayList<String>();
        for (Attribute attribute : query.getAttributes()) {
            for (XMLObject value : attribute.getAttributeValues()) {
                names.add(textOf(value));
            }
        }
        String destination = spUrl + "/attributeQueryService";
        Response response = Saml.response(Response.DEFAULT_ELEMENT_NAME, e.entityId, query.getID(), SUCCESS,
                destination);
        response.getAssertions().add(assertion(e, user, destination, query.getID(), names, in.binding, false));
        send(e, resp, in.binding, response, destination, in.relayState);
    }

    private Assertion assertion(Entry e, String user, String recipient, String inResponseTo, List<String> names,
            String binding, boolean withFederationId) throws Exception {
        DateTime now = new DateTime();
        Assertion assertion = Saml.build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(Saml.newId());
        assertion.setVersion(SAMLVersion.VERSION_20);
        assertion.setIssueInstant(now);
        assertion.setIssuer(Saml.issuer(e.entityId));
        SubjectConfirmationData data = Saml.build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        data.setInResponseTo(inResponseTo);
        data.setRecipient(recipient);
        data.setNotOnOrAfter(now.plusMinutes(5));
        SubjectConfirmation confirmation = Saml.build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        confirmation.setSubjectConfirmationData(data);
        Subject subject = Saml.build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId(user));
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);
        Audience audience = Saml.build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setAudienceURI(spEntityId);
        AudienceRestriction restriction = Saml.build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        restriction.getAudiences().add(audience);
        Conditions conditions = Saml.build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minusMinutes(1));
        conditions.setNotOnOrAfter(now.plusMinutes(5));
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);

        // attribute 0: the user's values of the requested names, in order; the SP URL-decodes them when
        // they come by artifact (and only then), so they are URL-encoded in that binding
        String[] row = users.get(user);
        List<String> values = new ArrayList<String>();
        for (String name : names) {
            String value = COLUMNS.contains(name) ? row[COLUMNS.indexOf(name)] : "";
            values.add("artifact".equals(binding) ? URLEncoder.encode(value, "UTF-8") : value);
        }
        AttributeStatement statement = Saml.build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        statement.getAttributes().add(attribute("SwiftUserAttributes", values));
        if (withFederationId) { // attribute 1: the federation ID with this entry, empty when unlinked
            String federationId = federation.get(e.entityId + " " + user);
            statement.getAttributes().add(attribute("SwiftFederationID", Arrays.asList(federationId)));
        }
        assertion.getAttributeStatements().add(statement);
        return assertion;
    }

    private static Attribute attribute(String name, List<String> values) {
        Attribute attribute = Saml.build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        for (String value : values) {
            XSAny element = new org.opensaml.xml.schema.impl.XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
            element.setTextContent(value == null || value.isEmpty() ? null : value);
            attribute.getAttributeValues().add(element);
        }
        return attribute;
    }

    private void artifactResolve(Entry e, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        XMLObject body = Saml.soapBody(req.getInputStream());
        if (!(body instanceof ArtifactResolve)) {
            throw new Saml.Refused("not an ArtifactResolve");
        }
        ArtifactResolve resolve = (ArtifactResolve) body;
        boolean known = resolve.getIssuer() != null && spEntityId.equals(resolve.getIssuer().getValue());
        String xml = null;
        if (known && resolve.getArtifact() != null) {
            SAML2ArtifactType0004 artifact = SAML2ArtifactType0004.parseArtifact(
                    Base64.getMimeDecoder().decode(resolve.getArtifact().getArtifact()));
            if (Arrays.equals(artifact.getSourceID(), Saml.sha1(e.entityId))) {
                xml = artifacts.remove(Saml.hex(artifact.getMessageHandle())); // one resolution only
            }
        }
        ArtifactResponse response = Saml.response(ArtifactResponse.DEFAULT_ELEMENT_NAME, e.entityId, resolve.getID(),
                known ? SUCCESS : StatusCode.REQUEST_DENIED_URI, null);
        if (xml != null) {
            response.setMessage((SAMLObject) Saml.parse(xml));
        }
        resp.setContentType("text/xml;charset=UTF-8");
        resp.getWriter().write(Saml.toXml(Saml.envelope(response)));
    }

    // ------------------------------------------------------------------ IdP-initiated profiles

    /** GET start?action=logoutSoap|logoutRedirect|nameIdInsert|nameIdUpdate|nameIdTerminate|setAttribute&user=... */
    private void start(Entry e, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Login login = login(req, resp);
        String action = String.valueOf(req.getParameter("action"));
        String user = req.getParameter("user") != null ? req.getParameter("user") : login.user;
        if (user == null || !users.containsKey(user)) {
            throw new Saml.Refused("no such user: " + user);
        }
        String binding = req.getParameter("binding") != null ? req.getParameter("binding") : e.binding;
        String relayState = req.getParameter("RelayState");
        String linked = federation.get(e.entityId + " " + user);
        if (action.equals("logoutSoap")) {
            LogoutRequest request = logoutRequest(e, user, spUrl + "/singleLogOutResponse");
            Saml.signXml(request, prepare(e, request));
            In in = new In();
            in.message = (SAMLObject) Saml.soapCall(spUrl + "/singleLogOutResponse", request);
            expect(check(in), LogoutResponse.class);
            Saml.verifyXml((SignableSAMLObject) in.message, spKey);
            String status = Saml.statusOf(in.message);
            if (SUCCESS.equals(status)) {
                endLogins(user);
            }
            text(resp, 200, "LogoutResponse " + status + " from " + spEntityId + " for " + user);
        } else if (action.equals("logoutRedirect")) {
            login.sloUser = user;
            send(e, resp, "redirect", logoutRequest(e, user, null), spUrl + "/redirectSLO", relayState);
        } else if (action.startsWith("nameId")) {
            ManageNameIDRequest request = Saml.request(ManageNameIDRequest.DEFAULT_ELEMENT_NAME, e.entityId, null);
            String after;
            if (action.equals("nameIdInsert")) {         // new link: NameID the federation ID, NewID empty
                after = linked != null ? linked : "fed-" + Saml.hex(Saml.random(8));
                request.setNameID(nameId(after));
                request.setNewID(Saml.<NewID>build(NewID.DEFAULT_ELEMENT_NAME));
            } else if (linked == null) {
                throw new Saml.Refused(user + " is not linked at " + e.entityId);
            } else if (action.equals("nameIdUpdate")) {  // changed ID: NameID the old one, NewID the new one
                after = "fed-" + Saml.hex(Saml.random(8));
                NewID newId = Saml.build(NewID.DEFAULT_ELEMENT_NAME);
                newId.setNewID(after);
                request.setNameID(nameId(linked));
                request.setNewID(newId);
            } else if (action.equals("nameIdTerminate")) {
                after = "";
                request.setNameID(nameId(linked));
                request.setTerminate(Saml.<Terminate>build(Terminate.DEFAULT_ELEMENT_NAME));
            } else {
                throw new Saml.Refused("unknown action " + action);
            }
            login.link = new String[] { e.entityId, user, after };
            send(e, resp, binding, request, spUrl + "/nameIdentifierManagement", relayState);
        } else if (action.equals("setAttribute") && COLUMNS.contains(req.getParameter("attr"))) {
            users.get(user)[COLUMNS.indexOf(req.getParameter("attr"))] = String.valueOf(req.getParameter("value"));
            text(resp, 200, user + " " + req.getParameter("attr") + " = " + req.getParameter("value"));
        } else {
            throw new Saml.Refused("unknown action " + action);
        }
    }

    private LogoutRequest logoutRequest(Entry e, String user, String destination) {
        LogoutRequest request = Saml.request(LogoutRequest.DEFAULT_ELEMENT_NAME, e.entityId, destination);
        request.setNotOnOrAfter(new DateTime().plusMinutes(5));
        request.setNameID(nameId(user));
        return request;
    }

    /** The SP's LogoutResponse to the stand-in's redirect LogoutRequest. */
    private void logoutResponse(Entry e, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        In in = expect(receive(e, req), LogoutResponse.class);
        Login login = find(req);
        String user = login == null ? null : login.sloUser;
        String status = Saml.statusOf(in.message);
        if (SUCCESS.equals(status) && user != null) {
            endLogins(user);
            login.sloUser = null;
        }
        text(resp, 200, "LogoutResponse " + status + " from " + spEntityId + " for " + user);
    }

    /** The SP's ManageNameIDResponse (at the default entry, whichever entry asked): the link changes on Success. */
    private void manageNameIdResponse(Entry e, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        In in = expect(receive(e, req), ManageNameIDResponse.class);
        Login login = find(req);
        String[] link = login == null ? null : login.link;
        if (link == null) {
            throw new Saml.Refused("no ManageNameIDRequest is waiting");
        }
        login.link = null;
        String status = Saml.statusOf(in.message);
        if (SUCCESS.equals(status)) {
            if (link[2].isEmpty()) {
                federation.remove(link[0] + " " + link[1]);
            } else {
                federation.put(link[0] + " " + link[1], link[2]);
            }
        }
        text(resp, 200, "ManageNameIDResponse " + status + " (" + in.binding + "): federation ID of " + link[1]
                + " at " + link[0] + " is '" + String.valueOf(federation.get(link[0] + " " + link[1])).replace("null", "") + "'");
    }

    /** GET testhook?fault=tamper|issuer|expired|metadata arms a fault for the entry's next message; fault=replay re-sends the last. */
    private void testHook(Entry e, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String fault = req.getParameter("fault");
        String[] last = e.last;
        if (!"replay".equals(fault)) {
            e.fault = fault;
            text(resp, 200, "next message of " + e.entityId + ": " + fault);
        } else if (last == null) {
            throw new Saml.Refused("nothing sent yet");
        } else {
            SignableSAMLObject message = (SignableSAMLObject) Saml.parse(last[3]);
            message.setSignature(null);
            send(e, resp, last[0], message, last[1], last[2]);
        }
    }

    private void metadata(Entry e, HttpServletResponse resp) throws Exception {
        if ("metadata".equals(e.fault)) {
            e.fault = null;
            text(resp, 503, "metadata of " + e.entityId + " unavailable (test hook)");
            return;
        }
        IDPSSODescriptor idp = Saml.build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
        idp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        KeyInfo keyInfo = Saml.build(KeyInfo.DEFAULT_ELEMENT_NAME);
        KeyInfoHelper.addCertificate(keyInfo, e.certificate);
        KeyDescriptor key = Saml.build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        key.setUse(UsageType.SIGNING);
        key.setKeyInfo(keyInfo);
        idp.getKeyDescriptors().add(key);
        ArtifactResolutionService ars = endpoint(ArtifactResolutionService.DEFAULT_ELEMENT_NAME,
                SAMLConstants.SAML2_SOAP11_BINDING_URI, e.url + "/artifactResolve");
        ars.setIndex(0);
        ars.setIsDefault(true);
        idp.getArtifactResolutionServices().add(ars);
        idp.getSingleLogoutServices().add((SingleLogoutService) endpoint(SingleLogoutService.DEFAULT_ELEMENT_NAME,
                SAMLConstants.SAML2_SOAP11_BINDING_URI, e.url + "/singleLogOutResponse"));
        idp.getManageNameIDServices().add((ManageNameIDService) endpoint(ManageNameIDService.DEFAULT_ELEMENT_NAME,
                SAMLConstants.SAML2_SOAP11_BINDING_URI, e.url + "/nameIdentifierManagementService"));
        for (String binding : new String[] { SAMLConstants.SAML2_REDIRECT_BINDING_URI,
                SAMLConstants.SAML2_POST_BINDING_URI, SAMLConstants.SAML2_ARTIFACT_BINDING_URI }) {
            idp.getSingleSignOnServices().add((SingleSignOnService) endpoint(SingleSignOnService.DEFAULT_ELEMENT_NAME,
                    binding, e.url + "/singleSignOn"));
        }
        EntityDescriptor descriptor = Saml.build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        descriptor.setEntityID(e.entityId);
        descriptor.setID("_" + e.name + "-metadata");
        descriptor.getRoleDescriptors().add(idp);
        Saml.signXml(descriptor, e.credential);
        resp.setContentType("text/xml;charset=UTF-8");
        resp.getWriter().write(Saml.toXml(descriptor));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Endpoint> T endpoint(QName name, String binding, String location) {
        T endpoint = (T) Saml.build(name);
        endpoint.setBinding(binding);
        endpoint.setLocation(location);
        return endpoint;
    }

    // ------------------------------------------------------------------ receiving and sending

    /** The SP's message in any binding (SAMLart resolved at the SP), its signature verified, issuer and ID checked. */
    private In receive(Entry e, HttpServletRequest req) throws Exception {
        In in = new In();
        in.relayState = req.getParameter("RelayState");
        String samlArt = req.getParameter("SAMLart");
        if (samlArt != null) {
            in.binding = "artifact";
            in.message = resolveAtSp(e, samlArt);
            Saml.verifyXml((SignableSAMLObject) in.message, spKey);
        } else {
            BasicSAMLMessageContext<SAMLObject, SAMLObject, SAMLObject> context =
                    new BasicSAMLMessageContext<SAMLObject, SAMLObject, SAMLObject>();
            context.setInboundMessageTransport(new HttpServletRequestAdapter(req));
            in.binding = "GET".equals(req.getMethod()) ? "redirect" : "post";
            try {
                if (in.binding.equals("redirect")) {
                    new HTTPRedirectDeflateDecoder().decode(context);
                } else {
                    new HTTPPostDecoder().decode(context);
                }
            } catch (Exception x) {
                throw new Saml.Refused("undecodable " + in.binding + " message: " + x.getMessage());
            }
            if (in.binding.equals("redirect")) {
                Saml.verifyRedirect(req, spKey);
            } else {
                Saml.verifySimpleSign(req, spKey);
            }
            in.message = context.getInboundSAMLMessage();
        }
        return check(in);
    }

    private In check(In in) throws Saml.Refused {
        Issuer issuer = issuerOf(in.message);
        if (issuer == null || !spEntityId.equals(issuer.getValue())) {
            throw new Saml.Refused("unknown issuer " + (issuer == null ? null : issuer.getValue()));
        }
        String id = in.message instanceof RequestAbstractType ? ((RequestAbstractType) in.message).getID()
                : ((StatusResponseType) in.message).getID();
        if (!seenIds.add(String.valueOf(id))) {
            throw new Saml.Refused("replayed message " + id);
        }
        return in;
    }

    private static In expect(In in, Class<?> type) throws Saml.Refused {
        if (!type.isInstance(in.message)) {
            throw new Saml.Refused("expected " + type.getSimpleName() + ", got "
                    + in.message.getElementQName().getLocalPart());
        }
        return in;
    }

    /** The SP's message behind its artifact: ArtifactResolve over SOAP at the SP's ArtifactResolutionService. */
    private SAMLObject resolveAtSp(Entry e, String samlArt) throws Exception {
        SAML2ArtifactType0004 artifact = SAML2ArtifactType0004.parseArtifact(Base64.getMimeDecoder().decode(samlArt));
        if (!Arrays.equals(artifact.getSourceID(), Saml.sha1(spEntityId))) {
            throw new Saml.Refused("artifact of an unknown source");
        }
        int index = ((artifact.getEndpointIndex()[0] & 0xff) << 8) | (artifact.getEndpointIndex()[1] & 0xff);
        String location = null;
        for (ArtifactResolutionService service : spMetadata.getArtifactResolutionServices()) {
            if (Integer.valueOf(index).equals(service.getIndex())) {
                location = service.getLocation();
            }
        }
        if (location == null) {
            throw new Saml.Refused("no ArtifactResolutionService " + index + " in the SP's metadata");
        }
        ArtifactResolve resolve = Saml.request(ArtifactResolve.DEFAULT_ELEMENT_NAME, e.entityId, location);
        Artifact element = Saml.build(Artifact.DEFAULT_ELEMENT_NAME);
        element.setArtifact(samlArt);
        resolve.setArtifact(element);
        XMLObject reply = Saml.soapCall(location, resolve);
        if (!(reply instanceof ArtifactResponse) || !SUCCESS.equals(Saml.statusOf((SAMLObject) reply))
                || ((ArtifactResponse) reply).getMessage() == null) {
            throw new Saml.Refused("the SP did not resolve its artifact");
        }
        return ((ArtifactResponse) reply).getMessage();
    }

    /** Applies the armed test fault to an outbound message; the credential to sign it with. */
    private Credential prepare(Entry e, SignableSAMLObject message) {
        String fault = e.fault;
        e.fault = null;
        if ("issuer".equals(fault)) {
            issuerOf(message).setValue("swift-idp-unknown");
        } else if ("expired".equals(fault)) {
            DateTime past = new DateTime().minusHours(1);
            if (message instanceof Response) {
                for (Assertion assertion : ((Response) message).getAssertions()) {
                    assertion.getConditions().setNotBefore(past.minusHours(1));
                    assertion.getConditions().setNotOnOrAfter(past);
                }
            } else if (message instanceof LogoutRequest) {
                ((LogoutRequest) message).setNotOnOrAfter(past);
            }
        }
        return "tamper".equals(fault) ? throwaway : e.credential;
    }

    /** Sends the message to url in the binding: artifact (XML-signed, kept for resolution), redirect, SimpleSign POST. */
    private void send(Entry e, HttpServletResponse resp, String binding, SignableSAMLObject message, String url,
            String relayState) throws Exception {
        Credential credential = prepare(e, message);
        if (message instanceof RequestAbstractType) {
            ((RequestAbstractType) message).setDestination(url);
        } else {
            ((StatusResponseType) message).setDestination(url);
        }
        if (binding.equals("artifact")) {
            Saml.signXml(message, credential);
            String xml = Saml.toXml(message);
            byte[] handle = Saml.random(20);
            artifacts.put(Saml.hex(handle), xml);
            e.last = new String[] { binding, url, relayState, xml };
            String samlArt = new SAML2ArtifactType0004(new byte[] { 0, 0 }, Saml.sha1(e.entityId), handle).base64Encode();
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                    + esc(url) + "\">" + hidden("SAMLart", samlArt) + hidden("RelayState", relayState)
                    + "<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>");
            return;
        }
        e.last = new String[] { binding, url, relayState, Saml.toXml(message) };
        Endpoint endpoint = Saml.build(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
        endpoint.setLocation(url);
        BasicSAMLMessageContext<SAMLObject, SAMLObject, SAMLObject> context =
                new BasicSAMLMessageContext<SAMLObject, SAMLObject, SAMLObject>();
        context.setOutboundMessageTransport(new HttpServletResponseAdapter(resp, false));
        context.setOutboundSAMLMessage(message);
        context.setPeerEntityEndpoint(endpoint);
        context.setRelayState(relayState);
        context.setOutboundSAMLMessageSigningCredential(credential);
        if (binding.equals("redirect")) {
            new HTTPRedirectDeflateEncoder().encode(context);
        } else if (binding.equals("post")) {
            new HTTPPostSimpleSignEncoder(velocity, "/templates/saml2-post-simplesign-binding.vm").encode(context);
        } else {
            throw new Saml.Refused("unknown binding " + binding);
        }
    }

    private static String hidden(String name, String value) {
        return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\""
                + esc(value) + "\"/>";
    }

    // ------------------------------------------------------------------ small helpers

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Issuer issuerOf(SAMLObject message) {
        return message instanceof RequestAbstractType ? ((RequestAbstractType) message).getIssuer()
                : message instanceof StatusResponseType ? ((StatusResponseType) message).getIssuer() : null;
    }

    private static NameID nameId(String value) {
        NameID nameId = Saml.build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(value);
        return nameId;
    }

    private static String textOf(XMLObject value) {
        return value instanceof XSAny ? ((XSAny) value).getTextContent() : value.getDOM().getTextContent();
    }

    private static void checkTime(DateTime notBefore, DateTime notOnOrAfter) throws Saml.Refused {
        DateTime now = new DateTime();
        if ((notBefore != null && now.isBefore(notBefore)) || (notOnOrAfter != null && !now.isBefore(notOnOrAfter))) {
            throw new Saml.Refused("message outside its time window " + notBefore + " - " + notOnOrAfter);
        }
    }

    private void endLogins(String user) {
        for (Login login : logins.values()) {
            if (user != null && user.equals(login.user)) {
                login.user = null;
            }
        }
    }

    private Login find(HttpServletRequest req) {
        if (req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                if (COOKIE.equals(cookie.getName()) && logins.containsKey(cookie.getValue())) {
                    return logins.get(cookie.getValue());
                }
            }
        }
        return null;
    }

    private Login login(HttpServletRequest req, HttpServletResponse resp) {
        Login login = find(req);
        if (login == null) {
            login = new Login();
            String key = Saml.newId();
            logins.put(key, login);
            Cookie cookie = new Cookie(COOKIE, key);
            cookie.setPath(req.getContextPath() + "/idp");
            cookie.setHttpOnly(true);
            resp.addCookie(cookie);
        }
        return login;
    }

    private void loginForm(Entry e, HttpServletResponse resp, String message) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write("<html><head><title>Swift IDP stand-in</title></head><body><h1>Swift IDP stand-in: "
                + e.entityId + "</h1>" + (message == null ? "" : "<p>" + esc(message) + "</p>")
                + "<form method=\"post\" action=\"login\"><label>User ID <input type=\"text\" name=\"user\"/></label>"
                + " <input type=\"submit\" value=\"Log in\"/></form><p>Users: " + new TreeSet<String>(users.keySet())
                + "</p></body></html>");
    }

    private static void text(HttpServletResponse resp, int status, String text) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().write(text);
    }
}
