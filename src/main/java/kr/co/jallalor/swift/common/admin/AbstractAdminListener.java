package kr.co.jallalor.swift.common.admin;

import org.apache.xmlrpc.webserver.WebServer;

/**
 * @desc    : Admin 의 XML-RPC 요청을 받는 리스너의 기반 Class.
 *            생성자에서 port 의 WebServer 를 만들고 (아직 시작하지 않음), 하위 Class 가
 *            handler 를 등록하고 start() 한다.
 */
public abstract class AbstractAdminListener {

    private final WebServer webServer;

    protected AbstractAdminListener(int port) {
        this.webServer = new WebServer(port);
    }

    public WebServer getWebServer() {
        return webServer;
    }
}
