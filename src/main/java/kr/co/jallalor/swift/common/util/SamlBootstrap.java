/*
 * Runs OpenSAML's default bootstrap at most once per loaded class, through a synchronized static
 * method and a flag.
 */
package kr.co.jallalor.swift.common.util;

import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc    : OpenSAML 초기화 (한 JVM 에서 한 번만 수행)
 */
public final class SamlBootstrap {

    private static final Logger LOG = LoggerFactory.getLogger(SamlBootstrap.class);

    private static boolean bootstrapped = false;

    private SamlBootstrap() {
    }

    public static synchronized void bootstrap() throws ConfigurationException {
        if (bootstrapped) {
            return;
        }
        DefaultBootstrap.bootstrap();
        // The flag is set only after the bootstrap call returns, so a call that throws leaves it
        // false and the next call tries again.
        bootstrapped = true;
        LOG.info("OpenSAML bootstrap completed");
    }
}
