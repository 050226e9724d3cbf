package kr.co.jallalor.swift.sp.session;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    : Artifact 참조 캐시 (messageHandle → sessionID, sessionID → 명령, 사용된 메시지 ID → "USED")
 */
public class ArtifactReferenceCacheManager {

    /** ehcache 설정 파일에 선언되어야 하는 캐시 이름 */
    public static final String CACHE_NAME = "SwiftArtifactReferenceCache";

    private static final Logger LOG = LoggerFactory.getLogger(ArtifactReferenceCacheManager.class);

    private final Cache cache;

    public ArtifactReferenceCacheManager(CacheManager cacheManager) {
        if (!cacheManager.cacheExists(CACHE_NAME)) {
            LOG.warn("cache {} is not configured; using the default cache settings", CACHE_NAME);
        }
        this.cache = (Cache) cacheManager.addCacheIfAbsent(CACHE_NAME);
    }

    public void updateCache(String key, String value) {
        cache.put(new Element(key, value));
    }

    /** 없거나 만료되었으면 null */
    public String getValue(String key) {
        if (key == null) {
            return null;
        }
        Element element = cache.get(key);
        return element == null ? null : (String) element.getObjectValue();
    }

    /** 이전에 updateCache로 기록된 메시지 ID인가 */
    public boolean usedMsgId(String id) {
        return getValue(id) != null;
    }
}
