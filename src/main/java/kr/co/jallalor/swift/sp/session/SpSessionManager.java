package kr.co.jallalor.swift.sp.session;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * @desc    : SP 세션 관리자
 */
public interface SpSessionManager {

    /** 추측할 수 없는 새 세션 ID */
    String generateSessionID() throws NoSuchAlgorithmException, NoSuchProviderException;

    /** 새 세션 ID로 userID의 세션을 만든다. */
    Session createSession(String userID) throws NoSuchAlgorithmException, NoSuchProviderException;

    /** 주어진 세션 ID로 userID의 세션을 만든다 (같은 ID의 세션은 대체된다). */
    Session createSession(String userID, String sessionID);

    /** sessionID를 키로 Session(sessionID, userID)을 만든다. */
    Session createSPSession(String sessionID, String userID);

    /** 세션이 없거나 만료되었으면 null */
    kr.co.jallalor.swift.common.session.Session getSession(String sessionID);

    void destroySession(String sessionID);

    /** 세션을 다시 저장한다 (만료 시간 갱신). */
    void updateUserSession(String sessionID, Session session);
}
