/*
 * Handles a SAML LogoutRequest that arrives over SOAP on the SP side. It decodes the request and,
 * when configured, verifies its signature with the issuer's public key. It then destroys the
 * cached session for the request's NameID and answers with a LogoutResponse written back into the
 * SOAP HTTP response. requestProcess must run first, because it loads the configuration manager,
 * session cache and key maps from servlet context attributes into the fields that later steps
 * read. Any failure is logged and becomes a redirect to the configured error page with a code,
 * instead of a SOAP reply.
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

import kr.co.jallalor.swift.common.binding.SOAPHttpDecoder;
import kr.co.jallalor.swift.common.binding.SOAPHttpEncoder;
import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.profile.SAMLLogoutResponseManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.Session;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.io.Marshaller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SP Single LogOut Response Process
 * 
 */
public class SingleLogOutResponseProcess implements CommandProcess {

	/**
	 * Servlet context that holds the shared managers and key maps; it is reassigned on every
	 * requestProcess call.
	 */
	private ServletContext application;
	
	private HttpSession session;

	private ConfigurationManager configurationManager;

	private SpSessionManager sessionCacheManager;
	
	private Map<String, Key> mySignatureKeyMap;
	
	private Map<String, PublicKey> agentPublicKeyMap;


	private static final Logger LOG = LoggerFactory
			.getLogger(SingleLogOutResponseProcess.class);

	/**
	 * 생성자 메소드
	 */
	public SingleLogOutResponseProcess() {

	}

	@Override
	public void requestProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		
		// getSession() creates a session when none exists, so the servlet context is always
		// reachable from here.
		session = request.getSession();

		this.application = session.getServletContext();

		// These context attributes must already be registered; a missing one leaves a null field,
		// which fails later and ends in the 7600 redirect.
		this.configurationManager = (ConfigurationManager) this.application
				.getAttribute("SwiftConfigurationManager");

		this.sessionCacheManager = (SpSessionManager) this.application
				.getAttribute("SwiftSessionCacheManager");
		
		// Unchecked cast; the map is read under the keys "myPublicKey" and "myPrivateKey" to sign
		// the outgoing response.
		this.mySignatureKeyMap = (Map <String, Key>)this.application
				.getAttribute("SwiftMySignatureKeyMap");
		
		// Keyed by entity ID and looked up with the LogoutRequest's issuer value.
		this.agentPublicKeyMap = (Map <String, PublicKey>)this.application
				.getAttribute("SwiftAgentPublicKeyMap");
				
		singleLogOutResponseProcess(request, response);
	}

	/**
	 * SOAP으로 수신한 LogoutRequest를 처리하고 LogoutResponse를 전송하는 단계
	 * @param request
	 * @param response
	 * @throws IOException 
	 * @throws ServletException 
	 */
	private void singleLogOutResponseProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		String statusCode = "";
		String issuer = "";
		
		try {
					
			SOAPHttpDecoder soapHttpDecoder = new SOAPHttpDecoder();
			BasicSAMLMessageContext samlMessageContext = soapHttpDecoder.messageDecode(request);
			
			LogoutRequest samlLogoutRequest = (LogoutRequest)samlMessageContext.getInboundSAMLMessage();
			
			String providerName = samlLogoutRequest.getIssuer().getValue();
			
			//---------------------------------------
			/* 전자서명검증 */
			//---------------------------------------
			String useSignature = this.configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			// The flag is configured per issuer and also decides whether the response is signed
			// below; if the attribute is absent, equals throws and the general 7600 handler
			// catches it.
			if (useSignature.equals("true")) {

				Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(samlLogoutRequest);

				// Marshalling builds the object's DOM so that the signature check has an element
				// to verify against.
				marshaller.marshall(samlLogoutRequest);

				RSAPublicKey publicKey = (RSAPublicKey) this.agentPublicKeyMap.get(providerName);

				boolean validatedFlag = BaseUtil.verifySAMLObject(samlLogoutRequest, publicKey);

				if (validatedFlag == false) {
					// Caught below and turned into a redirect carrying errcode=7204.
					throw new SwiftProcessException(7204,"전자서명 검증에 실패 했습니다.");
				}
			}
			
			String userID = samlLogoutRequest.getNameID().getValue();
			
			// 세션이 이미 만료되었거나 삭제된 사용자면 지울 세션이 없다 (로그아웃은 그대로 성공)
			Session userSession = (Session) this.sessionCacheManager.getSession(userID);
			// When no cached session is found, sessionID stays null and logout still continues.
			String sessionID = userSession == null ? null : userSession.getUserID();
			
			sessionCacheManager.destroySession(sessionID);
			
			// Also removes any cache entry keyed directly by the NameID value.
			sessionCacheManager.destroySession(userID);
			
			// The status is set to Success only when the lookup after removal finds nothing.
			if(sessionCacheManager.getSession(sessionID) == null )
			{	//session을 삭제가 되었기 때문에 success를 보낸다.
				statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";	
			}

			// The response issuer is this SP's own EntityID from configuration, not the
			// requester's.
			issuer = configurationManager.getElementValue("EntityID");
			
			// The same ID is passed to both createLogoutResponse and signSAMLObject, tying the
			// signature to this response.
			String uniqueID = BaseUtil.getUniqueID();	
			
			/* LogoutResponse 생성 */
			SAMLLogoutResponseManager samlLogoutResponseManager = SAMLLogoutResponseManager.getInstance();

			LogoutResponse samlLogoutResponse = samlLogoutResponseManager.createLogoutResponse(issuer, uniqueID, statusCode);
			
			/* 전자서명 생성 */
			if (useSignature.equals("true")) {
				RSAPublicKey myPublicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
				RSAPrivateKey myPrivateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
				// Signing has to happen after the response is built and before encoding serializes
				// it.
				BaseUtil.signSAMLObject(samlLogoutResponse, uniqueID, myPublicKey, myPrivateKey);
			}						
			
			SOAPHttpEncoder soapHttpEncoder = new SOAPHttpEncoder(samlLogoutResponse);			
			// The reply is written to the same HTTP response that carried the SOAP request.
			soapHttpEncoder.messageEncode(response);
			
		} catch (SwiftProcessException se) {
			// The error is answered with a browser redirect rather than a SOAP message.
			LOG.error("에러코드 : " + se.getCode(), se);

			//10_SP에러페이지로 이동
			response.sendRedirect(getErrorUrl() + "?errcode=" + se.getCode());

		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);

			// 10_SP ERROR 페이지로 이동.
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
		
	}

	/**
	 * Return Error URL.<br><br>
	 * 
	 * @return String
	 */
	private String getErrorUrl() {
		// Builds a path one level up; for example, ErrorPage "error.jsp" gives "../error.jsp", and
		// callers append "?errcode=7204".
		return "../" + this.configurationManager.getElementValue("ErrorPage");
	}

}
