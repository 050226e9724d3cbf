/*
 * Handles admin requests that arrive as Base64 text. requestProcess decodes the text, checks its
 * XML signature, parses it, reads cmd and filename, and dispatches to one of four handlers: GET
 * returns a config file as Base64, UPDATE backs a file up and overwrites it, DELETE sets the
 * Status to removed, and STATUS probes objects stored in the servlet context. File paths and
 * reload flags live in a static Ehcache cache shared by all instances, so the path-taking
 * constructor must run before any handler reads a path. Each handler returns a map whose "CD"
 * holds 0 on success or the error message from setErrorMsg.
 */
package kr.co.jallalor.swift.sp.admin;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.profile.security.AdminDigitalSignValidator;
import kr.co.jallalor.swift.common.service.SwiftErrorHandler;
import kr.co.jallalor.swift.common.session.Session;
import kr.co.jallalor.swift.common.util.BaseUtil;
import kr.co.jallalor.swift.sp.session.SpSessionManager;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.jdom.Content;
import org.jdom.output.XMLOutputter;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;


/**
 * @desc    Admin을 통한 환경변수 설정관련 데이터 연동 클래스
 *          Admin 메소드에서 데이터 연동 처리를 위해 사용되는 기본 함수들을 모아놓은 클래스
 *          Admin 데이터 송수신시 주고받는 XML은 서명 검증을 거침
 * 
 */

public class AdminProcess {

    /**
     * Created once by whichever constructor runs first; later instances reuse it, so a cache
     * config path passed after that is ignored.
     */
    private static CacheManager adminCacheManager;
    /**
     * Looked up by name on every construction; if the configuration has no cache with that name,
     * getCache returns null and later cache calls throw NullPointerException.
     */
    private static Cache cache;
    /**
     * Created lazily on the first error and then shared by all instances.
     */
    private static SwiftErrorHandler swiftErrorHandler;

    private static final String ADMIN_CACHE_NAME = "SwiftAdminCache";
    private static final String CONFIG_FILE_PATH_KEY = "ConfigFilePath";
    private static final String LOGCONFIG_FILE_PATH_KEY = "LogConfigFilePath";
    private static final String LOGCONFIG_RELOAD_KEY = "LogConfigReload";
    private static final Logger LOG = LoggerFactory.getLogger(AdminProcess.class);

    /**
     * Stores no paths; it works only if an earlier instance built with the path-taking constructor
     * already put them in the shared cache.
     */
    public AdminProcess() {
        if (adminCacheManager == null) {
            adminCacheManager = CacheManager.create();
        }
        cache = adminCacheManager.getCache(ADMIN_CACHE_NAME);
    }

    public AdminProcess(String cacheConfigFilePath, String configFilePath, String logConfigFilePath) {
        if (adminCacheManager == null) {
            adminCacheManager = CacheManager.create(cacheConfigFilePath);
        }
        cache = adminCacheManager.getCache(ADMIN_CACHE_NAME);
        init(configFilePath, logConfigFilePath);
    }

    /**
     * Seeds the shared cache with both paths and a reload flag of false, so every new instance
     * resets the flag.
     */
    private void init(String configFilePath, String logConfigFilePath) {
        Element ConfigFilePathElement = new Element(CONFIG_FILE_PATH_KEY, configFilePath);
        Element LogConfigFilePathElement = new Element(LOGCONFIG_FILE_PATH_KEY, logConfigFilePath);
        cache.put(ConfigFilePathElement);
        cache.put(LogConfigFilePathElement);

        Element LogConfigReloadElement = new Element(LOGCONFIG_RELOAD_KEY, false);
        cache.put(LogConfigReloadElement);
    }

    /**
     * Returns false when the key is absent: the null element throws, and the exception is caught.
     */
    public boolean isReload() {

        boolean flag = false;

        try {
            Element element = cache.get(LOGCONFIG_RELOAD_KEY);
            flag = (Boolean) element.getValue();
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites the flag. updateProcess sets it to true after it rewrites sp_log.xml, and a
     * caller can clear it here.
     */
    public void setLogConfigReload(boolean LogConfigReload) {
        Element LogConfigReloadElement = new Element(LOGCONFIG_RELOAD_KEY, LogConfigReload);
        cache.put(LogConfigReloadElement);
    }

    /**
     * Throws NullPointerException when no path was ever stored under this key.
     */
    private String getConfigFilePath() {

        String filePath = "";

        Element element = cache.get(CONFIG_FILE_PATH_KEY);
        filePath = (String) element.getValue();

        return filePath;
    }

    private String getLogConfigFilePath() {

        String filePath = "";

        Element element = cache.get(LOGCONFIG_FILE_PATH_KEY);
        filePath = (String) element.getValue();

        return filePath;
    }

    /**
     * @desc : Admin으로부터 요청받은 CMD에 따라 분기처리하여 메소드 수행 실시
     *         Admin 통신에 사용되는 데이터는 BASE64로 인코딩 과정을 거치며 요청 XML은 서명 검증을 거침
     * @param msg
     *            Encoded XML String
     * @return 처리 결과 Map
     */

    public HashMap requestProcess(String msg) {
        // An unrecognised cmd leaves this map empty, so the caller gets no CD entry at all.
        Map resultMap = new HashMap();
        try {
            // The MIME decoder accepts line breaks. The bytes are turned into text with the
            // platform default charset, as in the getBytes calls below.
            String requestXMLString = new String(java.util.Base64.getMimeDecoder().decode(msg));
            LOG.debug("requestXMLString : " + requestXMLString);

            // The signature is checked before any parsing, so a failed check returns 7505 and runs
            // no command.
            if (!AdminDigitalSignValidator.Validate(requestXMLString.getBytes())) {
                resultMap = setErrorMsg(7505);
            } else {
                BasicParserPool parser = new BasicParserPool();

                Document requestDoc = parser.parse(new ByteArrayInputStream(requestXMLString.getBytes()));

                // Only the first cmd and filename elements are read. A missing one throws
                // NullPointerException, which gives 7510, so DELETE and STATUS requests must also
                // carry a filename.
                String cmd = requestDoc.getElementsByTagName("cmd").item(0).getFirstChild().getNodeValue();
                String fileName = requestDoc.getElementsByTagName("filename").item(0).getFirstChild().getNodeValue();

                // Commands are matched by exact, case-sensitive string comparison.
                if (cmd.equals("GET")) {
                    resultMap = getProcess(fileName);
                } else if (cmd.equals("UPDATE")) {
                    resultMap = updateProcess(requestDoc, fileName);
                } else if (cmd.equals("DELETE")) {
                    resultMap = deleteProcess();
                } else if (cmd.equals("STATUS")) {
                    resultMap = statusCheckProcess();
                }
            }
        } catch (XMLParserException e) {
            resultMap = setErrorMsg(7500);
            e.printStackTrace();
        } catch (MarshalException e) {
            resultMap = setErrorMsg(7502);
            e.printStackTrace();
        } catch (XMLSignatureException e) {
            resultMap = setErrorMsg(7501);
            e.printStackTrace();
        } catch (Exception e) {
            resultMap = setErrorMsg(7510);
            e.printStackTrace();
        }
        // Every path assigns a HashMap, whether built here, by a handler or by setErrorMsg, so
        // this cast holds.
        return (HashMap) resultMap;
    }

    /**
     * @desc : 요청받은 fileName에 따라 해당 파일을 찾아 결과값 XML로 작성하여 회신
     * @param fileName
     *            admin으로 받은 파일명 (sp_config.xml 또는 sp_log.xml)
     * @return CD, MSG. ErrorCode, Encoded XML String
     */

    private Map getProcess(String fileName) {
        Map resultMap = new HashMap();
        try {
            // A file name other than the two below leaves basicDoc null. The dereference that
            // follows then throws, which gives 7510.
            Document basicDoc = null;
            BasicParserPool parser = newConfigParser();
            if (fileName.equals("sp_config.xml")) {
                String filePath = getConfigFilePath();
                basicDoc = parser.parse(new FileInputStream(filePath));
            } else if (fileName.equals("sp_log.xml")) {
                String filePath = getLogConfigFilePath();
                basicDoc = parser.parse(new FileInputStream(filePath));
            }
            org.w3c.dom.Element basicElement = basicDoc.getDocumentElement();
            // Only the root element is serialized, so any DOCTYPE in the file is not part of the
            // reply.
            Serializer serializer = SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties("xml"));
            StringWriter sw = new StringWriter();
            serializer.setWriter(sw);
            serializer.asDOMSerializer().serialize(basicElement);
            String responseXMLString = sw.toString();
            LOG.debug("responseXMLString : {}", responseXMLString);
            // The MIME encoder wraps its output every 76 characters, which the MIME decoder on the
            // other side accepts.
            String encMsg = java.util.Base64.getMimeEncoder().encodeToString(responseXMLString.getBytes());
            resultMap.put("CD", 0);
            resultMap.put("MSG", encMsg);
        } catch (FileNotFoundException e) {
            resultMap = setErrorMsg(7503);
            e.printStackTrace();
        } catch (XMLParserException e) {
            // Unlike the other catches, this one does not print a stack trace.
            resultMap = setErrorMsg(7500);
        } catch (Exception e) {
            resultMap = setErrorMsg(7510);
            e.printStackTrace();
        }
        return resultMap;
    }

    /**
     * @desc : 요청받은 fileName 및 요청받은 XML 정보에 따라 해당 파일의 수정을 실시하며 일시를 파일명에 붙여서 백업 과정도 병행
     * @param requestDoc
     *            Document Object of whole xml string
     * @param fileName
     *            admin으로 받은 파일명 (sp_config.xml 또는 sp_log.xml)
     * @return cd. ErrorCode
     */

    private Map updateProcess(Document requestDoc, String fileName) throws IOException, ServletException {
        Map resultMap = new HashMap();
        try {
            BasicParserPool parser = newConfigParser();
            Document basicDoc = null;

            if (fileName.equals("sp_config.xml")) {
                String filePath = this.getConfigFilePath();
                // The current file is parsed first. If parsing fails, nothing is written and the
                // result is 7500.
                basicDoc = parser.parse(new FileInputStream(filePath));

                // BackupFile Logic
                org.w3c.dom.Element basicElement = basicDoc.getDocumentElement();
                Serializer serializer = SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties("xml"));
                StringWriter sw = new StringWriter();
                serializer.setWriter(sw);
                serializer.asDOMSerializer().serialize(basicElement);
                String basicXMLString = sw.toString();

                Date date = new Date(System.currentTimeMillis());
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

                String thisTime = df.format(date);
                // The backup path is the text before the file name, plus backup/, plus a
                // timestamped name. For example, /conf/sp_config.xml gives
                // /conf/backup/sp_config-<timestamp>.xml. createNewFile does not make the backup
                // directory, so it must already exist; otherwise an IOException gives 7510.
                String backupFilePath = filePath.split("sp_config.xml")[0] + "backup/" + "sp_config" + "-" + thisTime + ".xml";
                File backupFile = new File(backupFilePath);
                backupFile.createNewFile();

                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile), "UTF-8"));

                // Re-inserts a DOCTYPE that declares SwiftIDP's entityID as an ID attribute,
                // placed between the prolog and the root, because serializing the element alone
                // drops it. The root must appear literally as <Swift> with no attributes, or index
                // [1] throws.
                String backupXMLString = basicXMLString.split("<Swift>")[0] + "\n" + "<!DOCTYPE Swift [<!ATTLIST SwiftIDP entityID ID #REQUIRED>]>\n" + "<Swift>\n" + basicXMLString.split("<Swift>")[1];

                bw.write(backupXMLString);
                bw.flush();
                bw.close();

                // Update File Logic

                org.jdom.Element requestElement = BaseUtil.toJdom(requestDoc.getDocumentElement());
                // Takes the SP element under fileContent/Swift in the request and detaches it from
                // the request tree so it can join a new root. Any other children of the request's
                // Swift element are dropped.
                Content requestContent = requestElement.getChild("fileContent").getChild("Swift").getChild("SP").detach();
                org.jdom.Element root = new org.jdom.Element("Swift");
                root.addContent(requestContent);

                XMLOutputter xmlOutputter = new XMLOutputter();
                StringWriter strWriter = new StringWriter();
                xmlOutputter.output(root, strWriter);

                // XMLOutputter writes no declaration for a bare element, so the split's first part
                // is empty. The result is the declaration, then the DOCTYPE, then <Swift> and the
                // rest.
                String updateXMLString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + strWriter.toString().split("<Swift>")[0] + "\n" + "<!DOCTYPE Swift [<!ATTLIST SwiftIDP entityID ID #REQUIRED>]>\n" + "<Swift>\n" + strWriter.toString().split("<Swift>")[1];

                LOG.debug("sp_config.xml updateXMLString : {}", updateXMLString);
                File updateFile = new File(filePath);

                // The original file is overwritten only after the backup has been written and
                // closed.
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(updateFile), "UTF-8"));

                bw.write(updateXMLString);
                bw.flush();
                bw.close();

                // This stores a flag under the key "ConfigReload", which is separate from the log
                // reload flag that isReload reads.
                Element newElement = new Element("ConfigReload", true);
                cache.put(newElement);

            } else if (fileName.equals("sp_log.xml")) {
                String filePath = this.getLogConfigFilePath();
                basicDoc = parser.parse(new FileInputStream(filePath));

                // BackupFile Logic
                org.w3c.dom.Element basicElement = basicDoc.getDocumentElement();
                Serializer serializer = SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties("xml"));
                StringWriter sw = new StringWriter();
                serializer.setWriter(sw);
                serializer.asDOMSerializer().serialize(basicElement);
                String basicXMLString = sw.toString();

                Date date = new Date(System.currentTimeMillis());
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

                String thisTime = df.format(date);
                // The log backup uses the same path scheme, but its content is written as
                // serialized, with no DOCTYPE added.
                String backupFilePath = filePath.split("sp_log.xml")[0] + "backup/" + "sp_log" + "-" + thisTime + ".xml";
                File backupFile = new File(backupFilePath);
                backupFile.createNewFile();

                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile), "UTF-8"));

                bw.write(basicXMLString);
                bw.flush();
                bw.close();

                // Update File Logic
                org.jdom.Element requestElement = BaseUtil.toJdom(requestDoc.getDocumentElement());
                // The request's configuration element becomes the root of a new document.
                // Outputting a whole Document includes the XML declaration.
                Content requestContent = requestElement.getChild("fileContent").getChild("configuration").detach();
                org.jdom.Document root = new org.jdom.Document((org.jdom.Element)requestContent);

                XMLOutputter xmlOutputter = new XMLOutputter();
                StringWriter strWriter = new StringWriter();
                xmlOutputter.output(root, strWriter);

                String updateXMLString = strWriter.toString();
                LOG.debug("sp_log.xml updateXMLString : {}", updateXMLString);
                File updateFile = new File(filePath);

                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(updateFile), "UTF-8"));

                bw.write(updateXMLString);
                bw.flush();
                bw.close();

                // After this, isReload returns true until setLogConfigReload(false) is called.
                Element newElement = new Element(LOGCONFIG_RELOAD_KEY, true);
                cache.put(newElement);
            }
            // This is also reached when fileName matches neither name, which reports success
            // without writing anything.
            resultMap.put("CD", 0);
        } catch (XMLParserException e) {
            resultMap = setErrorMsg(7500);
            e.printStackTrace();
        } catch (Exception e) {
            resultMap = setErrorMsg(7510);
            e.printStackTrace();
        }
        return resultMap;
    }

    /**
     * @desc : sp_config.xml 정보 삭제. 파일은 유지하고 status 값을 removed로 변경하여 다시 저장함
     * @return cd. ErrorCode
     */

    private Map deleteProcess() throws IOException, ServletException {
        Map resultMap = new HashMap();
        try {
            BasicParserPool parser = newConfigParser();

            String filePath = this.getConfigFilePath();
            Document basicDoc = parser.parse(new FileInputStream(filePath));
            // Changes the text of the first Status element only. If that element is missing, or
            // has no text child, the NullPointerException gives 7510.
            basicDoc.getElementsByTagName("Status").item(0).getFirstChild().setNodeValue("removed");

            org.w3c.dom.Element basicElement = basicDoc.getDocumentElement();
            Serializer serializer = SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties("xml"));
            StringWriter sw = new StringWriter();
            serializer.setWriter(sw);
            serializer.asDOMSerializer().serialize(basicElement);
            String basicXMLString = sw.toString();

            File file = new File(filePath);
            // The file was just read, so createNewFile returns false. The FileOutputStream below
            // truncates the file before the rewrite.
            file.createNewFile();

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

            // Adds the same DOCTYPE that updateProcess writes, so the rewritten file keeps the ID
            // declaration.
            String backupXMLString = basicXMLString.split("<Swift>")[0] + "\n" + "<!DOCTYPE Swift [<!ATTLIST SwiftIDP entityID ID #REQUIRED>]>\n" + "<Swift>\n" + basicXMLString.split("<Swift>")[1];

            bw.write(backupXMLString);
            bw.flush();
            bw.close();

            resultMap.put("CD", 0);
        } catch (XMLParserException e) {
            resultMap = setErrorMsg(7500);
            e.printStackTrace();
        } catch (Exception e) {
            resultMap = setErrorMsg(7510);
            e.printStackTrace();
        }
        return resultMap;
    }

    /**
     * @desc : 수행중인 Admin Servlet의 상태 확인 메소드
     * @return 항목별 상태값("true"/"false") Map
     */

    private Map statusCheckProcess() throws IOException, ServletException {
        // All six keys start as "false" and are switched on step by step. An exception stops the
        // remaining checks, but any key already set to "true" keeps that value.
        HashMap resultMap = new HashMap<String, String>();
        resultMap.put("conn", "false");
        resultMap.put("rc", "false");
        resultMap.put("conf", "false");
        resultMap.put("cache", "false");
        resultMap.put("admin", "false");
        resultMap.put("meta", "false");

        try {
            ServletContext application = AdminConnector.getServletContext();

            // conn and rc become true as soon as the static context is fetched, with no further
            // probe.
            resultMap.put("conn", "true");
            resultMap.put("rc", "true");

            // A missing context attribute, or a null context, throws here, which leaves conf and
            // every later key at "false".
            ConfigurationManager configurationManager = (ConfigurationManager)application.getAttribute("SwiftConfigurationManager");
            String EntityID = configurationManager.getElementValue("EntityID");
            if (EntityID != null) {
                resultMap.put("conf", "true");
            }

            SpSessionManager sessionCacheManager = (SpSessionManager)application.getAttribute("SwiftSessionCacheManager");
            // Probes the session cache with a round trip: create, read back, destroy, read again.
            // cache is true only if the session is found after creation and gone after
            // destruction.
            Session sessionCache = sessionCacheManager.createSession("sessionCacheCheck");
            String sessionID = sessionCache.getSessionID();
            sessionCache = sessionCacheManager.getSession(sessionID);
            if (sessionCache != null) {
                sessionCacheManager.destroySession(sessionID);
                sessionCache = sessionCacheManager.getSession(sessionID);
                if (sessionCache == null) {
                    resultMap.put("cache", "true");
                }
            }

            // admin becomes true once the session probe runs without an exception, even when cache
            // stayed "false".
            resultMap.put("admin", "true");

            // meta needs both the metadata attribute and a non-null entity ID.
            EntityDescriptor metadataObject = (EntityDescriptor)application.getAttribute("SwiftMetadataObject");
            if (metadataObject != null) {
                EntityID = metadataObject.getEntityID();

                if (EntityID != null) {
                    resultMap.put("meta", "true");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultMap;
    }

    /**
     * @desc : sp_config.xml은 DOCTYPE(SwiftIDP entityID의 ID 선언)을 가지므로, OpenSAML 2.6 기본값(DOCTYPE 거부) 대신 secure-processing만 적용한 파서
     */

    private static BasicParserPool newConfigParser() {
        BasicParserPool parser = new BasicParserPool();
        parser.setBuilderFeatures(java.util.Collections.singletonMap(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true));
        return parser;
    }

    /**
     * @desc : 요청받은 ErrorCode에 해당하는 ErrorMessage 조회하여 회신
     * @param errorcode
     *            Admin 통신에 사용되는 ErrorCode
     * @return errorMsg. ErrorMessage
     */

    private Map setErrorMsg(int errorcode) {
        // On error the message text goes under CD, where success puts the Integer 0, so a caller
        // can tell the two apart by the value in CD.
        Map returnMap = new HashMap();
        if (swiftErrorHandler == null) {
            swiftErrorHandler = new SwiftErrorHandler();
        }
        returnMap.put("CD", swiftErrorHandler.getErrorMessage(errorcode));
        return returnMap;
    }
}
