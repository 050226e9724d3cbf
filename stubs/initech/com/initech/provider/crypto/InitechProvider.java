/*
 * STAND-IN for the commercial JCA provider com.initech.provider.crypto.InitechProvider
 * (Initech), which cannot be had. It registers a provider named "Initech" offering what
 * Swift SP asks of it by name (MessageDigest SHA-1 and the RSA Signature algorithms),
 * each handing on to the JDK's own implementation. The vendor's jar replaces it in production.
 */
package com.initech.provider.crypto;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

public final class InitechProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public InitechProvider() {
        super("Initech", 1.0, "Initech provider stand-in (delegates to the JDK)");
        put("MessageDigest.SHA-1", Sha1.class.getName());
        put("Alg.Alias.MessageDigest.SHA1", "SHA-1");
        put("Signature.SHA1withRSA", Sha1WithRsa.class.getName());
        put("Signature.SHA256withRSA", Sha256WithRsa.class.getName());
    }

    public static void addAsProvider() {
        if (Security.getProvider("Initech") == null) {
            Security.addProvider(new InitechProvider());
        }
    }

    /** The vendor's mode switch; there is no mode to switch in this stand-in. */
    public static void changeMode() {
    }

    public static final class Sha1 extends MessageDigestSpi {
        private final MessageDigest digest = jdk("SHA-1");

        protected void engineUpdate(byte input) {
            digest.update(input);
        }

        protected void engineUpdate(byte[] input, int offset, int len) {
            digest.update(input, offset, len);
        }

        protected byte[] engineDigest() {
            return digest.digest();
        }

        protected void engineReset() {
            digest.reset();
        }

        private static MessageDigest jdk(String algorithm) {
            try {
                return MessageDigest.getInstance(algorithm, "SUN");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A Signature SPI handing on to the JDK's SunRsaSign implementation of one algorithm. */
    public abstract static class RsaSignature extends SignatureSpi {
        private final Signature signature;

        protected RsaSignature(String algorithm) {
            try {
                signature = Signature.getInstance(algorithm, "SunRsaSign");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            signature.initVerify(publicKey);
        }

        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            signature.initSign(privateKey);
        }

        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            signature.update(b, off, len);
        }

        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return signature.verify(sigBytes);
        }

        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException(param);
        }

        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException(param);
        }
    }

    public static final class Sha1WithRsa extends RsaSignature {
        public Sha1WithRsa() {
            super("SHA1withRSA");
        }
    }

    public static final class Sha256WithRsa extends RsaSignature {
        public Sha256WithRsa() {
            super("SHA256withRSA");
        }
    }
}
