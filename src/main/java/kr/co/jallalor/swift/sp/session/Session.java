package kr.co.jallalor.swift.sp.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * @desc    : SP 사용자 세션. 공통 세션(세션 ID, 사용자 ID)에 세션 정보(key별 정보 Map)를 더한다.
 */
public class Session extends kr.co.jallalor.swift.common.session.Session {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> sessionInformation = Collections.synchronizedMap(new HashMap<String, Object>());

    public Session(String sessionID, String userID) {
        super(sessionID, userID);
    }

    /** key(예: IdP entityID, "SwiftAuthnContextIndex")별 정보 Map */
    public Map<String, Object> getSessionInformation() {
        return sessionInformation;
    }

    public void setSessionInformation(String key, Map<String, Object> information) {
        sessionInformation.put(key, information);
    }

    public void removeSessionInformation(String key) {
        sessionInformation.remove(key);
    }
}
