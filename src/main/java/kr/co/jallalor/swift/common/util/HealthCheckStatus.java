/*
 * Probes a URL with one HTTP GET and reports the status line as a two-element string array instead
 * of throwing. A single shared instance serves all callers and holds no state between calls. A
 * non-HTTP or malformed URL, a timeout and other failures all come back as code "-1" with a
 * reason, so callers compare the first element with the codes they expect.
 */
package kr.co.jallalor.swift.common.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    : IdP Health-Check (HTTP GET 의 상태코드 확인)
 */
public final class HealthCheckStatus {

    private static final Logger LOG = LoggerFactory.getLogger(HealthCheckStatus.class);

    private static final HealthCheckStatus INSTANCE = new HealthCheckStatus();

    private HealthCheckStatus() {
    }

    public static HealthCheckStatus getInstance() {
        return INSTANCE;
    }

    /**
     * @desc : url 을 GET 으로 요청한다.
     * @param url     확인할 URL (http/https)
     * @param timeout 연결, 읽기 제한시간 (ms)
     * @return {HTTP 상태코드, 메시지}. 연결 실패 등은 {"-1", 원인}
     */
    public String[] getResponse(String url, int timeout) {
        HttpURLConnection connection = null;
        try {
            // MalformedURLException is an IOException and is handled below.
            URLConnection urlConnection = new URL(url).openConnection();
            // A file: or other non-HTTP URL is refused before any request is made.
            if (!(urlConnection instanceof HttpURLConnection)) {
                return new String[] {"-1", "Not an HTTP URL: " + url};
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setRequestMethod("GET");
            // The timeout, in milliseconds, applies separately to connecting and to reading; 0
            // means waiting without limit.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            // getResponseCode sends the request; error statuses such as 500 are returned as codes,
            // not thrown.
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            return new String[] {String.valueOf(code), message == null ? "" : message};
        } catch (IOException e) {
            LOG.debug("Health-check of {} failed", url, e);
            return new String[] {"-1", e.toString()};
        } catch (RuntimeException e) {
            LOG.debug("Health-check of {} failed", url, e);
            return new String[] {"-1", e.toString()};
        } finally {
            // The connection is released whether the probe succeeded or failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
