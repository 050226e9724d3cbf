/*
 * Runs an XML-RPC admin endpoint on the port given at construction, using the web server held by
 * the parent listener. start() loads handler mappings from a properties resource, sets the request
 * options and starts the server. stop() shuts the server down when one exists. The servlet context
 * from the constructor is kept in a static field, so handler code such as AdminProcess's status
 * check can reach it without holding a connector.
 */
package kr.co.jallalor.swift.sp.admin;

import java.io.IOException;

import javax.servlet.ServletContext;

import kr.co.jallalor.swift.common.admin.AbstractAdminListener;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    : SP Admin 리스너 생성 Class
 *            생성자를 통해 http 통신 port번호를 지정
 *            리스너 생성시 adminMethod.properties에 등록된 메소드 사용가능
 * 
 */

public class AdminConnector extends AbstractAdminListener {

    private static final String ADMIN_METHOD_PROP = "kr/co/jallalor/swift/sp/admin/adminMethod.properties";
    private static final Logger LOG = LoggerFactory.getLogger(AbstractAdminListener.class);
    /**
     * Static, so a handler with no connector reference can read it; each new connector replaces
     * the value for every reader.
     */
    private static ServletContext application;

    public AdminConnector(int port, ServletContext servletContext) {
        super(port);
        AdminConnector.application = servletContext;
    }

    public static ServletContext getServletContext() {
        return application;
    }

    public void start() throws IOException, XmlRpcException {
        WebServer webServer = this.getWebServer();
        XmlRpcServer xmlRpcServer = webServer.getXmlRpcServer();
        PropertyHandlerMapping phm = new PropertyHandlerMapping();
        // Each XML-RPC handler name maps to a class listed in the properties resource, which is
        // found through the context class loader.
        phm.load(Thread.currentThread().getContextClassLoader(), ADMIN_METHOD_PROP);
        xmlRpcServer.setHandlerMapping(phm);
        XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl) xmlRpcServer.getConfig();
        // With extensions off, only standard XML-RPC value types are accepted; requests must also
        // state their content length.
        serverConfig.setEnabledForExtensions(false);
        serverConfig.setContentLengthOptional(false);

        webServer.start();
        LOG.info("AdminConnetor WebServer Success to Start!");
        LOG.info("AdminConnetor WebServer Port is {}", webServer.getPort());
    }

    public void stop() {
        WebServer webServer = this.getWebServer();
        // When the parent holds no web server, stop() only writes a log line.
        if (webServer != null) {
            LOG.info("AdminConnector WebServer Shutdown!!");
            webServer.shutdown();
        } else {
            LOG.info("AdminConnector WebServer Fail to Stop Because WebServer did not start!!");
        }
    }

}
