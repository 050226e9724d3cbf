package kr.co.jallalor.swift.common.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kr.co.jallalor.swift.common.profile.process.CommandProcess;

import org.opensaml.xml.parse.XMLParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @desc    : sp_config.xml 을 DOM으로 읽어 설정값을 제공한다.
 *
 * Expected file shape (every element below is read; all of them inside Swift/SP,
 * because AdminProcess rewrites the file as &lt;Swift&gt;&lt;SP&gt;...&lt;/SP&gt;&lt;/Swift&gt;):
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;!DOCTYPE Swift [&lt;!ATTLIST SwiftIDP entityID ID #REQUIRED&gt;]&gt;
 * &lt;Swift&gt;
 *   &lt;SP&gt;
 *     &lt;Status&gt;installed&lt;/Status&gt;
 *     &lt;EntityID&gt;...&lt;/EntityID&gt;  &lt;URL&gt;http://host/ctx/SSO&lt;/URL&gt;  &lt;Domain&gt;...&lt;/Domain&gt;
 *     &lt;ErrorPage&gt;..&lt;/ErrorPage&gt;  &lt;LoginFormPage&gt;..&lt;/LoginFormPage&gt;
 *     &lt;LogConfigFilePath&gt;..&lt;/LogConfigFilePath&gt;  &lt;CacheConfigFilePath&gt;..&lt;/CacheConfigFilePath&gt;
 *     &lt;MetadataFilePath&gt;..&lt;/MetadataFilePath&gt;
 *     &lt;PublicKeyPath&gt;..&lt;/PublicKeyPath&gt;  &lt;PrivateKeyPath&gt;..&lt;/PrivateKeyPath&gt;
 *     &lt;PrivateKeyPasswd use="true"&gt;..&lt;/PrivateKeyPasswd&gt;  &lt;UseSwiftCert&gt;false&lt;/UseSwiftCert&gt;
 *     &lt;NotBefore&gt;seconds&lt;/NotBefore&gt;  &lt;NotOnOrAfter&gt;seconds&lt;/NotOnOrAfter&gt;
 *     &lt;Cookie useDomain="false"/&gt;
 *     &lt;AuthnContextClass class="urn:..." index="0"/&gt; (repeated, index = 0, 1, 2 ... in order)
 *     &lt;Commands&gt;
 *       &lt;Command uri="/SSO/singleSignOn"&gt;kr.co.jallalor.swift.sp.profile.process.SingleSignOnProcess&lt;/Command&gt;
 *       ...
 *     &lt;/Commands&gt;
 *     &lt;SwiftIDP entityID="..."&gt;   (repeated; the first is the default IdP)
 *       &lt;URL&gt;..&lt;/URL&gt;  &lt;PublicKeyPath&gt;..&lt;/PublicKeyPath&gt;  &lt;UseSwiftCert&gt;..&lt;/UseSwiftCert&gt;
 *       &lt;Metadata isDefault="File|URL"/&gt;  &lt;MetadataFilePath&gt;..&lt;/MetadataFilePath&gt;  &lt;MetadataURLPath&gt;..&lt;/MetadataURLPath&gt;
 *       &lt;SAMLBinding type="artifact|redirect|post"/&gt;  &lt;Certificate useSignature="true"/&gt;
 *       &lt;SwiftFederation&gt;false&lt;/SwiftFederation&gt;
 *     &lt;/SwiftIDP&gt;
 *   &lt;/SP&gt;
 * &lt;/Swift&gt;
 * </pre>
 * getElementValue / getAttributeValue / getNodeList look only at elements outside every
 * SwiftIDP element (the SP's own settings); the getAgent... methods look only inside the
 * SwiftIDP element whose entityID is given. Text values are trimmed.
 */
public class ConfigurationManager {

    /** SP 세션 쿠키 이름 */
    public static final String SP_SESSION_COOKIE_NAME = "SwiftSPSessionID";

    private static final String AGENT_TAG = "SwiftIDP";
    private static final String AGENT_ID_ATTR = "entityID";

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationManager.class);

    private final String name;
    private final Document document;

    /**
     * @param path  sp_config.xml 경로
     * @param name  이 설정의 이름 (로그에 쓰임, 예: "SwiftSP")
     */
    public ConfigurationManager(String path, String name)
            throws FileNotFoundException, XMLParserException {
        this.name = name;
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException(name + " configuration file not found: " + path);
        }
        InputStream in = new FileInputStream(path);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            // only the internal DTD subset (the ATTLIST declaring entityID as ID) is used
            setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
            setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            // a fully built (non-deferred) DOM, read by many request threads
            setFeature(factory, "http://apache.org/xml/features/dom/defer-node-expansion", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(in);
        } catch (ParserConfigurationException e) {
            throw new XMLParserException("Cannot create a parser for " + path, e);
        } catch (SAXException e) {
            throw new XMLParserException("Cannot parse " + path, e);
        } catch (IOException e) {
            throw new XMLParserException("Cannot read " + path, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LOG.debug("close failed", e);
            }
        }
        LOG.info("{} configuration loaded from {}", name, path);
    }

    private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            LOG.debug("Parser feature {} not supported", feature);
        }
    }

    /**
     * @desc : SP 자신의 설정 중 tag 의 첫 번째 요소의 값
     */
    public synchronized String getElementValue(String tag) {
        List<Element> list = ownElements(tag);
        return list.isEmpty() ? null : text(list.get(0));
    }

    /**
     * @desc : SP 자신의 설정 중 tag 의 첫 번째 요소의 attr 속성값
     */
    public String getAttributeValue(String tag, String attr) {
        return getAttributeValue(tag, attr, 0);
    }

    /**
     * @desc : SP 자신의 설정 중 tag 의 index 번째(0부터) 요소의 attr 속성값
     */
    public synchronized String getAttributeValue(String tag, String attr, int index) {
        List<Element> list = ownElements(tag);
        if (index < 0 || index >= list.size()) {
            return null;
        }
        return attribute(list.get(index), attr);
    }

    /**
     * @desc : SP 자신의 설정 중 tag 인 요소들
     */
    public synchronized NodeList getNodeList(String tag) {
        final List<Element> list = ownElements(tag);
        return new NodeList() {
            public Node item(int index) {
                return index >= 0 && index < list.size() ? list.get(index) : null;
            }

            public int getLength() {
                return list.size();
            }
        };
    }

    /**
     * @desc : tag (SwiftIDP) 요소들의 entityID 목록, 파일 순서대로. 첫 번째가 기본 IdP.
     */
    public synchronized List<String> getAgentIDList(String tag) {
        List<String> ids = new ArrayList<String>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            String id = attribute((Element) nodes.item(i), AGENT_ID_ATTR);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * @desc : agentID 인 SwiftIDP 안의 tag 요소 값
     */
    public synchronized String getAgentElementValue(String agentID, String tag) {
        Element child = agentChild(agentID, tag);
        return child == null ? null : text(child);
    }

    /**
     * @desc : agentID 인 SwiftIDP 안의 tag 요소의 attr 속성값
     */
    public synchronized String getAgentAttributeValue(String agentID, String tag, String attr) {
        Element child = agentChild(agentID, tag);
        return child == null ? null : attribute(child, attr);
    }

    /**
     * @desc : Commands/Command 목록으로 URI 별 CommandProcess 인스턴스를 만든다.
     */
    public synchronized Map<String, CommandProcess> getCommandMap()
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Map<String, CommandProcess> commandMap = new LinkedHashMap<String, CommandProcess>();
        for (Element command : ownElements("Command")) {
            String uri = attribute(command, "uri");
            String className = text(command);
            if (uri == null || className == null || className.length() == 0) {
                LOG.warn("{}: Command without uri or class ignored", name);
                continue;
            }
            Class<? extends CommandProcess> clazz = Class.forName(className)
                    .asSubclass(CommandProcess.class);
            commandMap.put(uri, clazz.newInstance());
            LOG.debug("{}: command {} -> {}", name, uri, className);
        }
        return commandMap;
    }

    private Element agentElement(String agentID) {
        if (agentID == null) {
            return null;
        }
        Element agent = document.getElementById(agentID);
        if (agent != null && AGENT_TAG.equals(agent.getTagName())) {
            return agent;
        }
        // DOCTYPE 가 없는 파일: entityID 로 직접 찾는다
        NodeList nodes = document.getElementsByTagName(AGENT_TAG);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (agentID.equals(e.getAttribute(AGENT_ID_ATTR))) {
                return e;
            }
        }
        return null;
    }

    private Element agentChild(String agentID, String tag) {
        Element agent = agentElement(agentID);
        if (agent == null) {
            return null;
        }
        NodeList nodes = agent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    /** tag 요소 중 SwiftIDP 밖에 있는 것들 (문서 순서) */
    private List<Element> ownElements(String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (!insideAgent(e)) {
                list.add(e);
            }
        }
        return list;
    }

    private static boolean insideAgent(Element e) {
        for (Node p = e.getParentNode(); p != null; p = p.getParentNode()) {
            if (p.getNodeType() == Node.ELEMENT_NODE && AGENT_TAG.equals(((Element) p).getTagName())) {
                return true;
            }
        }
        return false;
    }

    private static String text(Element e) {
        String value = e.getTextContent();
        return value == null ? null : value.trim();
    }

    private static String attribute(Element e, String attr) {
        return e.hasAttribute(attr) ? e.getAttribute(attr) : null;
    }
}
