/*
 * Servlet filter that requires an SP single sign-on session before it lets a request through,
 * driven by an XML configuration file that init parses. init reads the file into doc, configures
 * log4j, and fills the fields that doFilter reads on every request: skip lists, health-check
 * settings, the emergency login page and optional pre- and after-processor instances loaded by
 * class name. doFilter passes through emergency-login sessions, the reload URI and skipped
 * extensions or URI prefixes. It then runs the pre-processor and asks SPApiManager whether an SP
 * session exists, either redirecting to the local SSO servlet or emergency page, or storing user
 * and IdP IDs in the HTTP session and continuing the chain. Errors during SSO handling become
 * redirects to a configured error page with a numeric errcode, and reload re-runs init with the
 * saved FilterConfig, replacing the configuration fields in place.
 */
package kr.co.jallalor.swift.sp.filter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.security.SecurityHelper;
import kr.co.jallalor.swift.common.util.HealthCheckStatus;
import kr.co.jallalor.swift.sp.api.SPApiManager;

import org.apache.log4j.xml.DOMConfigurator;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SpSessionCheckFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(SpSessionCheckFilter.class);
    /**
     * Servlet context captured in init; getErrorUrl looks up the shared ConfigurationManager in
     * it.
     */
    private ServletContext application;

    /**
     * Kept so reload can call init again with the same init parameters.
     */
    private FilterConfig fc;
    /**
     * Parsed filter configuration; every getDoc helper and both skip-list builders read it, so it
     * must be set before they run.
     */
    private Document doc;

    // SP 인증 필터 설정값
    private String SwiftHomeDir; // 스위프트 설치 홈 디렉토리
    /**
     * Extensions are stored upper-cased and without a dot; doFilter compares them against the
     * upper-cased URI.
     */
    private ArrayList<String> SkipExtList; // 미처리 할 확장자명 추가
    /**
     * Prefixes with every asterisk removed, matched case-sensitively against the context-relative
     * URI.
     */
    private ArrayList<String> SkipURIList; // 미처리 할 URI 추가
    /**
     * Raw text of the use attribute on IDPHealthCheck; only the exact string "true" enables the
     * check, and an absent attribute yields an empty string.
     */
    private String useHealthCheck;
    private String HealthCheckURL;
    /**
     * Only assigned when the health check is enabled, so otherwise it keeps its previous value (0
     * before any load); passed unchanged to HealthCheckStatus.
     */
    private int healthCheckTimeOut;
    /**
     * Stored with a leading slash added, e.g. login.jsp becomes /login.jsp, and used directly as
     * the redirect target when the IdP health check fails.
     */
    private String AppLoginFormPage; // 시스템 장애시 리다이렉트 할 페이지

    // 분리 컴포넌트 처리
    private SpSessionCheckPreProcess PreProcessClass;
    /**
     * Stays null when the feature is disabled; doFilter treats null as no hook.
     */
    private SpSessionCheckAfterProcess AfterProcessClass;
    private String PreProcessClassName;
    private String AfterProcessClassName;

    /**
     * The configuration path and home directory come from filter init parameters first, falling
     * back to JVM system properties of the same name when a parameter is null or empty. Any
     * failure, including a missing element that getDocElementValue dereferences, is rethrown as
     * ServletException, which stops the filter from starting.
     */
    public void init(FilterConfig config) throws ServletException {

        fc = config;
        application = config.getServletContext();

        try {

            String SPFilterConfigFilePath = config.getInitParameter("SPFilterConfigFilePath");

            SwiftHomeDir = config.getInitParameter("SwiftHomeDir");
            if (SPFilterConfigFilePath == null || SPFilterConfigFilePath.equals("")) {
                SPFilterConfigFilePath = System.getProperty("SPFilterConfigFilePath");
            }
            if (SwiftHomeDir == null || SwiftHomeDir.equals("")) {
                SwiftHomeDir = System.getProperty("SwiftHomeDir");
            }

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            // Every later lookup reads doc, so parsing has to happen before any getDoc call.
            doc = docBuilder.parse(new FileInputStream(SPFilterConfigFilePath));

            // The log configuration path is plain string concatenation, so a separator must end
            // SwiftHomeDir or start LogConfigFilePath, e.g. /opt/swift plus /conf/log4j.xml.
            DOMConfigurator.configure(SwiftHomeDir + getDocElementValue("LogConfigFilePath"));

            LOG.info("=========================================");
            LOG.info("Swift SP Filter Initialization");
            LOG.info("=========================================");

            AppLoginFormPage = '/' + getDocElementValue("AppLoginFormPage");

            useHealthCheck = getDocAttributeValue("IDPHealthCheck", "use");

            // TimeOut and URL are read only when enabled, so those elements may be absent
            // otherwise; a non-numeric TimeOut throws NumberFormatException and fails init.
            if ("true".equals(useHealthCheck)) {
                healthCheckTimeOut = Integer.parseInt(getDocElementValue("TimeOut"));
                HealthCheckURL = getDocElementValue("URL");
            }

            SkipExtList = getSkipExtList();
            SkipURIList = getSkipURIList();

            String usePreProcessClass = getDocAttributeValue("PreProcessClass", "use");

            // The configured class must implement SpSessionCheckPreProcess and have an accessible
            // no-argument constructor; otherwise the cast or newInstance throws and init fails
            // with ServletException.
            if ("true".equals(usePreProcessClass)) {
                try {
                    PreProcessClassName = getDocElementValue("PreProcessClass");
                    Class clazz = Class.forName(PreProcessClassName);
                    PreProcessClass = (SpSessionCheckPreProcess) clazz.newInstance();
                } catch (ClassNotFoundException e) {
                    throw new ServletException("pre-processor Class Not Found!!", e);
                } catch (InstantiationException e) {
                    throw new ServletException("SP Filter An error occurred during preprocessor performs initialization.", e);
                } catch (IllegalAccessException e) {
                    throw new ServletException("SP Filter An error occurred during preprocessor performs initialization.", e);
                } catch (Exception e) {
                    throw new ServletException("SP Filter An error occurred during preprocessor performs initialization.", e);
                }
            } else {
                // Explicit null so a reload that disables the hook drops an instance created by an
                // earlier load.
                PreProcessClass = null;
            }
            String useAfterProcessClass = getDocAttributeValue("AfterProcessClass", "use");
            if ("true".equals(useAfterProcessClass)) {
                try {
                    AfterProcessClassName = getDocElementValue("AfterProcessClass");
                    Class clazz = Class.forName(AfterProcessClassName);
                    AfterProcessClass = (SpSessionCheckAfterProcess) clazz.newInstance();
                } catch (ClassNotFoundException e) {
                    throw new ServletException("after-processor Class Not Found!!", e);
                } catch (InstantiationException e) {
                    throw new ServletException("SP Filter An error occurred during after-processor performs initialization.", e);
                } catch (IllegalAccessException e) {
                    throw new ServletException("SP Filter An error occurred during after-processor performs initialization.", e);
                } catch (Exception e) {
                    throw new ServletException("SP Filter An error occurred during after-processor performs initialization.", e);
                }
            } else {
                // Explicit null so a reload that disables the hook drops an earlier
                // after-processor instance.
                AfterProcessClass = null;
            }

            LOG.debug("SPFilterConfigFilePath : " + SPFilterConfigFilePath);
            LOG.debug("SwiftHomeDir : " + SwiftHomeDir);
            LOG.debug("LogConfigFilePath : " + getDocElementValue("LogConfigFilePath"));

            LOG.debug("AppLoginFormPage : " + AppLoginFormPage);
            LOG.debug("useHealthCheck : " + useHealthCheck);
            LOG.debug("healthCheckTimeOut : " + healthCheckTimeOut);
            LOG.debug("HealthCheckURL : " + HealthCheckURL);
            LOG.debug("usePreProcessClass : " + usePreProcessClass);
            LOG.debug("useAfterProcessClass : " + useAfterProcessClass);

            LOG.info("=========================================");
            LOG.info("Swift SP Filter Initialization has been completed.");
            LOG.info("=========================================");
        } catch (ParserConfigurationException e) {
            throw new ServletException("SP Filter error occurred during initialization.", e);
        } catch (SAXException e) {
            throw new ServletException("SP Filter error occurred during initialization.", e);
        } catch (FileNotFoundException e) {
            throw new ServletException("SP Filter error occurred during initialization.", e);
        } catch (IOException e) {
            throw new ServletException("SP Filter error occurred during initialization.", e);
        } catch (Exception e) {
            throw new ServletException("SP Filter error occurred during initialization.", e);
        }
    }

    public void destroy() {
    }

    /**
     * Re-initializes the filter only when the ek parameter passes SecurityHelper.checkEmgcKey; a
     * wrong or missing key just logs. Exceptions, including a ServletException from init, are
     * logged and not propagated, so the caller continues either way, and fields assigned before a
     * failure keep their new values.
     */
    public void reload(HttpServletRequest request, HttpServletResponse response) throws IOException {

        try {
            String encVal = request.getParameter("ek");

            if (encVal != null && SecurityHelper.checkEmgcKey(encVal)) {
                LOG.info("Swift SP Filter Reload start.");
                init(fc);
                LOG.info("Swift SP Filter Reload has been completed.");
            } else {
                LOG.info("Swift SP Filter Reload Key Value is wrong.");
            }
        } catch (Exception e) {
            LOG.error("An error occurred during SP Filter reload", e);
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // getSession() creates a session when none exists, so every filtered request gets one.
        HttpSession session = httpRequest.getSession();

        // 긴급 로그인 사용자는 체크하지 않음
        if (session.getAttribute("LOCAL_LOGIN") != null) {
            // Reached for any non-null LOCAL_LOGIN value; the request goes straight to the chain
            // with no SSO, skip-list or processor handling.
            LOG.info("=========================================");
            LOG.info("	User authentication is performed on an emergency.");
            LOG.info("	User IP : " + httpRequest.getRemoteAddr());
            LOG.info("	Swift SP Filter doFilter() end.");
            LOG.info("=========================================");
            chain.doFilter(request, response);
            return;
        }

        LOG.debug("=========================================");
        LOG.debug("Swift SP Filter doFilter() start.");

        String requestURI = httpRequest.getRequestURI();
        // Strips the context path only when the URI starts with it, e.g. /app/SSO/reload with
        // context /app becomes /SSO/reload; with the root context the path is empty and the URI is
        // unchanged.
        if (requestURI.indexOf(httpRequest.getContextPath()) == 0) {
            requestURI = requestURI.substring(httpRequest.getContextPath().length());
            LOG.debug("	Request URI : " + requestURI);
        }

        // Reload requests still continue down the chain afterwards, whether or not the key was
        // accepted.
        if ("/SSO/reload".equals(requestURI)) {
            LOG.info("	Swift SP Filter Configuration Reload called! request USER IP:{}", request.getRemoteAddr());
            reload(httpRequest, httpResponse);
            LOG.debug("Swift SP Filter doFilter() end.");
            LOG.debug("=========================================");
            chain.doFilter(request, response);
            return;
        }

        // Upper-casing makes the extension test case-insensitive, e.g. /img/Logo.png becomes
        // /IMG/LOGO.PNG and matches a configured png entry stored as PNG.
        String upperURI = requestURI.toUpperCase();

        // 확장자 검사
        for (int i = 0; i < SkipExtList.size(); i++) {
            String skipExt = SkipExtList.get(i);
            if (upperURI.endsWith("." + skipExt)) {
                LOG.debug("	Exception condition is matched. (SKIP EXT) : " + skipExt);
                LOG.debug("Swift SP Filter doFilter() end.");
                LOG.debug("=========================================");
                chain.doFilter(request, response);
                return;
            }
        }

        // URI 검사
        for (int i = 0; i < SkipURIList.size(); i++) {
            String skipURI = SkipURIList.get(i);
            // Plain prefix test on the original-case URI, so /public/ matches /public/a.html but
            // not /Public/a.html.
            if (requestURI.startsWith(skipURI)) {
                LOG.debug("	Exception condition is matched. (SKIP URI) : " + skipURI);
                LOG.debug("Swift SP Filter doFilter() end.");
                LOG.debug("=========================================");
                chain.doFilter(request, response);
                return;
            }
        }

        // SP 세션체크 전 사전처리 Class가 있으면 처리 메소드 호출
        boolean resultFlag = true;
        // resultFlag starts true, so without a pre-processor the SSO check always runs; a false
        // return or an exception skips the SSO check, its redirects and the chain entirely.
        if (PreProcessClass != null) {
            try {
                LOG.debug("	requestURI : " + requestURI);
                LOG.info("	SP Filter Pre Process Class start : " + PreProcessClassName);
                resultFlag = PreProcessClass.execute(httpRequest, httpResponse);
                LOG.info("	Pre Process return : " + resultFlag);
                LOG.info("	SP Filter Pre Process Class end : " + PreProcessClassName);
            } catch (Exception e) {
                // It handles the error when the preprocess is processing.
                LOG.error("	SP Filter An error occurred while processing preprocess. : 8001", e);
                resultFlag = false;
                // This redirect is the only response sent for a pre-processor exception, because
                // resultFlag is now false and the SSO block below is skipped.
                httpResponse.sendRedirect(getErrorUrl() + "?errcode=8001");
                LOG.debug("Swift SP Filter doFilter() end.");
                LOG.debug("=========================================");
            }
        }

        if (resultFlag) {
            try {
                // Exceptions thrown from here to the end of the try block are mapped to errcodes:
                // 6001 to 6004 for the four key and decoding exception types, 7600 for anything
                // else.
                SPApiManager spApiManager = new SPApiManager(httpRequest, httpResponse);

                // 멀티 IDP 로그인시 URL에 전달된 entity_id 정보
                String entity_id = request.getParameter("entity_id");

                if (entity_id == null) {
                    LOG.debug("	Getting IDP Entity ID is null");
                } else {
                    LOG.debug("	Getting IDP Entity ID is " + entity_id);
                }

                // Encoding failures here are IOExceptions and land in the generic 7600 handler.
                String RelayState = makeRelayState(httpRequest);
                LOG.debug("	RelayState is " + RelayState);

                // SP 세션체크
                if (!spApiManager.existSPUserSession()) {
                    LOG.debug("	SP Session does not exist.");

                    // IDP Server의 Health-Check 활성화 즉, IDP 정상 접속이 가능한지 Check 하도록 설정한 경우
                    if ("true".equals(useHealthCheck)) {
                        // idpStatus[0] is parsed as an int, so a non-numeric status throws and
                        // ends in the 7600 redirect; only exactly 200 sends the user on to SSO,
                        // any other status goes to the emergency login page.
                        String[] idpStatus = HealthCheckStatus.getInstance().getResponse(HealthCheckURL, healthCheckTimeOut);
                        LOG.debug("	IDP Health-Check URL :  " + HealthCheckURL);
                        LOG.info(" IDP Health-Check Status : " + idpStatus[0]);
                        LOG.debug(" IDP Health-Check Message: " + idpStatus[1]);

                        if (Integer.parseInt(idpStatus[0]) == 200) {
                            // The SSO URL is the SPApiManager base URL plus /singleSignOn with the
                            // encoded RelayState, with entity_id appended as received when
                            // present, e.g.
                            // base/singleSignOn?RelayState=app%2Flist.do&entity_id=X.
                            StringBuffer sb = new StringBuffer();
                            sb.append(spApiManager.getUrl());
                            sb.append("/singleSignOn?RelayState=");
                            sb.append(RelayState);

                            if (entity_id != null) {
                                sb.append("&entity_id=");
                                sb.append(entity_id);
                            }

                            LOG.info("	Authentication request to Local SSO Servlet. redirect to " + sb.toString());
                            // Local SSO Servlet Redirect
                            httpResponse.sendRedirect(sb.toString());
                            LOG.debug("Swift SP Filter doFilter() end.");
                            LOG.debug("=========================================");
                        } else {
                            LOG.info("	IDP has been a failure occurs. Authentication URL to go to the emergency.");
                            LOG.info("	Emergency Authentication URL : " + AppLoginFormPage);
                            httpResponse.sendRedirect(AppLoginFormPage);
                            LOG.debug("Swift SP Filter doFilter() end.");
                            LOG.debug("=========================================");
                        }
                    } else {
                        // Same redirect as the healthy-IdP branch, used when the health check is
                        // disabled.
                        StringBuffer sb = new StringBuffer();
                        sb.append(spApiManager.getUrl());
                        sb.append("/singleSignOn?RelayState=");
                        sb.append(RelayState);

                        if (entity_id != null) {
                            sb.append("&entity_id=");
                            sb.append(entity_id);
                        }

                        LOG.info("	Authentication request to Local SSO Servlet. redirect to " + sb.toString());
                        // Local SSO Servlet Redirect
                        httpResponse.sendRedirect(sb.toString());
                        LOG.debug("Swift SP Filter doFilter() end.");
                        LOG.debug("=========================================");
                    }
                } else {
                    // 사용자 ID, IDP Entity ID 를 HTTP Session에 저장
                    LOG.debug("	SSO authentication was successful.");

                    // Set only when absent, so later requests keep the first user ID stored in
                    // this session.
                    if (session.getAttribute("SSO_USER_ID") == null) {
                        session.setAttribute("SSO_USER_ID", spApiManager.getUserID());
                        LOG.debug("	UserID[" + spApiManager.getUserID() + "] is stored in the session.(key:SSO_USER_ID)");
                    }

                    // Likewise kept from the first successful check; the default IdP entity ID is
                    // stored, not the entity_id request parameter.
                    if (session.getAttribute("SSO_IDP_ID") == null) {
                        session.setAttribute("SSO_IDP_ID", spApiManager.getDefaultIdpEntityID());
                        LOG.debug("	IDP EntityID[" + spApiManager.getDefaultIdpEntityID()
                                + "] is stored in the session.(key:SSO_IDP_ID)");
                    }

                    // SP 세션체크 후 사후처리 Class가 있으면 처리 메소드 호출
                    if (AfterProcessClass != null) {
                        LOG.info("	SP Filter After Process Class start : " + AfterProcessClassName);
                        // Overwrites resultFlag; on a false return the chain is not continued and
                        // this filter writes nothing further to the response.
                        resultFlag = AfterProcessClass.execute(httpRequest, httpResponse);
                        LOG.info("	After Process return : " + resultFlag);
                        LOG.info("	SP Filter After Process Class end : " + AfterProcessClassName);
                    }

                    if (resultFlag) {
                        LOG.debug("	Start chain.doFilter(request, response)");
                        LOG.debug("Swift SP Filter doFilter() end.");
                        LOG.debug("=========================================");
                        chain.doFilter(request, response);
                    }
                }
            } catch (InvalidKeyException e) {
                LOG.error("	SP Filter An error occurred while processing the SSO.(6001)", e);
                LOG.debug("Swift SP Filter doFilter() end.");
                LOG.debug("=========================================");
                httpResponse.sendRedirect(getErrorUrl() + "?errcode=6001");
            } catch (Base64DecodingException e) {
                LOG.error("	SP Filter An error occurred while processing the SSO.(6002)", e);
                LOG.debug("Swift SP Filter doFilter() end.");
                LOG.debug("=========================================");
                httpResponse.sendRedirect(getErrorUrl() + "?errcode=6002");
            } catch (NoSuchAlgorithmException e) {
                LOG.error("	SP Filter An error occurred while processing the SSO.(6003)", e);
                LOG.debug("Swift SP Filter doFilter() end.");
                LOG.debug("=========================================");
                httpResponse.sendRedirect(getErrorUrl() + "?errcode=6003");
            } catch (InvalidKeySpecException e) {
                LOG.error("	SP Filter An error occurred while processing the SSO.(6004)", e);
                LOG.debug("Swift SP Filter doFilter() end.");
                LOG.debug("=========================================");
                httpResponse.sendRedirect(getErrorUrl() + "?errcode=6004");
            } catch (Exception e) {
                LOG.error("	SP Filter An error occurred while processing the SSO.(7600)", e);
                LOG.debug("Swift SP Filter doFilter() end.");
                LOG.debug("=========================================");
                httpResponse.sendRedirect(getErrorUrl() + "?errcode=7600");
            }
        }
    }

    /**
     * Builds the post-login return target: the request URI with the context path and the character
     * after it removed, plus the query string, URL-encoded as UTF-8. Example: /ctx/app/list.do?a=1
     * with context /ctx gives app/list.do?a=1, encoded as app%2Flist.do%3Fa%3D1; with the root
     * context, /app/list.do also gives app/list.do.
     */
    private String makeRelayState(HttpServletRequest request) throws UnsupportedEncodingException {
        String requestURI = request.getRequestURI().substring(request.getContextPath().length() + 1);

        // When the remainder is exactly / and a context path exists, the context path itself is
        // used instead.
        if ("/".equals(requestURI) && !"".equals(request.getContextPath())) {
            requestURI = request.getContextPath();
        }

        String queryString = request.getQueryString() != null ? ("?" + request.getQueryString()) : "";

        return URLEncoder.encode(requestURI + queryString, "UTF-8");
    }

    /**
     * The ../ prefix makes the redirect resolve relative to the current request URL; the
     * ConfigurationManager must be stored in the servlet context under SwiftConfigurationManager,
     * or the lookup yields null and the call throws.
     */
    private String getErrorUrl() {

        ConfigurationManager configurationManager = (ConfigurationManager) this.application.getAttribute("SwiftConfigurationManager");
        return "../" + configurationManager.getElementValue("ErrorPage");
    }

    /**
     * Returns the text of the first element with this tag name anywhere in the document; a missing
     * or empty element throws NullPointerException.
     */
    private String getDocElementValue(String elementName) {
        return doc.getElementsByTagName(elementName).item(0).getFirstChild().getNodeValue();
    }

    /**
     * Reads an attribute of the first element with this tag name; DOM returns an empty string for
     * an absent attribute, which callers treat as disabled, while a missing element throws.
     */
    private String getDocAttributeValue(String elementName, String attributeName) {
        return ((Element) doc.getElementsByTagName(elementName).item(0)).getAttribute(attributeName);
    }

    /**
     * Splits the Ext element on the pipe character and upper-cases each part, e.g. jpg|Css becomes
     * [JPG, CSS]; parts are not trimmed, so spaces around a pipe become part of the extension.
     */
    private ArrayList<String> getSkipExtList() {

        ArrayList<String> list = new ArrayList<String>();
        String[] Ext = getDocElementValue("Ext").split("\\|");

        for (int i = 0; i < Ext.length; i++) {
            LOG.info("SkipExt : " + Ext[i].toUpperCase());
            list.add(Ext[i].toUpperCase());
        }

        return list;
    }

    private ArrayList<String> getSkipURIList() {

        ArrayList<String> list = new ArrayList<String>();
        NodeList nodelist = doc.getElementsByTagName("URI");

        for (int i = 0; i < nodelist.getLength(); i++) {
            Element element = (Element) nodelist.item(i);

            String skipURI = element.getTextContent().trim().replace("*", "");
            LOG.info("skipURI : " + skipURI);
            list.add(skipURI);
        }

        return list;
    }
}
