/*
 * Checked exception that pairs a message with a numeric error code, which is set once in the
 * constructor and read by getCode.
 */
package kr.co.jallalor.swift.common.profile.process;

/**
 * @desc    : 에러코드를 가진 Swift 처리 예외
 */
public class SwiftProcessException extends Exception {

    private static final long serialVersionUID = 1L;

    private int code;

    public SwiftProcessException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
