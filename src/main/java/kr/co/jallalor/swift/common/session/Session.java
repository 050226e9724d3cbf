/*
 * Serializable holder pairing a session identifier with a user identifier; both are set in the
 * constructor and only read afterwards.
 */
package kr.co.jallalor.swift.common.session;

import java.io.Serializable;

/**
 * @desc    : Swift 사용자 세션 (세션 ID, 사용자 ID)
 */
public class Session implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sessionID;
    private String userID;

    public Session(String sessionID, String userID) {
        this.sessionID = sessionID;
        this.userID = userID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getUserID() {
        return userID;
    }
}
