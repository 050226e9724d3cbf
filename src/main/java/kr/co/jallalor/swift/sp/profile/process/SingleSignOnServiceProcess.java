/*
 * Handles the service provider's single sign-on endpoint: it accepts a SAML Response that arrives
 * by artifact, HTTP-Redirect or HTTP-POST binding, checks it, and turns it into a local login
 * session. requestProcess copies shared managers, public keys and metadata from the servlet
 * context into fields, and then singleSignOnServiceProcess picks one of three handlers, which all
 * read those fields, so requestProcess must run first. Each handler follows the same order: obtain
 * the Response, record its message ID as used, check issuer, time and optionally the signature,
 * map attributes, resolve the user and authentication level, replace the login session and cookie,
 * then redirect to the relay state. Any failure is logged and becomes a redirect to the configured
 * error page with an errcode parameter.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import kr.co.jallalor.swift.sp.api.SPApiManager;
import kr.co.jallalor.swift.sp.api.SPSessionInformation;
import kr.co.jallalor.swift.sp.dao.federation.FederationDAO;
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds no state beyond the fields below, which each requestProcess call overwrites from the
 * servlet context before any handler reads them.
 */
public class SingleSignOnServiceProcess implements CommandProcess {
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	/**
	 * Public keys keyed by entity ID; the artifact path looks a key up by the metadata entity ID
	 * of the artifact source, the redirect and POST paths by the Response issuer string.
	 */
	private Map<String, PublicKey> agentPublicKeyMap;
	/**
	 * This SP's own metadata; the first requested attribute of its first attribute consuming
	 * service supplies, by position, the names under which received attribute values are stored.
	 */
	private EntityDescriptor metadataObject;
	/**
	 * Identity provider metadata keyed by the hex-encoded artifact SourceID, read only on the
	 * artifact path to find where to resolve the artifact.
	 */
	private Map<String, EntityDescriptor> metadataProviderMap;

	private static final Logger LOG = LoggerFactory
			.getLogger(SingleSignOnServiceProcess.class);

	@Override
	public void requestProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// The HTTP session is used only to reach the servlet context; every lookup below reads an
		// application-scope attribute that must already be stored there under exactly these names.
		session = request.getSession();
		application = session.getServletContext();
		configurationManager = (ConfigurationManager) application
				.getAttribute("SwiftConfigurationManager");
		sessionCacheManager = (SpSessionManager) application
				.getAttribute("SwiftSessionCacheManager");
		artifactReferenceCacheManager = (ArtifactReferenceCacheManager) application
				.getAttribute("SwiftArtifactReferenceCacheManager");
		agentPublicKeyMap = (Map) application
				.getAttribute("SwiftAgentPublicKeyMap");
		metadataObject = (EntityDescriptor) application
				.getAttribute("SwiftMetadataObject");
		metadataProviderMap = (Map<String, EntityDescriptor>) application
				.getAttribute("SwiftMetadataProviderMap");

		singleSignOnServiceProcess(request, response);
	}

	private void singleSignOnServiceProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// A SAMLart parameter selects the artifact profile whatever the HTTP method, so a POST
		// carrying SAMLart is resolved as an artifact rather than decoded as a POST binding.
		String SAMLart = request.getParameter("SAMLart");
		if (SAMLart != null) { // 아티팩트 프로파일
			artifactProcess(request, response);
		} else { // http-redirect & http-post 프로파일
			// This context wraps the request only so its HTTP method can be read; each handler
			// builds its own context again.
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			HttpServletRequestAdapter requestAdapter = new HttpServletRequestAdapter(
					request);

			messageContext.setInboundMessageTransport(requestAdapter);
			String method = requestAdapter.getHTTPMethod();
			// Only GET and POST are dispatched; for a null or any other method no handler runs and
			// no redirect is sent from here.
			if (method != null) {
				if (method.equals("GET")) {
					redirectProcess(request, response);
				} else if (method.equals("POST")) {
					postProcess(request, response);
				}
			}
		}
	}

	/**
	 * Resolves an artifact over the back channel: parses SAMLart, finds the issuing IdP's metadata
	 * from the artifact's SourceID, sends a SOAP ArtifactResolve to that IdP, and parses the
	 * returned Response before running the checks and session setup shared with the other two
	 * handlers.
	 */
	private void artifactProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		try {
			String inputSAMLart = request.getParameter("SAMLart");
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager
					.getInstance();
			SAML2ArtifactType0004 inputSamlArtifact = samlArtifactManager
					.getArtifact(inputSAMLart);

			// SAMLart 파싱을 통한 SourceID 구하기
			byte[] source = inputSamlArtifact.getSourceID();
			// The SourceID bytes are hex-encoded to form the key into metadataProviderMap, so that
			// map must be keyed in the same hex form that Hex.encode produces.
			String encodedEntityID = Hex.encode(source);
			EntityDescriptor samlEntityDescriptor = metadataProviderMap
					.get(encodedEntityID);
			// The endpoint URL read from that IdP's metadata is where the SOAP request goes; when
			// no descriptor matched, samlEntityDescriptor is null at this point.
			String responseURL = samlArtifactManager.getEndpointURL(
					inputSamlArtifact, samlEntityDescriptor, 0);

			// ArtifactResolve 생성
			SAMLArtifactResolveManager samlArtifactResolveManager = SAMLArtifactResolveManager
					.getInstance();
			// Our own configured EntityID becomes the Issuer of the ArtifactResolve, and the
			// received artifact string is sent back so the IdP can find the message it stored.
			String issuer = configurationManager
					.getElementValue("EntityID");
			ArtifactResolve samlArtifactResolve = samlArtifactResolveManager
					.createArtifactResolve(issuer, inputSAMLart);

			// SOAP 메시지 생성
			SOAPEnvelopeManager soapEnvelopeManager = SOAPEnvelopeManager
					.getInstance();
			Envelope soapEnvelope = soapEnvelopeManager
					.createSOAPMessage(samlArtifactResolve);
			String soapMessage = BaseUtil.stringFromXMLObject(soapEnvelope);

			// SOAP 메시지 전송
			SOAPHttpClient soapHttpClient = new SOAPHttpClient();
			// The reply text is parsed next as a SOAP envelope whose body must hold a SAML
			// Response, as the cast below requires.
			String receiveSOAPMessage = soapHttpClient.sendSOAPMessage(
					soapMessage, responseURL, 30000);

			// SOAP 메시지 분석
			Response samlResponse = (Response) BaseUtil
					.getXMLObjectFromSOAP(receiveSOAPMessage);

			// 프로바이더명 확인
			String providerName = samlResponse.getIssuer().getValue();

			// 일회성 확인을 위한 ID 체크
			if (artifactReferenceCacheManager.usedMsgId(samlResponse.getID())) {
				// A repeated Response ID is rejected; otherwise the ID is marked as used
				// immediately, before the issuer, time and signature checks, so a Response that
				// fails those later checks still cannot be replayed under the same ID.
				throw new SwiftProcessException(
						7218,
						"이미 사용된 메시지 ID 입니다.");
			} else {
				// 사용된 메시지 ID로 등록
				artifactReferenceCacheManager.updateCache(
						samlResponse.getID(),
						"USED");
			}

			// EntityID 확인
			boolean spCheckResult = MessageValidator.checkEntityID(
					configurationManager, providerName);

			// checkEntityID compares the Response issuer with the configuration; a false result
			// stops the login with code 7002.
			if (!spCheckResult) {
				throw new SwiftProcessException(7002,
						"등록되지 않은 Entity ID 입니다.");
			}

			// 메시지 만료 시간 확인
			boolean messageTimeFlag = MessageValidator
					.validateMessageTime(samlResponse);
			// validateMessageTime decides the accepted time window; on false the whole login is
			// refused with code 7207.
			if (!messageTimeFlag) {
				throw new SwiftProcessException(7207,
						"메세지 타임이 유효하지 않습니다.");
			}

			// 전자서명 사용 시 서명 검증
			String useSignature = configurationManager
					.getAgentAttributeValue(providerName,
							"Certificate",
							"useSignature");
			// The useSignature flag is read per issuing agent from its Certificate settings, and
			// only the exact string true turns verification on.
			if (useSignature
					.equals("true")) {
				String entityID = samlEntityDescriptor.getEntityID();
				// On this path the key is chosen by the artifact source's metadata entity ID
				// rather than by the issuer string, and the signature checked is the one inside
				// the Response XML itself.
				RSAPublicKey publicKey = (RSAPublicKey) agentPublicKeyMap
						.get(entityID);
				boolean validatedFlag = BaseUtil.verifySAMLObject(
						samlResponse, publicKey);
				if (!validatedFlag) {
					throw new SwiftProcessException(
							7204,
							"전자서명 검증에 실패 했습니다.");
				}
			}

			// 관련 데이터 추출
			String userID = samlResponse.getAssertions().get(0).getSubject()
					.getNameID().getValue();
			// Values of the first attribute in the first attribute statement of the first
			// assertion; each value is one user attribute.
			List<XSAny> attributeValueList = (List) samlResponse
					.getAssertions().get(0).getAttributeStatements().get(0)
					.getAttributes().get(0).getAttributeValues();
			// Values are paired with names by position: if the Response carries values a%20b and x
			// and the metadata lists names name and email, userInfo becomes name=a b and email=x.
			// The loop counts received values, so the metadata list needs at least as many
			// entries.
			List<XSAny> list = (List) metadataObject
					.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
					.getAttributeConsumingServices().get(0)
					.getRequestAttributes().get(0).getAttributeValues();

			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			for (int i = 0; i < attributeValueList.size(); i++) {
				String key = list.get(i).getTextContent();
				// Only this artifact path URL-decodes values as UTF-8; the redirect and POST paths
				// store the text as received.
				String value = URLDecoder.decode(attributeValueList.get(i)
						.getTextContent(), "UTF-8");
				userInfo.put(key, value);
			}

			// The first value of the second attribute is taken as the federation ID.
			XSAny federationAttributeValue = (XSAny) samlResponse
					.getAssertions().get(0).getAttributeStatements().get(0)
					.getAttributes().get(1).getAttributeValues().get(0);
			String federationID = federationAttributeValue.getTextContent();

			// When federation is switched on for the configured SwiftIDP entity, the NameID is
			// replaced by the local user ID that FederationDAO maps from this federation ID and
			// issuer; otherwise the NameID stays the login user.
			if (federationID != null) {
				// 페더레이션 사용 여부 확인
				String SwiftFederation = configurationManager
						.getAgentElementValue(configurationManager
								.getAttributeValue(
										"SwiftIDP",
										"entityID"),
								"SwiftFederation");
				if (SwiftFederation
						.equals("true")) {
					FederationDAO federationDAO = new FederationDAO();
					userID = federationDAO.getUserID(federationID,
							providerName);
				}
			}

			// 인증 강도 값 확인
			String authnContextClass = samlResponse.getAssertions().get(0)
					.getAuthnStatements().get(0).getAuthnContext()
					.getAuthnContextClassRef().getAuthnContextClassRef();
			// Maps the Response's AuthnContextClassRef to a configured index: with entries class=A
			// index=1 and class=B index=2, a Response naming B yields 2. The first match wins
			// because of the break, and an unmatched class keeps the default 0.
			NodeList nodeList = configurationManager
					.getNodeList("AuthnContextClass");
			String index = "0";
	
			for (int i = 0; i < nodeList.getLength(); i++) {
				String class_ = ((Element) nodeList.item(i)).getAttribute("class");
	
				if (authnContextClass.equals(class_)) {
					index = ((Element) nodeList.item(i)).getAttribute("index");
					break;
				}
			}
			// User 세션 생성
			String sessionID = null;
			// Reads the current SP session cookie so the pre-login session can be discarded before
			// a new one is issued.
			String userSessionCookie = BaseUtil.getCookie(request,
					ConfigurationManager.SP_SESSION_COOKIE_NAME);
			// 인증 전의 세션 ID는 쓰지 않는다 (세션 고정 방지): 그 세션을 버리고 새 세션 ID를 발급
			sessionCacheManager.destroySession(userSessionCookie);
	
			// The new session gets a fresh ID from the session manager, and that ID becomes the
			// cookie value and the key for every store below.
			Session swiftSession = sessionCacheManager
					.createSession(userID);
			sessionID = swiftSession.getSessionID();

			// 쿠키 생성
			String useDomain = configurationManager.getAttributeValue(
					"Cookie",
					"useDomain");
			// With useDomain true the cookie is scoped to the configured Domain; any other or
			// missing value sets the cookie without a domain.
			if ("true".equals(useDomain)) {
				String domain = configurationManager
						.getElementValue("Domain");
				BaseUtil.setCookie(request, response,
						ConfigurationManager.SP_SESSION_COOKIE_NAME,
						sessionID, domain);
			} else {
				BaseUtil.setCookie(request, response,
						ConfigurationManager.SP_SESSION_COOKIE_NAME,
						sessionID);
			}
	
			// 인증 강도 정보 저장
			SPApiManager spApiManager = new SPApiManager(request, response);
			// The authentication index is stored in the new session under the same name for the
			// information object and its map key; this must follow createSession because it needs
			// sessionID.
			SPSessionInformation swiftAuthnContextIndex = new SPSessionInformation(
					"SwiftAuthnContextIndex");
			swiftAuthnContextIndex.getInfoMap().put(
					"SwiftAuthnContextIndex", index);
			spApiManager.addUserSessionInfo(sessionID, swiftAuthnContextIndex);
	
			@SuppressWarnings({ "unchecked", "unused" })
			String authnContextIndex = ((HashMap<String, String>) ((kr.co.jallalor.swift.sp.session.Session) sessionCacheManager
					.getSession(sessionID))
					.getSessionInformation()
					.get("SwiftAuthnContextIndex"))
					.get("SwiftAuthnContextIndex");
			
			// 사용자 정보와 함께 SP 세션 생성
			((kr.co.jallalor.swift.sp.session.Session) sessionCacheManager.getSession(sessionID)).setSessionInformation(userID, userInfo);
			// The setSessionInformation call above attaches userInfo to the new session, and
			// createSPSession then links the user to this session ID; both depend on the session
			// created earlier.
			sessionCacheManager.createSPSession(userID, sessionID);
	
			// 타겟리다이렉트
			String RelayState = "../" + Objects.toString(request.getParameter("RelayState"), "");
			// The redirect target is the RelayState parameter with ../ in front: RelayState
			// main.jsp sends the browser to ../main.jsp, and with no RelayState the target is ../.
			response.sendRedirect(RelayState);
		} catch (SwiftProcessException e) {
			// Known failures redirect with their own code, for example ../error.jsp?errcode=7207
			// when the ErrorPage element is error.jsp.
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl()+"?errcode=" + e.getCode());
		} catch (Exception e) {
			// Any other exception, including index or cast errors from a Response shaped
			// differently than expected, is reported as code 7600 so the browser still reaches the
			// error page.
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl()+"?errcode=7600");
		}
	}

	/**
	 * Decodes a Response from the HTTP-Redirect binding, where the message arrives deflated and
	 * base64-encoded in the query string, then applies the same checks and session setup as
	 * artifactProcess.
	 */
	private void redirectProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		try {
			// Redirect Request 분석
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			HttpServletRequestAdapter requestAdapter = new HttpServletRequestAdapter(
					request);
			messageContext.setInboundMessageTransport(requestAdapter);

			HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();
			// decode fills the context with the inbound message and the RelayState; the redirect
			// target at the end is taken from this context, not from a raw parameter.
			decoder.decode(messageContext);
			Response samlResponse = (Response) messageContext
					.getInboundSAMLMessage();

			// 프로바이더명 확인
			String providerName = samlResponse.getIssuer().getValue();

			// 일회성 확인을 위한 ID 체크
			if (artifactReferenceCacheManager.usedMsgId(samlResponse.getID())) {
				throw new SwiftProcessException(
						7218,
						"이미 사용된 메시지 ID 입니다.");
			} else {
				// 사용된 메시지 ID로 등록
				artifactReferenceCacheManager.updateCache(
						samlResponse.getID(),
						"USED");
			}

			// EntityID 확인
			boolean spCheckResult = MessageValidator.checkEntityID(
					configurationManager, providerName);

			if (!spCheckResult) {
				throw new SwiftProcessException(7002,
						"등록되지 않은 Entity ID 입니다.");
			}

			// 메시지 만료 시간 확인
			boolean messageTimeFlag = MessageValidator
					.validateMessageTime(samlResponse);
			if (!messageTimeFlag) {
				throw new SwiftProcessException(7207,
						"메세지 타임이 유효하지 않습니다.");
			}

			// 전자서명 사용 시 서명 검증
			String useSignature = configurationManager.getAgentAttributeValue(
					providerName, "Certificate",
					"useSignature");
			if (useSignature
					.equals("true")) {
				// When signatures are required, the redirect binding carries the signature as a
				// query parameter, so a missing Signature is rejected with 7205 before any
				// verification.
				if (request.getParameter("Signature") == null) {
					throw new SwiftProcessException(
							7205,
							"전자서명 메세지가 없습니다.");
				}
				// The key is looked up by the issuer string, so agentPublicKeyMap must be keyed by
				// the same value the IdP puts in Issuer.
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator(
						(RSAPublicKey) agentPublicKeyMap.get(providerName));
				if (!samlDigitalSignValidator.signValidate(request,
						"Initech")) {
					throw new SwiftProcessException(
							7204,
							"전자서명 검증에 실패 했습니다.");
				}
			}

			// 관련 데이터 추출
			String userID = samlResponse.getAssertions().get(0).getSubject()
					.getNameID().getValue();
			List<XSAny> attributeValueList = (List) samlResponse
					.getAssertions().get(0).getAttributeStatements().get(0)
					.getAttributes().get(0).getAttributeValues();
			List<XSAny> list = (List) metadataObject
					.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
					.getAttributeConsumingServices().get(0)
					.getRequestAttributes().get(0).getAttributeValues();

			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			for (int i = 0; i < attributeValueList.size(); i++) {
				String key = list.get(i).getTextContent();
				// Unlike the artifact path, values are stored exactly as received, with no URL
				// decoding.
				String value = attributeValueList.get(i).getTextContent();
				userInfo.put(key, value);
			}

			XSAny federationAttributeValue = (XSAny) samlResponse
					.getAssertions().get(0).getAttributeStatements().get(0)
					.getAttributes().get(1).getAttributeValues().get(0);
			String federationID = federationAttributeValue.getTextContent();

			if (federationID != null) {
				// 페더레이션 사용 여부 확인
				String SwiftFederation = configurationManager
						.getAgentElementValue(configurationManager
								.getAttributeValue(
										"SwiftIDP",
										"entityID"),
								"SwiftFederation");
				if (SwiftFederation
						.equals("true")) {
					FederationDAO federationDAO = new FederationDAO();
					userID = federationDAO.getUserID(federationID,
							providerName);
				}
			}

			// 인증 강도 값 확인
			String authnContextClass = samlResponse.getAssertions().get(0)
					.getAuthnStatements().get(0).getAuthnContext()
					.getAuthnContextClassRef().getAuthnContextClassRef();
			NodeList nodeList = configurationManager
					.getNodeList("AuthnContextClass");
			String index = "0";

			for (int i = 0; i < nodeList.getLength(); i++) {
				String class_ = ((Element) nodeList.item(i)).getAttribute("class");

				if (authnContextClass.equals(class_)) {
					index = ((Element) nodeList.item(i)).getAttribute("index");
					break;
				}
			}

			// User 세션 생성
			String sessionID = null;
			// As in the artifact path, the old cookie's session is destroyed and a new session ID
			// is issued for the authenticated user.
			String userSessionCookie = BaseUtil.getCookie(request,
					ConfigurationManager.SP_SESSION_COOKIE_NAME);
			// 인증 전의 세션 ID는 쓰지 않는다 (세션 고정 방지): 그 세션을 버리고 새 세션 ID를 발급
			sessionCacheManager.destroySession(userSessionCookie);

			Session swiftSession = sessionCacheManager
					.createSession(userID);
			sessionID = swiftSession.getSessionID();

			// 쿠키 생성
			String useDomain = configurationManager.getAttributeValue(
					"Cookie",
					"useDomain");
			if ("true".equals(useDomain)) {
				String domain = configurationManager
						.getElementValue("Domain");
				BaseUtil.setCookie(request, response,
						ConfigurationManager.SP_SESSION_COOKIE_NAME,
						sessionID, domain);
			} else {
				BaseUtil.setCookie(request, response,
						ConfigurationManager.SP_SESSION_COOKIE_NAME,
						sessionID);
			}

			// 인증 강도 정보 저장
			SPApiManager spApiManager = new SPApiManager(request, response);
			SPSessionInformation swiftAuthnContextIndex = new SPSessionInformation(
					"SwiftAuthnContextIndex");
			swiftAuthnContextIndex.getInfoMap().put(
					"SwiftAuthnContextIndex", index);
			spApiManager.addUserSessionInfo(sessionID, swiftAuthnContextIndex);

			@SuppressWarnings({ "unchecked", "unused" })
			String authnContextIndex = ((HashMap<String, String>) ((kr.co.jallalor.swift.sp.session.Session) sessionCacheManager
					.getSession(sessionID))
					.getSessionInformation()
					.get("SwiftAuthnContextIndex"))
					.get("SwiftAuthnContextIndex");
			
			// 사용자 정보와 함께 SP 세션 생성
			((kr.co.jallalor.swift.sp.session.Session) sessionCacheManager.getSession(sessionID)).setSessionInformation(userID, userInfo);
			sessionCacheManager.createSPSession(userID, sessionID);

			// 타겟리다이렉트
			String RelayState = "../" + Objects.toString(messageContext.getRelayState(), "");
			// The RelayState comes from the decoded context; a null value gives a redirect to ../.
			response.sendRedirect(RelayState);
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl()+"?errcode=" + e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl()+"?errcode=7600");
		}
	}
	
	/**
	 * Decodes a Response from the HTTP-POST binding, where it arrives base64-encoded in a form
	 * field, and then follows the same steps as the redirect path.
	 */
	private void postProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		try {
			// Post Request 분석
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			HttpServletRequestAdapter requestAdapter = new HttpServletRequestAdapter(
					request);
			messageContext.setInboundMessageTransport(requestAdapter);

			HTTPPostDecoder decoder = new HTTPPostDecoder();
			// decode fills the context with the Response and the RelayState form value, both read
			// later in this method.
			decoder.decode(messageContext);
			Response samlResponse = (Response) messageContext.getInboundSAMLMessage();

			// 프로바이더명 확인
			String providerName = samlResponse.getIssuer().getValue();

			// 일회성 확인을 위한 ID 체크
			if (artifactReferenceCacheManager.usedMsgId(samlResponse.getID())) {
				throw new SwiftProcessException(7218,
						"이미 사용된 메시지 ID 입니다.");
			} else {
				// 사용된 메시지 ID로 등록
				artifactReferenceCacheManager.updateCache(
						samlResponse.getID(),
						"USED");
			}

			// EntityID 확인
			boolean spCheckResult = MessageValidator.checkEntityID(
					configurationManager, providerName);
			
			if (!spCheckResult) {
				throw new SwiftProcessException(7002,
						"등록되지 않은 Entity ID 입니다.");
			}

			// 메시지 만료 시간 확인
			boolean messageTimeFlag = MessageValidator
					.validateMessageTime(samlResponse);
			if (!messageTimeFlag) {
				throw new SwiftProcessException(7207,
						"메세지 타임이 유효하지 않습니다.");
			}

			// 전자서명 사용 시 서명 검증
			String useSignature = configurationManager.getAgentAttributeValue(
					providerName, "Certificate",
					"useSignature");
			if (useSignature
					.equals("true")) {
				// The same Signature parameter check as on the redirect path applies, but
				// verification then uses the single-argument signValidate over the request.
				if (request.getParameter("Signature") == null) {
					throw new SwiftProcessException(
							7205,
							"전자서명 메세지가 없습니다.");
				}
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator(
						(RSAPublicKey) agentPublicKeyMap.get(providerName));
				if (!samlDigitalSignValidator.signValidate(request)) {
					throw new SwiftProcessException(
							7204,
							"전자서명 검증에 실패 했습니다.");
				}
			}
			// 관련 데이터 추출
			String userID = samlResponse.getAssertions().get(0).getSubject()
					.getNameID().getValue();
			List<XSAny> attributeValueList = (List) samlResponse
					.getAssertions().get(0).getAttributeStatements().get(0)
					.getAttributes().get(0).getAttributeValues();
			List<XSAny> list = (List) metadataObject
					.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol")
					.getAttributeConsumingServices().get(0)
					.getRequestAttributes().get(0).getAttributeValues();

			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			for (int i = 0; i < attributeValueList.size(); i++) {
				String key = list.get(i).getTextContent();
				// Values are stored as received, with no URL decoding.
				String value = attributeValueList.get(i).getTextContent();
				userInfo.put(key, value);
			}

			XSAny federationAttributeValue = (XSAny) samlResponse
					.getAssertions().get(0).getAttributeStatements().get(0)
					.getAttributes().get(1).getAttributeValues().get(0);
			String federationID = federationAttributeValue.getTextContent();

			if (federationID != null) {
				// 페더레이션 사용 여부 확인
				String SwiftFederation = configurationManager
						.getAgentElementValue(configurationManager
								.getAttributeValue(
										"SwiftIDP",
										"entityID"),
								"SwiftFederation");
				if (SwiftFederation
						.equals("true")) {
					FederationDAO federationDAO = new FederationDAO();
					userID = federationDAO.getUserID(federationID,
							providerName);
				}
			}

			// 인증 강도 값 확인
			String authnContextClass = samlResponse.getAssertions().get(0)
					.getAuthnStatements().get(0).getAuthnContext()
					.getAuthnContextClassRef().getAuthnContextClassRef();
			NodeList nodeList = configurationManager
					.getNodeList("AuthnContextClass");
			String index = "0";

			for (int i = 0; i < nodeList.getLength(); i++) {
				String class_ = ((Element) nodeList.item(i)).getAttribute("class");

				if (authnContextClass.equals(class_)) {
					index = ((Element) nodeList.item(i)).getAttribute("index");
					break;
				}
			}

			// User 세션 생성
			String sessionID = null;
			// The cookie value read here names the session to be destroyed before the new login
			// session is created.
			String userSessionCookie = BaseUtil.getCookie(request,
					ConfigurationManager.SP_SESSION_COOKIE_NAME);
			// 인증 전의 세션 ID는 쓰지 않는다 (세션 고정 방지): 그 세션을 버리고 새 세션 ID를 발급
			sessionCacheManager.destroySession(userSessionCookie);

			Session swiftSession = sessionCacheManager
					.createSession(userID);
			sessionID = swiftSession.getSessionID();

			// 쿠키 생성
			String useDomain = configurationManager.getAttributeValue(
					"Cookie",
					"useDomain");
			if ("true".equals(useDomain)) {
				String domain = configurationManager
						.getElementValue("Domain");
				BaseUtil.setCookie(request, response,
						ConfigurationManager.SP_SESSION_COOKIE_NAME,
						sessionID, domain);
			} else {
				BaseUtil.setCookie(request, response,
						ConfigurationManager.SP_SESSION_COOKIE_NAME,
						sessionID);
			}

			// 인증 강도 정보 저장
			SPApiManager spApiManager = new SPApiManager(request, response);
			SPSessionInformation swiftAuthnContextIndex = new SPSessionInformation(
					"SwiftAuthnContextIndex");
			swiftAuthnContextIndex.getInfoMap().put(
					"SwiftAuthnContextIndex", index);
			spApiManager.addUserSessionInfo(sessionID, swiftAuthnContextIndex);

			@SuppressWarnings({ "unchecked", "unused" })
			String authnContextIndex = ((HashMap<String, String>) ((kr.co.jallalor.swift.sp.session.Session) sessionCacheManager
					.getSession(sessionID))
					.getSessionInformation()
					.get("SwiftAuthnContextIndex"))
					.get("SwiftAuthnContextIndex");
			
			// 사용자 정보와 함께 SP 세션 생성
			((kr.co.jallalor.swift.sp.session.Session) sessionCacheManager.getSession(sessionID)).setSessionInformation(userID, userInfo);
			sessionCacheManager.createSPSession(userID, sessionID);
	
			// 타겟리다이렉트
			String RelayState = "../" + Objects.toString(messageContext.getRelayState(), "");
			// The RelayState comes from the decoded POST form; a null value gives a redirect to
			// ../.
			response.sendRedirect(RelayState);
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl()+"?errcode=" + e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl()+"?errcode=7600");
		}
	}

	/**
	 * Builds the base of the error redirect from ../ and the ErrorPage configuration element;
	 * callers append ?errcode= and the code.
	 */
	private String getErrorUrl() {
		return "../" + configurationManager.getElementValue("ErrorPage");
	}
}
