/*
 * Checks ConfigurationManager against the sp_config_test.xml test resource read under the
 * "SwiftSP" root. Agents in the "SwiftIDP" section are listed in file order and looked up by their
 * IDs, while SP-level lookups skip elements nested inside agents. The command map builds one
 * process object per configured path, and a file that does not exist makes the constructor fail.
 * Each test gets a fresh manager from setUp.
 */
package kr.co.jallalor.swift.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Map;

import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.sp.profile.process.SessionLogOutProcess;

import org.junit.Before;
import org.junit.Test;

public class ConfigurationManagerTest {

    private ConfigurationManager config;

    @Before
    public void setUp() throws Exception {
        // The constructor takes a path string, so the classpath resource is turned into a File
        // through its URI and passed as a path.
        File file = new File(getClass().getResource("/sp_config_test.xml").toURI());
        config = new ConfigurationManager(file.getPath(), "SwiftSP");
    }

    @Test
    public void agentsAreListedInOrderAndLookedUpByEntityID() {
        assertEquals(Arrays.asList("idp-one", "idp-two"), config.getAgentIDList("SwiftIDP"));
        // The entityID attribute of the SwiftIDP element must be "idp-one", the same ID listed
        // first above.
        assertEquals("idp-one", config.getAttributeValue("SwiftIDP", "entityID"));

        assertEquals("http://localhost:9090/idp-two/SSO", config.getAgentElementValue("idp-two", "URL"));
        assertEquals("true", config.getAgentAttributeValue("idp-one", "Certificate", "useSignature"));
        assertEquals("false", config.getAgentAttributeValue("idp-two", "Certificate", "useSignature"));
        assertEquals("post", config.getAgentAttributeValue("idp-two", "SAMLBinding", "type"));

        // An agent ID that is not in the file gives null rather than an exception.
        assertNull(config.getAgentElementValue("idp-unknown", "URL"));
    }

    @Test
    public void spValuesIgnoreElementsInsideAgents() {
        assertEquals("test-sp", config.getElementValue("EntityID"));
        assertEquals("http://localhost:8080/sp/SSO", config.getElementValue("URL"));
        // Index 1 picks the second of the two AuthnContextClass elements counted below, counting
        // from zero.
        assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:X509",
                config.getAttributeValue("AuthnContextClass", "class", 1));
        assertEquals(2, config.getNodeList("AuthnContextClass").getLength());
        // SAMLBinding appears only inside agents, so the SP-level lookup finds nothing and returns
        // null.
        assertNull(config.getElementValue("SAMLBinding"));
    }

    @Test
    public void commandMapInstantiatesEachCommand() throws Exception {
        Map<String, CommandProcess> commands = config.getCommandMap();
        assertEquals(1, commands.size());
        assertTrue(commands.get("/SSO/sessionLogOut") instanceof SessionLogOutProcess);
    }

    /**
     * The constructor reads the file itself, so a missing path fails with FileNotFoundException
     * before any lookup can run.
     */
    @Test(expected = FileNotFoundException.class)
    public void missingFileIsReported() throws Exception {
        new ConfigurationManager("/nonexistent/sp_config.xml", "SwiftSP");
    }
}
