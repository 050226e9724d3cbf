/*
 * Resolves error codes to messages from a properties file read once into a static table that every
 * instance shares. The first constructor call loads it; getError and getErrorMessage only read it,
 * so an instance must have been built before they are used. A missing or unreadable file is logged
 * and leaves an empty table, after which every code gets the generic fallback message.
 */
package kr.co.jallalor.swift.common.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    : 에러코드별 메시지 조회. 메시지는 classpath 의
 *            kr/co/jallalor/swift/common/service/swift_error.properties (UTF-8, "코드=메시지") 에 있다.
 */
public class SwiftErrorHandler {

    public static final String MESSAGE_FILE = "kr/co/jallalor/swift/common/service/swift_error.properties";

    private static final Logger LOG = LoggerFactory.getLogger(SwiftErrorHandler.class);

    /**
     * Null until the first load, afterwards never replaced, even when the file could not be read.
     */
    private static Properties messages;

    public SwiftErrorHandler() {
        load();
    }

    /**
     * Synchronized together with the null check so concurrent constructors read the file at most
     * once.
     */
    private static synchronized void load() {
        if (messages != null) {
            return;
        }
        Properties properties = new Properties();
        InputStream in = SwiftErrorHandler.class.getClassLoader().getResourceAsStream(MESSAGE_FILE);
        if (in == null) {
            LOG.error("Error message file {} not found on the classpath", MESSAGE_FILE);
        } else {
            try {
                // Read through a UTF-8 reader because Properties.load on a raw stream assumes
                // ISO-8859-1 and would garble other text.
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                LOG.error("Error message file {} could not be read", MESSAGE_FILE, e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.debug("close failed", e);
                }
            }
        }
        // Assigned even after a failure, so later constructors do not retry and the table is never
        // null once loading has run.
        messages = properties;
    }

    public SwiftError getError(int code) {
        return new SwiftError(code, getErrorMessage(code));
    }

    public String getErrorMessage(int code) {
        String message = messages.getProperty(String.valueOf(code));
        // e.g. code 42 with no entry in the file gives "Unknown error (42)".
        return message != null ? message : "Unknown error (" + code + ")";
    }
}
