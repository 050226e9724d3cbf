package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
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
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SP Single LogOut Service Process
 * 
 */
public class SingleLogOutServiceProcess implements CommandProcess {

	private ServletContext application;
	private HttpSession session;

	private ConfigurationManager configurationManager;
	
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	
	private Map<String, PublicKey> agentPublicKeyMap;
	private Map<String, EntityDescriptor> metadataProviderMap;

	
	private static final Logger LOG = LoggerFactory
			.getLogger(AttributeQueryServiceProcess.class);

	/**
	 * 생성자 메소드
	 */
	public SingleLogOutServiceProcess() {

	}

	/**
	 * Requires both the SP session cookie and a cached session for its value. A missing cookie
	 * gives 7210 and a missing cache entry gives 7212, each ending in an error page redirect. The
	 * cookie value is used directly as the session cache key.
	 */
	@Override
	public void requestProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		
		try{			
			session = request.getSession();

			this.application = session.getServletContext();

			this.configurationManager = (ConfigurationManager) this.application.getAttribute("SwiftConfigurationManager");

			this.sessionCacheManager = (SpSessionManager) this.application.getAttribute("SwiftSessionCacheManager");
			
			this.artifactReferenceCacheManager = (ArtifactReferenceCacheManager) this.application.getAttribute("SwiftArtifactReferenceCacheManager");
			
			this.agentPublicKeyMap = (Map <String, PublicKey>)this.application.getAttribute("SwiftAgentPublicKeyMap");
			
			this.metadataProviderMap = (Map <String, EntityDescriptor>)this.application.getAttribute("SwiftMetadataProviderMap");
			
			String userSessionToken = BaseUtil.getCookie(request, ConfigurationManager.SP_SESSION_COOKIE_NAME);

			if (userSessionToken == null) { 
				throw new SwiftProcessException(7210,"[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 없습니다." );
			} else {
				LOG.debug("[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 있습니다." );
			}

			String sessionID = userSessionToken;
			
			Session thisSession = this.sessionCacheManager.getSession(sessionID);

			if (thisSession == null) {  
				throw new SwiftProcessException(7212, "캐시 세션에 해당 세션이 없습니다.");
			} else {
				LOG.debug("기존 Session 값이 있습니다.");
			}
			
			singleLogOutServiceProcess(request, response, sessionID);
			
		}catch (SwiftProcessException se) {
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
	 * Single LogOut Service Process
	 * @param request
	 * @param response
	 * @param sessionID
	 * @throws IOException
	 * @throws ServletException
	 */
	private void singleLogOutServiceProcess(HttpServletRequest request, HttpServletResponse response,String sessionID) throws IOException, ServletException {		
		
		// The presence of a SAMLart parameter selects the artifact binding whatever the HTTP
		// method is.
		String SAMLart = request.getParameter("SAMLart");
		
		if (SAMLart != null) { // Artifact 프로파일인 경우
			
			artifactProcess(request , response, sessionID);			
			
		} else { // HTTP Redirect/POST 프로파일인 경우
			
	        BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
	        
	        HttpServletRequestAdapter requestAdapter = new HttpServletRequestAdapter(request);
			
	        messageContext.setInboundMessageTransport(requestAdapter);
			
			String method = requestAdapter.getHTTPMethod();
			
			// A null method, or any method other than GET or POST, returns without writing to the
			// response.
			if (method != null) {

				if (method.equals("GET")) {
					
					redirectProcess(request, response,sessionID);
					
				} else if (method.equals("POST"))  {
					
					postProcess(request, response,sessionID);
				}
			}
		}
	}
	
	/**
	 * HTTP Artifact 프로파일일 때의 처리하는 단계 
	 * @param request
	 * @param response
	 * @param sessionID
	 * @throws IOException
	 * @throws ServletException
	 */		
	private void artifactProcess(HttpServletRequest request, HttpServletResponse response,String sessionID) throws IOException, ServletException {

		try {
		
			//-----------------------------------------------------------------------
			/* 1. 	request Message로 부터 SAML Artifact 추출*/
			//-----------------------------------------------------------------------	
			String inputSAMLart = request.getParameter("SAMLart");
			
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
			
			/* SAML Artifact 복호화*/
			SAML2ArtifactType0004 inputSamlArtifact = samlArtifactManager.getArtifact(inputSAMLart);			
			
			/* MetadataProviderMap으로 부터 SourceID(EntityID annonymouse encoding)과 일치하는 EntityDescriptor를 찾음*/
			byte[] source = inputSamlArtifact.getSourceID();
			
			// A type 0004 SourceID is 20 bytes, so the map key is a 40-character hex string.
			String encodedEntityID = Hex.encode(source);  //Hex 문자열로 변환하여 맵의 키 형식에 맞춤
			
			// A SourceID with no matching metadata entry yields a null descriptor here.
			EntityDescriptor samlEntityDescriptor = metadataProviderMap.get(encodedEntityID);

			/* 찾은 EntityDescriptor 파라미터로 ArtifactResponse URL을 취득함.*/		
			String responseURL = samlArtifactManager.getEndpointURL(inputSamlArtifact,samlEntityDescriptor,0);
			
			//-----------------------------------------------------------------------
			/* 2. ArtifactResolve Message 생성 */
			//-----------------------------------------------------------------------	
			/* 생성자함수를 통해서 생성 후 생성된 요청 SAMLART 삽입*/
			SAMLArtifactResolveManager samlArtifactResolveManager = SAMLArtifactResolveManager.getInstance();

			String issuer = configurationManager.getElementValue("EntityID");
			
			/* ArtifactResolve 생성 */
			ArtifactResolve samlArtifactResolve = samlArtifactResolveManager.createArtifactResolve(issuer, inputSAMLart);

			//-----------------------------------------------------------------------
			/* 3. ArtifactResolve Message Marshal */
			//-----------------------------------------------------------------------	
			/* SOAP-Envelope 구조로 만듬.*/
			SOAPEnvelopeManager soapEnvelopeManager = SOAPEnvelopeManager.getInstance();
			
			Envelope soapEnvelope = soapEnvelopeManager.createSOAPMessage(samlArtifactResolve);
			
			String soapMessage = BaseUtil.stringFromXMLObject(soapEnvelope);

			//-----------------------------------------------------------------------
			/* 4. SOAP 메시지 전송*/
			//-----------------------------------------------------------------------	
			/* SOAP 메시지 전송 (Metadata로 부터 추출한 URL로 발송)*/		
			
			SOAPHttpClient soapHttpClient = new SOAPHttpClient();
			// The resolve request goes to the endpoint taken from metadata, not to any URL
			// supplied with the request.
			String receiveSOAPMessage = soapHttpClient.sendSOAPMessage(soapMessage, responseURL, 30000);

			
			//-----------------------------------------------------------------------
			/* 5. LogoutResponse 메시지 수신 */
			//-----------------------------------------------------------------------			
			LogoutResponse samlLogoutResponse = (LogoutResponse) BaseUtil.getXMLObjectFromSOAP(receiveSOAPMessage);
			
			//-----------------------------------------------------------------------
			/* 6. LogoutResponse 메시지 유효성 검사 */
			//-----------------------------------------------------------------------		
			String providerName = samlLogoutResponse.getIssuer().getValue();			

			//6.3 message ID가 이전에 사용된적이 있는지 체크  Reply Attack 방지			
			if (artifactReferenceCacheManager.usedMsgId(samlLogoutResponse.getID())) {
				throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
			} else {
				artifactReferenceCacheManager.updateCache(samlLogoutResponse.getID(), "USED");	
			}
			
			//Entity Id 등록 여부 check
			boolean spCheckResult = MessageValidator.checkEntityID(this.configurationManager, providerName);			
			if(!spCheckResult)throw new SwiftProcessException(7002,"등록되지 않은 Entity ID 입니다.");
			
			/* 전자서명검증 */			
			String useSignature = this.configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			
			if (useSignature.equals("true")) {
				
				// The useSignature setting is read by the response issuer, but the key is chosen
				// by the entity ID of the metadata matched from the artifact.
				String entityID = samlEntityDescriptor.getEntityID();
				
				RSAPublicKey publicKey = (RSAPublicKey) this.agentPublicKeyMap.get(entityID);
				boolean validatedFlag = BaseUtil.verifySAMLObject(samlLogoutResponse, publicKey);

				if (!validatedFlag) {					
					throw new SwiftProcessException(7204,"전자서명 검증에 실패 했습니다.");
				}
			}
			
			/*LogoutResponse status Code 파악 성공 코드 아닐경우 에러 페이지 이동 */
			String statusCode = samlLogoutResponse.getStatus().getStatusCode().getValue();
			
			// A status other than Success gives 7215 and leaves the session and cookie in place.
			if(!statusCode.equals("urn:oasis:names:tc:SAML:2.0:status:Success"))
			{
				throw new SwiftProcessException(7215, "SingleLogOut 프로파일이 성공적으로 종료되지 못했습니다.");
			}
			
			
			//6 Session 제거
			sessionCacheManager.destroySession(sessionID);

			//7 cookie 삭제
			BaseUtil.removeCookie(request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME);

			//8 RelayState 값을 저장 한다음 해당 값으로 이동
			String RelayState = "../"+Objects.toString(request.getParameter("RelayState"), "");

			response.sendRedirect(RelayState);				
			
		}catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
	
			//10_통합인증 에러페이지로 이동
			response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
	
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
	
			// 10_SP ERROR 페이지로 이동.
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}
	
	
		/**
	 * SAMLart Parameter가 없는 HTTP Redirect 프로파일일 때의 처리하는 단계 
	 * @param request
	 * @param response
	 * @param sessionID
	 * @throws IOException
	 * @throws ServletException
	 */	
	
	private void redirectProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) throws IOException, ServletException {
		
		  try {
			
			 /* LogoutResponse Message 수신 */			
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
			
			// The decoder reads the deflated message from the request's query parameters.
			messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));
			
			HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();
			
			decoder.decode(messageContext);
			
			LogoutResponse samlLogoutResponse = (LogoutResponse) messageContext.getInboundSAMLMessage();
			
			//-----------------------------------------------------------------------
			/* 5. LogoutResponse 메시지 유효성 검사 */
			//-----------------------------------------------------------------------		
			String providerName = samlLogoutResponse.getIssuer().getValue();

			//5.3 message ID가 이전에 사용된적이 있는지 체크  Reply Attack 방지		
			//이전에 사용된적이 있다면 처리를 종료
			if (this.artifactReferenceCacheManager.usedMsgId(samlLogoutResponse.getID())) {
				throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
			} else {
				this.artifactReferenceCacheManager.updateCache(samlLogoutResponse.getID(), "USED");	
			}	
			
			//Entity Id 등록 여부 check
			boolean spCheckResult = MessageValidator.checkEntityID(this.configurationManager, providerName);
			
			if(!spCheckResult)
				throw new SwiftProcessException(7002,"등록되지 않은 Entity ID 입니다.");
			
			/* 전자서명검증 */
			String useSignature = this.configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			
			if (useSignature.equals("true")) {
				
				// With this binding the signature travels as a separate Signature parameter, so
				// its absence is reported as 7205 before validation is attempted.
				if (request.getParameter("Signature") == null) {
					throw new SwiftProcessException(7205,"전자서명 메세지가 없습니다.");
				}
				
				// The key is looked up by issuer value. An unregistered issuer has already been
				// rejected with 7002 above.
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator((RSAPublicKey) this.agentPublicKeyMap.get(providerName));
				
				if (samlDigitalSignValidator.signValidate(request,"Initech") == false) {
					throw new SwiftProcessException(7204,"전자서명 검증에 실패 했습니다.");
				}
			}	
			
			/*LogoutResponse status Code 파악 성공 코드 아닐경우 에러 페이지 이동 */
			String statusCode = samlLogoutResponse.getStatus().getStatusCode().getValue();
			
			// Any status other than Success stops here with 7215, before any session state is
			// touched.
			if(!statusCode.equals("urn:oasis:names:tc:SAML:2.0:status:Success"))
			{
				throw new SwiftProcessException(7215, "SingleLogOut 프로파일이 성공적으로 종료되지 못했습니다.");
			}			
		
			//5 Session 제거
			this.sessionCacheManager.destroySession(sessionID);

			//6 cookie 삭제
			BaseUtil.removeCookie(request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME);

			//7 RelayState 값을 저장 한다음 해당 값으로 이동
			String RelayState = "../"+Objects.toString(request.getParameter("RelayState"), "");
			response.sendRedirect(RelayState);
			
		}catch (SwiftProcessException e){
			LOG.error("에러코드 : " + e.getCode(), e);

			//10_SP에서 발생한 에러일경우
			response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
		
		}catch (Exception e) {
			LOG.error("에러코드 : 7600", e);

			// 10_SP ERROR 페이지로 이동.
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}		
		
	}

	/**
	 * HTTP POST 프로파일 일 때, LogoutResponse를 수신 및 검증 하는 단계
	 * @param request
	 * @param response
	 * @param sessionID
	 * @throws IOException 
	 * @throws ServletException 
	 */
	private void postProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) throws IOException, ServletException {
		
			try {
			//POST로 보내진 LogoutResponse Message를 수신
			BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
	
			messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));
	
			HTTPPostDecoder decoder = new HTTPPostDecoder();
	
			// The decoder reads the base64 SAMLResponse form field from the POST body.
			decoder.decode(messageContext);
			
			LogoutResponse samlLogoutResponse = (LogoutResponse) messageContext.getInboundSAMLMessage();
											
			//-----------------------------------------------------------------------
			/* 2. LogoutResponse 메시지 유효성 검사 */
			//-----------------------------------------------------------------------		
			String providerName = samlLogoutResponse.getIssuer().getValue();
	
			//2.3 message ID가 이전에 사용된적이 있는지 체크  Reply Attack 방지		
			//이전에 사용된적이 있다면 처리를 종료
			if (this.artifactReferenceCacheManager.usedMsgId(samlLogoutResponse.getID())) {
				throw new SwiftProcessException(7218, "이미 사용된 메시지 ID 입니다.");
			} else {
				this.artifactReferenceCacheManager.updateCache(samlLogoutResponse.getID(), "USED");	
			}	
			
			//Entity Id 등록 여부 check
			
			boolean spCheckResult = MessageValidator.checkEntityID(this.configurationManager, providerName);
			
			if(!spCheckResult)
				throw new SwiftProcessException(7002,"등록되지 않은 Entity ID 입니다.");
			
			/* 전자서명검증 */
			String useSignature = this.configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
			if (useSignature.equals("true")) {
				
				// A Signature request parameter is required whenever the issuer has signatures
				// enabled.
				if (request.getParameter("Signature") == null) {
					throw new SwiftProcessException(7205,"전자서명 메세지가 없습니다.");
				}
				
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator((RSAPublicKey) this.agentPublicKeyMap.get(providerName));
				
				// Unlike the redirect path, signValidate is called here with the request alone.
				if (samlDigitalSignValidator.signValidate(request) == false) {
					throw new SwiftProcessException(7204,"전자서명 검증에 실패 했습니다.");
				}
			}	
			
			/*LogoutResponse status Code 파악 성공 코드 아닐경우 에러 페이지 이동 */
			String statusCode = samlLogoutResponse.getStatus().getStatusCode().getValue();
			
			if(!statusCode.equals("urn:oasis:names:tc:SAML:2.0:status:Success"))
			{
				throw new SwiftProcessException(7215, "SingleLogOut 프로파일이 성공적으로 종료되지 못했습니다.");
			}			
	
			//5 Session 제거			
			this.sessionCacheManager.destroySession(sessionID);
	
			//6 cooki 삭제
			BaseUtil.removeCookie(request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME);
	
			//7 RelayState 값을 저장 한다음 해당 값으로 이동
			String RelayState = "../"+Objects.toString(request.getParameter("RelayState"), "");
			
			// The redirect target is "../" followed by the raw RelayState value.
			response.sendRedirect(RelayState);
		}catch (SwiftProcessException e){
			LOG.error("에러코드 : " + e.getCode(), e);

			//10_SP에서 발생한 에러일경우
			response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
		
		}catch (Exception e) {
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
		// The "../" prefix makes the error page path relative to the request path.
		return "../" + this.configurationManager.getElementValue("ErrorPage");
	}

	
}
