/*
 * Ends this SP's own session for a browser and sends it to a named agent's /sessionLogOut page,
 * without exchanging any SAML message. requestProcess loads the shared managers into fields and
 * requires the SP session cookie (7210) and a matching cached session (7212). It then calls
 * sessionLogOutProcess, which destroys the cached session, removes the cookie, invalidates the
 * servlet session and redirects. Failures become a redirect to the configured error page with a
 * code.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionLogOutProcess implements CommandProcess {
	
	private ServletContext application;
	private HttpSession session;
	private ConfigurationManager configurationManager;
	private SpSessionManager sessionCacheManager;
	private ArtifactReferenceCacheManager artifactReferenceCacheManager;
	private Map<String, Key> mySignatureKeyMap;
	private Map<String, PublicKey> agentPublicKeyMap;
	private static final Logger LOG = LoggerFactory.getLogger (SessionLogOutProcess.class);
	private static final Logger AUDIT_LOG = LoggerFactory.getLogger ("SwiftAuditLog");

	/**
	 * The servlet session obtained here is kept in a field because sessionLogOutProcess later
	 * invalidates that same session.
	 */
	public void requestProcess(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
		try {
			// 필요한 객체들을 캐시에서 로딩
			session = request.getSession();
			application = session.getServletContext();
			configurationManager = (ConfigurationManager)application.getAttribute ("SwiftConfigurationManager");
			sessionCacheManager = (SpSessionManager)application.getAttribute ("SwiftSessionCacheManager");
			artifactReferenceCacheManager = (ArtifactReferenceCacheManager)application.getAttribute ("SwiftArtifactReferenceCacheManager");
			mySignatureKeyMap = (Map<String, Key>)application.getAttribute ("SwiftMySignatureKeyMap");
			agentPublicKeyMap = (Map<String, PublicKey>)application.getAttribute ("SwiftAgentPublicKeyMap");
			// 인증된 세션인지 확인
			String userSessionToken = BaseUtil.getCookie (request, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			if (userSessionToken == null)
				throw new SwiftProcessException (7210, "[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 없습니다.");
			LOG.debug("[" + ConfigurationManager.SP_SESSION_COOKIE_NAME + "] 쿠키가 있습니다.");
			String sessionID = userSessionToken;
			Session thisSession = sessionCacheManager.getSession (sessionID);
			if (thisSession == null)
				throw new SwiftProcessException (7212, "캐시 세션에 해당 세션이 없습니다.");
			LOG.debug("기존 Session 값이 있습니다.");
			sessionLogOutProcess (request, response, sessionID);
		} catch (SwiftProcessException e) {
			LOG.error("에러코드 : " + e.getCode(), e);
			response.sendRedirect(getErrorUrl() + "?errcode=" +e.getCode());
		} catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}
	}
	
	/**
	 * 세션로그아웃 처리.
	 * 
	 * @param request 사용자 요청 정보
	 * @param response 사용자응답 정보
	 * @param sessionID 세션ID
	 */
	private void sessionLogOutProcess (HttpServletRequest request, HttpServletResponse response, String sessionID) throws IOException, ServletException {
		// All three removals happen before the redirect URL is built. If building or sending the
		// redirect throws, the user is already logged out and sees the error page with 7600.
		try {
			// 세션제거 & 로그아웃
			sessionCacheManager.destroySession(sessionID);
			BaseUtil.removeCookie (request, response, ConfigurationManager.SP_SESSION_COOKIE_NAME);
			session.invalidate();
			// The target is the URL configured for the agent named by the entity_id parameter,
			// plus /sessionLogOut and the RelayState parameter copied as received. RelayState home
			// gives the tail /sessionLogOut?RelayState=home, and an absent parameter is
			// concatenated as the text null.
			String responseURL = configurationManager.getAgentElementValue (request.getParameter ("entity_id"), "URL") + "/sessionLogOut?RelayState=" + request.getParameter ("RelayState");
			response.sendRedirect (responseURL);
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
		// Needs only configurationManager, so it still works after the servlet session has been
		// invalidated.
		return "../" + configurationManager.getElementValue ("ErrorPage");
	}
}
