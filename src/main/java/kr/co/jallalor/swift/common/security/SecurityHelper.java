package kr.co.jallalor.swift.common.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * @desc    : 키/인증서 파일 읽기와 긴급키 확인
 *  - GetPubKey       : X.509 인증서 파일 (PEM 또는 DER) 의 공개키
 *  - GetPriKey       : 암호화된 PKCS#8 DER (EncryptedPrivateKeyInfo) 의 RSA 개인키
 *  - GetSamlPubKey   : PEM "-----BEGIN PUBLIC KEY-----" 파일의 RSA 공개키
 *  - GetSamlKey      : PEM "-----BEGIN ENCRYPTED PRIVATE KEY-----" 파일의 RSA 개인키
 *  - ...ByInputPasswd: 같은 일을 사용자가 입력한 비밀번호로
 *  - checkEmgcKey    : JVM 시스템 속성 SwiftEmgcKey 와 같은지
 */
public final class SecurityHelper {

    public static final String EMERGENCY_KEY_PROPERTY = "SwiftEmgcKey";

    private SecurityHelper() {
    }

    public static byte[] ReadFile(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    public static PublicKey GetPubKey(String path) throws IOException, GeneralSecurityException {
        InputStream in = new FileInputStream(path);
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        } finally {
            in.close();
        }
    }

    public static PrivateKey GetPriKey(byte[] encryptedPkcs8, String password)
            throws IOException, GeneralSecurityException {
        if (password == null) {
            throw new InvalidKeyException("No private key password");
        }
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encryptedPkcs8);
        String algorithm = info.getAlgName();
        SecretKeyFactory keyFactory;
        try {
            keyFactory = SecretKeyFactory.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // PBES2: the real algorithm name is held by the parameters
            algorithm = info.getAlgParameters().toString();
            keyFactory = SecretKeyFactory.getInstance(algorithm);
        }
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(pbeKeySpec),
                    info.getAlgParameters());
            PKCS8EncodedKeySpec keySpec = info.getKeySpec(cipher);
            return KeyFactory.getInstance("RSA").generatePrivate(keySpec);
        } finally {
            pbeKeySpec.clearPassword();
        }
    }

    public static PrivateKey GetPriKeyByInputPasswd(byte[] encryptedPkcs8, String inputPasswd)
            throws IOException, GeneralSecurityException {
        return GetPriKey(encryptedPkcs8, inputPasswd == null ? null : trimLineEnd(inputPasswd));
    }

    public static PublicKey GetSamlPubKey(String path) throws IOException, GeneralSecurityException {
        byte[] der = readPem(path, "PUBLIC KEY");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    public static PrivateKey GetSamlKey(String path, String password)
            throws IOException, GeneralSecurityException {
        return GetPriKey(readPem(path, "ENCRYPTED PRIVATE KEY"), password);
    }

    public static PrivateKey GetSamlKeyByInputPasswd(String path, String inputPasswd)
            throws IOException, GeneralSecurityException {
        return GetPriKeyByInputPasswd(readPem(path, "ENCRYPTED PRIVATE KEY"), inputPasswd);
    }

    /**
     * @desc : 긴급키 확인. 시스템 속성 SwiftEmgcKey 가 설정되어 있고 ek 와 같을 때만 true
     */
    public static boolean checkEmgcKey(String ek) {
        String expected = System.getProperty(EMERGENCY_KEY_PROPERTY);
        if (ek == null || expected == null || expected.length() == 0) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                ek.getBytes(StandardCharsets.UTF_8));
    }

    /** 입력 끝의 CR/LF 만 제거 (비밀번호 안의 공백은 그대로) */
    private static String trimLineEnd(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r')) {
            end--;
        }
        return s.substring(0, end);
    }

    private static byte[] readPem(String path, String label) throws IOException, InvalidKeySpecException {
        String text = new String(ReadFile(path), StandardCharsets.US_ASCII);
        String begin = "-----BEGIN " + label + "-----";
        String end = "-----END " + label + "-----";
        int from = text.indexOf(begin);
        int to = from < 0 ? -1 : text.indexOf(end, from);
        if (from < 0 || to < 0) {
            throw new InvalidKeySpecException("No PEM " + label + " block in " + path);
        }
        try {
            return Base64.getMimeDecoder().decode(text.substring(from + begin.length(), to));
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException("Bad PEM " + label + " block in " + path, e);
        }
    }
}
