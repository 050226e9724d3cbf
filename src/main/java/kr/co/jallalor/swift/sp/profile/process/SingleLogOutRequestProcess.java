/*
 * Starts a logout that this service provider sends to an identity provider for the browser's
 * current SP session. requestProcess loads the shared managers, key map and metadata from servlet
 * context attributes into fields. It then checks the SP session cookie and the cached session and
 * rejects the request with 7210 or 7212. singleLogOutRequestProcess picks the identity provider,
 * either from a validated entity_id parameter or from the configured default, and dispatches on
 * that agent's configured binding. artifactProcess stores a message-handle-to-session mapping and
 * posts only an artifact, which the provider later resolves through
 * SingleLogOutRequestArtifactProcess. redirectProcess and postProcess build the LogoutRequest
 * directly and send it through a redirect encoder or a POST SimpleSign encoder. Every stage
 * catches its own exceptions and redirects to the error page with a code.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.profile.SAMLArtifactManager;
import kr.co.jallalor.swift.common.profile.SAMLLogoutRequestManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.profile.security.HTTPRedirectDeflateEncoderEx;
import kr.co.jallalor.swift.common.service.SwiftError;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.encoding.HTTPPostSimpleSignEncoder;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.SecurityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleLogOutRequestProcess implements CommandProcess {

    /**
     * These fields are filled from servlet context attributes at the start of requestProcess and
     * read by the binding methods afterwards.
     */
    private ServletContext application;                 //Servlet Context
    private HttpSession session;                        //HttpSession
    private ConfigurationManager configurationManager;  //설정파일 받음
    private SpSessionManager sessionCacheManager;
    private ArtifactReferenceCacheManager artifactReferenceCacheManager;
    private Map<String, Key> mySignatureKeyMap;         //공개키/개인키 관리
    /**
     * Only artifactProcess reads this metadata, to build the outgoing artifact.
     */
    private EntityDescriptor metadataObject;            //metadata 설정파일을 설정한 객체


    private static final Logger LOG = LoggerFactory.getLogger(SingleLogOutRequestProcess.class);

    /**
     * 클라이언트에서 SAML로그아웃을 요청하는 부분
     * @param request request
     * @param response response
     */
    public void requestProcess(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // Any exception escaping the checks below, including one thrown while loading the
        // attributes, is turned into the generic 7600 redirect.
        try {
            session = request.getSession();
            application = session.getServletContext();

            configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
            sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
            artifactReferenceCacheManager = (ArtifactReferenceCacheManager)application.getAttribute("SwiftArtifactReferenceCacheManager");
            mySignatureKeyMap = (Map<String, Key>) application.getAttribute("SwiftMySignatureKeyMap");
            metadataObject = (EntityDescriptor) application.getAttribute("SwiftMetadataObject");

            // The cookie value is the SP session ID itself and is used directly as the key into
            // the session cache.
            String userSessionToken = BaseUtil.getCookie(request, ConfigurationManager.SP_SESSION_COOKIE_NAME);
            if (userSessionToken != null) {
                LOG.debug("[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] Exist SP Session ID!");
                String sessionID = userSessionToken;
                Session thisSession = sessionCacheManager.getSession(sessionID);
                // A cookie can outlive its cache entry, so both the cookie and the cached session
                // must exist before logout starts.
                if (thisSession != null) {
                    LOG.debug("Exist User Session!");
                    singleLogOutRequestProcess(request, response, sessionID);
                } else {
                    LOG.info("ERROR CODE:7212 , Log-out requests but the user session does not exist. ");
                    response.sendRedirect(getErrorUrl() + "?errcode=7212");
                }
            } else {
                LOG.info("ERROR CODE:7210 , Log-out requests but the SP Session ID does not exist. ");
                response.sendRedirect(getErrorUrl() + "?errcode=7210");
            }

        } catch (Exception e) {
            LOG.error("ERROR CODE:7600", e);
            response.sendRedirect(getErrorUrl() + "?errcode=7600");
        }
    }

    /**
     * 클라이언트에서  SAMLRequest를 가지고 SLO서비스로 요청하는 부분
     * @param request request
     * @param response response
     */
    private void singleLogOutRequestProcess(HttpServletRequest request, HttpServletResponse response, String sessionID) throws IOException,ServletException {
        try {

            // entity_id is optional. When present, it names which configured identity provider
            // receives the logout.
            String providerName = request.getParameter("entity_id");

            //1.providerName이 존재할 경우 설정파일내에 존재하지 않는 경우 에러
            if (providerName != null && !providerName.equals("")) {
                boolean isExist = false;
                // The parameter must exactly match, case-sensitively, one of the agent IDs listed
                // under SwiftIDP. For example, an ID that differs only in letter case is rejected
                // with 7219.
                List<String> agentIDList = configurationManager.getAgentIDList("SwiftIDP");
                for (String agentID : agentIDList) {
                    if (agentID.equals(providerName)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    throw new SwiftProcessException(
                            7219,
                            "파라미터로 받은 entity_id 가 config.xml 에 존재하지 않습니다."
                            );
                }
            //2.providerName 없을경우 IDP의 entityID을  설정파일에서 얻음.
            } else {
                // Without a parameter, the entityID attribute of the SwiftIDP element is used as
                // the provider.
                providerName = configurationManager.getAttributeValue("SwiftIDP", "entityID");
            }

            //3.설정파일에서  binding type을 얻어와 binding type에 따라 프로세싱 처리를 한다.
            //3-1.redirect type 의 경우SAMRequest 생성하여 redirect로 전송
            //3-2.post type의 경우 SAMLRequest 생성하여 post로 전송
            //3-3.이외의 경우 설정파일 확인 에러코드 출력
            String bindingType = configurationManager.getAgentAttributeValue(providerName, "SAMLBinding", "type");
            if (bindingType.equals("artifact")) {
                artifactProcess(request, response, sessionID, providerName);
            } else if (bindingType.equals("redirect")) {
                redirectProcess(request, response, sessionID, providerName);
            } else if (bindingType.equals("post")) {
                postProcess(request, response, sessionID, providerName);
            } else {
                // Unlike the other error paths, this one stores a SwiftError object in the HTTP
                // session and redirects without an errcode query parameter.
                LOG.error("BindingType is invalid.");
                int errorcode = 7201;
                SwiftErrorHandler swiftErrorHandler = new SwiftErrorHandler();
                SwiftError swiftError = swiftErrorHandler.getError(errorcode);
                session.setAttribute("SwiftError", swiftError);
                String errorPage = "../" + configurationManager.getElementValue("ErrorPage");
                response.sendRedirect(errorPage);
            }

        } catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
        }  catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            response.sendRedirect(getErrorUrl() + "?errcode=7600");
        }

    }

    /**
     * 클라이언트에서 SLO Artifact요청하는 부분
     * @param request request
     * @param response response
     */
    private void artifactProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, String providerName) throws IOException,ServletException {
        try {

            //0.ArtifactResolve를 받는 url값을 설정파일에서 추출
            String requestURL = configurationManager.getElementValue("URL") + "/singleLogOutRequestArtifact";

            //1.Artifact 생성을 위한 준비사항 및 Artifact 생성
            SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
            SAML2ArtifactType0004 samlArtifact = samlArtifactManager.createArtifact(requestURL, metadataObject, 0);

            //2.Artifact형식으로 생성한 artifact를 base64 인코딩 하여서 SAMLArt로 생성
            String SAMLart = samlArtifact.base64Encode();

            //3.messageHandle이라는 Artifact내부의 키값을 Artifact 객체에서 getMessageHandle()을 이용해서 추출
            byte[] messageHandle = samlArtifact.getMessageHandle();

            //4.공백없는 string value값을 생성하기 위해서 Hex로 인코딩 (캐쉬 키값)
            String encodedMessageHandle = Hex.encode(messageHandle);

            //5-1.Artifact 해시 캐쉬에 등록 messageHandle와 sessionID를 매핑
            artifactReferenceCacheManager.updateCache(encodedMessageHandle, sessionID);

            //6.SAMLArt 를 보낼 url을 설정파일에서 추출 (providerName 의 "URL" + "/singleLogOutResponse")
            String responseURL = configurationManager.getAgentElementValue(providerName, "URL") + "/singleLogOutResponse";

            //7.요청 파라미터 RelayState 를 그대로 넘겨준다.
            String RelayState = request.getParameter("RelayState");

            //8.SAMLArt, RelayState 를 IDP url 로 postBinding으로 전송
            BaseUtil.sendHttpPostBinding(response, responseURL, "SAMLart", SAMLart, RelayState);

        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            response.sendRedirect(getErrorUrl() + "?errcode=7600");
        }

    }

    /**
     * 클라이언트에서 SLO Redirect요청하는 부분
     * @param request request
     * @param response response
     */
    private void redirectProcess(HttpServletRequest request, HttpServletResponse response, String sessionID, String providerName) throws IOException,ServletException {
        try {

            String issuer = configurationManager.getElementValue("EntityID");

            //0.SLO 서비스 url값을 설정파일에서 추출
            String requestURL = configurationManager.getElementValue("URL") + "/singleLogOutService";

            //1.로그아웃 요청을 보낼 url 추출
            String responseURL = configurationManager.getAgentElementValue(providerName, "URL") + "/singleLogOutResponse";

            //2.NotOnOrAfter 설정값 추출 및 단위 변경
            long notOnOrAfterValue = Long.parseLong(configurationManager.getElementValue("NotOnOrAfter")) * 1000;

            //3.ID 생성
            String uniqueID = BaseUtil.getUniqueID();

            //4.userID값을 추출
            String userID = sessionCacheManager.getSession(sessionID).getUserID();
            SAMLLogoutRequestManager samlLogoutRequestManager = SAMLLogoutRequestManager.getInstance();
            LogoutRequest samlLogoutRequest = samlLogoutRequestManager.createLogoutRequest(issuer, uniqueID, responseURL, userID, notOnOrAfterValue);

            //5-1.XMLObjectBuilderFactory 취득
            XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

            //5-2. Endpoint 및 outTransport 설정
            SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            Endpoint samlEndpoint = endpointBuilder.buildObject();
            samlEndpoint.setLocation(responseURL);
            samlEndpoint.setResponseLocation(requestURL);
            // The false argument marks the outbound transport as not secure. The encoder writes
            // its output to the servlet response through this adapter.
            HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);

            //6.메시지 컨텍스트 설정
            BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
            messageContext.setOutboundMessageTransport(outTransport);
            messageContext.setOutboundSAMLMessage(samlLogoutRequest);
            messageContext.setPeerEntityEndpoint(samlEndpoint);
            String RelayState = request.getParameter("RelayState");
            messageContext.setRelayState(RelayState);
            String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");

            // A signing credential is attached only when the agent's useSignature setting is
            // exactly "true". Otherwise the message goes out unsigned.
            if(useSignature.equals("true")) {
                RSAPublicKey myPublicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
                RSAPrivateKey myPrivateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
                messageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(myPublicKey, myPrivateKey));
            }

            //7.redirectEncoder생성
            HTTPRedirectDeflateEncoderEx encoder = new HTTPRedirectDeflateEncoderEx();
            // The encoder sends the message context to the peer endpoint's Location; the second
            // argument is passed as given.
            encoder.encode(messageContext, "Initech");

        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            response.sendRedirect(getErrorUrl() + "?errcode=7600");
        }

    }

    /**
     * 클라이언트에서 SLO Post요청하는 부분
     * @param request request
     * @param response response
     */

    private void postProcess(HttpServletRequest request,
            HttpServletResponse response, String sessionID, String providerName)
            throws IOException, ServletException {
        try {

            // postProcess builds the same LogoutRequest, endpoint and message context as
            // redirectProcess and differs only in the encoder at the end.
            String issuer = configurationManager.getElementValue("EntityID");

            //0.SLO 서비스 url값을 설정파일에서 추출
            String requestURL = configurationManager.getElementValue("URL") + "/singleLogOutService";

            //1.로그아웃 요청을 보낼 url 추출
            String responseURL = configurationManager.getAgentElementValue(providerName, "URL") + "/singleLogOutResponse";

            //2.NotOnOrAfter 설정값 추출 및 단위 변경
            long notOnOrAfterValue = Long.parseLong(configurationManager.getElementValue("NotOnOrAfter")) * 1000;

            //3.ID 생성
            String uniqueID = BaseUtil.getUniqueID();

            //4.userID값을 추출
            String userID = sessionCacheManager.getSession(sessionID).getUserID();
            SAMLLogoutRequestManager samlLogoutRequestManager = SAMLLogoutRequestManager.getInstance();
            LogoutRequest samlLogoutRequest = samlLogoutRequestManager.createLogoutRequest(issuer, uniqueID, responseURL, userID, notOnOrAfterValue);

            //5-1.XMLObjectBuilderFactory 취득
            XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

            //5-2. Endpoint 및 outTransport 설정
            SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
            Endpoint samlEndpoint = endpointBuilder.buildObject();
            samlEndpoint.setLocation(responseURL);
            samlEndpoint.setResponseLocation(requestURL);
            // The false argument marks the outbound transport as not secure, and the encoder's
            // HTML is written into the response through it.
            HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);

            //6.메시지 컨텍스트 설정
            BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
            messageContext.setOutboundMessageTransport(outTransport);
            messageContext.setOutboundSAMLMessage(samlLogoutRequest);
            messageContext.setPeerEntityEndpoint(samlEndpoint);
            String RelayState = request.getParameter("RelayState");
            messageContext.setRelayState(RelayState);
            String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");

            // When a credential is set, the SimpleSign encoder signs the form fields with it.
            // Without one, the message is posted unsigned.
            if(useSignature.equals("true")) {
                RSAPublicKey myPublicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
                RSAPrivateKey myPrivateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
                messageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(myPublicKey, myPrivateKey));
            }


            //7.VelocityEngine 생성
            VelocityEngine velocityEngine = new VelocityEngine();
            velocityEngine.setProperty("input.encoding", "UTF-8");
            velocityEngine.setProperty("output.encoding", "UTF-8");
            velocityEngine.setProperty("resource.loader", "classpath");
            velocityEngine.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            velocityEngine.init();

            //8.postEncoder생성
            HTTPPostSimpleSignEncoder encoder = new HTTPPostSimpleSignEncoder(velocityEngine, "/saml2-post-simplesign-binding.vm");
            encoder.encode(messageContext);

        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            response.sendRedirect(getErrorUrl() + "?errcode=7600");
        }

    }

    /**
     * 에러 페이지 경로
     *
     * @return 에러 페이지 경로
     */
    private String getErrorUrl() {
        // The error page path is taken relative to the parent of the current request path, as in
        // SingleLogOutRequestArtifactProcess.
        return "../" + configurationManager.getElementValue("ErrorPage");
    }

}
