/*
 * Keeps SP sessions in an ehcache Cache, keyed by session ID, which is obtained or created under a
 * fixed name at construction. New IDs come from 32 SecureRandom bytes hashed with SHA-1 by a named
 * provider and hex-encoded. The create methods store a new Session under its ID, replacing any
 * entry with the same key. getSession returns the cached object itself, and updateUserSession puts
 * a new element for it.
 */
package kr.co.jallalor.swift.sp.session.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import kr.co.jallalor.swift.sp.session.Session;
import kr.co.jallalor.swift.sp.session.SpSessionManager;
import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.ssl.util.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    : ehcache 캐시에 세션을 보관하는 SP 세션 관리자.
 *            세션은 참조로 보관되므로 (copyOnRead/copyOnWrite 없이, 힙에만) 돌려받은 Session의 변경이 그대로 남는다.
 */
public class SpSessionCacheManagerImpl implements SpSessionManager {

    /** ehcache 설정 파일에 선언되어야 하는 캐시 이름 */
    public static final String CACHE_NAME = "SwiftSessionCache";

    private static final Logger LOG = LoggerFactory.getLogger(SpSessionCacheManagerImpl.class);

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Cache cache;

    public SpSessionCacheManagerImpl(CacheManager cacheManager) {
        if (!cacheManager.cacheExists(CACHE_NAME)) {
            LOG.warn("cache {} is not configured; using the default cache settings", CACHE_NAME);
        }
        // addCacheIfAbsent returns the configured cache or one created from the defaults. A
        // missing configuration is only logged.
        this.cache = (Cache) cacheManager.addCacheIfAbsent(CACHE_NAME);
    }

    public String generateSessionID() throws NoSuchAlgorithmException, NoSuchProviderException {
        byte[] seed = new byte[32];
        RANDOM.nextBytes(seed);
        // Asking for a named provider throws NoSuchProviderException if that provider is not
        // installed, and createSession(String) passes it on. The 20-byte digest encodes to 40 hex
        // characters.
        MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1", "Initech");
        return Hex.encode(sha1Digest.digest(seed));
    }

    public Session createSession(String userID) throws NoSuchAlgorithmException, NoSuchProviderException {
        return createSession(userID, generateSessionID());
    }

    public Session createSession(String userID, String sessionID) {
        Session session = new Session(sessionID, userID);
        cache.put(new Element(sessionID, session));
        LOG.debug("session created - sessionID:{}, userID:{}", sessionID, userID);
        return session;
    }

    public Session createSPSession(String sessionID, String userID) {
        // Same as createSession, with the arguments in the other order: sessionID first.
        return createSession(userID, sessionID);
    }

    public kr.co.jallalor.swift.common.session.Session getSession(String sessionID) {
        if (sessionID == null) {
            return null;
        }
        Element element = cache.get(sessionID);
        // The cast assumes every value in this cache is this SP Session type. Any other object
        // stored under a session ID would throw ClassCastException.
        return element == null ? null : (Session) element.getObjectValue();
    }

    public void destroySession(String sessionID) {
        if (sessionID != null) {
            cache.remove(sessionID);
            LOG.debug("session destroyed - sessionID:{}", sessionID);
        }
    }

    public void updateUserSession(String sessionID, Session session) {
        // A null ID or a null session is ignored without storing anything.
        if (sessionID != null && session != null) {
            cache.put(new Element(sessionID, session));
        }
    }
}
