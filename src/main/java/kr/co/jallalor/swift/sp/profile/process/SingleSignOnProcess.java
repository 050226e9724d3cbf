/*
 * Starts service-provider single sign-on by choosing an identity provider and sending it an
 * authentication request through the binding configured for that provider. requestProcess loads
 * shared managers, keys and metadata from servlet context attributes into fields.
 * singleSignOnProcess then resolves the provider from the entity_id parameter or the configured
 * default and dispatches on its SAMLBinding type. The artifact path posts only an artifact and
 * records its message handle in the shared cache that SingleSignOnArtifactProcess looks up. The
 * redirect and post paths build an AuthnRequest and hand it to an OpenSAML encoder. Failures
 * inside the processing methods become a redirect to the configured error page with an error code.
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
import kr.co.jallalor.swift.common.profile.SAMLAuthnRequestManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.profile.security.HTTPRedirectDeflateEncoderEx;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;

import org.apache.commons.ssl.util.Hex;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.encoding.HTTPPostSimpleSignEncoder;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.SecurityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleSignOnProcess implements CommandProcess {

	/**
	 * These fields are overwritten from servlet context attributes on each requestProcess call and
	 * must be set before any private method below runs.
	 */
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	/**
	 * RSA key pair stored under "myPublicKey" and "myPrivateKey"; it is used by the redirect and
	 * post paths only when the provider requires signatures.
	 */
	private Map<String, Key> mySignatureKeyMap;
	private EntityDescriptor metadataObject;

	private static final Logger LOG = LoggerFactory.getLogger(SingleSignOnProcess.class);

	public void requestProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		session = request.getSession();
		application = session.getServletContext();
		configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
		artifactReferenceCacheManager = (ArtifactReferenceCacheManager) application.getAttribute("SwiftArtifactReferenceCacheManager");
		mySignatureKeyMap = (Map<String, Key>) application.getAttribute("SwiftMySignatureKeyMap");
		metadataObject = (EntityDescriptor) application.getAttribute("SwiftMetadataObject");

		singleSignOnProcess(request, response);
	}

	private void singleSignOnProcess(HttpServletRequest request, HttpServletResponse response)
			  throws IOException, ServletException {

		try {

			// When entity_id is absent or empty, the default SwiftIDP entityID from configuration
			// is used instead and no membership check is made.
			String providerName = request.getParameter("entity_id");
			//받은 providerName 이 xml 에 존재하는지 확인한다.
			if(providerName != null && !providerName.equals("")) {

				boolean isExist = false;
				// A supplied entity_id must equal one of the configured SwiftIDP agent IDs
				// exactly, case included; otherwise the request fails with code 7219.
				List<String> agentIDList = configurationManager.getAgentIDList("SwiftIDP");
				for(String agentID : agentIDList) {

					if(agentID.equals(providerName)) {

						isExist = true;
						break;
					}
				}

				if(!isExist) {

					throw new SwiftProcessException(7219, "파라미터로 받은 entity_id 가 config.xml 에 존재하지 않습니다.");
				}

			} else {

				providerName = configurationManager.getAttributeValue("SwiftIDP", "entityID");
			}

			// Only "artifact", "redirect" and "post" are accepted, matched exactly; any other
			// value raises code 7201. Each branch method catches its own exceptions and redirects
			// with 7600 itself, so their failures never reach the catch blocks below.
			String bindingType = configurationManager.getAgentAttributeValue(providerName, "SAMLBinding", "type");
			if(bindingType.equals("artifact")) {

				artifactProcess(request, response, providerName);

			} else if(bindingType.equals("redirect")) {

				redirectProcess(request, response, providerName);

			} else if(bindingType.equals("post")){

				postProcess(request, response, providerName);

			} else {

				throw new SwiftProcessException(7201, "config.xml 의 bindingType 의 값이 잘못 되었습니다.");
			}

		} catch(SwiftProcessException e) {

			// A process error keeps its code, e.g. an unknown entity_id redirects to
			// ../<ErrorPage>?errcode=7219; any other exception uses 7600.
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
			return;

		} catch(Exception e) {

			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
			return;
		}
	}

	/**
	 * Sends no AuthnRequest directly: it creates a type 0004 artifact carrying this SP's
	 * /singleSignOnArtifact URL and posts it to the provider. The request itself is built later,
	 * when the artifact is resolved.
	 */
	private void artifactProcess(HttpServletRequest request, HttpServletResponse response, String providerName)
		throws IOException, ServletException {

		try {

		SAMLArtifactManager samlArtifactManager = SAMLArtifactManager.getInstance();
		String requestURL = configurationManager.getElementValue("URL") + "/singleSignOnArtifact";

		SAML2ArtifactType0004 samlArtifact = samlArtifactManager.createArtifact(requestURL, metadataObject, 0);
		String SAMLart = samlArtifact.base64Encode();

		byte[] messageHandle = samlArtifact.getMessageHandle();
		// The hex-encoded message handle is the cache key. SingleSignOnArtifactProcess hex-encodes
		// the handle of the artifact it receives in the same way, so both sides must keep this
		// encoding to find the entry.
		String encodedMessageHandle = Hex.encode(messageHandle);
		artifactReferenceCacheManager.updateCache(encodedMessageHandle, "sessionID");

		String responseURL = configurationManager.getAgentElementValue(providerName, "URL") + "/singleSignOn";
		String RelayState = request.getParameter("RelayState");

		// Posts the base64 artifact as the SAMLart form field, together with any RelayState
		// parameter, to the provider's /singleSignOn URL.
		BaseUtil.sendHttpPostBinding(response, responseURL, "SAMLart", SAMLart, RelayState);

		} catch(Exception e) {

			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
			return;
		}
	}

	/**
	 * Builds an AuthnRequest declaring the HTTP-Redirect binding, places it in an OpenSAML message
	 * context, and has HTTPRedirectDeflateEncoderEx write it to the servlet response.
	 */
	private void redirectProcess(HttpServletRequest request, HttpServletResponse response, String providerName)
		throws IOException, ServletException {


		try {
		String issuer = configurationManager.getElementValue("EntityID");
		String uniqueID = BaseUtil.getUniqueID();
		String requestURL = configurationManager.getElementValue("URL") + "/singleSignOnService";
		String responseURL = configurationManager.getAgentElementValue(providerName, "URL") + "/singleSignOn";
		String bindingURI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

		// The configured values are multiplied by 1000, so a NotOnOrAfter of 600 becomes 600000.
		long notBeforeValue = Long.parseLong(configurationManager.getElementValue("NotBefore")) * 1000;
		long notOnOrAfterValue = Long.parseLong(configurationManager.getElementValue("NotOnOrAfter")) * 1000;
		// Uses the index of the first AttributeConsumingService in this SP's SAML 2.0 metadata; an
		// empty list throws and becomes code 7600.
		int attributeConsumingServiceIndex = metadataObject.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAttributeConsumingServices().get(0).getIndex();


		SAMLAuthnRequestManager samlAuthnRequestManager = SAMLAuthnRequestManager.getInstance();
		AuthnRequest samlAuthnRequest = samlAuthnRequestManager.createAuthnRequest(issuer, uniqueID, requestURL, responseURL, attributeConsumingServiceIndex, bindingURI, notBeforeValue, notOnOrAfterValue);

		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		// The peer endpoint tells the encoder where to send the message. Location is the
		// provider's /singleSignOn URL and ResponseLocation is this SP's /singleSignOnService URL,
		// the same responseURL and requestURL passed to createAuthnRequest.
		SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
		Endpoint samlEndpoint = endpointBuilder.buildObject();
		samlEndpoint.setLocation(responseURL);
		samlEndpoint.setResponseLocation(requestURL);

		// Wraps the servlet response so the encoder can write to it; the false argument marks the
		// transport as not secure.
		HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);

		// The encoder reads transport, message, endpoint, issuer and relay state from this
		// context, so all must be set before encode is called.
		BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
		messageContext.setOutboundMessageTransport(outTransport);
		messageContext.setOutboundSAMLMessage(samlAuthnRequest);
		messageContext.setPeerEntityEndpoint(samlEndpoint);
		messageContext.setOutboundMessageIssuer(issuer);

		String RelayState = request.getParameter("RelayState");
		messageContext.setRelayState(RelayState);

		String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
		// When the provider requires signing, a credential from this SP's RSA key pair is attached
		// so the encoder signs the outbound message; otherwise it goes unsigned.
		if(useSignature.equals("true")) {

			RSAPublicKey publicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
			RSAPrivateKey privateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");

		    messageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(publicKey, privateKey));
		}

		HTTPRedirectDeflateEncoderEx encoder = new HTTPRedirectDeflateEncoderEx();

		LOG.debug("START Message Encode!!");
		encoder.encode(messageContext, "Initech");
		} catch(Exception e) {

			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
			return;
		}
	}

	/**
	 * Builds the request the same way as redirectProcess, except that it declares the HTTP-POST
	 * binding and is rendered by OpenSAML's POST SimpleSign encoder through a Velocity template.
	 */
	private void postProcess(HttpServletRequest request, HttpServletResponse response, String providerName)
			throws IOException, ServletException {

		try {
		  String issuer = configurationManager.getElementValue("EntityID");
		  String uniqueID = BaseUtil.getUniqueID();
		  String requestURL = configurationManager.getElementValue("URL") + "/singleSignOnService";
		  String responseURL = configurationManager.getAgentElementValue(providerName, "URL") + "/singleSignOn";
		  String bindingURI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

		  long notBeforeValue = Long.parseLong(configurationManager.getElementValue("NotBefore")) * 1000;
		  long notOnOrAfterValue = Long.parseLong(configurationManager.getElementValue("NotOnOrAfter")) * 1000;
		  int attributeConsumingServiceIndex = metadataObject.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAttributeConsumingServices().get(0).getIndex();

		  SAMLAuthnRequestManager samlAuthnRequestManager = SAMLAuthnRequestManager.getInstance();
		  AuthnRequest samlAuthnRequest = samlAuthnRequestManager.createAuthnRequest(issuer, uniqueID, requestURL, responseURL, attributeConsumingServiceIndex, bindingURI, notBeforeValue, notOnOrAfterValue);
		  XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

		  SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
		  Endpoint samlEndpoint = endpointBuilder.buildObject();
		  samlEndpoint.setLocation(responseURL);
		  samlEndpoint.setResponseLocation(requestURL);

		  HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);

		  BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
		  messageContext.setOutboundMessageTransport(outTransport);
		  messageContext.setOutboundSAMLMessage(samlAuthnRequest);
		  messageContext.setPeerEntityEndpoint(samlEndpoint);
		  messageContext.setOutboundMessageIssuer(issuer);

		  String RelayState = request.getParameter("RelayState");
		  messageContext.setRelayState(RelayState);

		  String useSignature = configurationManager.getAgentAttributeValue(providerName, "Certificate", "useSignature");
		  if(useSignature.equals("true")) {

		  	RSAPublicKey publicKey = (RSAPublicKey) mySignatureKeyMap.get("myPublicKey");
		  	RSAPrivateKey privateKey = (RSAPrivateKey) mySignatureKeyMap.get("myPrivateKey");
		  	messageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(publicKey, privateKey));
		  }

		  // A new Velocity engine is configured on each call to load templates from the classpath
		  // as UTF-8. The template named below must be on the classpath, or encoding fails with
		  // code 7600.
		  VelocityEngine velocityEngine = new VelocityEngine();
		  velocityEngine.setProperty("input.encoding", "UTF-8");
		  velocityEngine.setProperty("output.encoding", "UTF-8");
		  velocityEngine.setProperty("resource.loader", "classpath");
		  velocityEngine.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		  velocityEngine.init();

		  HTTPPostSimpleSignEncoder encoder = new HTTPPostSimpleSignEncoder(velocityEngine, "/saml2-post-simplesign-binding.vm");
		  encoder.encode(messageContext);

		} catch(Exception e) {

			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
			return;
		}
	}

	/**
	 * Returns "../" plus the configured ErrorPage, e.g. ../error.jsp, onto which callers append
	 * the errcode query parameter.
	 */
	private String getErrorUrl() {

		return "../" + configurationManager.getElementValue("ErrorPage");
    }
}
