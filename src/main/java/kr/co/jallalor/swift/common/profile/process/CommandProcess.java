/*
 * Each implementation handles one command. It reads the request and writes the response itself,
 * and I/O or servlet failures propagate to its caller.
 */
package kr.co.jallalor.swift.common.profile.process;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @desc    : RequestController가 Command URI별로 호출하는 처리 Class
 */
public interface CommandProcess {

    public void requestProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException;
}
