/*
 * Starts a SAML attribute query from this service provider to an identity provider for a user who
 * already has a provider session. requestProcess copies the shared managers, keys and metadata
 * from servlet context attributes into instance fields and checks the session cookie against the
 * session cache. It then hands off to attributeQueryProcess, which picks the target provider and
 * dispatches on that provider's configured binding. The artifact branch records a
 * message-handle-to-session mapping and posts only the artifact. The redirect and post branches
 * build an AttributeQuery, optionally sign it, and send it through an OpenSAML encoder. Every
 * failure ends in a redirect to the configured error page with a numeric error code.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.profile.SAMLArtifactManager;
import kr.co.jallalor.swift.common.profile.SAMLAttributeQueryManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.profile.security.HTTPRedirectDeflateEncoderEx;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.encoding.HTTPPostSimpleSignEncoder;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.security.SecurityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SP와 IdP간의 AttributeQuery 프로세스를 담당하는 클래스
 */
public class AttributeQueryProcess implements CommandProcess {

	// 컨텍스트 레벨의 속성들
	private ServletContext application;
	/**
	 * These fields are filled at the start of every requestProcess call and then read by the
	 * private methods, so those methods depend on requestProcess having run first in the same
	 * request.
	 */
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	/**
	 * Read by the keys myPublicKey and myPrivateKey and cast to RSA types, only when a provider's
	 * configuration asks for signing.
	 */
	private Map<String, Key> mySignatureKeyMap;
	/**
	 * This service provider's own metadata; the artifact builder reads it, and its first attribute
	 * consuming service supplies the attribute names to request.
	 */
	private EntityDescriptor metadataObject;

	private static final Logger LOG = LoggerFactory.getLogger(AttributeQueryProcess.class);

	/**
	 * SP 세션 쿠키와 캐시 세션을 확인한 뒤 AttributeQuery 프로세스를 수행하는 메쏘드
	 */
	public void requestProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		try {
			// 컨텍스트 레벨의 속성들 초기화 부분
			session = request.getSession();
			application = session.getServletContext();
			configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
			sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
			artifactReferenceCacheManager = (ArtifactReferenceCacheManager) application.getAttribute("SwiftArtifactReferenceCacheManager");
			mySignatureKeyMap = (Map) application.getAttribute("SwiftMySignatureKeyMap");
			metadataObject = (EntityDescriptor) application.getAttribute("SwiftMetadataObject");

			// 1. SWIFT_SP_SESSION_COOKIE_NAME 값이 있는지 여부를 조사
			String userSessionToken = BaseUtil.getCookie(request,
					ConfigurationManager.SP_SESSION_COOKIE_NAME);
			// A missing cookie ends with code 7210 before any cache lookup is made.
			if (userSessionToken == null) {
				throw new SwiftProcessException(
						7210, "["
						+ ConfigurationManager.SP_SESSION_COOKIE_NAME
						+ "] 쿠키가 없습니다.");
			} else {
				// 파라미터로 반드시 사용될 항목들을 다시 한번 변수에 넣기
				LOG.debug("["
						+ ConfigurationManager.SP_SESSION_COOKIE_NAME
						+ "] 쿠키가 있습니다.");
				String sessionID = userSessionToken;

				// 2. 쿠키값으로 캐시에 세션이 있는지 여부 확인
				Session thisSession = sessionCacheManager.getSession(sessionID);
				// The cookie value is used directly as the cache key; a value with no cached
				// session gives code 7212.
				if (thisSession == null) {
					throw new SwiftProcessException(
							7212,
							"캐시 세션에 해당 세션이 없습니다.");
				}

				LOG.debug("기존 Session 값이 있습니다.");

				// The checked session ID is passed down so each branch can look up the user or
				// bind the artifact to it.
				attributeQueryProcess(request, response, sessionID);
			}

		} catch (SwiftProcessException e) {
			// Because attributeQueryProcess and each binding method catch their own exceptions and
			// redirect, these handlers only see failures from the setup and session checks above.
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}

	}

	private void attributeQueryProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) 
			throws IOException, ServletException {
		try {
			// An optional entity_id parameter chooses the identity provider; an empty string is
			// treated like a missing one and falls back to the default entityID.
			String providerName = request.getParameter("entity_id");
			if(providerName != null && !providerName.equals("")) {
				boolean isExist = false;
				// The match is exact and case-sensitive against the agent IDs configured under
				// SwiftIDP; no match gives code 7219.
				List<String> agentIDList = configurationManager.getAgentIDList("SwiftIDP");
				for(String agentID : agentIDList) {
					if(agentID.equals(providerName)) {
						isExist = true;
						break;
					}
				}
				if(!isExist) {
					throw new SwiftProcessException(7219, "파라미터로 받은 entity_id "
							+ "가 config.xml 에 존재하지 않습니다.");
				}
			} else {
				providerName = configurationManager.getAttributeValue("SwiftIDP", "entityID");
			}
			// Only artifact, redirect and post are accepted, compared case-sensitively; any other
			// text gives code 7201, while a null value makes equals throw and ends as code 7600.
			String bindingType = configurationManager.getAgentAttributeValue(providerName, "SAMLBinding", "type");
			if(bindingType.equals("artifact")) {
				artifactProcess(request, response, sessionID, providerName);
			} else if(bindingType.equals("redirect")) {
				redirectProcess(request, response, sessionID, providerName);
			} else if(bindingType.equals("post")) {
				postProcess(request, response, sessionID, providerName);
			} else {
				throw new SwiftProcessException(
						7201,
						"config.xml 의 bindingType 의 값이 잘못 되었습니다.");
			}			
		} catch (SwiftProcessException e) {
			// SwiftProcessException codes raised here reach the error page unchanged; any other
			// exception is reported as 7600.
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * HTTP-Artifact 인 경우의 프로세스를 구현하는 메쏘드 
	 */
	private void artifactProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, String providerName)
			throws IOException, ServletException {
		try {
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
			String requestURL = configurationManager.getElementValue("URL") + "/attributeQueryArtifact";
			SAML2ArtifactType0004 samlArtifact = samlArtifactManager.createArtifact(requestURL, metadataObject, 0);

			// Only the base64 form of the artifact travels to the identity provider; no
			// AttributeQuery is built in this branch.
			String SAMLart = samlArtifact.base64Encode();
			byte[] messageHandle = samlArtifact.getMessageHandle();
			// The message handle is hex-encoded so it can serve as a string key in the artifact
			// reference cache, mapped to this user's session ID for the later artifact resolution.
			String encodedMessageHandle = Hex.encode(messageHandle);

			// Artifact - 세션 ID 주고 받는 부분 캐시에 업데이트
			artifactReferenceCacheManager.updateCache(encodedMessageHandle,
					sessionID);

			// HTTP Post Binding 으로 Artifact 전송
			String responseURL = configurationManager.getAgentElementValue(providerName, "URL")
					+ "/attributeQuery";
			// RelayState is taken from the request as is and may be null when the request carries
			// none.
			String RelayState = request.getParameter("RelayState");
			// Sends the artifact as the SAMLart form field to the provider's URL plus
			// /attributeQuery.
			BaseUtil.sendHttpPostBinding(response, responseURL, "SAMLart", SAMLart, RelayState);
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	private void redirectProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, String providerName)
			throws IOException, ServletException {
		try {
			String issuer = configurationManager.getElementValue("EntityID");
			String uniqueID = BaseUtil.getUniqueID();
			// The session is fetched again from the cache rather than passed in; if it was removed
			// after requestProcess checked it, getUserID throws and the branch ends as code 7600.
			String userID = sessionCacheManager.getSession(sessionID).getUserID();
			// Despite the names, responseURL is the provider endpoint the query goes to, and
			// requestURL is this service's own attributeQueryService URL, set below as the
			// endpoint's response location.
			String requestURL = configurationManager.getElementValue("URL") + "/attributeQueryService";
			String responseURL = configurationManager.getAgentElementValue(providerName, "URL")
					+ "/attributeQuery";
			// Attribute names come only from the first attribute consuming service and its first
			// requested attribute, each of its values being one name; an empty list at either
			// level makes get(0) throw.
			AttributeConsumingService samlAttributeConsumingService 
			= metadataObject.getSPSSODescriptor(
					SAMLConstants.SAML20P_NS).getAttributeConsumingServices().get(0);
			List list = samlAttributeConsumingService.getRequestAttributes().get(0).getAttributeValues();

			List<XSAny> attributeNameList = new ArrayList<XSAny>();

			XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

			XSAnyBuilder xsAnyBuilder = (XSAnyBuilder)builderFactory.getBuilder(XSAny.TYPE_NAME);
			// Each name is copied into a new AttributeValue element, e.g. values A, B and C yield
			// three new elements with text A, B and C in the same order.
			for (int i = 0; i < list.size(); i++) {
				XSAny samlXSAny = xsAnyBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
				XSAny attributeNameObject = (XSAny)list.get(i);
				String attributeName = attributeNameObject.getTextContent();
				samlXSAny.setTextContent(attributeName);

				attributeNameList.add(samlXSAny);
			}

			SAMLAttributeQueryManager samlAttributeQueryManager = SAMLAttributeQueryManager.getInstance();
			AttributeQuery samlAttributeQuery = samlAttributeQueryManager.createAttributeQuery(
					issuer, userID, uniqueID, responseURL, attributeNameList);

			// An AssertionConsumerService builder supplies a generic Endpoint object; only its
			// location and response location are set.
			SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>)builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
			Endpoint samlEndpoint = endpointBuilder.buildObject();
			samlEndpoint.setLocation(responseURL);
			samlEndpoint.setResponseLocation(requestURL);

			HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
			// The message context carries everything the encoder needs: transport, query,
			// destination endpoint, relay state and, if set below, the signing credential.
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setOutboundMessageTransport(outTransport);
			messageContext.setOutboundSAMLMessage(samlAttributeQuery);
			messageContext.setPeerEntityEndpoint(samlEndpoint);
			String RelayState = request.getParameter("RelayState");
			messageContext.setRelayState(RelayState);
			
			// Signing is on only when the value is exactly true; any other text leaves the query
			// unsigned, and a null value throws and ends as code 7600.
			String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			if(useSignature.equals("true")) {
				RSAPublicKey myPublicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
				RSAPrivateKey myPrivateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
				messageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(myPublicKey, myPrivateKey));
			}

			// The encoder reads the message, endpoint, relay state and optional credential from
			// the context built above and writes the redirect to the response.
			HTTPRedirectDeflateEncoderEx encoder = new HTTPRedirectDeflateEncoderEx();
			encoder.encode(messageContext, "Initech");
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}
	
	/**
	 * Builds the same query, endpoint, context and optional signing credential as redirectProcess;
	 * only the encoding step at the end differs.
	 */
	private void postProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, String providerName)
			throws IOException, ServletException {
		try {
			String issuer = configurationManager.getElementValue("EntityID");
			String uniqueID = BaseUtil.getUniqueID();
			String userID = sessionCacheManager.getSession(sessionID).getUserID();
			String requestURL = configurationManager.getElementValue("URL") + "/attributeQueryService";
			String responseURL = configurationManager.getAgentElementValue(providerName, "URL")
					+ "/attributeQuery";
			AttributeConsumingService samlAttributeConsumingService 
			= metadataObject.getSPSSODescriptor(
					SAMLConstants.SAML20P_NS).getAttributeConsumingServices().get(0);
			List list = samlAttributeConsumingService.getRequestAttributes().get(0).getAttributeValues();

			List<XSAny> attributeNameList = new ArrayList<XSAny>();

			XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

			XSAnyBuilder xsAnyBuilder = (XSAnyBuilder)builderFactory.getBuilder(XSAny.TYPE_NAME);
			for (int i = 0; i < list.size(); i++) {
				XSAny samlXSAny = xsAnyBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
				XSAny attributeNameObject = (XSAny)list.get(i);
				String attributeName = attributeNameObject.getTextContent();
				samlXSAny.setTextContent(attributeName);

				attributeNameList.add(samlXSAny);
			}

			SAMLAttributeQueryManager samlAttributeQueryManager = SAMLAttributeQueryManager.getInstance();
			AttributeQuery samlAttributeQuery = samlAttributeQueryManager.createAttributeQuery(
					issuer, userID, uniqueID, responseURL, attributeNameList);

			SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>)builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
			Endpoint samlEndpoint = endpointBuilder.buildObject();
			samlEndpoint.setLocation(responseURL);
			samlEndpoint.setResponseLocation(requestURL);

			HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			messageContext.setOutboundMessageTransport(outTransport);
			messageContext.setOutboundSAMLMessage(samlAttributeQuery);
			messageContext.setPeerEntityEndpoint(samlEndpoint);
			String RelayState = request.getParameter("RelayState");
			messageContext.setRelayState(RelayState);

			String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			if(useSignature.equals("true")) {
				RSAPublicKey myPublicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
				RSAPrivateKey myPrivateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
				messageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(myPublicKey, myPrivateKey));
			}
			
			// A new Velocity engine is configured and initialised on each call, reading templates
			// from the classpath with UTF-8 input and output.
			VelocityEngine velocityEngine = new VelocityEngine();
			velocityEngine.setProperty("input.encoding", "UTF-8");
			velocityEngine.setProperty("output.encoding", "UTF-8"); // 출력 인코딩 UTF-8 사용
			velocityEngine.setProperty("resource.loader", "classpath");
			velocityEngine.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			velocityEngine.init();

			// The template path is resolved by the classpath loader set above, so the template
			// must sit at the classpath root.
			HTTPPostSimpleSignEncoder encoder = new HTTPPostSimpleSignEncoder(velocityEngine, "/saml2-post-simplesign-binding.vm");
			encoder.encode(messageContext);
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}
	
	/**
	 * 에러 발생시 렌더링하는 화면의 리턴값
	 */
	private String getErrorUrl() {
		// Worked example: an ErrorPage value of error.jsp with code 7212 yields a redirect to
		// ../error.jsp?errcode=7212, resolved relative to the current request URL.
		return "../" + configurationManager.getElementValue("ErrorPage");
	}
}
