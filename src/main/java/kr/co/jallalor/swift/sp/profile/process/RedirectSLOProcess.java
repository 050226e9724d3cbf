/*
 * Handles a SAML LogoutRequest that a peer sends through the HTTP-Redirect binding, for a browser
 * holding this SP's session cookie. requestProcess loads the shared managers and keys into fields
 * and checks that the cookie names a live cached session. redirectSLOProcess then decodes the
 * request and rejects reused message IDs, unknown issuers, failed time checks and bad signatures.
 * After that it ends the local session and redirects the browser to the issuer's /redirectSLO
 * endpoint with a LogoutResponse. Each failed check becomes a redirect to the configured error
 * page carrying a numeric code.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.profile.MessageValidator;
import kr.co.jallalor.swift.common.profile.SAMLLogoutResponseManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.profile.security.HTTPRedirectDeflateEncoderEx;
import kr.co.jallalor.swift.common.profile.security.SAMLDigitalSignValidator;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.SecurityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logout 프로파일 처리페이지.
 * 
 */
public class RedirectSLOProcess implements CommandProcess {

	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	private Map<String, Key> mySignatureKeyMap;
	private Map<String, PublicKey> agentPublicKeyMap;
	private static final Logger LOG = LoggerFactory.getLogger (RedirectSLOProcess.class);
	private static final Logger AUDIT_LOG = LoggerFactory.getLogger ("SwiftAuditLog");

	/**
	 * Only the presence of a session is verified here. The session ID comes from the cookie, not
	 * from the logout request, and it is this cookie session that is later destroyed.
	 */
	public void requestProcess(HttpServletRequest request,HttpServletResponse response)  throws IOException, ServletException {
		// This outer try only sees failures from loading and from the session checks, because
		// redirectSLOProcess catches its own exceptions and redirects by itself.
		try {
			// 필요한 객체들을 캐시에서 로딩
			session = request.getSession();
			application = session.getServletContext();
			configurationManager = (ConfigurationManager)application.getAttribute ("SwiftConfigurationManager");
			sessionCacheManager = (SpSessionManager)application.getAttribute ("SwiftSessionCacheManager");
			artifactReferenceCacheManager = (ArtifactReferenceCacheManager)application.getAttribute ("SwiftArtifactReferenceCacheManager");
			mySignatureKeyMap = (Map<String, Key>)application.getAttribute ("SwiftMySignatureKeyMap");
			agentPublicKeyMap = (Map<String, PublicKey>)application.getAttribute ("SwiftAgentPublicKeyMap");
			// 인증된 세션인지 확인
			String userSessionToken = BaseUtil.getCookie (request, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			// Without the cookie there is no SP session to end, so 7210 is raised before any SAML
			// decoding.
			if (userSessionToken == null) {
				throw new SwiftProcessException (7210, "[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 없습니다.");
			} else {
				LOG.debug ("[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 있습니다.");
			}
			String sessionID = userSessionToken;
			Session thisSession = sessionCacheManager.getSession (sessionID);
			// A cookie whose ID is no longer in the session cache gives 7212.
			if (thisSession == null) {
				throw new SwiftProcessException (7212, "캐시 세션에 해당 세션이 없습니다.");
			} else {
				LOG.debug ("기존 Session 값이 있습니다.");
			}
			redirectSLOProcess (request, response, sessionID);
		} catch (SwiftProcessException e) {
			LOG.error ("에러코드 : " + e.getCode(), e);
			response.sendRedirect (getErrorUrl() + "?errcode=" + e.getCode());
		} catch (Exception e) {
			LOG.error ("에러코드 : 7600", e);
			response.sendRedirect (getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * Redirect Binding 을 이용한 Logout 프로파일 처리.
	 * 
	 * @param request 사용자 요청 정보
	 * @param response 사용자응답 정보
	 * @param sessionID 세션ID
	 */
	private void redirectSLOProcess (HttpServletRequest request, HttpServletResponse response, String sessionID)
	throws IOException, ServletException {
		try {
			// Redirect Binding 문법확인 및 해석
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			HttpServletRequestAdapter requestAdapter = new HttpServletRequestAdapter (request);
			messageContext.setInboundMessageTransport (requestAdapter);
			HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();

			// 전송된 메시지의 문법을 체크
			decoder.decode (messageContext);
			LogoutRequest samlLogoutRequest  = (LogoutRequest)messageContext.getInboundSAMLMessage();
			
			String providerName = samlLogoutRequest.getIssuer().getValue();

			// 중복 메시지 ID 검증 (재전송 공격 차단)
			if (artifactReferenceCacheManager.usedMsgId (samlLogoutRequest.getID())) {
				throw new SwiftProcessException (7218, "이미 사용된 메시지 ID 입니다.");
			}
			artifactReferenceCacheManager.updateCache (samlLogoutRequest.getID(), "USED");
			// 요청한 Entity ID 가 설정파일에 등록되어 있는지 검증
			boolean spCheckResult = MessageValidator.checkEntityID (configurationManager, providerName);
			if (!spCheckResult) {
				throw new SwiftProcessException (7002, "등록되지 않은 Entity ID 입니다.");
			}
			// 시간 검증
			boolean messageTimeFlag = MessageValidator.validateMessageTime (samlLogoutRequest);
			// A request whose message time check fails ends with 7207.
			if (!messageTimeFlag) {
				throw new SwiftProcessException (7207, "메세지 타임이 유효하지 않습니다.");
			}
			// 전자서명 검증
			String useSignature = configurationManager.getAgentAttributeValue (providerName, "Certificate", "useSignature");
			// Signatures are required only when the issuer's Certificate useSignature setting is
			// exactly true. In that case a missing Signature query parameter gives 7205, and a
			// failed check against the issuer's key from the agent key map gives 7204. The same
			// flag later decides whether the response is signed.
			if (useSignature.equals ("true")) {
				// 전자서명 파라미터 체크
				if (request.getParameter ("Signature") == null) {
					throw new SwiftProcessException (7205, "전자서명 메세지가 없습니다.");
				}
				// 전자서명 검증
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator ((RSAPublicKey)agentPublicKeyMap.get (providerName));
				if (!samlDigitalSignValidator.signValidate (request, "Initech")) {
					throw new SwiftProcessException (7204, "전자서명 검증에 실패 했습니다.");
				}
			}
			
			// 쿠키의 세션제거 & 로그아웃
			String statusCode = "";
			sessionCacheManager.destroySession(sessionID);
			// The cookie is removed here unconditionally, and the success branch removes it once
			// more.
			BaseUtil.removeCookie (request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			if (sessionCacheManager.getSession(sessionID) == null) {
				BaseUtil.removeCookie (request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME);
				statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
			}
			
			// Redirect Binding 을 통하여 메시지 전송
			String issuer = configurationManager.getElementValue ("EntityID");
			String requestURL = "";
			// 요청한 Entity 의 URL을 가져옴
			String responseURL = configurationManager.getAgentElementValue (providerName, "URL") + "/redirectSLO";
			String uniqueID = BaseUtil.getUniqueID();
			// SAML LogoutResponse 생성
			SAMLLogoutResponseManager samlLogoutResponseManager = SAMLLogoutResponseManager.getInstance();
			LogoutResponse samlLogoutResponse = samlLogoutResponseManager.createLogoutResponse (issuer, uniqueID, statusCode);
			XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
			// The AssertionConsumerService builder is used only to obtain an Endpoint object that
			// carries the destination for the encoder.
			SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>)builderFactory.getBuilder (AssertionConsumerService.DEFAULT_ELEMENT_NAME);
			Endpoint samlEndpoint = endpointBuilder.buildObject();
			samlEndpoint.setLocation (responseURL);
			samlEndpoint.setResponseLocation (requestURL);
			// The adapter is created with false as its secure-transport flag.
			HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter (response, false);
			BasicSAMLMessageContext outputMessageContext = new BasicSAMLMessageContext();
			outputMessageContext.setOutboundMessageTransport (outTransport);
			outputMessageContext.setOutboundSAMLMessage (samlLogoutResponse);
			outputMessageContext.setPeerEntityEndpoint (samlEndpoint);
			// The RelayState that arrived with the request is copied unchanged into the outgoing
			// context.
			String RelayState = messageContext.getRelayState();
			outputMessageContext.setRelayState (RelayState);
			// When the issuer requires signatures, this SP's own key pair from the shared key map
			// is turned into the signing credential that the encoder receives.
			if (useSignature.equals ("true")) {
				RSAPublicKey publicKey = (RSAPublicKey)mySignatureKeyMap.get("myPublicKey");
				RSAPrivateKey privateKey = (RSAPrivateKey)mySignatureKeyMap.get ("myPrivateKey");
				outputMessageContext.setOutboundSAMLMessageSigningCredential (SecurityHelper.getSimpleCredential (publicKey, privateKey));
			}
			HTTPRedirectDeflateEncoderEx encoder = new HTTPRedirectDeflateEncoderEx();
			// Encoding sends the LogoutResponse to the endpoint as a browser redirect.
			encoder.encode (outputMessageContext, "Initech");
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect (getErrorUrl() + "?errcode=" + e.getCode());
		} catch (Exception e) {
			LOG.error ("에러코드 : 7600", e);
			response.sendRedirect (getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * 에러페이지의 URL을 반환한다.
	 * 
	 * @return 에러페이지의 URL
	 */
	private String getErrorUrl() {
		// Reads configurationManager, which is set only once requestProcess has run. If that field
		// is null, this call throws inside a catch block, and the exception leaves requestProcess.
		return "../" + configurationManager.getElementValue ("ErrorPage");
	}
}
