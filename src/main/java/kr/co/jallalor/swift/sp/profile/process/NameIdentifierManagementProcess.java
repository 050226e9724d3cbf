/*
 * Handles an incoming SAML 2.0 ManageNameIDRequest at the service provider and answers the
 * identity provider. requestProcess reads shared objects from the servlet context and caches the
 * request parameters and any decoded message context in the HTTP session under
 * "RequestParameterMap". It then checks the SP session cookie, and nameIdentifierManagementProcess
 * picks one of six handlers from two facts: whether a SAMLart artifact arrived, and the peer's
 * configured SAMLBinding type. Four handlers change FederationDAO rows directly and reply with a
 * ManageNameIDResponse by redirect or POST SimpleSign. The two artifact-binding handlers instead
 * record the pending action in the artifact reference cache and post a new artifact back.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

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
import kr.co.jallalor.swift.common.profile.SAMLManageNameIDResponseManager;
import kr.co.jallalor.swift.common.profile.SOAPEnvelopeManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.profile.security.HTTPRedirectDeflateEncoderEx;
import kr.co.jallalor.swift.common.profile.security.SAMLDigitalSignValidator;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.dao.federation.FederationDAO;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.commons.ssl.util.Hex;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.binding.encoding.HTTPPostSimpleSignEncoder;
import org.opensaml.saml2.binding.encoding.HTTPRedirectDeflateEncoder;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ManageNameIDRequest;
import org.opensaml.saml2.core.ManageNameIDResponse;
import org.opensaml.saml2.core.NewID;
import org.opensaml.saml2.core.Terminate;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.SecurityHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameIdentifierManagementProcess implements CommandProcess {
	/**
	 * Set from the servlet context at the start of every requestProcess call. The handler methods
	 * read these fields instead of fetching the objects again, so requestProcess must run before
	 * any of them.
	 */
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	/**
	 * Holds SP sessions keyed by the value of the SP session cookie. The user ID for federation
	 * rows is read from here.
	 */
	private SpSessionManager sessionCacheManager;
	/**
	 * Stores used message IDs (value "USED"), the links from artifact message handles to session
	 * IDs, and the pending federation actions keyed by session ID.
	 */
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	/**
	 * Own key pair under the keys "myPublicKey" and "myPrivateKey". The handlers build the signing
	 * credential for outgoing responses from it.
	 */
	private Map<String, Key> mySignatureKeyMap;
	/**
	 * Peer public keys keyed by entity ID. Incoming signatures are verified with these keys.
	 */
	private Map<String, PublicKey> agentPublicKeyMap;
	/**
	 * This SP's own metadata. It is passed as the source entity whenever a new outbound artifact
	 * is created.
	 */
	private EntityDescriptor metadataObject;
	/**
	 * Peer metadata keyed by the hex-encoded artifact source ID. This is how the issuer of an
	 * incoming artifact is found.
	 */
	private Map<String, EntityDescriptor> metadataProviderMap;

	private static final Logger LOG = LoggerFactory.getLogger(NameIdentifierManagementProcess.class);

	/**
	 * Entry point. It loads shared state, caches the parameters and decoded message, checks that
	 * the cookie names a live cached session, then hands off to the dispatcher. Errors raised
	 * before the hand-off are turned into an error-page redirect here. The parameter map is not
	 * removed on those paths, because only the dispatcher's finally block removes it.
	 */
	public void requestProcess(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		try {
			this.session = request.getSession();
			this.application = this.session.getServletContext();
			this.configurationManager = (ConfigurationManager) this.application
					.getAttribute("SwiftConfigurationManager");
			this.sessionCacheManager = (SpSessionManager) this.application
					.getAttribute("SwiftSessionCacheManager");
			this.artifactReferenceCacheManager = (ArtifactReferenceCacheManager) this.application
					.getAttribute("SwiftArtifactReferenceCacheManager");
			this.mySignatureKeyMap = (Map<String, Key>) this.application
					.getAttribute("SwiftMySignatureKeyMap");
			this.agentPublicKeyMap = (Map<String, PublicKey>) this.application
					.getAttribute("SwiftAgentPublicKeyMap");
			this.metadataObject = (EntityDescriptor) this.application
					.getAttribute("SwiftMetadataObject");
			this.metadataProviderMap = (Map<String, EntityDescriptor>) this.application
					.getAttribute("SwiftMetadataProviderMap");

			// Any request that carries parameters throws away the cached map, so the new message
			// replaces whatever an earlier request left in the session. A request with no
			// parameters reuses the cached map as it is.
			if (request.getParameterMap().size() != 0) {
				request.getSession().removeAttribute("RequestParameterMap");
			}

			if (request.getSession().getAttribute("RequestParameterMap") == null) {
				// All six keys are stored even when a parameter is absent, so later lookups read
				// null from the map instead of going back to the request.
				HashMap parameterMap = new HashMap();
				parameterMap.put("SAMLRequest",
						request.getParameter("SAMLRequest"));
				parameterMap.put("SAMLResponse",
						request.getParameter("SAMLResponse"));
				parameterMap.put("RelayState",
						request.getParameter("RelayState"));
				parameterMap.put("Signature", request.getParameter("Signature"));
				parameterMap.put("SigAlg", request.getParameter("SigAlg"));
				parameterMap.put("SAMLart", request.getParameter("SAMLart"));

				request.getSession().setAttribute("RequestParameterMap", parameterMap);
			}

			HashMap requestParameterMap = (HashMap) request.getSession()
					.getAttribute("RequestParameterMap");
			String SAMLart = (String) requestParameterMap.get("SAMLart");

			// When a SAMLart is present, decoding is skipped because the SAML message is fetched
			// later over SOAP. No MessageContext is stored, and that absence is what later selects
			// the artifact-resolution branch.
			if (SAMLart == null) {
				BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
				HttpServletRequestAdapter requestAdapter = new HttpServletRequestAdapter(
						request);

				messageContext.setInboundMessageTransport(requestAdapter);

				// The HTTP method picks the decoder: GET uses the redirect-deflate decoder and
				// POST uses the POST decoder. Any other method stores no MessageContext.
				String method = requestAdapter.getHTTPMethod();

				if (method != null) {
					if (method.equals("GET")) {
						// The message is decoded only once per cached map. If a MessageContext is
						// already stored, decoding is skipped so the inbound message is not
						// decoded again.
						if (requestParameterMap.get("MessageContext") == null) {
							HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();
							decoder.decode(messageContext);

							requestParameterMap.put("MessageContext",
									messageContext);
							requestParameterMap.put("BindingType", "redirect");
						}
					} else if (method.equals("POST")) {
						if (requestParameterMap.get("MessageContext") == null) {
							HTTPPostDecoder decoder = new HTTPPostDecoder();
							decoder.decode(messageContext);

							requestParameterMap.put("MessageContext",
									messageContext);
							requestParameterMap.put("BindingType", "post");
						}

					}

				}

			}

			// The cookie value is used directly as the key into the session cache. No other
			// identifier for the user is taken from the request.
			String userSessionToken = BaseUtil
					.getCookie(request,
							ConfigurationManager.SP_SESSION_COOKIE_NAME);

			// Without the cookie there is no way to tie the request to a user, so processing stops
			// with code 7210.
			if (userSessionToken == null) {
				throw new SwiftProcessException(
						7210,
						"[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 없습니다.");
			}

			LOG.debug("[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 있습니다.");

			String sessionID = userSessionToken;

			Session thisSession = this.sessionCacheManager
					.getSession(sessionID);

			// A cookie whose session is gone from the cache (code 7212) is rejected before any
			// SAML processing or signature check.
			if (thisSession == null) {
				throw new SwiftProcessException(7212,
						"캐시 세션에 해당 세션이 없습니다.");
			}

			LOG.debug("기존 Session 값이 있습니다.");

			// The dispatcher and every handler catch their own exceptions and redirect to the
			// error page. Control returns here normally in both cases.
			nameIdentifierManagementProcess(request, response, sessionID);
			return;
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode="
					+ e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}

	}

	/**
	 * Dispatches on two facts. With no stored MessageContext, an artifact arrived, and its source
	 * ID identifies the peer through metadata. Otherwise the issuer of the decoded message
	 * identifies the peer. The peer's SAMLBinding "type" then picks the reply style. The finally
	 * block clears the session map whatever the outcome.
	 */
	private void nameIdentifierManagementProcess(HttpServletRequest request,
			HttpServletResponse response, String sessionID) throws IOException,
			ServletException {
		try {
			HashMap requestParameterMap = (HashMap) request.getSession()
					.getAttribute("RequestParameterMap");
			BasicSAMLMessageContext messageContext = (BasicSAMLMessageContext) requestParameterMap
					.get("MessageContext");

			// Artifact branch. The handlers for this branch get the descriptor, the parsed
			// artifact, its raw string and the RelayState taken from the cached parameters.
			if (messageContext == null) {
				String inputSAMLart = (String) requestParameterMap
						.get("SAMLart");
				String RelayState = (String) requestParameterMap
						.get("RelayState");

				SAMLArtifactManager samlArtifactManager = SAMLArtifactManager
						.getInstance();
				SAML2ArtifactType0004 inputSamlArtifact = samlArtifactManager
						.getArtifact(inputSAMLart);
				byte[] source = inputSamlArtifact.getSourceID();

				// The source ID bytes are hex-encoded so the key format matches
				// metadataProviderMap. An unknown source ID yields a null descriptor, so the
				// getEntityID call that follows throws and is reported as code 7600.
				String encodedEntityID = Hex.encode(source);
				EntityDescriptor samlEntityDescriptor = this.metadataProviderMap
						.get(encodedEntityID);
				String providerName = samlEntityDescriptor.getEntityID();
				// A peer with no configured binding type gives null here, and the equals call then
				// throws; the generic catch reports that as 7600. A value outside the three known
				// names gets code 7201.
				String bindingType = this.configurationManager
						.getAgentAttributeValue(providerName, "SAMLBinding",
								"type");

				// Example: a peer configured with "redirect" gets its artifact resolved over SOAP
				// and is then answered by an HTTP redirect in mixedRedirectProcess.
				if (bindingType.equals("artifact")) {
					artifactProcess(request, response, sessionID,
							samlEntityDescriptor, inputSamlArtifact,
							inputSAMLart, RelayState);
				} else if (bindingType.equals("redirect")) {
					mixedRedirectProcess(request, response, sessionID,
							samlEntityDescriptor, inputSamlArtifact,
							inputSAMLart, RelayState);
				} else if (bindingType.equals("post")) {
					mixedPostProcess(request, response, sessionID,
							samlEntityDescriptor, inputSamlArtifact,
							inputSAMLart, RelayState);
				} else {
					throw new SwiftProcessException(7201,
							"config.xml 의 bindingType 의 값이 잘못 되었습니다.");
				}

			} else {
				// For decoded messages, the peer is the issuer recorded by the decoder. The
				// metadata map is not consulted in this branch.
				String providerName = messageContext.getInboundMessageIssuer();
				String bindingType = this.configurationManager
						.getAgentAttributeValue(providerName, "SAMLBinding",
								"type");

				// "artifact" here means the request arrived by redirect or POST but the reply goes
				// back as an artifact. That is why this case uses a separate handler from the one
				// for incoming artifacts.
				if (bindingType.equals("artifact"))
					mixedArtifactProcess(request, response, sessionID,
							messageContext);
				else if (bindingType.equals("redirect"))
					redirectProcess(request, response, sessionID,
							messageContext);
				else if (bindingType.equals("post"))
					postProcess(request, response, sessionID, messageContext);
				else {
					throw new SwiftProcessException(7201,
							"config.xml 의 bindingType 의 값이 잘못 되었습니다.");
				}

			}

		}

		catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode="
					+ e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		} finally {
			// Always runs, so the next request from this browser session starts with a fresh
			// parameter map and decodes its own message.
			request.getSession().removeAttribute("RequestParameterMap");
			LOG.debug("session.removeAttribute(\"RequestParameterMap\")");
		}
	}

	/**
	 * Resolves the incoming artifact over the SOAP back channel and checks the result. It does not
	 * change the federation table. Instead it records the pending action in the artifact reference
	 * cache under sessionID, creates a new artifact whose message handle maps to sessionID, and
	 * posts that artifact to the identity provider's name identifier management service.
	 */
	private void artifactProcess(HttpServletRequest request,
			HttpServletResponse response, String sessionID,
			EntityDescriptor samlEntityDescriptor,
			SAML2ArtifactType0004 inputSamlArtifact, String inputSAMLart,
			String RelayState) throws IOException, ServletException {
		try {
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager
					.getInstance();
			// The resolution endpoint is taken from the issuing peer's metadata, using index 0.
			String endpointURL = samlArtifactManager.getEndpointURL(
					inputSamlArtifact, samlEntityDescriptor, 0);
			SAMLArtifactResolveManager samlArtifactResolveManager = SAMLArtifactResolveManager
					.getInstance();
			// Own EntityID, placed as the issuer of the ArtifactResolve request.
			String issuer = this.configurationManager
					.getElementValue("EntityID");
			ArtifactResolve samlArtifactResolve = samlArtifactResolveManager
					.createArtifactResolve(issuer, inputSAMLart);
			SOAPEnvelopeManager soapEnvelopeManager = SOAPEnvelopeManager
					.getInstance();
			Envelope soapEnvelope = soapEnvelopeManager
					.createSOAPMessage(samlArtifactResolve);
			String soapMessage = BaseUtil.stringFromXMLObject(soapEnvelope);
			SOAPHttpClient soapHttpClient = new SOAPHttpClient();
			// A blocking SOAP call to the peer. Transport or parse failures fall into the generic
			// 7600 catch.
			String receiveSOAPMessage = soapHttpClient.sendSOAPMessage(
					soapMessage, endpointURL, 30000);
			// The cast requires the resolved message to be a ManageNameIDRequest. Any other
			// message type throws ClassCastException, which is reported as 7600.
			ManageNameIDRequest samlManageNameIDRequest = (ManageNameIDRequest) BaseUtil
					.getXMLObjectFromSOAP(receiveSOAPMessage);
			String providerName = samlManageNameIDRequest.getIssuer()
					.getValue();

			// The replay check runs first. The ID is then marked "USED" before the issuer and
			// signature checks, so a request that fails those checks still uses up its ID and
			// cannot be retried with the same ID.
			if (this.artifactReferenceCacheManager
					.usedMsgId(samlManageNameIDRequest.getID())) {
				throw new SwiftProcessException(7218,
						"이미 사용된 메시지 ID 입니다.");
			}
			this.artifactReferenceCacheManager.updateCache(
					samlManageNameIDRequest.getID(), "USED");
			// The issuer must be a registered entity in the configuration, otherwise code 7002.
			boolean spCheckResult = MessageValidator.checkEntityID(
					this.configurationManager, providerName);

			if (spCheckResult == false) {
				throw new SwiftProcessException(7002,
						"등록되지 않은 Entity ID 입니다.");
			}
			// Only the exact string "true" turns signature verification on for this peer.
			String useSignature = this.configurationManager
					.getAgentAttributeValue(providerName, "Certificate",
							"useSignature");

			// Verifies the XML signature carried inside the resolved request object. The key is
			// looked up by the metadata entity ID of the artifact's issuer, not by the message's
			// Issuer value.
			if (useSignature.equals("true")) {
				String entityID = samlEntityDescriptor.getEntityID();
				RSAPublicKey publicKey = (RSAPublicKey) this.agentPublicKeyMap
						.get(entityID);
				boolean validatedFlag = BaseUtil.verifySAMLObject(
						samlManageNameIDRequest, publicKey);

				if (validatedFlag == false) {
					throw new SwiftProcessException(7204,
							"전자서명 검증에 실패 했습니다.");
				}

			}

			String requestURL = this.configurationManager
					.getElementValue("URL") + "/nameIdentifierManagementArtifact";
			// The new artifact names this SP as its source. Its base64 form becomes the SAMLart
			// value, and the hex form of its message handle becomes the cache key that maps the
			// artifact to sessionID.
			SAML2ArtifactType0004 outputSamlArtifact = samlArtifactManager
					.createArtifact(requestURL, this.metadataObject, 0);
			String outputSAMLart = outputSamlArtifact.base64Encode();
			byte[] messageHandle = outputSamlArtifact.getMessageHandle();
			String encodedMessageHandle = Hex.encode(messageHandle);
			this.artifactReferenceCacheManager.updateCache(
					encodedMessageHandle, sessionID);

			String federationID = samlManageNameIDRequest.getNameID()
					.getValue();
			NewID samlNewID = samlManageNameIDRequest.getNewID();

			// Three cases. A NewID element with a null value records "insertFederation" and stores
			// the NameID under "federationID" + sessionID. A NewID with a value records
			// "updateFederation" and stores that value under "newFederationID" + sessionID. No
			// NewID but a Terminate element records "deleteFederation". With neither element,
			// nothing is recorded. Example: sessionID "s1" with a null NewID gives the keys "s1" →
			// "insertFederation" and "federationIDs1" → the NameID.
			if (samlNewID != null) {
				String newFederationID = samlManageNameIDRequest.getNewID()
						.getNewID();

				if (newFederationID == null) {
					this.artifactReferenceCacheManager.updateCache(sessionID,
							"insertFederation");
					this.artifactReferenceCacheManager.updateCache(
							"federationID" + sessionID, federationID);
				} else {
					this.artifactReferenceCacheManager.updateCache(sessionID,
							"updateFederation");
					this.artifactReferenceCacheManager.updateCache(
							"newFederationID" + sessionID, newFederationID);
				}
			} else {
				Terminate samlTerminate = samlManageNameIDRequest.getTerminate();

				if (samlTerminate != null) {
					this.artifactReferenceCacheManager.updateCache(sessionID,
							"deleteFederation");
				}

			}

			// Target URL: the identity provider's entity ID comes from the SwiftIDP element, its
			// configured agent URL is looked up, and "/nameIdentifierManagementService" is
			// appended.
			String responseURL = this.configurationManager
					.getAgentElementValue(this.configurationManager
							.getAttributeValue("SwiftIDP", "entityID"), "URL")
					+ "/nameIdentifierManagementService";

			// Sends an auto-posting form carrying SAMLart and the RelayState that came with the
			// incoming artifact.
			BaseUtil.sendHttpPostBinding(response, responseURL, "SAMLart",
					outputSAMLart, RelayState);

			return;
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode="
					+ e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * Handles a request that was decoded from a redirect or POST but must be answered by artifact.
	 * It checks replay, issuer and the detached signature taken from the cached parameters. It
	 * then records the pending federation action and posts a new artifact, the same way
	 * artifactProcess does.
	 */
	private void mixedArtifactProcess(HttpServletRequest request,
			HttpServletResponse response, String sessionID,
			BasicSAMLMessageContext messageContext) throws IOException,
			ServletException {
		try {
			HashMap requestParameterMap = (HashMap) request.getSession()
					.getAttribute("RequestParameterMap");
			ManageNameIDRequest samlManageNameIDRequest = (ManageNameIDRequest) messageContext
					.getInboundSAMLMessage();
			String providerName = samlManageNameIDRequest.getIssuer()
					.getValue();

			if (this.artifactReferenceCacheManager
					.usedMsgId(samlManageNameIDRequest.getID())) {
				throw new SwiftProcessException(7218,
						"이미 사용된 메시지 ID 입니다.");
			}
			this.artifactReferenceCacheManager.updateCache(
					samlManageNameIDRequest.getID(), "USED");
			boolean spCheckResult = MessageValidator.checkEntityID(
					this.configurationManager, providerName);

			if (spCheckResult == false) {
				throw new SwiftProcessException(7002,
						"등록되지 않은 Entity ID 입니다.");
			}

			String useSignature = this.configurationManager
					.getAgentAttributeValue(providerName, "Certificate",
							"useSignature");

			if (useSignature.equals("true")) {
				// When signing is required, a request without a Signature parameter is rejected
				// with code 7205 before any verification is tried.
				if (requestParameterMap.get("Signature") == null) {
					throw new SwiftProcessException(7205,
							"전자서명 메세지가 없습니다.");
				}

				String SAMLRequest = (String) requestParameterMap
						.get("SAMLRequest");
				String SAMLResponse = (String) requestParameterMap
						.get("SAMLResponse");
				String RelayState = (String) requestParameterMap
						.get("RelayState");
				String Signature = (String) requestParameterMap
						.get("Signature");
				String SigAlg = (String) requestParameterMap.get("SigAlg");
				// The peer key is chosen by the message's Issuer value. The validator checks
				// Signature and SigAlg against the raw SAMLRequest, SAMLResponse and RelayState
				// strings that were cached from the original request.
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator(
						(RSAPublicKey) this.agentPublicKeyMap.get(providerName));

				if (!samlDigitalSignValidator.signValidate(request, SAMLRequest,
						SAMLResponse, RelayState, Signature, SigAlg))
					throw new SwiftProcessException(7204,
							"전자서명 검증에 실패 했습니다.");
			}
			String requestURL = this.configurationManager
					.getElementValue("URL") + "/nameIdentifierManagementArtifact";
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager
					.getInstance();
			SAML2ArtifactType0004 outputSamlArtifact = samlArtifactManager
					.createArtifact(requestURL, this.metadataObject, 0);
			String outputSAMLart = outputSamlArtifact.base64Encode();
			byte[] messageHandle = outputSamlArtifact.getMessageHandle();
			String encodedMessageHandle = Hex.encode(messageHandle);
			this.artifactReferenceCacheManager.updateCache(
					encodedMessageHandle, sessionID);

			String federationID = samlManageNameIDRequest.getNameID()
					.getValue();
			NewID samlNewID = samlManageNameIDRequest.getNewID();

			if (samlNewID != null) {
				String newFederationID = samlManageNameIDRequest.getNewID()
						.getNewID();

				if (newFederationID == null) {
					this.artifactReferenceCacheManager.updateCache(sessionID,
							"insertFederation");
					this.artifactReferenceCacheManager.updateCache(
							"federationID" + sessionID, federationID);
				} else {
					this.artifactReferenceCacheManager.updateCache(sessionID,
							"updateFederation");
					this.artifactReferenceCacheManager.updateCache(
							"newFederationID" + sessionID, newFederationID);
				}
			} else {
				Terminate samlTerminate = samlManageNameIDRequest.getTerminate();

				if (samlTerminate != null) {
					this.artifactReferenceCacheManager.updateCache(sessionID,
							"deleteFederation");
				}

			}
			String responseURL = this.configurationManager
					.getAgentElementValue(this.configurationManager
							.getAttributeValue("SwiftIDP", "entityID"), "URL")
					+ "/nameIdentifierManagementService";

			// RelayState is taken from the decoded message context, not from the cached parameter
			// map.
			String RelayState = messageContext.getRelayState();

			BaseUtil.sendHttpPostBinding(response, responseURL, "SAMLart",
					outputSAMLart, RelayState);

			return;
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);

			response.sendRedirect(getErrorUrl() + "?errcode="
					+ e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);

			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * Handles a request decoded from a redirect or POST whose peer wants redirect replies. It
	 * applies the federation change to the database at once, then sends a ManageNameIDResponse
	 * with status Success through a redirect-deflate encoder.
	 */
	private void redirectProcess(HttpServletRequest request,
			HttpServletResponse response, String sessionID,
			BasicSAMLMessageContext messageContext) throws IOException,
			ServletException {
		try {
			HashMap requestParameterMap = (HashMap) request.getSession()
					.getAttribute("RequestParameterMap");
			ManageNameIDRequest samlManageNameIDRequest = (ManageNameIDRequest) messageContext
					.getInboundSAMLMessage();
			String providerName = samlManageNameIDRequest.getIssuer()
					.getValue();

			if (this.artifactReferenceCacheManager
					.usedMsgId(samlManageNameIDRequest.getID())) {
				throw new SwiftProcessException(7218,
						"이미 사용된 메시지 ID 입니다.");
			}
			this.artifactReferenceCacheManager.updateCache(
					samlManageNameIDRequest.getID(), "USED");
			boolean spCheckResult = MessageValidator.checkEntityID(
					this.configurationManager, providerName);

			if (spCheckResult == false) {
				throw new SwiftProcessException(7002,
						"등록되지 않은 Entity ID 입니다.");
			}

			String useSignature = this.configurationManager
					.getAgentAttributeValue(providerName, "Certificate",
							"useSignature");

			if (useSignature.equals("true")) {
				if (requestParameterMap.get("Signature") == null) {
					throw new SwiftProcessException(7205,
							"전자서명 메세지가 없습니다.");
				}

				String SAMLRequest = (String) requestParameterMap
						.get("SAMLRequest");
				String SAMLResponse = (String) requestParameterMap
						.get("SAMLResponse");
				String RelayState = (String) requestParameterMap
						.get("RelayState");
				String Signature = (String) requestParameterMap
						.get("Signature");
				String SigAlg = (String) requestParameterMap.get("SigAlg");
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator(
						(RSAPublicKey) this.agentPublicKeyMap.get(providerName));

				// Passes an extra string argument to the validator. The outbound encoder at the
				// end of this method receives the same argument.
				if (!samlDigitalSignValidator.signValidate(request, SAMLRequest,
						SAMLResponse, RelayState, Signature, SigAlg, "Initech")) {
					throw new SwiftProcessException(7204,
							"전자서명 검증에 실패 했습니다.");
				}

			}

			// The user ID for the federation row comes from the cached SP session that
			// requestProcess already confirmed exists.
			Session thisSession = this.sessionCacheManager
					.getSession(sessionID);
			String userID = thisSession.getUserID();

			String federationID = samlManageNameIDRequest.getNameID()
					.getValue();
			NewID samlNewID = samlManageNameIDRequest.getNewID();

			// DAO argument order differs per call: insertFederation(userID, federationID,
			// provider), updateFederation(newFederationID, userID, provider) and
			// deleteFederation(userID, provider). With neither NewID nor Terminate, no row
			// changes, but a Success response is still sent.
			if (samlNewID != null) {
				String newFederationID = samlManageNameIDRequest.getNewID()
						.getNewID();

				if (newFederationID == null) {
					FederationDAO federationDAO = new FederationDAO();
					federationDAO
							.insertFederation(userID, federationID, providerName);
				} else {
					FederationDAO federationDAO = new FederationDAO();
					federationDAO.updateFederation(newFederationID, userID,
							providerName);
				}
			} else {
				Terminate samlTerminate = samlManageNameIDRequest.getTerminate();

				if (samlTerminate != null) {
					FederationDAO federationDAO = new FederationDAO();
					federationDAO.deleteFederation(userID, providerName);
				}

			}

			// The response is issued as this SP's EntityID and addressed to the identity
			// provider's service URL, with a fresh unique ID. The status is fixed to Success,
			// because every failure before this point throws instead.
			String issuer = this.configurationManager.getElementValue("EntityID");
			String endpointURL = this.configurationManager
					.getAgentElementValue(this.configurationManager
							.getAttributeValue("SwiftIDP", "entityID"), "URL")
					+ "/nameIdentifierManagementService";
			String uniqueID = BaseUtil.getUniqueID();
			String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
			SAMLManageNameIDResponseManager samlManageNameIDResponseManager = SAMLManageNameIDResponseManager
					.getInstance();
			ManageNameIDResponse samlManageNameIDResponse = samlManageNameIDResponseManager
					.createManageNameIDResponse(issuer, endpointURL, uniqueID,
							statusCode);
			XMLObjectBuilderFactory builderFactory = Configuration
					.getBuilderFactory();

			// An Endpoint object is built only to carry the destination location for the encoder.
			// The element type comes from the builder factory's AssertionConsumerService builder.
			SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory
					.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
			Endpoint samlEndpoint = endpointBuilder.buildObject();
			samlEndpoint.setLocation(endpointURL);
			HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(
					response, false);
			BasicSAMLMessageContext outputMessageContext = new BasicSAMLMessageContext();
			outputMessageContext.setOutboundMessageTransport(outTransport);
			outputMessageContext
					.setOutboundSAMLMessage(samlManageNameIDResponse);
			outputMessageContext.setPeerEntityEndpoint(samlEndpoint);
			String RelayState = messageContext.getRelayState();
			outputMessageContext.setRelayState(RelayState);

			// The response is signed with the own key pair only when the peer's configuration asks
			// for signatures. Otherwise no credential is set and the encoder sends the message
			// unsigned.
			if (useSignature.equals("true")) {
				RSAPublicKey publicKey = (RSAPublicKey) this.mySignatureKeyMap
						.get("myPublicKey");
				RSAPrivateKey privateKey = (RSAPrivateKey) this.mySignatureKeyMap
						.get("myPrivateKey");

				outputMessageContext
						.setOutboundSAMLMessageSigningCredential(SecurityHelper
								.getSimpleCredential(publicKey, privateKey));
			}

			// The encoder writes the redirect into the response, so nothing may be written to the
			// response after this call.
			HTTPRedirectDeflateEncoderEx encoder = new HTTPRedirectDeflateEncoderEx();

			encoder.encode(outputMessageContext, "Initech");

			return;
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);

			response.sendRedirect(getErrorUrl() + "?errcode="
					+ e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);

			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * Resolves the incoming artifact over SOAP and checks replay, issuer and the embedded XML
	 * signature. It then applies the federation change to the database and answers the identity
	 * provider with a ManageNameIDResponse through the library's HTTP redirect-deflate encoder.
	 */
	private void mixedRedirectProcess(HttpServletRequest request,
			HttpServletResponse response, String sessionID,
			EntityDescriptor samlEntityDescriptor,
			SAML2ArtifactType0004 inputSamlArtifact, String inputSAMLart,
			String RelayState) throws IOException, ServletException {
		try {
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager
					.getInstance();
			String endpointURL = samlArtifactManager.getEndpointURL(
					inputSamlArtifact, samlEntityDescriptor, 0);
			SAMLArtifactResolveManager samlArtifactResolveManager = SAMLArtifactResolveManager
					.getInstance();
			String issuer = this.configurationManager
					.getElementValue("EntityID");
			// issuer is kept after this step and reused as the issuer of the outgoing response
			// further down.
			ArtifactResolve samlArtifactResolve = samlArtifactResolveManager
					.createArtifactResolve(issuer, inputSAMLart);
			SOAPEnvelopeManager soapEnvelopeManager = SOAPEnvelopeManager
					.getInstance();
			Envelope soapEnvelope = soapEnvelopeManager
					.createSOAPMessage(samlArtifactResolve);
			String soapMessage = BaseUtil.stringFromXMLObject(soapEnvelope);
			SOAPHttpClient soapHttpClient = new SOAPHttpClient();
			String receiveSOAPMessage = soapHttpClient.sendSOAPMessage(
					soapMessage, endpointURL, 30000);
			ManageNameIDRequest samlManageNameIDRequest = (ManageNameIDRequest) BaseUtil
					.getXMLObjectFromSOAP(receiveSOAPMessage);
			String providerName = samlManageNameIDRequest.getIssuer()
					.getValue();

			if (this.artifactReferenceCacheManager
					.usedMsgId(samlManageNameIDRequest.getID())) {
				throw new SwiftProcessException(7218,
						"이미 사용된 메시지 ID 입니다.");
			}
			this.artifactReferenceCacheManager.updateCache(
					samlManageNameIDRequest.getID(), "USED");
			boolean spCheckResult = MessageValidator.checkEntityID(
					this.configurationManager, providerName);

			if (spCheckResult == false) {
				throw new SwiftProcessException(7002,
						"등록되지 않은 Entity ID 입니다.");
			}
			String useSignature = this.configurationManager
					.getAgentAttributeValue(providerName, "Certificate",
							"useSignature");

			if (useSignature.equals("true")) {
				String entityID = samlEntityDescriptor.getEntityID();
				RSAPublicKey publicKey = (RSAPublicKey) this.agentPublicKeyMap
						.get(entityID);
				boolean validatedFlag = BaseUtil.verifySAMLObject(
						samlManageNameIDRequest, publicKey);

				if (validatedFlag == false) {
					throw new SwiftProcessException(7204,
							"전자서명 검증에 실패 했습니다.");
				}

			}

			// Same database mapping as in redirectProcess. The NameID and NewID here come from the
			// message resolved over SOAP.
			Session thisSession = this.sessionCacheManager
					.getSession(sessionID);
			String userID = thisSession.getUserID();
			String federationID = samlManageNameIDRequest.getNameID()
					.getValue();
			NewID samlNewID = samlManageNameIDRequest.getNewID();

			if (samlNewID != null) {
				String newFederationID = samlManageNameIDRequest.getNewID()
						.getNewID();

				if (newFederationID == null) {
					FederationDAO federationDAO = new FederationDAO();
					federationDAO
							.insertFederation(userID, federationID, providerName);
				} else {
					FederationDAO federationDAO = new FederationDAO();
					federationDAO.updateFederation(newFederationID, userID,
							providerName);
				}
			} else {
				Terminate samlTerminate = samlManageNameIDRequest.getTerminate();

				if (samlTerminate != null) {
					FederationDAO federationDAO = new FederationDAO();
					federationDAO.deleteFederation(userID, providerName);
				}

			}

			// Computed the same way as the artifact handlers' target URL. It serves as both the
			// response Destination and the redirect location.
			String responseURL = this.configurationManager
					.getAgentElementValue(this.configurationManager
							.getAttributeValue("SwiftIDP", "entityID"), "URL")
					+ "/nameIdentifierManagementService";
			String uniqueID = BaseUtil.getUniqueID();
			String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
			SAMLManageNameIDResponseManager samlManageNameIDResponseManager = SAMLManageNameIDResponseManager
					.getInstance();
			ManageNameIDResponse samlManageNameIDResponse = samlManageNameIDResponseManager
					.createManageNameIDResponse(issuer, responseURL, uniqueID,
							statusCode);
			XMLObjectBuilderFactory builderFactory = Configuration
					.getBuilderFactory();

			SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory
					.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
			Endpoint samlEndpoint = endpointBuilder.buildObject();
			samlEndpoint.setLocation(responseURL);
			HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(
					response, false);
			BasicSAMLMessageContext outputMessageContext = new BasicSAMLMessageContext();
			outputMessageContext.setOutboundMessageTransport(outTransport);
			outputMessageContext
					.setOutboundSAMLMessage(samlManageNameIDResponse);
			outputMessageContext.setPeerEntityEndpoint(samlEndpoint);
			// The RelayState that arrived with the artifact is passed back unchanged.
			outputMessageContext.setRelayState(RelayState);

			if (useSignature.equals("true")) {
				RSAPublicKey publicKey = (RSAPublicKey) this.mySignatureKeyMap
						.get("myPublicKey");
				RSAPrivateKey privateKey = (RSAPrivateKey) this.mySignatureKeyMap
						.get("myPrivateKey");

				outputMessageContext
						.setOutboundSAMLMessageSigningCredential(SecurityHelper
								.getSimpleCredential(publicKey, privateKey));
			}
			// Uses the library's standard redirect-deflate encoder, called without the extra
			// argument that redirectProcess passes to its encoder.
			HTTPRedirectDeflateEncoder encoder = new HTTPRedirectDeflateEncoder();
			encoder.encode(outputMessageContext);
			return;
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode="
					+ e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * Handles a request decoded from a redirect or POST whose peer wants POST replies. It applies
	 * the federation change to the database, then renders a ManageNameIDResponse as an
	 * auto-submitting HTML form with the HTTP-POST SimpleSign encoder.
	 */
	private void postProcess(HttpServletRequest request,
			HttpServletResponse response, String sessionID,
			BasicSAMLMessageContext messageContext) throws IOException,
			ServletException {
		try {
			HashMap requestParameterMap = (HashMap) request.getSession()
					.getAttribute("RequestParameterMap");
			ManageNameIDRequest samlManageNameIDRequest = (ManageNameIDRequest) messageContext
					.getInboundSAMLMessage();
			String providerName = samlManageNameIDRequest.getIssuer()
					.getValue();

			if (this.artifactReferenceCacheManager
					.usedMsgId(samlManageNameIDRequest.getID())) {
				throw new SwiftProcessException(7218,
						"이미 사용된 메시지 ID 입니다.");
			}
			this.artifactReferenceCacheManager.updateCache(
					samlManageNameIDRequest.getID(), "USED");
			boolean spCheckResult = MessageValidator.checkEntityID(
					this.configurationManager, providerName);

			if (spCheckResult == false) {
				throw new SwiftProcessException(7002,
						"등록되지 않은 Entity ID 입니다.");
			}

			String useSignature = this.configurationManager
					.getAgentAttributeValue(providerName, "Certificate",
							"useSignature");

			if (useSignature.equals("true")) {
				if (requestParameterMap.get("Signature") == null) {
					throw new SwiftProcessException(7205,
							"전자서명 메세지가 없습니다.");
				}

				String SAMLRequest = (String) requestParameterMap
						.get("SAMLRequest");
				String SAMLResponse = (String) requestParameterMap
						.get("SAMLResponse");
				String RelayState = (String) requestParameterMap
						.get("RelayState");
				String Signature = (String) requestParameterMap
						.get("Signature");
				String SigAlg = (String) requestParameterMap.get("SigAlg");
				SAMLDigitalSignValidator samlDigitalSignValidator = new SAMLDigitalSignValidator(
						(RSAPublicKey) this.agentPublicKeyMap.get(providerName));

				if (!samlDigitalSignValidator.signValidate(request, SAMLRequest,
						SAMLResponse, RelayState, Signature, SigAlg))
					throw new SwiftProcessException(7204,
							"전자서명 검증에 실패 했습니다.");
			}
			// By this point the replay, issuer and signature checks have all passed, so the
			// database change runs only for requests that were accepted.
			Session thisSession = this.sessionCacheManager
					.getSession(sessionID);
			String userID = thisSession.getUserID();
			String federationID = samlManageNameIDRequest.getNameID()
					.getValue();
			NewID samlNewID = samlManageNameIDRequest.getNewID();

			if (samlNewID != null) {
				String newFederationID = samlManageNameIDRequest.getNewID()
						.getNewID();

				if (newFederationID == null) {
					FederationDAO federationDAO = new FederationDAO();
					federationDAO
							.insertFederation(userID, federationID, providerName);
				} else {
					FederationDAO federationDAO = new FederationDAO();
					federationDAO.updateFederation(newFederationID, userID,
							providerName);
				}
			} else {
				Terminate samlTerminate = samlManageNameIDRequest.getTerminate();

				if (samlTerminate != null) {
					FederationDAO federationDAO = new FederationDAO();
					federationDAO.deleteFederation(userID, providerName);
				}

			}

			String issuer = this.configurationManager.getElementValue("EntityID");
			String endpointURL = this.configurationManager
					.getAgentElementValue(this.configurationManager
							.getAttributeValue("SwiftIDP", "entityID"), "URL")
					+ "/nameIdentifierManagementService";
			String uniqueID = BaseUtil.getUniqueID();
			String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
			SAMLManageNameIDResponseManager samlManageNameIDResponseManager = SAMLManageNameIDResponseManager
					.getInstance();
			ManageNameIDResponse samlManageNameIDResponse = samlManageNameIDResponseManager
					.createManageNameIDResponse(issuer, endpointURL, uniqueID,
							statusCode);
			XMLObjectBuilderFactory builderFactory = Configuration
					.getBuilderFactory();

			SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory
					.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
			Endpoint samlEndpoint = endpointBuilder.buildObject();
			samlEndpoint.setLocation(endpointURL);
			HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(
					response, false);
			BasicSAMLMessageContext outputMessageContext = new BasicSAMLMessageContext();
			outputMessageContext.setOutboundMessageTransport(outTransport);
			outputMessageContext
					.setOutboundSAMLMessage(samlManageNameIDResponse);
			outputMessageContext.setPeerEntityEndpoint(samlEndpoint);
			String RelayState = messageContext.getRelayState();
			outputMessageContext.setRelayState(RelayState);

			if (useSignature.equals("true")) {
				RSAPublicKey publicKey = (RSAPublicKey) this.mySignatureKeyMap
						.get("myPublicKey");
				RSAPrivateKey privateKey = (RSAPrivateKey) this.mySignatureKeyMap
						.get("myPrivateKey");

				outputMessageContext
						.setOutboundSAMLMessageSigningCredential(SecurityHelper
								.getSimpleCredential(publicKey, privateKey));
			}

			// A new Velocity engine is created and initialised on every call. The classpath
			// resource loader is what lets "/saml2-post-simplesign-binding.vm" be found as a
			// classpath resource, and init must run before the encoder uses the engine.
			VelocityEngine velocityEngine = new VelocityEngine();

			velocityEngine.setProperty("input.encoding", "UTF-8");
			velocityEngine.setProperty("output.encoding", "UTF-8");
			velocityEngine.setProperty("resource.loader", "classpath");
			velocityEngine
					.setProperty(
							"classpath.resource.loader.class",
							"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");

			velocityEngine.init();
			// When a signing credential was set above, the encoder adds a SimpleSign signature to
			// the form fields. Without one, the form is posted unsigned.
			HTTPPostSimpleSignEncoder encoder = new HTTPPostSimpleSignEncoder(
					velocityEngine, "/saml2-post-simplesign-binding.vm");

			encoder.encode(outputMessageContext);

			return;
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);

			response.sendRedirect(getErrorUrl() + "?errcode="
					+ e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);

			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * Resolves the incoming artifact over SOAP and checks it as mixedRedirectProcess does, then
	 * applies the federation change to the database. The reply is a ManageNameIDResponse rendered
	 * as a SimpleSign POST form.
	 */
	private void mixedPostProcess(HttpServletRequest request,
			HttpServletResponse response, String sessionID,
			EntityDescriptor samlEntityDescriptor,
			SAML2ArtifactType0004 inputSamlArtifact, String inputSAMLart,
			String RelayState) throws IOException, ServletException {
		try {
			SAMLArtifactManager samlArtifactManager = SAMLArtifactManager
					.getInstance();
			String endpointURL = samlArtifactManager.getEndpointURL(
					inputSamlArtifact, samlEntityDescriptor, 0);
			SAMLArtifactResolveManager samlArtifactResolveManager = SAMLArtifactResolveManager
					.getInstance();
			String issuer = this.configurationManager
					.getElementValue("EntityID");
			ArtifactResolve samlArtifactResolve = samlArtifactResolveManager
					.createArtifactResolve(issuer, inputSAMLart);
			SOAPEnvelopeManager soapEnvelopeManager = SOAPEnvelopeManager
					.getInstance();
			Envelope soapEnvelope = soapEnvelopeManager
					.createSOAPMessage(samlArtifactResolve);
			String soapMessage = BaseUtil.stringFromXMLObject(soapEnvelope);
			SOAPHttpClient soapHttpClient = new SOAPHttpClient();
			String receiveSOAPMessage = soapHttpClient.sendSOAPMessage(
					soapMessage, endpointURL, 30000);
			ManageNameIDRequest samlManageNameIDRequest = (ManageNameIDRequest) BaseUtil
					.getXMLObjectFromSOAP(receiveSOAPMessage);
			String providerName = samlManageNameIDRequest.getIssuer()
					.getValue();

			if (this.artifactReferenceCacheManager
					.usedMsgId(samlManageNameIDRequest.getID())) {
				throw new SwiftProcessException(7218,
						"이미 사용된 메시지 ID 입니다.");
			}
			this.artifactReferenceCacheManager.updateCache(
					samlManageNameIDRequest.getID(), "USED");
			boolean spCheckResult = MessageValidator.checkEntityID(
					this.configurationManager, providerName);

			if (spCheckResult == false) {
				throw new SwiftProcessException(7002,
						"등록되지 않은 Entity ID 입니다.");
			}
			String useSignature = this.configurationManager
					.getAgentAttributeValue(providerName, "Certificate",
							"useSignature");

			// The signature is verified on the resolved XML object. The key is chosen by the
			// metadata entity ID of the artifact's source.
			if (useSignature.equals("true")) {
				String entityID = samlEntityDescriptor.getEntityID();
				RSAPublicKey publicKey = (RSAPublicKey) this.agentPublicKeyMap
						.get(entityID);
				boolean validatedFlag = BaseUtil.verifySAMLObject(
						samlManageNameIDRequest, publicKey);

				if (validatedFlag == false) {
					throw new SwiftProcessException(7204,
							"전자서명 검증에 실패 했습니다.");
				}

			}
			Session thisSession = this.sessionCacheManager
					.getSession(sessionID);
			String userID = thisSession.getUserID();
			String federationID = samlManageNameIDRequest.getNameID()
					.getValue();
			NewID samlNewID = samlManageNameIDRequest.getNewID();

			if (samlNewID != null) {
				String newFederationID = samlManageNameIDRequest.getNewID()
						.getNewID();

				if (newFederationID == null) {
					FederationDAO federationDAO = new FederationDAO();
					federationDAO
							.insertFederation(userID, federationID, providerName);
				} else {
					FederationDAO federationDAO = new FederationDAO();
					federationDAO.updateFederation(newFederationID, userID,
							providerName);
				}
			} else {
				Terminate samlTerminate = samlManageNameIDRequest.getTerminate();

				if (samlTerminate != null) {
					FederationDAO federationDAO = new FederationDAO();
					federationDAO.deleteFederation(userID, providerName);
				}

			}

			String responseURL = this.configurationManager
					.getAgentElementValue(this.configurationManager
							.getAttributeValue("SwiftIDP", "entityID"), "URL")
					+ "/nameIdentifierManagementService";
			String uniqueID = BaseUtil.getUniqueID();
			String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
			SAMLManageNameIDResponseManager samlManageNameIDResponseManager = SAMLManageNameIDResponseManager
					.getInstance();
			ManageNameIDResponse samlManageNameIDResponse = samlManageNameIDResponseManager
					.createManageNameIDResponse(issuer, responseURL, uniqueID,
							statusCode);
			XMLObjectBuilderFactory builderFactory = Configuration
					.getBuilderFactory();

			SAMLObjectBuilder<Endpoint> endpointBuilder = (SAMLObjectBuilder<Endpoint>) builderFactory
					.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
			Endpoint samlEndpoint = endpointBuilder.buildObject();
			samlEndpoint.setLocation(responseURL);
			HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(
					response, false);
			BasicSAMLMessageContext outputMessageContext = new BasicSAMLMessageContext();
			outputMessageContext.setOutboundMessageTransport(outTransport);
			outputMessageContext
					.setOutboundSAMLMessage(samlManageNameIDResponse);
			outputMessageContext.setPeerEntityEndpoint(samlEndpoint);
			// RelayState is the value that came with the artifact, read from the cached parameters
			// by the dispatcher.
			outputMessageContext.setRelayState(RelayState);

			if (useSignature.equals("true")) {
				RSAPublicKey publicKey = (RSAPublicKey) this.mySignatureKeyMap
						.get("myPublicKey");
				RSAPrivateKey privateKey = (RSAPrivateKey) this.mySignatureKeyMap
						.get("myPrivateKey");

				outputMessageContext
						.setOutboundSAMLMessageSigningCredential(SecurityHelper
								.getSimpleCredential(publicKey, privateKey));
			}

			VelocityEngine velocityEngine = new VelocityEngine();

			velocityEngine.setProperty("input.encoding", "UTF-8");
			velocityEngine.setProperty("output.encoding", "UTF-8");
			velocityEngine.setProperty("resource.loader", "classpath");
			velocityEngine
					.setProperty(
							"classpath.resource.loader.class",
							"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");

			// Each call builds and initialises its own engine, the same way postProcess does. The
			// template is found on the classpath, not in the web application directory.
			velocityEngine.init();
			HTTPPostSimpleSignEncoder encoder = new HTTPPostSimpleSignEncoder(
					velocityEngine, "/saml2-post-simplesign-binding.vm");

			encoder.encode(outputMessageContext);

			return;
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);

			response.sendRedirect(getErrorUrl() + "?errcode="
					+ e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);

			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}

	/**
	 * Builds a relative URL from the configured ErrorPage, and callers append the errcode.
	 * Example: an ErrorPage of "error.jsp" with code 7218 gives "../error.jsp?errcode=7218".
	 */
	private String getErrorUrl() {
		return "../" + this.configurationManager.getElementValue("ErrorPage");
	}
}
