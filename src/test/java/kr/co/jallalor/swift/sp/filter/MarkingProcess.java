package kr.co.jallalor.swift.sp.filter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Pre and after process of the filter's configuration in a test: each leaves a cookie saying it ran. */
public class MarkingProcess implements SpSessionCheckPreProcess, SpSessionCheckAfterProcess {

    public boolean execute(HttpServletRequest request, HttpServletResponse response) {
        // The name comes from the runtime class, so After sets "AfterRan" and the base class sets
        // "MarkingProcessRan".
        response.addCookie(new Cookie(getClass().getSimpleName() + "Ran", "yes"));
        return true;
    }

    public static class After extends MarkingProcess {
    }
}
