/*
 * Answers an identity provider's SOAP ArtifactResolve request by returning the AuthnRequest that
 * an earlier artifact stands for. requestProcess copies the configuration manager, artifact cache,
 * signing keys and SP metadata from servlet context attributes into fields.
 * singleSignOnArtifactProcess then decodes the request and turns the artifact's message handle
 * into a hex cache key, which it checks in the shared cache. If the key is found, it builds a
 * fresh AuthnRequest, signs it when the issuing provider is configured for signatures, wraps it in
 * a Success ArtifactResponse and writes that back over SOAP. Errors are logged and become a
 * redirect to the configured error page carrying a numeric code.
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
import kr.co.jallalor.swift.common.profile.SAMLAuthnRequestManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;

import org.apache.commons.ssl.util.Hex;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleSignOnArtifactProcess implements CommandProcess {

	/**
	 * These fields are overwritten from servlet context attributes at the start of each
	 * requestProcess call, so the private methods rely on requestProcess having run first in the
	 * same call.
	 */
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	/**
	 * Holds this provider's RSA key pair under "myPublicKey" and "myPrivateKey"; it is read only
	 * when signing is enabled for the issuing provider.
	 */
	private Map<String, Key> mySignatureKeyMap;
	private EntityDescriptor metadataObject;

	private static final Logger LOG = LoggerFactory.getLogger(SingleSignOnArtifactProcess.class);

	public void requestProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		session = request.getSession();
		application = session.getServletContext();
		configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
		artifactReferenceCacheManager = (ArtifactReferenceCacheManager) application.getAttribute("SwiftArtifactReferenceCacheManager");
		mySignatureKeyMap = (Map<String, Key>) application.getAttribute("SwiftMySignatureKeyMap");
		metadataObject = (EntityDescriptor) application.getAttribute("SwiftMetadataObject");

		singleSignOnArtifactProcess(request, response);
	}

	private void singleSignOnArtifactProcess (HttpServletRequest request, HttpServletResponse response)
	  throws IOException, ServletException {

	  try {

	  SOAPHttpDecoder soapHttpDecoder = new SOAPHttpDecoder();
	  // The cast below assumes the decoded message is an ArtifactResolve; any other type throws
	  // ClassCastException and ends in error code 7600.
	  BasicSAMLMessageContext samlMessageContext = soapHttpDecoder.messageDecode(request);

	  ArtifactResolve samlArtifactResolve = (ArtifactResolve) samlMessageContext.getInboundSAMLMessage();

	  Artifact artifact = samlArtifactResolve.getArtifact();
	  String SAMLart = artifact.getArtifact();

	  SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
	  SAML2ArtifactType0004 samlArtifact = samlArtifactManager.getArtifact(SAMLart);

	  byte[] messageHandle = samlArtifact.getMessageHandle();
	  // This hex form is the same key SingleSignOnProcess.artifactProcess stored in the shared
	  // cache when it issued the artifact.
	  String encodedMessageHandle = Hex.encode(messageHandle);

	  String sessionID = artifactReferenceCacheManager.getValue(encodedMessageHandle);

	  // A handle with no cache entry means the artifact cannot be matched, so resolution stops
	  // with code 7207.
	  if(sessionID == null) {

		throw new SwiftProcessException(7207, "ArtifactReferenceManager 에 messageHandle 에 해당하는 userID 가 없습니다.");
	  }

	  String issuer = configurationManager.getElementValue("EntityID");
	  String uniqueID = BaseUtil.getUniqueID();
	  String requestURL = configurationManager.getElementValue("URL") + "/singleSignOnService";
	  String responseURL = "";
	  String bindingURI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";

	  // Configured values are multiplied by 1000, e.g. a NotBefore of 300 becomes 300000.
	  long notBeforeValue = Long.parseLong(configurationManager.getElementValue("NotBefore")) * 1000;
	  long notOnOrAfterValue = Long.parseLong(configurationManager.getElementValue("NotOnOrAfter")) * 1000;
	  // Takes the index of the first AttributeConsumingService in this SP's SAML 2.0 metadata; an
	  // empty list throws and yields code 7600.
	  int attributeConsumingServiceIndex = metadataObject.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAttributeConsumingServices().get(0).getIndex();

	  SAMLAuthnRequestManager samlAuthnRequestManager = SAMLAuthnRequestManager.getInstance();
	  AuthnRequest samlAuthnRequest = samlAuthnRequestManager.createAuthnRequest(issuer, uniqueID, requestURL, responseURL, attributeConsumingServiceIndex, bindingURI, notBeforeValue, notOnOrAfterValue);

	  //Artifact Resolve 메시지에서 IDP 아이디를 가져와 서명 사용 여부를 확인한다.
	  String providerName = samlArtifactResolve.getIssuer().getValue();
	  // Signing is chosen per issuing provider; only the exact string "true" enables it.
	  String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");

	  if(useSignature.equals("true")) {

		RSAPublicKey publicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
		RSAPrivateKey privateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");

		// Signing runs before createArtifactResponse, so the AuthnRequest placed in the response
		// is already signed.
		BaseUtil.signSAMLObject(samlAuthnRequest, uniqueID, publicKey, privateKey);
	  }

	  String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";

	  SAMLArtifactResponseManager samlArtifactResponseManager = SAMLArtifactResponseManager.getInstance();
	  ArtifactResponse samlArtifactResponse = samlArtifactResponseManager.createArtifactResponse(issuer, statusCode, samlAuthnRequest);

	  SOAPHttpEncoder soapHttpEncoder = new SOAPHttpEncoder(samlArtifactResponse);
	  soapHttpEncoder.messageEncode(response);

	  } catch(SwiftProcessException e) {

		// A process error keeps its own code, e.g. 7207 redirects to ../<ErrorPage>?errcode=7207;
		// every other exception uses 7600.
		LOG.error("에러코드 : " + e.getCode(), e);
		response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
		return;

	  } catch(Exception e) {

		LOG.error("에러코드 : 7600", e);
		response.sendRedirect(getErrorUrl() + "?errcode=7600");
		return;
	  }
	}

	private String getErrorUrl() {

		// With ErrorPage set to error.jsp this returns ../error.jsp, a path relative to the parent
		// of the request path.
		return "../" + configurationManager.getElementValue("ErrorPage");
    }
}
