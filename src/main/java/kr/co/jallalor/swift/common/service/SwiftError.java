/*
 * Immutable pair of a numeric error code and its message, serializable so it can be kept across
 * requests; toString renders code 3 with message m as "3: m".
 */
package kr.co.jallalor.swift.common.service;

import java.io.Serializable;

/**
 * @desc    : 에러코드와 메시지 (에러 페이지에 전달, HttpSession 에 저장될 수 있음)
 */
public class SwiftError implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int code;
    private final String message;

    public SwiftError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
