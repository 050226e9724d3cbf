/*
 * Builds one access-log line from a request in the constructor, and getAccessLogMessage returns it
 * unchanged. The session cookie is shortened, and every request-derived field passes through
 * clean, so a line break in a header cannot split the log entry.
 */
package kr.co.jallalor.swift.common.log;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * @desc    : 접근 로그 한 줄 (IP, method, URI, 세션 쿠키 앞부분, User-Agent, Referer)
 *            세션 ID 는 앞 8자만 남기고, 값의 줄바꿈 등 제어문자는 '_' 로 바꾼다.
 */
public class AccessLogMessage {

    /**
     * For example, a value "abcdef1234567890" is logged as "abcdef12...", while a value of 8
     * characters or fewer is logged whole.
     */
    private static final int SESSION_PREFIX_LENGTH = 8;
    private static final int MAX_FIELD_LENGTH = 256;

    private final String message;

    public AccessLogMessage(HttpServletRequest request, String cookieName) {
        String session = "-";
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Only the first cookie with this name is used. Without one, the field stays "-".
                if (cookie.getName().equals(cookieName) && cookie.getValue() != null) {
                    String value = cookie.getValue();
                    session = value.length() > SESSION_PREFIX_LENGTH
                            ? value.substring(0, SESSION_PREFIX_LENGTH) + "..." : value;
                    break;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        // cookieName goes in uncleaned, because it comes from the caller rather than from the
        // request.
        sb.append(clean(request.getRemoteAddr()))
                .append(' ').append(clean(request.getMethod()))
                .append(' ').append(clean(request.getRequestURI()))
                .append(' ').append(cookieName).append('=').append(clean(session))
                .append(" agent=\"").append(clean(request.getHeader("User-Agent"))).append('"')
                .append(" referer=\"").append(clean(request.getHeader("Referer"))).append('"');
        message = sb.toString();
    }

    public String getAccessLogMessage() {
        return message;
    }

    /**
     * A null value becomes "-". A value longer than 256 characters keeps its first 256 plus "...".
     * After that, control characters, DEL and double quotes become '_', so "a\r\nb" gives "a__b"
     * and the quoted fields stay closed.
     */
    private static String clean(String s) {
        if (s == null) {
            return "-";
        }
        if (s.length() > MAX_FIELD_LENGTH) {
            s = s.substring(0, MAX_FIELD_LENGTH) + "...";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c < 0x20 || c == 0x7f || c == '"' ? '_' : c);
        }
        return sb.toString();
    }
}
