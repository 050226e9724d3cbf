/*
 * Serves as the single front servlet of a SAML 2 service provider. init builds shared objects and
 * stores them as ServletContext attributes, and service routes each request by its
 * context-relative path to a CommandProcess from the configuration's command map. Startup order
 * matters: createManager loads configuration, logging and caches first, SAML bootstrap comes
 * before parsing this SP's own metadata, and the signing key maps must exist before the IdP
 * metadata map is built, because HTTP metadata is verified with each IdP's stored public key. The
 * IdP metadata map is built lazily on the first request and kept only once every configured IdP
 * has loaded. The /SSO/reload path repeats startup except the SAML bootstrap and the admin
 * listener.
 */
package kr.co.jallalor.swift.sp.servlet;

import com.initech.provider.crypto.InitechProvider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.log.AccessLogMessage;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.profile.process.SwiftProcessException;
import kr.co.jallalor.swift.common.security.SecurityHelper;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.common.util.SamlBootstrap;
import kr.co.jallalor.swift.sp.admin.AdminConnector;
import kr.co.jallalor.swift.sp.admin.AdminProcess;
import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.SpSessionManager;
import kr.co.jallalor.swift.sp.session.impl.SpSessionCacheManagerImpl;

import net.sf.ehcache.CacheManager;

import org.apache.commons.ssl.util.Hex;
import org.apache.log4j.xml.DOMConfigurator;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.HTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.saml2.metadata.provider.SignatureValidationFilter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.security.credential.StaticCredentialResolver;
import org.opensaml.xml.signature.SignatureTrustEngine;
import org.opensaml.xml.signature.impl.ExplicitKeySignatureTrustEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class RequestController extends HttpServlet {

    /**
     * Cached in init before any helper runs, since every helper reads and writes shared objects
     * through its attributes.
     */
    private ServletContext application;
    /**
     * IdP metadata keyed by the hex SHA-1 of each entityID. service reads it without a lock, and
     * it is assigned only after a complete build, so null means either not built yet or the last
     * build was incomplete.
     */
    private volatile Map<String, EntityDescriptor> metadataProviderMap;
    private static final Logger LOG = LoggerFactory
            .getLogger(RequestController.class);
    private static final Logger ACCESS_LOG = LoggerFactory
            .getLogger("SwiftAccessLog");

    /**
     * Prefixed by plain string concatenation to every configured relative path, and set again on
     * each createManager call. Example: home "/opt/swift/" and LogConfigFilePath "conf/log4j.xml"
     * give "/opt/swift/conf/log4j.xml", so the separator must come from one side or the other.
     */
    private String SwiftHomeDir = null;
    /**
     * Kept so destroy can stop the listener. It stays null until init reaches the constructor
     * call, which destroy checks for.
     */
    private AdminConnector adminConnector;

    static {

        // Registered in the static initializer so the provider exists before any instance runs.
        // The SHA-1 digests below request it by name and would throw NoSuchProviderException
        // without it.
        InitechProvider.addAsProvider();
        InitechProvider.changeMode();

    }

    @Override
    public void init() throws ServletException {

        try {

            // Sets a JVM-wide system property, so every later JAXP DocumentBuilderFactory lookup
            // in this JVM resolves to Xerces, not just this servlet's lookups.
            System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                    "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
            application = getServletContext();

            // Must run first, because it creates and stores the configuration manager that every
            // later step reads from the context.
            createManager();
            // Runs before createMetadataObject, which takes its unmarshaller from OpenSAML's
            // global Configuration.
            SamlBootstrap.bootstrap();
            createMetadataObject();

            ConfigurationManager configurationManager = (ConfigurationManager) application
                    .getAttribute("SwiftConfigurationManager");

            // Only the exact value "false" switches to a console prompt. Any other value,
            // including a missing one, uses the password stored in the configuration.
            String usePrivateKeyPasswd = configurationManager
                    .getAttributeValue("PrivateKeyPasswd", "use");

            if (!"false".equals(usePrivateKeyPasswd)) {
                initSignatureKeyMap();
            } else {

                // Starts as true so the invalid-password notice is skipped on the first prompt and
                // printed only before each retry.
                boolean isSuccess = true;

                do {

                    if (!isSuccess) {
                        System.out
                                .println("Swift SSO PrivateKey Password is invalid.");
                    }

                    String inputPasswd = inputPrivateKeyPasswd();

                    // Returns false on any loading failure, so startup blocks here and prompts
                    // again until the keys load.
                    isSuccess = initSignatureKeyMap(inputPasswd);

                } while (!isSuccess);

            }

            Map<String, CommandProcess> commandMap = configurationManager
                    .getCommandMap();

            // service looks up commands in this attribute, and replacing it is how reload swaps
            // the routing table.
            application.setAttribute("SwiftCommandMap", commandMap);

            // Admin 리스너 시작
            new AdminProcess(SwiftHomeDir + configurationManager.getElementValue("AdminCacheConfigFilePath"),
                    (String) application.getAttribute("SPConfigFilePath"),
                    SwiftHomeDir + configurationManager.getElementValue("LogConfigFilePath"));
            // A non-numeric AdminPort makes parseInt throw NumberFormatException, which reaches
            // the generic catch below and fails init.
            adminConnector = new AdminConnector(Integer.parseInt(configurationManager.getElementValue("AdminPort")), application);
            adminConnector.start();

        } catch (ClassNotFoundException e) {
            // Every failure path goes through initFailure, which releases whatever was started
            // before the exception is rethrown.
            throw initFailure(e);
        } catch (InstantiationException e) {
            throw initFailure(e);
        } catch (IllegalAccessException e) {
            throw initFailure(e);
        } catch (ConfigurationException e) {
            throw initFailure(e);
        } catch (Exception e) {
            throw initFailure(e);
        }
    }

    /**
     * init 실패: 시작한 부분을 놓고, 컨테이너가 이 서블릿을 쓸 수 없는 것으로 표시하도록 돌려줄 예외
     */
    private ServletException initFailure(Exception e) {
        // Calls destroy so that an admin listener or cache manager started before the failure is
        // stopped. destroy tolerates either one being absent.
        destroy();
        return new ServletException("Swift SP initialization failed", e);
    }

    @Override
    public void destroy() {
        // Each resource is checked for null because destroy also runs from initFailure, possibly
        // before the connector or cache manager exists. Errors are only printed, so shutdown never
        // throws.
        try {
            if (adminConnector != null) {
                adminConnector.stop();
            }
            CacheManager cacheManager = (CacheManager) application
                    .getAttribute("SwiftCacheManager");
            if (cacheManager != null) {
                cacheManager.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds configuration, caches, SP metadata, keys and the command map in place while the
     * servlet keeps running. The SAML bootstrap and the admin listener from init are not repeated.
     */
    public void reload(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        try {

            String encVal = request.getParameter("ek");

            // A missing or rejected ek parameter stops here with error 7905, before anything is
            // torn down.
            if (encVal == null || !SecurityHelper.checkEmgcKey(encVal)) {
                response.sendRedirect(getErrorUrl() + "?errcode=7905");
                return;
            }

            CacheManager cacheManager = (CacheManager) application
                    .getAttribute("SwiftCacheManager");
            // The old cache manager is shut down before createManager builds a new one from the
            // configured cache file and replaces the context attribute.
            if (cacheManager != null) {
                cacheManager.shutdown();
            }
            // Clearing the field makes the next service call rebuild the IdP metadata against the
            // reloaded configuration and keys.
            metadataProviderMap = null;

            createManager();
            createMetadataObject();

            ConfigurationManager configurationManager = (ConfigurationManager) application
                    .getAttribute("SwiftConfigurationManager");

            String usePrivateKeyPasswd = configurationManager
                    .getAttributeValue("PrivateKeyPasswd", "use");

            // Uses the same password choice as init. In the console branch, the reload request
            // waits until a password is typed at the server console.
            if (!"false".equals(usePrivateKeyPasswd)) {
                initSignatureKeyMap();
            } else {

                boolean isSuccess = true;

                do {

                    if (!isSuccess) {
                        System.out
                                .println("Swift SSO PrivateKey Password is invalid.");
                    }

                    String inputPasswd = inputPrivateKeyPasswd();

                    isSuccess = initSignatureKeyMap(inputPasswd);

                } while (!isSuccess);
            }

            Map<String, CommandProcess> commandMap = configurationManager
                    .getCommandMap();

            application.setAttribute("SwiftCommandMap", commandMap);

            // Success is reported as a small HTML page whose script shows an alert, while failures
            // redirect to the error page instead.
            response.setContentType("text/html;charset=UTF-8");

            PrintWriter out = response.getWriter();

            out.println("<script language='javascript'>");
            out.println("\talert('Initialization has been completed.')");
            out.println("</script>");

        } catch (Exception e) {
            LOG.error("에러코드 : 7905", e);
            // Any exception from the rebuild is reported with the same code, 7905, as a rejected
            // key.
            response.sendRedirect(getErrorUrl() + "?errcode=7905");
            return;
        }

    }

    /**
     * For each request it writes an access log line, derives the command path and serves reload
     * directly. Otherwise it builds the IdP metadata if needed, ensures an SP session cookie, then
     * delegates to the mapped CommandProcess.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        try {

            LOG.debug("[RQ]RequestController Service Called!");

            AccessLogMessage accessLogMessage = new AccessLogMessage(request,
                    ConfigurationManager.SP_SESSION_COOKIE_NAME);
            ACCESS_LOG.info(accessLogMessage.getAccessLogMessage());
            LOG.debug("[RQ]Write Access Log Complete!");

            String command = request.getRequestURI();

            // The context path is stripped only when it is a prefix at index 0. Example: URI
            // "/sp/SSO/login" with context "/sp" gives the command "/SSO/login". For the root
            // context "", indexOf returns 0 and substring(0) leaves the URI unchanged.
            if (command.indexOf(request.getContextPath()) == 0) {
                command = command.substring(request.getContextPath().length());
            }

            LOG.debug("[RQ] Request command was {}!", command);

            // Checked before the Status check and the metadata build, so reload stays reachable
            // even while the metadata map is not built.
            if ("/SSO/reload".equals(command)) {
                LOG.info("Configuration Reload called! request USER IP:{}",
                        request.getRemoteAddr());
                reload(request, response);
                return;
            }

            ConfigurationManager configurationManager = (ConfigurationManager) application
                    .getAttribute("SwiftConfigurationManager");
            SpSessionManager sessionCacheManager = (SpSessionManager) application
                    .getAttribute("SwiftSessionCacheManager");

            LOG.debug("[RQ] Start Metadata initializing!");

            // This check runs without a lock. The synchronized initMetadataProviderMap repeats it,
            // so concurrent first requests build the map only once.
            if (metadataProviderMap == null) {
                LOG.debug("[RQ] metadataProviderMap is null!");

                String status = configurationManager.getElementValue("Status");

                // The Status check runs only while the map is null. Any value other than
                // "installed" rejects the request with code 7214, the same code used for an
                // unknown command.
                if (!(status.equals("installed"))) {
                    throw new SwiftProcessException(7214, "등록되지 않은 Command 입니다.");
                }

                // The field may still be null afterwards if some IdP failed to load. The request
                // continues anyway, and the build is retried on the next request.
                initMetadataProviderMap();

                LOG.debug("[RQ] metadataProviderMap initializing complete!");

            } else {
                LOG.debug("[RQ] metadataProviderMap is not null!");
            }

            Map<String, CommandProcess> commandMap = (Map<String, CommandProcess>) application
                    .getAttribute("SwiftCommandMap");

            // The lookup uses the exact path string, so a trailing slash or a difference in case
            // finds nothing and leads to code 7214.
            CommandProcess commandProcess = commandMap.get(command);

            if (commandProcess == null) {
                LOG.debug("[RQ] Getting CommandProcess Failed!");
                throw new SwiftProcessException(7214, "등록되지 않은 Command 입니다.");
            }

            LOG.debug("[RQ] Getting CommandProcess complete!");

            String userSessionCookie = BaseUtil.getCookie(request,
                    ConfigurationManager.SP_SESSION_COOKIE_NAME);

            // Only a request without the SP session cookie gets a new session ID. An existing
            // cookie value is not checked here.
            if (userSessionCookie == null) {
                LOG.debug("[RQ] Start set IDP Session ID!");

                String sessionID = sessionCacheManager.generateSessionID();

                LOG.debug("[RQ] Generate Session ID complete");

                String useDomain = configurationManager.getAttributeValue(
                        "Cookie", "useDomain");

                // The cookie is scoped to the configured Domain only when Cookie@useDomain is
                // exactly "true"; otherwise it is set without a domain.
                if ("true".equals(useDomain)) {
                    LOG.debug("[RQ] useDomain true");
                    String domain = configurationManager
                            .getElementValue("Domain");

                    BaseUtil.setCookie(request, response,
                            ConfigurationManager.SP_SESSION_COOKIE_NAME,
                            sessionID, domain);
                } else {

                    LOG.debug("[RQ] useDomain false");

                    BaseUtil.setCookie(request, response,
                            ConfigurationManager.SP_SESSION_COOKIE_NAME,
                            sessionID);
                }

            }

            LOG.debug("[RQ] Starting CommandProcess!");

            // Exceptions thrown by the command fall into the catches below and become a redirect
            // to the error page.
            commandProcess.requestProcess(request, response);

        } catch (SwiftProcessException e) {
            LOG.error("에러코드 : " + e.getCode(), e);
            // A SwiftProcessException carries its own code into the query. For example, 7214 gives
            // "../" plus the ErrorPage value plus "?errcode=7214".
            response.sendRedirect(getErrorUrl() + "?errcode=" + e.getCode());
        } catch (Exception e) {
            LOG.error("에러코드 : 7600", e);
            // Anything else, including a runtime exception from a command, maps to the generic
            // code 7600.
            response.sendRedirect(getErrorUrl() + "?errcode=7600");
        }
    }

    /**
     * Resolves the two locations, loads the configuration, configures log4j and builds the shared
     * caches, publishing each through a context attribute. Checked file and parse failures become
     * IllegalStateException.
     */
    private void createManager() {

        try {

            // SPConfigFilePath is looked up first as a servlet init parameter, then as a system
            // property, and an empty string counts as unset. SwiftHomeDir follows the same order
            // and then falls back to the webapp's real root path.
            String SPConfigFilePath = getServletConfig().getInitParameter(
                    "SPConfigFilePath");
            SwiftHomeDir = getServletConfig().getInitParameter("SwiftHomeDir");

            if (SPConfigFilePath == null || SPConfigFilePath.equals("")) {
                SPConfigFilePath = System.getProperty("SPConfigFilePath");
            }

            if (SwiftHomeDir == null || SwiftHomeDir.equals("")) {
                SwiftHomeDir = System.getProperty("SwiftHomeDir");
            }

            if ((SwiftHomeDir == null) || SwiftHomeDir.equals("")) {

                SwiftHomeDir = application.getRealPath("/");

            }

            application.setAttribute("SPConfigFilePath", SPConfigFilePath);

            ConfigurationManager configurationManager = new ConfigurationManager(
                    SPConfigFilePath, "SwiftSP");

            // log4j can be configured only after the configuration is parsed, because the log
            // config path comes from it.
            DOMConfigurator.configure(SwiftHomeDir
                    + configurationManager.getElementValue("LogConfigFilePath"));

            // init CacheManager
            String cacheConfigFilePath = SwiftHomeDir
                    + configurationManager
                            .getElementValue("CacheConfigFilePath");

            CacheManager cacheManager = new CacheManager(cacheConfigFilePath);

            application.setAttribute("SwiftCacheManager", cacheManager);

            // The session manager and the artifact reference cache are both built on the single
            // CacheManager, so shutting it down in destroy or reload affects both.
            SpSessionManager sessionManager = new SpSessionCacheManagerImpl(
                    cacheManager);
            ArtifactReferenceCacheManager artifactReferenceCacheManager = new ArtifactReferenceCacheManager(
                    cacheManager);

            // getErrorUrl and every helper below read the configuration through this attribute.
            application.setAttribute("SwiftConfigurationManager",
                    configurationManager);

            application.setAttribute("SwiftSessionCacheManager",
                    sessionManager);

            application.setAttribute("SwiftArtifactReferenceCacheManager",
                    artifactReferenceCacheManager);

        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        } catch (XMLParserException e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * Parses this SP's own metadata file into an EntityDescriptor stored as SwiftMetadataObject.
     * The cast requires the root element to unmarshall to an EntityDescriptor; otherwise a
     * ClassCastException propagates uncaught.
     */
    private void createMetadataObject() {

        try {

            ConfigurationManager configurationManager = (ConfigurationManager) application
                    .getAttribute("SwiftConfigurationManager");

            String metadataFilePath = SwiftHomeDir
                    + configurationManager.getElementValue("MetadataFilePath");

            BasicParserPool parser = new BasicParserPool();
            FileInputStream fis = new FileInputStream(metadataFilePath);
            Document doc = parser.parse(fis);
            Unmarshaller unmarshaller = Configuration
                    .getUnmarshallerFactory().getUnmarshaller(
                            doc.getDocumentElement());

            EntityDescriptor metadataObject = (EntityDescriptor) unmarshaller
                    .unmarshall(doc.getDocumentElement());
            application.setAttribute("SwiftMetadataObject", metadataObject);

        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        } catch (XMLParserException e) {
            throw new IllegalStateException(e);
        } catch (UnmarshallingException e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * Builds the IdP metadata map from a local file or over HTTP, with one attempt per agent ID
     * from getAgentIDList("SwiftIDP"). It is synchronized, so concurrent first requests wait here
     * and then return through the null check below.
     */
    private synchronized void initMetadataProviderMap() {

        if (metadataProviderMap != null) { // 기다리는 동안 다른 요청이 만들었다
            return;
        }
        // Filled locally, so the field is never assigned a partly filled map.
        Map<String, EntityDescriptor> providerMap = new Hashtable<String, EntityDescriptor>();

        try {

            ConfigurationManager configurationManager = (ConfigurationManager) application
                    .getAttribute("SwiftConfigurationManager");
            List<String> agentIDList = configurationManager
                    .getAgentIDList("SwiftIDP");
            BasicParserPool parser = new BasicParserPool();

            for (String agentID : agentIDList) {

                // The isDefault attribute selects the source: exactly "File" loads from a local
                // file, and any other value fetches over HTTP.
                String metadataType = configurationManager
                        .getAgentAttributeValue(agentID, "Metadata", "isDefault");

                if ("File".equals(metadataType)) {
                    createMetadataProvider(agentID, providerMap);
                    continue;
                }

                String metadataURLPath = configurationManager
                        .getAgentElementValue(agentID, "MetadataURLPath");

                // Setup and validation
                Map<String, PublicKey> agentPublicKeyMap = (Map<String, PublicKey>) application
                        .getAttribute("SwiftAgentPublicKeyMap");
                // Uses the key loaded by initSignatureKeyMap, so that method must have run first.
                // The fetched metadata's signature is accepted only if it verifies against this
                // agent's key.
                RSAPublicKey publicKey = (RSAPublicKey) agentPublicKeyMap
                        .get(agentID);
                BasicCredential credential = org.opensaml.xml.security.SecurityHelper
                        .getSimpleCredential(publicKey, null);
                StaticCredentialResolver credResolver = new StaticCredentialResolver(
                        credential);
                SignatureTrustEngine sigTrustEngine = new ExplicitKeySignatureTrustEngine(
                        credResolver, Configuration
                        .getGlobalSecurityConfiguration()
                        .getDefaultKeyInfoCredentialResolver());
                SignatureValidationFilter filter = new SignatureValidationFilter(
                        sigTrustEngine);

                // The request timeout is 5 * 1000 = 5000 ms, so each metadata fetch waits at most
                // five seconds.
                HTTPMetadataProvider metadataProvider = new HTTPMetadataProvider(
                        metadataURLPath, 5 * 1000); // 단위 ms

                metadataProvider.setParserPool(parser);
                metadataProvider.setMetadataFilter(filter);

                try {
                    // An IdP whose metadata cannot be fetched or validated is skipped with only a
                    // printed trace. The map then has fewer entries than there are agents, and the
                    // size test below withholds it from the field.
                    metadataProvider.initialize();
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                EntityDescriptor samlEntityDescriptor = (EntityDescriptor) metadataProvider
                        .getMetadata();
                // The key is the hex form of the SHA-1 digest of entityID: 20 digest bytes become
                // a 40-character string. getBytes() uses the platform default charset, so a
                // non-ASCII entityID hashes the same way only under the same charset.
                String entityID = samlEntityDescriptor.getEntityID();

                MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1",
                        "Initech");
                byte[] digestedEntityID = sha1Digest.digest(entityID.getBytes());
                String encodedEntityID = Hex.encode(digestedEntityID);

                // Agents whose metadata share an entityID map to one key, which also leaves the
                // size below the agent count.
                providerMap.put(encodedEntityID, samlEntityDescriptor);

            }

            // Published to the context whenever the loop completes, even with IdPs missing, while
            // the field gets only a complete map.
            application
                    .setAttribute("SwiftMetadataProviderMap", providerMap);
            // 다 채운 뒤에만 보관한다: 메타데이터를 못 읽은 IdP 가 있으면 다음 요청에서 다시 읽는다
            if (providerMap.size() == agentIDList.size()) {
                metadataProviderMap = providerMap;
            }
        } catch (MetadataProviderException e) {
            // These failures abort the whole build without setting the attribute or the field, so
            // the next request tries again.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads one agent's metadata from SwiftHomeDir plus its MetadataFilePath and adds it under the
     * same hex SHA-1 key as the HTTP branch. Errors are only printed and the agent is left out,
     * which the caller's size check treats as an incomplete build.
     */
    private void createMetadataProvider(String agentID, Map<String, EntityDescriptor> providerMap) {

        try {

            ConfigurationManager configurationManager = (ConfigurationManager) application
                    .getAttribute("SwiftConfigurationManager");
            String metadataFilePath = SwiftHomeDir
                    + configurationManager.getAgentElementValue(agentID,
                            "MetadataFilePath");

            BasicParserPool parser = new BasicParserPool();
            FileInputStream fis = new FileInputStream(metadataFilePath);
            Document doc = parser.parse(fis);
            Unmarshaller unmarshaller = Configuration
                    .getUnmarshallerFactory().getUnmarshaller(
                            doc.getDocumentElement());
            EntityDescriptor samlEntityDescriptor = (EntityDescriptor) unmarshaller
                    .unmarshall(doc.getDocumentElement());
            String entityID = samlEntityDescriptor.getEntityID();

            MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1",
                    "Initech");
            byte[] digestedEntityID = sha1Digest.digest(entityID.getBytes());
            String encodedEntityID = Hex.encode(digestedEntityID);

            providerMap.put(encodedEntityID, samlEntityDescriptor);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (XMLParserException e) {
            e.printStackTrace();
        } catch (UnmarshallingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads this SP's key pair and each IdP agent's public key using the stored PrivateKeyPasswd
     * value, and publishes them as SwiftMySignatureKeyMap and SwiftAgentPublicKeyMap. Any failure,
     * including a null key rejected by Hashtable.put, is rethrown as IllegalStateException, which
     * fails init.
     */
    private void initSignatureKeyMap() {

        try {

            ConfigurationManager configurationManager = (ConfigurationManager) application.getAttribute("SwiftConfigurationManager");
            Map<String, Key> mySignatureKeyMap = new Hashtable<String, Key>();

            String myPublicKeyFilePath = SwiftHomeDir
                    + configurationManager.getElementValue("PublicKeyPath");
            String myPrivateKeyFilePath = SwiftHomeDir
                    + configurationManager.getElementValue("PrivateKeyPath");

            String encPrivateKeyPasswd = configurationManager.getElementValue("PrivateKeyPasswd");
            // A UseSwiftCert value of exactly "true" reads the key files through GetSamlPubKey and
            // GetSamlKey. Any other value uses GetPubKey, and GetPriKey on the raw bytes of the
            // private key file.
            String useSwiftCert = configurationManager.getElementValue("UseSwiftCert");

            // My Keyset
            if ("true".equals(useSwiftCert)) {
                RSAPublicKey myPublicKey = (RSAPublicKey) SecurityHelper
                        .GetSamlPubKey(myPublicKeyFilePath);
                RSAPrivateKey myPrivateKey = (RSAPrivateKey) SecurityHelper
                        .GetSamlKey(myPrivateKeyFilePath, encPrivateKeyPasswd);

                mySignatureKeyMap.put("myPublicKey", myPublicKey);
                mySignatureKeyMap.put("myPrivateKey", myPrivateKey);

            } else {
                RSAPublicKey myPublicKey = (RSAPublicKey) SecurityHelper
                        .GetPubKey(myPublicKeyFilePath);
                RSAPrivateKey myPrivateKey = (RSAPrivateKey) SecurityHelper
                        .GetPriKey(
                                SecurityHelper.ReadFile(myPrivateKeyFilePath),
                                encPrivateKeyPasswd);

                mySignatureKeyMap.put("myPublicKey", myPublicKey);
                mySignatureKeyMap.put("myPrivateKey", myPrivateKey);

            }

            // Own keys are published before the agent loop, so they stay set even if an agent key
            // fails afterwards.
            application.setAttribute("SwiftMySignatureKeyMap", mySignatureKeyMap);

            // Agent KeyMap
            Map<String, PublicKey> agentPublicKeyMap = new Hashtable<String, PublicKey>();
            List<String> agentIDList = configurationManager
                    .getAgentIDList("SwiftIDP");

            // Each agent chooses its key format through its own UseSwiftCert value, independent of
            // the SP's setting.
            for (String agentID : agentIDList) {

                String publicKeyFilePath = SwiftHomeDir
                        + configurationManager.getAgentElementValue(agentID,
                                "PublicKeyPath");

                RSAPublicKey publicKey = null;

                String agentUseSwiftCert = configurationManager
                        .getAgentElementValue(agentID, "UseSwiftCert");

                if ("true".equals(agentUseSwiftCert)) {
                    publicKey = (RSAPublicKey) SecurityHelper
                            .GetSamlPubKey(publicKeyFilePath);
                } else {

                    publicKey = (RSAPublicKey) SecurityHelper
                            .GetPubKey(publicKeyFilePath);
                }

                agentPublicKeyMap.put(agentID, publicKey);
            }

            // Keyed by agent ID; initMetadataProviderMap reads this map to verify metadata fetched
            // over HTTP.
            application.setAttribute("SwiftAgentPublicKeyMap", agentPublicKeyMap);

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * Does the same loading with the password typed at the console, using GetSamlKeyByInputPasswd
     * or GetPriKeyByInputPasswd instead. It returns false rather than throwing, so the caller's
     * loop can prompt again. The own key map may already be replaced when an agent key fails
     * later.
     */
    private boolean initSignatureKeyMap(String inputPasswd) {

        try {

            ConfigurationManager configurationManager = (ConfigurationManager) application
                    .getAttribute("SwiftConfigurationManager");
            Map<String, Key> mySignatureKeyMap = new Hashtable<String, Key>();

            String myPublicKeyFilePath = SwiftHomeDir
                    + configurationManager.getElementValue("PublicKeyPath");
            String myPrivateKeyFilePath = SwiftHomeDir
                    + configurationManager.getElementValue("PrivateKeyPath");

            String useSwiftCert = configurationManager.getElementValue("UseSwiftCert");
            // My Keyset
            if ("true".equals(useSwiftCert)) {

                RSAPublicKey myPublicKey = (RSAPublicKey) SecurityHelper
                        .GetSamlPubKey(myPublicKeyFilePath);
                RSAPrivateKey myPrivateKey = (RSAPrivateKey) SecurityHelper
                        .GetSamlKeyByInputPasswd(myPrivateKeyFilePath,
                                inputPasswd);

                mySignatureKeyMap.put("myPublicKey", myPublicKey);
                mySignatureKeyMap.put("myPrivateKey", myPrivateKey);


            } else {
                RSAPublicKey myPublicKey = (RSAPublicKey) SecurityHelper
                        .GetPubKey(myPublicKeyFilePath);
                RSAPrivateKey myPrivateKey = (RSAPrivateKey) SecurityHelper
                        .GetPriKeyByInputPasswd(
                                SecurityHelper.ReadFile(myPrivateKeyFilePath),
                                inputPasswd);

                mySignatureKeyMap.put("myPublicKey", myPublicKey);
                mySignatureKeyMap.put("myPrivateKey", myPrivateKey);

            }

            application.setAttribute("SwiftMySignatureKeyMap", mySignatureKeyMap);

            // Agent KeyMap
            Map<String, PublicKey> agentPublicKeyMap = new Hashtable<String, PublicKey>();
            List<String> agentIDList = configurationManager
                    .getAgentIDList("SwiftIDP");

            for (String agentID : agentIDList) {

                String publicKeyFilePath = SwiftHomeDir
                        + configurationManager.getAgentElementValue(agentID,
                                "PublicKeyPath");
                RSAPublicKey publicKey = null;
                String agentUseSwiftCert = configurationManager.getAgentElementValue(agentID, "UseSwiftCert");

                if ("true".equals(agentUseSwiftCert)) {

                    publicKey = (RSAPublicKey) SecurityHelper
                            .GetSamlPubKey(publicKeyFilePath);

                } else {

                    publicKey = (RSAPublicKey) SecurityHelper
                            .GetPubKey(publicKeyFilePath);
                }

                agentPublicKeyMap.put(agentID, publicKey);
            }

            application.setAttribute("SwiftAgentPublicKeyMap",
                    agentPublicKeyMap);

        } catch (Exception e) {
            // A wrong password and an unreadable agent key both report false, so the prompt loop
            // repeats in either case.
            e.printStackTrace();
            return false;
        }

        return true;

    }

    /**
     * Blocks on the server process's standard input, so the console-password setting needs an
     * attached console at startup and at each reload.
     */
    private String inputPrivateKeyPasswd() throws IOException {

        System.out.println("Please Input type to Swift SSO PrivateKey Password : ");

        // A new reader is made on each call. readLine returns the line without its terminator, or
        // null at end of input.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        return in.readLine();

    }

    /**
     * Builds a relative redirect target from the ErrorPage setting. Example: for a request to
     * "/sp/SSO/login" with ErrorPage "error.jsp", "../error.jsp" resolves one level up to
     * "/sp/error.jsp".
     */
    private String getErrorUrl() {

        ConfigurationManager configurationManager = (ConfigurationManager) application
                .getAttribute("SwiftConfigurationManager");

        return "../" + configurationManager.getElementValue("ErrorPage");
    }
}
