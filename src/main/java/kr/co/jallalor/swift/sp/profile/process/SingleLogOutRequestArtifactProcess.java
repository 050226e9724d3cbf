/*
 * Answers an identity provider's SOAP ArtifactResolve for single logout by returning a logout
 * request for the user that the artifact refers to. requestProcess first loads the shared managers
 * and the key map from servlet context attributes into fields, and the private method then reads
 * those fields. The artifact's message handle is hex-encoded and looked up in the artifact
 * reference cache, where SingleLogOutRequestProcess.artifactProcess stored it against an SP
 * session ID. The session's user ID goes into a LogoutRequest, which is optionally signed, wrapped
 * in a Success ArtifactResponse and written back over SOAP. Failures redirect to the configured
 * error page with an error code.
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
import kr.co.jallalor.swift.common.profile.SAMLLogoutRequestManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.Session;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.LogoutRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleLogOutRequestArtifactProcess implements CommandProcess {

    /**
     * This field and the ones below are assigned at the start of every requestProcess call and
     * read by the private methods afterwards, so requestProcess must run before them.
     */
    private ServletContext application;                 //Servlet Context
    private HttpSession session;                        //HttpSession

    private ConfigurationManager configurationManager; // 설정파일 받음
    private SpSessionManager sessionCacheManager;
    private ArtifactReferenceCacheManager artifactReferenceCacheManager;
    private Map<String, Key> mySignatureKeyMap;         //공개키/개인키 관리

    private static final Logger LOG = LoggerFactory.getLogger(SingleLogOutRequestArtifactProcess.class);

    public void requestProcess(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        // getSession() creates an HTTP session if none exists, so the servlet context is always
        // reachable here.
        session = request.getSession();
        application = session.getServletContext();

        configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
        sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
        artifactReferenceCacheManager = (ArtifactReferenceCacheManager)application.getAttribute("SwiftArtifactReferenceCacheManager");
        mySignatureKeyMap = (Map<String, Key>) application.getAttribute("SwiftMySignatureKeyMap");

        singleLogOutRequestArtifactProcess(request, response);
    }

    /**
     * IDP로부터 SLO ArtifactResolve를 처리 하는 부분
     * @param request request
     * @param response  response
     */
    private void singleLogOutRequestArtifactProcess(
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        try {

            SOAPHttpDecoder soapHttpDecoder = new SOAPHttpDecoder();
            // The cast on the next line assumes the decoded SOAP body is an ArtifactResolve; any
            // other message type throws and ends in the generic 7600 redirect.
            BasicSAMLMessageContext samlMessageContext = soapHttpDecoder.messageDecode(request);

            ArtifactResolve samlArtifactResolve = (ArtifactResolve) samlMessageContext.getInboundSAMLMessage();
            Artifact artifact = samlArtifactResolve.getArtifact();
            String SAMLart = artifact.getArtifact();

            //2.Artifact에 있는 messageHandle을 추출
            SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
            SAML2ArtifactType0004 samlArtifact = samlArtifactManager.getArtifact(SAMLart);
            byte[] messageHandle = samlArtifact.getMessageHandle();
            // The handle is hex-encoded so the key has exactly the same form that artifactProcess
            // in SingleLogOutRequestProcess used when it stored the mapping.
            String encodedMessageHandle = Hex.encode(messageHandle);

            //3.Artifact 캐쉬에서 getValue(messageHandle)
            ///3-1.messageHandle 에 해당하는값이 없을경우 에러처리
            String sessionID = artifactReferenceCacheManager.getValue(encodedMessageHandle);
            // An unknown or already removed handle has no session behind it, so processing stops
            // with code 7207.
            if( null == sessionID){
                throw new SwiftProcessException(
                        7207,
                        "ArtifactReferenceManager 에 messageHandle 에 해당하는 userID 가 없습니다.");
            }

            //4.LogoutRequestMessage Object 생성
            String issuer = configurationManager.getElementValue("EntityID");
            String IDP_Entity_ID = configurationManager.getAttributeValue("SwiftIDP", "entityID");
            // The LogoutRequest targets the configured SwiftIDP agent's URL with
            // "/singleLogOutResponse" appended, not the issuer of the incoming ArtifactResolve.
            String responseURL = configurationManager.getAgentElementValue(IDP_Entity_ID, "URL") + "/singleLogOutResponse";


            // The configured NotOnOrAfter value is multiplied by 1000; for example a setting of
            // "300" becomes 300000. A non-numeric setting throws and leads to the 7600 redirect.
            long notOnOrAfterValue = Long.parseLong(configurationManager.getElementValue("NotOnOrAfter")) * 1000;
            String uniqueID = BaseUtil.getUniqueID();

            // If the cached session is missing, getUserID on the next line throws and the request
            // ends with the generic 7600 code.
            Session sessionObject = (Session) sessionCacheManager.getSession(sessionID);
            String userID = sessionObject.getUserID();
            SAMLLogoutRequestManager samlLogoutRequestManager = SAMLLogoutRequestManager.getInstance();
            LogoutRequest samlLogoutRequest = samlLogoutRequestManager.createLogoutRequest(issuer, uniqueID, responseURL, userID, notOnOrAfterValue);

            // The ArtifactResolve issuer chooses which agent's Certificate/useSignature setting
            // applies.
            String providerName = samlArtifactResolve.getIssuer().getValue();
            String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");

            //5.LogoutRequestMessage sign 삽입
            if(useSignature.equals("true")) {
                RSAPublicKey publicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
                RSAPrivateKey privateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
                //라이브러리내의 BaseUtil클래스에서 sign 삽입
                BaseUtil.signSAMLObject(samlLogoutRequest, uniqueID, publicKey, privateKey);
            }

            //6.ArtifactResponseMessage 생성
            String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
            SAMLArtifactResponseManager samlArtifactResponseManager = SAMLArtifactResponseManager.getInstance();
            // The signed or unsigned LogoutRequest becomes the payload of an ArtifactResponse
            // whose status is the SAML Success code.
            ArtifactResponse samlArtifactResponse = samlArtifactResponseManager.createArtifactResponse(issuer, statusCode, samlLogoutRequest);

            //7.ArtifactResponseMessage SOAP에 바디로 삽입하여 생성
            SOAPHttpEncoder soapHttpEncoder = new SOAPHttpEncoder(samlArtifactResponse);
            soapHttpEncoder.messageEncode(response);

        } catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
        }  catch (Exception e) {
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
        // The error page path is taken relative to the parent of the current request path.
        return "../" + configurationManager.getElementValue("ErrorPage");
    }

}
