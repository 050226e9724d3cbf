/*
 * Gives application code a session API for one servlet request and response pair. It can create,
 * check and remove a login session found through a cookie, store per-entity information in that
 * session, read authentication context values, redirect to the single sign-on endpoint and read
 * configuration values. The constructor takes a ConfigurationManager and an SpSessionManager from
 * servlet-context attributes, so both must be registered before any instance is built. Most
 * session methods first look up the current session by the cookie named
 * ConfigurationManager.SP_SESSION_COOKIE_NAME and act only when that session is present, or
 * absent, as they need. On a checked exception they print it and return null or false.
 */
package kr.co.jallalor.swift.sp.api;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.Session;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.apache.xml.security.exceptions.Base64DecodingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPApiManager {
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ServletContext application;
	private HttpServletRequest userRequest;
	private HttpServletResponse userResponse;
	
	private static final Logger LOG = LoggerFactory.getLogger(SPApiManager.class);
	
	public SPApiManager(HttpServletRequest request, HttpServletResponse response){
		// request.getSession() with no argument creates an HTTP session if none exists, only so
		// the servlet context can be reached.
		application 			= request.getSession().getServletContext();
		// If either attribute is missing, the field stays null and the first method that uses it
		// throws NullPointerException.
		configurationManager 	= (ConfigurationManager)application.getAttribute("SwiftConfigurationManager");
		sessionCacheManager 	= (SpSessionManager)application.getAttribute("SwiftSessionCacheManager");
	
		this.userRequest 	= request;
		this.userResponse 	= response;
	}

	
	/* Session API */
	/**
	 * UserName Info를 기반으로 새로운 세션을 생성한다.
	 * <br/>
	 * @return Session ID
	 */
	public String createSPSession(String userID){
		String sessionID = null;
		Session session = null;
		try{
			// If the cookie already maps to a session, nothing is created and null is returned,
			// the same value an exception gives.
			if(getUserSession() == null){
				String useDomain = configurationManager.getAttributeValue("Cookie", "useDomain");
				// Only the exact lowercase string "true" selects a cookie scoped to the configured
				// Domain. Any other value, including null, uses the setCookie overload without a
				// domain.
				if("true".equals(useDomain)){ // domain 일치일경우
					String domain = configurationManager.getElementValue("Domain");
					// The session manager generates the ID, and that ID becomes the cookie value
					// and the return value.
					session = sessionCacheManager.createSession(userID);
					sessionID = session.getSessionID();
					BaseUtil.setCookie(userRequest, userResponse,	ConfigurationManager.SP_SESSION_COOKIE_NAME, 	sessionID, domain);
				}else{ // domain 불일치일경우
					session = sessionCacheManager.createSession(userID);
					sessionID = session.getSessionID();
					BaseUtil.setCookie(userRequest, userResponse, 	ConfigurationManager.SP_SESSION_COOKIE_NAME,	sessionID);	
				}
				LOG.debug("Create New User Session!! - userid:{}", userID);
			}else
				LOG.debug("Exist User Session!!, userid:{}", userID);
		}catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (Base64DecodingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		return sessionID;
	}
	

	
	
	/**
	 * SessionID와 UserName Info를 기반으로 새로운 세션을 생성한다.
	 * <br/>
	 * @return 세션 생성 여부
	 */
	public boolean createSPSession(String sessionID, String userID){
		boolean result = false;
		Session session = null;
		try{
			// Returns false when a session already exists, so callers can tell "created" from
			// "already present".
			if(getUserSession() == null){
				String useDomain = configurationManager.getAttributeValue("Cookie", "useDomain");
				if("true".equals(useDomain)){ // domain 일치일경우
					String domain = configurationManager.getElementValue("Domain");
					// Delegates to the three-argument overload, which checks for an existing
					// session a second time before it creates one.
					result =  createSPSession(sessionID, userID, domain);
				}else{ // domain 불일치일경우
					session = sessionCacheManager.createSPSession(sessionID, userID);
					// The cookie value is taken from the returned session's ID rather than from
					// the sessionID argument.
					BaseUtil.setCookie(userRequest, userResponse, ConfigurationManager.SP_SESSION_COOKIE_NAME, session.getSessionID());
					LOG.debug("Create New User Session!! - sessionid:{}, userid:{}", sessionID, userID);
					result = true;
				}
			}
		}catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (Base64DecodingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * SessionID와 UserName Info, Domain를 기반으로 새로운 세션을 생성한다.
	 * <br/>
	 * @return 처리 성공 여부
	 */
	public boolean createSPSession(String sessionID, String userID, String domain){
		boolean result= false;
		Session session = null;
		try{
			if(getUserSession() == null){
				session = sessionCacheManager.createSPSession(sessionID, userID);
				BaseUtil.setCookie(userRequest, userResponse, ConfigurationManager.SP_SESSION_COOKIE_NAME, session.getSessionID(), domain);
				LOG.debug("Create New User Session!! - sessionid:{}, userid:{}, domain{}", sessionID, userID, domain);
			}
			// Set outside the existence check, so unlike the two-argument overload this returns
			// true whenever no exception occurs, even if a session already existed and nothing was
			// created.
			result = true;
		}catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (Base64DecodingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * SessionID와 매칭되는  Session을 삭제한다.
	 */
	public boolean removeSPUserSession(){
		boolean result = false;
		try {
			if(getUserSession()!=null){
				// Reads the same cookie that getUserSession just used, to get the ID to destroy.
				String sessionid = BaseUtil.getCookie(userRequest, ConfigurationManager.SP_SESSION_COOKIE_NAME);
				if(sessionCacheManager.getSession(sessionid)!=null)
					sessionCacheManager.destroySession(sessionid);
				// True once the cookie led to a session in the first lookup, whether or not the
				// second lookup found it to destroy.
				result = true;
			}else
				LOG.info("Is not exist Session!!");
		} catch (Base64DecodingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 요청된 sessionID와 매칭되는 Session객체가 있는지 확인한다.
	 * <br/>
	 */
	public boolean existSPUserSession(){
		boolean result = false;
		try{
			// Also returns false when the lookup throws, so a lookup failure looks the same as
			// having no session.
			if(getUserSession()!=null)
				result =true;
			else
				LOG.info("Is not exist Session!!");
		} catch (Base64DecodingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 *  User Session session information 추가 
	 * @param sessionInfo
	 * <br/>
	 */
	public boolean addUserSessionInfo(String sessionID, SPSessionInformation sessionInfo){
		boolean result = false;
		try{
			// Looks up by the explicit ID, not the cookie, so it works before the browser has sent
			// the new cookie back.
			Session session = getUserSession(sessionID);
			if(session != null){
				// The information map is stored under the entity ID taken from sessionInfo. A null
				// sessionInfo throws NullPointerException here, and that exception is not caught.
				session.setSessionInformation(sessionInfo.getEntityID(), sessionInfo.getInfoMap());
				// Passes the modified session back to the session manager under the same ID.
				sessionCacheManager.updateUserSession(sessionID, session);
				result = true;
			}else
				LOG.info("Is not exist Session!!");
		} catch (Base64DecodingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 *  User Session session information 삭제 
	 * @param key
	 * <br/>
	 */
	public boolean removeUserSessionInfo(String key){
		boolean result = false;
		try{
			Session session = getUserSession();
			if(session != null){
				// Goes through the cookie lookup, so it needs the session cookie to be present on
				// this request.
				session.removeSessionInformation(key);
				result = true;
			}else
				LOG.info("Is not exist Session!!");
		} catch (Base64DecodingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * WAS 쿠키에서 SessionID를 추출하여 해당  Session 객체를 획득한다.
	 * <br/>
	 * @return	Session
	 * @throws UnsupportedEncodingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws Base64DecodingException 
	 */
	public Session getUserSession() throws Base64DecodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException{
		// With no cookie this returns null without asking the manager. Otherwise it returns
		// whatever the manager returns for that ID, including null for an unknown one.
		String userSessionCookie = BaseUtil.getCookie(userRequest, ConfigurationManager.SP_SESSION_COOKIE_NAME);
		if(userSessionCookie!=null)
			return (Session)sessionCacheManager.getSession(userSessionCookie);
		else
			return null;
	}

	
	/**
	 * 전달된 SessionID로 해당  Session 객체를 획득한다.
	 * <br/>
	 * @return	Session
	 * @throws UnsupportedEncodingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws Base64DecodingException 
	 */
	public Session getUserSession(String sessionID) throws Base64DecodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException{
		if(sessionID!=null)
			return (Session)sessionCacheManager.getSession(sessionID);
		else
			return null;
	}
	
	
	/**
	 * 쿠키의 SessionID에 해당하는 Session에서 사용자 ID를 획득한다.
	 * <br/>
	 * @return	userID
	 * @throws UnsupportedEncodingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws Base64DecodingException 
	 */
	public String getUserID() throws InvalidKeyException, Base64DecodingException, NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException{
		// With no cookie or no matching session, getUserSession returns null and this throws
		// NullPointerException.
		return getUserSession().getUserID();
	}
	
	/**
	 * 쿠키의 Session에서 Authn Context Index를 추출한다. 없으면 "0"을 반환한다.
	 * <br/>
	 * @return	authnIndex
	 * @throws UnsupportedEncodingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws Base64DecodingException 
	 */
	@SuppressWarnings("unchecked")
	public String getAuthnIndex() throws InvalidKeyException, Base64DecodingException, NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException{
		String authnIndex 	= null;
		Session session = getUserSession();
		// Session information is a map of maps. The outer key and the inner key are both
		// "SwiftAuthnContextIndex".
		Map<String, Object>	swiftAuthnContextIndex = session == null ? null : (Map<String, Object>)session.getSessionInformation().get("SwiftAuthnContextIndex");
		// "0" is returned only when there is no session or no outer entry. If the outer entry
		// exists but has no inner key, the result is null.
		if(swiftAuthnContextIndex !=null)
			authnIndex 		= (String)swiftAuthnContextIndex.get("SwiftAuthnContextIndex"); 
		else
			authnIndex = "0";
		return authnIndex;
	}
	
	/**
	 * 쿠키의 Session에 저장된 Context Index에 해당하는 AuthnContextClass 정보를 획득한다.
	 * <br/>
	 * @return	authnContextClass
	 * @throws UnsupportedEncodingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws Base64DecodingException 
	 */
	@SuppressWarnings("unchecked")
	public String getAuthnClass() throws InvalidKeyException, Base64DecodingException, NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException{
		String authnContextClass 	= null;
		Session session = getUserSession();
		Map<String, Object>	swiftAuthnContextIndex = session == null ? null : (Map<String, Object>)session.getSessionInformation().get("SwiftAuthnContextIndex");
		if(swiftAuthnContextIndex !=null && swiftAuthnContextIndex.get("SwiftAuthnContextIndex") != null){
			// The stored string must be a decimal integer, or NumberFormatException propagates.
			// For example, "2" becomes index 2 for the indexed attribute lookup.
			int index				=	Integer.parseInt((String)swiftAuthnContextIndex.get("SwiftAuthnContextIndex"));
			authnContextClass 		= 	configurationManager.getAttributeValue("AuthnContextClass", "class", index);
		}else
			authnContextClass = configurationManager.getAttributeValue("AuthnContextClass", "class");
		return authnContextClass;
	}
	
	
	/* SSO API*/
	public void executeSingleSignOn(String RelayState, String entity_id){
		try {
			// Only RelayState is URL-encoded, so "/home?a=1" becomes "%2Fhome%3Fa%3D1", while
			// entity_id is appended as given. A null RelayState makes URLEncoder throw
			// NullPointerException.
			String responseURL = configurationManager.getElementValue("URL") + "/singleSignOn?RelayState="
					+ URLEncoder.encode(RelayState, "UTF-8") + "&entity_id=" + entity_id;
			userResponse.sendRedirect(responseURL);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	// configuration data API
	public String getEntityID(){
		return configurationManager.getElementValue("EntityID");
	}

	public String getUrl() {
		return configurationManager.getElementValue("URL");
	}

	public String getSLOUrl(){
		// Built from the same URL element as getUrl with a fixed path suffix appended.
		return configurationManager.getElementValue("URL") + "/singleLogOutRequest";
	}
	public String getDefaultIdpEntityID() {
		// Reads the entityID attribute of the SwiftIDP element, not an element value.
		return configurationManager.getAttributeValue("SwiftIDP","entityID");
	}
}
