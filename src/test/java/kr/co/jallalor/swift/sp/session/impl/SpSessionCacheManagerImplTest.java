/*
 * Tests the session cache manager and the artifact reference cache on a fresh Ehcache
 * CacheManager, built for each test with just the two named caches they use. Sessions are created,
 * read, changed, replaced under a given ID and destroyed. The cache manager is shut down after
 * each test so that the next one starts empty.
 */
package kr.co.jallalor.swift.sp.session.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.initech.provider.crypto.InitechProvider;

import kr.co.jallalor.swift.sp.session.ArtifactReferenceCacheManager;
import kr.co.jallalor.swift.sp.session.Session;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SpSessionCacheManagerImplTest {

    private CacheManager cacheManager;
    private SpSessionCacheManagerImpl manager;

    @Before
    public void setUp() {
        // Registers the crypto provider before the manager is built for each test.
        InitechProvider.addAsProvider();
        // The cache manager gets a name of its own, and each cache keeps at most 1000 entries in
        // memory.
        cacheManager = new CacheManager(new Configuration().name("SpSessionCacheManagerImplTest")
                .cache(new CacheConfiguration(SpSessionCacheManagerImpl.CACHE_NAME, 1000))
                .cache(new CacheConfiguration(ArtifactReferenceCacheManager.CACHE_NAME, 1000)));
        manager = new SpSessionCacheManagerImpl(cacheManager);
    }

    @After
    public void tearDown() {
        // Ehcache refuses a second CacheManager with the same name in one JVM, so this one must be
        // shut down before the next setUp builds another.
        cacheManager.shutdown();
    }

    @Test
    public void createGetAndDestroy() throws Exception {
        Session session = manager.createSession("alice");
        String sessionID = session.getSessionID();
        // Session IDs are 40 lowercase hex characters and differ between two sessions of the same
        // user.
        assertTrue(sessionID.matches("[0-9a-f]{40}"));
        assertNotEquals(sessionID, manager.createSession("alice").getSessionID());
        // The cache returns the stored instance itself, so later lookups see changes made to it
        // without storing it again.
        assertSame(session, manager.getSession(sessionID));
        assertEquals("alice", manager.getSession(sessionID).getUserID());

        // mutations of the returned session are seen by the next lookup
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("mail", "alice@example.com");
        ((Session) manager.getSession(sessionID)).setSessionInformation("https://idp.example.com", info);
        assertEquals(info, ((Session) manager.getSession(sessionID)).getSessionInformation().get("https://idp.example.com"));

        // Creating a session with an existing ID replaces the entry under that ID.
        manager.createSession("bob", sessionID);
        assertEquals("bob", manager.getSession(sessionID).getUserID());

        manager.destroySession(sessionID);
        assertNull(manager.getSession(sessionID));
        // A null ID yields null rather than an exception.
        assertNull(manager.getSession(null));
    }

    @Test
    public void createSPSessionKeysByItsFirstArgument() {
        manager.createSession("alice", "S1");
        // API use: (sessionID, userID)
        assertEquals("carol", manager.createSPSession("S2", "carol").getUserID());
        // createSPSession stores the entry under its first argument and uses the second as the
        // user ID.
        assertEquals("carol", manager.getSession("S2").getUserID());
        // single-logout back channel: (userID, sessionID) gives a userID -> sessionID entry
        manager.createSPSession("alice", "S1");
        // With the arguments swapped the entry is reversed: looking up the user ID gives a session
        // whose user ID is the session ID.
        assertEquals("S1", manager.getSession("alice").getUserID());
        assertEquals("alice", manager.getSession("S1").getUserID());
    }

    @Test
    public void artifactReferenceCache() {
        ArtifactReferenceCacheManager artifacts = new ArtifactReferenceCacheManager(cacheManager);
        assertNull(artifacts.getValue("handle"));
        artifacts.updateCache("handle", "S1");
        assertEquals("S1", artifacts.getValue("handle"));
        // A message ID counts as used only after it has been cached with the value USED.
        assertTrue(!artifacts.usedMsgId("_id1"));
        artifacts.updateCache("_id1", "USED");
        assertTrue(artifacts.usedMsgId("_id1"));
    }
}
