/*
 * Single-method contract that takes the current servlet request and response and returns a
 * boolean.
 */
package kr.co.jallalor.swift.sp.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SpSessionCheckAfterProcess {
	public boolean execute(HttpServletRequest request, HttpServletResponse response);
}
