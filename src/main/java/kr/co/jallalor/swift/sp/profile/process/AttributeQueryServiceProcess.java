/*
 * Handles attribute responses for a user who already holds a service-provider session. It reads
 * the session cookie, confirms the session is in the shared session cache, then obtains a SAML
 * Response in one of three ways. If a SAMLart parameter is present, the artifact is resolved over
 * a back-channel SOAP call; otherwise a GET is decoded as HTTP-Redirect and a POST as HTTP-POST.
 * Each path rejects replayed message IDs, unregistered issuers and invalid message times, and also
 * bad signatures when signing is configured. It then stores the returned attributes in the cached
 * session and redirects to the relay state, while failures redirect to the error page with a
 * numeric errcode.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.binding.SOAPHttpClient;
import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.profile.MessageValidator;
import kr.co.jallalor.swift.common.profile.SAMLArtifactManager;
import kr.co.jallalor.swift.common.profile.SAMLArtifactResolveManager;
import kr.co.jallalor.swift.common.profile.SOAPEnvelopeManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.profile.security.SAMLDigitalSignValidator;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.xml.schema.XSAny;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeQueryServiceProcess implements CommandProcess {

	/**
	 * The request-scoped collaborators below are all reassigned from servlet-context attributes at
	 * the start of requestProcess, and the private methods read them, so they are only meaningful
	 * after that assignment.
	 */
	private ServletContext application;

	private HttpSession session;

	private ConfigurationManager configurationManager;

	private SpSessionManager sessionCacheManager;

	private ArtifactReferenceCacheManager artifactReferenceCacheManager;

	/**
	 * Agent public keys for signature checks: the artifact path looks a key up by the partner
	 * metadata's entity ID, while the Redirect and POST paths look it up by the response issuer.
	 */
	private Map<String, PublicKey> agentPublicKeyMap;

	/**
	 * This SP's own metadata; the values of its first requested attribute supply the attribute
	 * names that are paired with response values.
	 */
	private EntityDescriptor metadataObject;

	/**
	 * Partner metadata keyed by the hex string of an artifact's source ID, which is how
	 * artifactProcess finds the resolver endpoint.
	 */
	private Map<String, EntityDescriptor> metadataProviderMap;

	private static final Logger LOG = LoggerFactory.getLogger(AttributeQueryServiceProcess.class);

	/**
	 * Fails with 7210 when the SP session cookie is absent and with 7212 when its value is not a
	 * session in the cache; the cookie value itself serves as the session ID. The helper paths
	 * catch their own exceptions, so the catches here only see failures from the setup and the
	 * session checks.
	 */
	public void requestProcess(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException, ServletException {
		try {
			this.session = request.getSession();
			this.application = this.session.getServletContext();
	
			this.configurationManager = (ConfigurationManager) this.application
					.getAttribute("SwiftConfigurationManager");
			this.sessionCacheManager = (SpSessionManager) this.application
					.getAttribute("SwiftSessionCacheManager");
			this.artifactReferenceCacheManager = (ArtifactReferenceCacheManager) this.application
					.getAttribute("SwiftArtifactReferenceCacheManager");
			this.agentPublicKeyMap = (Map<String, PublicKey>) this.application
					.getAttribute("SwiftAgentPublicKeyMap");
			this.metadataObject = (EntityDescriptor) this.application
					.getAttribute("SwiftMetadataObject");
			this.metadataProviderMap = (Map<String, EntityDescriptor>) this.application
					.getAttribute("SwiftMetadataProviderMap");
	
			// SP 쿠키 조회
			String userSessionToken = BaseUtil.getCookie(request,
					ConfigurationManager.SP_SESSION_COOKIE_NAME);
			if (userSessionToken == null) {
				throw new SwiftProcessException(7210, "[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 없습니다.");
			}
			LOG.debug("[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 있습니다.");
	
			String sessionID = userSessionToken;
	
			Session thisSession = this.sessionCacheManager.getSession(sessionID);
			if (thisSession == null) {
				throw new SwiftProcessException(7212, "캐시 세션에 해당 세션이 없습니다.");
			} else {
				LOG.debug("기존 Session 값이 있습니다.");
			}
	
			// AttributeQueryService 프로세스 시작
			attributeQueryServiceProcess(request, response, sessionID);
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
		} catch (Exception e) {
			// Any exception that is not a SwiftProcessException, such as a failed cast of a
			// context attribute, maps to the generic code 7600.
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * A SAMLart parameter wins regardless of HTTP method. Without it, GET goes to the Redirect
	 * decoder and POST to the POST decoder, and any other or null method returns without writing a
	 * response.
	 */
	private void attributeQueryServiceProcess(final HttpServletRequest request,
			final HttpServletResponse response, final String sessionID) throws IOException, ServletException {

		// SAMLart 값이 존재하면 artifactProcess() 실행
		String SAMLart = request.getParameter("SAMLart");
		if (SAMLart != null) {
			artifactProcess(request, response, sessionID);
		}
		// SAML Artifact value does not exist: dispatch by HTTP method
		else {
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();

			HttpServletRequestAdapter requestAdapter = new HttpServletRequestAdapter(
					request);
			messageContext.setInboundMessageTransport(requestAdapter);

			String method = requestAdapter.getHTTPMethod();

			if (method != null) {
				if (method.equals("GET")) {
					redirectProcess(request, response, sessionID);
				} else if (method.equals("POST")) {
					postProcess(request, response, sessionID);
				}
			}
		}

	}

	/**
	 * The artifact's source ID, hex-encoded, selects the partner metadata, and that partner's
	 * first endpoint (index 0) receives an ArtifactResolve issued under this SP's EntityID. The
	 * SOAP reply is unwrapped as a SAML Response and then validated like the other paths.
	 */
	private void artifactProcess(final HttpServletRequest request,
			final HttpServletResponse response, final String sessionID) throws IOException, ServletException {
		String validationURL = "";

		try {
			String inputSAMLart = request.getParameter("SAMLart");

			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
			SAML2ArtifactType0004 inputSamlArtifact = samlArtifactManager
					.getArtifact(inputSAMLart);
			

			byte[] source = inputSamlArtifact.getSourceID();
			// Hex encoding turns the raw source-ID bytes into the string form used as keys of
			// metadataProviderMap; a source ID with no entry leaves samlEntityDescriptor null.
			String encodedEntityID = Hex.encode(source);
			EntityDescriptor samlEntityDescriptor = this.metadataProviderMap
					.get(encodedEntityID);

			validationURL = samlArtifactManager.getEndpointURL(inputSamlArtifact,
					samlEntityDescriptor, 0);

			SAMLArtifactResolveManager samlArtifactResolveManager = SAMLArtifactResolveManager
					.getInstance();
			String issuer = this.configurationManager.getElementValue("EntityID");
			ArtifactResolve samlArtifactResolve = samlArtifactResolveManager
					.createArtifactResolve(issuer, inputSAMLart);

			SOAPEnvelopeManager soapEnvelopeManager = SOAPEnvelopeManager.getInstance();
			Envelope soapEnvelope = soapEnvelopeManager.createSOAPMessage(samlArtifactResolve);

			String soapMessage = BaseUtil.stringFromXMLObject(soapEnvelope);

			SOAPHttpClient soapHttpClient = new SOAPHttpClient();
			String receiveSOAPMessage = soapHttpClient.sendSOAPMessage(soapMessage,
					validationURL, 30000);

			// The cast assumes the SOAP body holds a Response; any other element throws
			// ClassCastException and ends as code 7600.
			Response samlResponse = (Response) BaseUtil
					.getXMLObjectFromSOAP(receiveSOAPMessage);

			// The issuer value drives both the entity ID check and the per-agent useSignature
			// lookup below.
			String providerName = samlResponse.getIssuer().getValue();

			//Artifact Replay check
			if(this.artifactReferenceCacheManager.usedMsgId(samlResponse.getID()) == true){
				// A response ID already in the artifact cache is rejected with 7218. The ID is
				// recorded right after this, before the issuer, time and signature checks, so a
				// response that fails a later check is still refused if it is sent again.
				throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
			}
			//Artifact Replay update
			this.artifactReferenceCacheManager.updateCache(samlResponse.getID(), "USED");

			// The issuer check and the time check both run before any session change, so a failure
			// leaves the cached session untouched.
			boolean spCheckResult = MessageValidator.checkEntityID(this.configurationManager, providerName);
			if(spCheckResult == false){
				throw new SwiftProcessException(7002, "등록되지 않은 Entity ID 입니다.");
			}

			boolean messageTimeFlag = MessageValidator.validateMessageTime(samlResponse);
			if(messageTimeFlag == false) {
				throw new SwiftProcessException(7207, "메세지 타임이 유효하지 않습니다.");
			}

			String useSignature = this.configurationManager.getAgentAttributeValue(providerName,
					"Certificate", "useSignature");

			if ( useSignature.equals("true") ) {

				// The key is chosen by the entity ID of the metadata found from the artifact
				// source rather than by the response issuer.
				String entityID = samlEntityDescriptor.getEntityID();

				RSAPublicKey publicKey = (RSAPublicKey) this.agentPublicKeyMap.get(entityID);

				// This checks the signature carried inside the Response object, whereas the
				// Redirect and POST paths validate the signature on the request.
				boolean validatedFlag = BaseUtil.verifySAMLObject(samlResponse, publicKey);

				if(!validatedFlag) {

					throw new SwiftProcessException(7204, "전자서명 검증에 실패 했습니다.");

				}
			}
			String userID = this.sessionCacheManager.getSession(sessionID).getUserID();

			// Get Attribute Value List in SAML Response
			List<XSAny> attributeValueList = (List) samlResponse
					.getAssertions().get(0).getAttributeStatements().get(0)
					.getAttributes().get(0).getAttributeValues();

			// Get Attribute Name List in Metadata
			List<XSAny> list = (List) metadataObject
					.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
					.getAttributeConsumingServices().get(0).getRequestAttributes()
					.get(0).getAttributeValues();

			// Values are paired by position with the metadata names. For example, names [dept,
			// mail] with values [Sales%20Team, m] give {dept=Sales Team, mail=m}. If the response
			// has more values than there are names, list.get throws and the request ends as 7600;
			// fewer values leave the extra names unset.
			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			// Attribute Name, Value are stored in HashMap
			for (int i = 0; i < attributeValueList.size(); i++) {
				String key = list.get(i).getTextContent();
				// Only the artifact path URL-decodes values as UTF-8; the Redirect and POST paths
				// store the text as received.
				String value = URLDecoder.decode(
						attributeValueList.get(i).getTextContent(), "UTF-8");
				userInfo.put(key, value);
			}

			((kr.co.jallalor.swift.sp.session.Session) this.sessionCacheManager
					.getSession(sessionID)).setSessionInformation(userID, userInfo);

			// Relay State Redirect.
			String RelayState = "../" + request.getParameter("RelayState");
			// The relay state parameter is appended to "../", so a value of main.jsp redirects to
			// ../main.jsp.
			response.sendRedirect(RelayState);
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * Decodes a deflated, query-string HTTP-Redirect Response and runs the same replay, issuer and
	 * time checks as the artifact path. When signing is enabled for the issuer, it also requires a
	 * valid Signature query parameter.
	 */
	private void redirectProcess(final HttpServletRequest request,
			final HttpServletResponse response, final String sessionID) throws IOException, ServletException {
		try {
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(
					request));

			HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();

			// Decoding fills the context with the inbound Response and its relay state, and the
			// relay state is read at the end for the redirect.
			decoder.decode(messageContext);

			Response samlResponse = (Response) messageContext
					.getInboundSAMLMessage();


			String providerName = samlResponse.getIssuer().getValue();

			//Artifact Replay check
			if(this.artifactReferenceCacheManager.usedMsgId(samlResponse.getID()) == true){
				throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
			}
			//Artifact Replay update
			this.artifactReferenceCacheManager.updateCache(samlResponse.getID(), "USED");

			boolean spCheckResult = MessageValidator.checkEntityID(this.configurationManager, providerName);
			if(spCheckResult == false){
				throw new SwiftProcessException(7002, "등록되지 않은 Entity ID 입니다.");
			}

			boolean messageTimeFlag = MessageValidator.validateMessageTime(samlResponse);
			if(messageTimeFlag == false) {
				throw new SwiftProcessException(7207, "메세지 타임이 유효하지 않습니다.");
			}

			String useSignature = this.configurationManager.getAgentAttributeValue(providerName,
					"Certificate", "useSignature");
			if ( useSignature.equals("true") ) {
				// A missing Signature parameter fails with 7205 before any key lookup; a present
				// one is checked with the key stored under the issuer name in agentPublicKeyMap.
				if(request.getParameter("Signature") == null){
					throw new SwiftProcessException(7205, "전자서명 메세지가 없습니다.");
				}
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator(
						(RSAPublicKey) this.agentPublicKeyMap.get(providerName));

				if (!samlDigitalSignValidator.signValidate(request, "Initech")) {
					throw new SwiftProcessException(7204, "전자서명 검증에 실패 했습니다.");
				}
			}

			String userID = this.sessionCacheManager.getSession(sessionID).getUserID();
			List<XSAny> attributeValueList = (List) samlResponse
					.getAssertions().get(0).getAttributeStatements().get(0)
					.getAttributes().get(0).getAttributeValues();
			List<XSAny> list = (List) metadataObject
					.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
					.getAttributeConsumingServices().get(0).getRequestAttributes()
					.get(0).getAttributeValues();

			HashMap<String, Object> userInfo = new HashMap<String, Object>();

			// Same positional name/value pairing as the artifact path, without URL decoding.
			for (int i = 0; i < attributeValueList.size(); i++) {
				String key = list.get(i).getTextContent();
				String value = attributeValueList.get(i).getTextContent();
				userInfo.put(key, value);
			}

			((kr.co.jallalor.swift.sp.session.Session) this.sessionCacheManager
					.getSession(sessionID)).setSessionInformation(userID, userInfo);

			String RelayState = "../" + messageContext.getRelayState();
			response.sendRedirect(RelayState);
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * Same flow as redirectProcess, except that the Response comes from a form-posted,
	 * base64-encoded message read by HTTPPostDecoder and the validator's one-argument signValidate
	 * is used.
	 */
	private void postProcess(final HttpServletRequest request,
			final HttpServletResponse response, final String sessionID) throws IOException, ServletException {
		try {
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(
					request));

			HTTPPostDecoder decoder = new HTTPPostDecoder();

			decoder.decode(messageContext);

			Response samlResponse = (Response) messageContext
					.getInboundSAMLMessage();


			String providerName = samlResponse.getIssuer().getValue();

			//Artifact Replay check
			if(this.artifactReferenceCacheManager.usedMsgId(samlResponse.getID()) == true){
				throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
			}
			//Artifact Replay update
			this.artifactReferenceCacheManager.updateCache(samlResponse.getID(), "USED");

			boolean spCheckResult = MessageValidator.checkEntityID(this.configurationManager, providerName);
			if(spCheckResult == false){
				throw new SwiftProcessException(7002, "등록되지 않은 Entity ID 입니다.");
			}

			boolean messageTimeFlag = MessageValidator.validateMessageTime(samlResponse);
			if(messageTimeFlag == false) {
				throw new SwiftProcessException(7207, "메세지 타임이 유효하지 않습니다.");
			}

			String useSignature = this.configurationManager.getAgentAttributeValue(providerName,
					"Certificate", "useSignature");
			if ( useSignature.equals("true") ) {
				if(request.getParameter("Signature") == null){
					throw new SwiftProcessException(7205, "전자서명 메세지가 없습니다.");
				}
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator(
						(RSAPublicKey) this.agentPublicKeyMap.get(providerName));
				if (!samlDigitalSignValidator.signValidate(request)) {
					throw new SwiftProcessException(7204, "전자서명 검증에 실패 했습니다.");
				}
			}

			String userID = this.sessionCacheManager.getSession(sessionID).getUserID();
			List<XSAny> attributeValueList = (List) samlResponse
					.getAssertions().get(0).getAttributeStatements().get(0)
					.getAttributes().get(0).getAttributeValues();
			List<XSAny> list = (List) metadataObject
					.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
					.getAttributeConsumingServices().get(0).getRequestAttributes()
					.get(0).getAttributeValues();

			HashMap<String, Object> userInfo = new HashMap<String, Object>();

			for (int i = 0; i < attributeValueList.size(); i++) {
				String key = list.get(i).getTextContent();
				String value = attributeValueList.get(i).getTextContent();
				userInfo.put(key, value);
			}

			((kr.co.jallalor.swift.sp.session.Session) this.sessionCacheManager
					.getSession(sessionID)).setSessionInformation(userID, userInfo);


			String RelayState = "../" + messageContext.getRelayState();
			response.sendRedirect(RelayState);
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * Error pages are addressed relative to the parent path; with ErrorPage set to error.jsp and
	 * code 7212, the client is sent to ../error.jsp?errcode=7212.
	 */
	private String getErrorUrl() {
		return "../" + this.configurationManager.getElementValue("ErrorPage");
	}

}
