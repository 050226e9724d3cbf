/*
 * Answers a SOAP ArtifactResolve from a peer during name identifier management. The artifact's
 * message handle leads through the artifact reference cache to a session ID and a pending command.
 * That command drives an insert, update or delete of the federation record for the session's user
 * and the requesting issuer. A ManageNameIDResponse, signed or not, is then wrapped in an
 * ArtifactResponse and written back over SOAP. requestProcess fills the instance fields, which the
 * private methods read, so it must run first; any failure becomes a redirect to the configured
 * error page with a numeric code.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.binding.SOAPHttpDecoder;
import kr.co.jallalor.swift.common.binding.SOAPHttpEncoder;
import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.profile.SAMLArtifactManager;
import kr.co.jallalor.swift.common.profile.SAMLArtifactResponseManager;
import kr.co.jallalor.swift.common.profile.SAMLManageNameIDResponseManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.dao.federation.FederationDAO;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.ManageNameIDResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SP Artifact Model Name Identifier Management 프로파일 처리페이지.
 * 
 */
public class NameIdentifierManagementArtifactProcess implements CommandProcess {
	
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	private Map<String, Key> mySignatureKeyMap;
	private static final Logger LOG = LoggerFactory.getLogger (NameIdentifierManagementArtifactProcess.class);
	
	/**
	 * Each call reloads the shared managers and the key map from application attributes into
	 * fields, so the helper and getErrorUrl see them for this request. These lookups sit outside
	 * any try block, so an exception thrown here is not handled in this class.
	 */
	public void requestProcess(HttpServletRequest request,HttpServletResponse response)  throws IOException, ServletException {
		// 필요한 객체들을 캐시에서 로딩
		session = request.getSession();
		application = session.getServletContext();
		configurationManager = (ConfigurationManager)application.getAttribute ("SwiftConfigurationManager");
		sessionCacheManager = (SpSessionManager)application.getAttribute ("SwiftSessionCacheManager");
		artifactReferenceCacheManager = (ArtifactReferenceCacheManager)application.getAttribute ("SwiftArtifactReferenceCacheManager");
		mySignatureKeyMap = (Map<String, Key>)application.getAttribute("SwiftMySignatureKeyMap");
		nameIdentifierManagementArtifactProcess (request, response);
	}

	/**
	 * Artifact Model 의 연계, 연계수정, 연계해제 인터페이스 처리.
	 * 
	 * @param request 사용자 요청 정보
	 * @param response 사용자응답 정보
	 */
	private void nameIdentifierManagementArtifactProcess (HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
		try {
			// SOAP을 해석하여 전송정보를 구함
			SOAPHttpDecoder soapHttpDecoder = new SOAPHttpDecoder();
			BasicSAMLMessageContext samlMessageContext = soapHttpDecoder.messageDecode (request);
			ArtifactResolve samlArtifactResolve = (ArtifactResolve)samlMessageContext.getInboundSAMLMessage();
			// ArtifactResolve 의 Artifact 정보 구함
			Artifact artifact = samlArtifactResolve.getArtifact();
			// The artifact arrives as a string; SAMLArtifactManager parses it back into a type
			// 0004 artifact so that its message handle bytes can be read.
			String SAMLart = artifact.getArtifact();
			// SAMLart로 artifact 객체 구함
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
			SAML2ArtifactType0004 samlArtifact = samlArtifactManager.getArtifact (SAMLart);
			// artifact 의 messageHandle 을 16진수 문자열로 변환
			byte[] messageHandle = samlArtifact.getMessageHandle();
			// The hex string of the handle is the cache key for the session ID, and the session ID
			// is in turn the key for the pending command, a two-step lookup.
			String encodedMessageHandle = Hex.encode (messageHandle);
			// ArtifactReferenceManager 에 저장된 sessionID를 가져옴
			String sessionID = artifactReferenceCacheManager.getValue (encodedMessageHandle);
			// ArtifactReferenceManager 에 저장된 cmd(insertFederation, updateFederation, deleteFederation)를 가져옴
			String cmd = artifactReferenceCacheManager.getValue (sessionID);
			// A missing command ends processing with code 7207 before any federation record is
			// touched.
			if (cmd == null) {
				throw new SwiftProcessException (7207, "ArtifactReferenceManager 에 messageHandle 에 해당하는 userID 가 없습니다.");
			}
			String federationID = null;
			String newFederationID = null;
			// The issuer of the resolve request names the agent; it keys the federation rows and,
			// further down, the per-agent signature setting.
			String agentID = samlArtifactResolve.getIssuer().getValue();
			// 세션 처리
			String userID = sessionCacheManager.getSession (sessionID).getUserID();
			// Exactly one command is applied. Insert and update read their extra value from the
			// cache under a prefix joined to the session ID: session ID s1 gives key
			// federationIDs1 for an insert and newFederationIDs1 for an update. Delete needs only
			// the user and the agent.
			if (cmd.equals ("insertFederation")) {
				// 신규등록
				federationID = artifactReferenceCacheManager.getValue ("federationID" + sessionID);
				FederationDAO federationDAO = new FederationDAO();
				federationDAO.insertFederation (userID, federationID, agentID);
			} else if (cmd.equals ("updateFederation")) {
				// 연계수정
				newFederationID = artifactReferenceCacheManager.getValue ("newFederationID" + sessionID);
				FederationDAO federationDAO = new FederationDAO();
				federationDAO.updateFederation (newFederationID, userID, agentID);
			} else if (cmd.equals ("deleteFederation")) {
				// 연계해제
				FederationDAO federationDAO = new FederationDAO();
				federationDAO.deleteFederation (userID, agentID);
			} else {
				// Any other command string is rejected with 7208, and no response message is
				// built.
				throw new SwiftProcessException (7208, "Federation 처리 cmd 값이 잘못 되었습니다.");
			}
			
			// 응답 URL 구성 및 메시지전송
			String issuer = configurationManager.getElementValue ("EntityID");
			// The reply location is the URL configured for the agent named by the SwiftIDP
			// entityID attribute, not for the issuer of this request, with
			// /nameIdentifierManagementService appended.
			String responseURL = configurationManager.getAgentElementValue (
					configurationManager.getAttributeValue ("SwiftIDP", "entityID"), "URL") + "/nameIdentifierManagementService";
			String uniqueID = BaseUtil.getUniqueID();
			// The status is fixed at Success because failures leave through the catch blocks and
			// never reach this point.
			String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
			// ManageNameIDResponse 메시지구성
			SAMLManageNameIDResponseManager samlManageNameIDResponseManager = SAMLManageNameIDResponseManager.getInstance();
			ManageNameIDResponse samlManageNameIDResponse = samlManageNameIDResponseManager.createManageNameIDResponse (
					issuer, responseURL, uniqueID, statusCode);
			// 전자서명 사용 여부에 따라 전자서명 생성
			String providerName = agentID;
			// Only the exact string true in the requesting agent's Certificate setting enables
			// signing. If the lookup returns null, equals throws and the request ends with 7600.
			String useSignature = configurationManager.getAgentAttributeValue (providerName, "Certificate", "useSignature");
			if (useSignature.equals ("true")) {
				RSAPublicKey publicKey = (RSAPublicKey)mySignatureKeyMap.get("myPublicKey");
				RSAPrivateKey privateKey = (RSAPrivateKey)mySignatureKeyMap.get ("myPrivateKey");
				// The unique ID that became the response ID is passed to the signing helper
				// together with this SP's own key pair from the shared map.
				BaseUtil.signSAMLObject (samlManageNameIDResponse, uniqueID, publicKey, privateKey);
			}
			// 최종 ArtifactResponse 생성
			SAMLArtifactResponseManager samlArtifactResponseManager = SAMLArtifactResponseManager.getInstance();
			// The ManageNameIDResponse is signed first and only then embedded in the
			// ArtifactResponse, so it is complete when wrapped.
			ArtifactResponse samlArtifactResponse = samlArtifactResponseManager.createArtifactResponse (
					issuer, statusCode, samlManageNameIDResponse);
			// SOAP으로 전송
			SOAPHttpEncoder soapHttpEncoder = new SOAPHttpEncoder (samlArtifactResponse);
			soapHttpEncoder.messageEncode (response);
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			// A SwiftProcessException carries its own code into the redirect; anything else,
			// including runtime failures from null lookups, is sent with 7600 by the next handler.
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
		// Prefixes the configured page with ../, so ErrorPage error.jsp gives ../error.jsp, to
		// which callers append a code such as ?errcode=7208.
		return "../" + configurationManager.getElementValue ("ErrorPage");
	}
}
