/*
 * Answers a SAML ArtifactResolve, sent over SOAP, with an ArtifactResponse that wraps a newly
 * built AttributeQuery for the user behind the artifact. requestProcess copies shared managers,
 * the signing key map and the SP metadata from servlet context attributes into instance fields,
 * then calls the private worker, which needs those fields set first. The worker maps the
 * artifact's message handle to a session ID and then to a user ID, and requests the attribute
 * names listed in the SP metadata. It signs the query when the requester's agent configuration
 * says so, and turns any failure into a redirect to the configured error page with an error code.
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

import kr.co.jallalor.swift.common.binding.SOAPHttpDecoder;
import kr.co.jallalor.swift.common.binding.SOAPHttpEncoder;
import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.profile.SAMLArtifactManager;
import kr.co.jallalor.swift.common.profile.SAMLArtifactResponseManager;
import kr.co.jallalor.swift.common.profile.SAMLAttributeQueryManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Artifact 바인딩 방식으로 AttributeQuery 요청에 대한 Artifact 응답을 하는 업무 클래스
 * 
 */
public class AttributeQueryArtifactProcess implements CommandProcess {
	/**
	 * These fields are filled from the servlet context on each requestProcess call; the worker and
	 * getErrorUrl read them, so they hold values only after that call.
	 */
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	private Map<String, Key> mySignatureKeyMap;
	private EntityDescriptor metadataObject;

	private static final Logger LOG = LoggerFactory.getLogger(AttributeQueryArtifactProcess.class);

	public void requestProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		session = request.getSession();
		application = session.getServletContext();
		configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
		sessionCacheManager = (SpSessionManager) application.getAttribute("SwiftSessionCacheManager");
		artifactReferenceCacheManager = (ArtifactReferenceCacheManager) application.getAttribute("SwiftArtifactReferenceCacheManager");
		// The map is expected to hold the entries "myPublicKey" and "myPrivateKey", which are read
		// when signing is enabled.
		mySignatureKeyMap = (Map<String, Key>) application.getAttribute("SwiftMySignatureKeyMap");
		metadataObject = (EntityDescriptor) application.getAttribute("SwiftMetadataObject");
		attributeQueryArtifactProcess(request, response);
	}

	private void attributeQueryArtifactProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		LOG.debug("attributeQueryArtifactProcess() start.");

		try {
			SOAPHttpDecoder soapHttpDecoder = new SOAPHttpDecoder();
			BasicSAMLMessageContext samlMessageContext = soapHttpDecoder.messageDecode(request);
			ArtifactResolve samlArtifactResolve = (ArtifactResolve) samlMessageContext.getInboundSAMLMessage();
			Artifact artifact = samlArtifactResolve.getArtifact();
			String SAMLart = artifact.getArtifact();
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
			SAML2ArtifactType0004 samlArtifact = samlArtifactManager.getArtifact(SAMLart);
			byte[] messageHandle = samlArtifact.getMessageHandle();
			// The reference cache is keyed by the hex text of the handle bytes rather than by the
			// raw bytes, so a handle of bytes 0x0A 0xFF is looked up as the string of its hex
			// digits.
			String encodedMessageHandle = Hex.encode(messageHandle);
			String sessionID = artifactReferenceCacheManager.getValue(encodedMessageHandle);

			// A handle with no cached session ends here with error code 7207, which the handler
			// below turns into an error-page redirect.
			if (sessionID == null) {
				throw new SwiftProcessException(7207, "ArtifactReferenceManager 에 messageHandle 에 해당하는 userID 가 없습니다.");
			}

			String issuer = configurationManager.getElementValue("EntityID");
			String uniqueID = BaseUtil.getUniqueID();
			String userID = sessionCacheManager.getSession(sessionID).getUserID();
			// The query's response URL is the URL element of the agent named by the SwiftIDP
			// entityID, followed by "/attributeQuery"; for a URL value of A, the result is
			// A/attributeQuery.
			String responseURL = configurationManager.getAgentElementValue(configurationManager.getAttributeValue("SwiftIDP", "entityID"), "URL")
					+ "/attributeQuery";

			// Only the first attribute consuming service of the SAML 2.0 SP descriptor is used,
			// and only its first requested attribute supplies the names.
			AttributeConsumingService samlAttributeConsumingService = metadataObject.getSPSSODescriptor(
					"urn:oasis:names:tc:SAML:2.0:protocol").getAttributeConsumingServices().get(0);

			List<XSAny> attributeValues = (List) samlAttributeConsumingService.getRequestAttributes().get(0).getAttributeValues();
			List<XSAny> attributeNameList = new ArrayList<XSAny>();
			XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
			XSAnyBuilder xsAnyBuilder = (XSAnyBuilder) builderFactory.getBuilder(XSAny.TYPE_NAME);

			// Each configured value is copied by text into a new AttributeValue element; three
			// configured names give three new elements in the same order.
			for (int i = 0; i < attributeValues.size(); i++) {
				XSAny samlXSAny = xsAnyBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
				XSAny attributeNameObject = attributeValues.get(i);

				String attributeName = attributeNameObject.getTextContent();
				samlXSAny.setTextContent(attributeName);
				attributeNameList.add(samlXSAny);
			}
			SAMLAttributeQueryManager samlAttributeQueryManager = SAMLAttributeQueryManager.getInstance();
			AttributeQuery samlAttributeQuery = samlAttributeQueryManager.createAttributeQuery(issuer, userID, uniqueID, responseURL, attributeNameList);

			// The Issuer of the incoming ArtifactResolve selects which agent's Certificate
			// settings decide whether the query is signed.
			String providerName = samlArtifactResolve.getIssuer().getValue();
			String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");

			// Signing happens only when the setting is exactly the string "true"; any other value
			// sends the query unsigned.
			if (useSignature.equals("true")) {
				RSAPublicKey publicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
				RSAPrivateKey privateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
				BaseUtil.signSAMLObject(samlAttributeQuery, uniqueID, publicKey, privateKey);
			}

			// This path always reports Success, because every failure leaves through an exception
			// before this point.
			String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";

			SAMLArtifactResponseManager samlArtifactResponseManager = SAMLArtifactResponseManager.getInstance();
			ArtifactResponse samlArtifactResponse = samlArtifactResponseManager.createArtifactResponse(issuer, statusCode, samlAttributeQuery);

			SOAPHttpEncoder soapHttpEncoder = new SOAPHttpEncoder(samlArtifactResponse);
			soapHttpEncoder.messageEncode(response);
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * The error page path is made relative with "../"; for an ErrorPage value of error.jsp and
	 * code 7207, the redirect target is ../error.jsp?errcode=7207.
	 */
	private String getErrorUrl() {
		return "../" + configurationManager.getElementValue("ErrorPage");
	}
}
