/*
 * The codes of basic authentication. encode/decode are a reversible AES (GCM) encryption of a
 * stored secret, written as Base64; the signs are HMAC-SHA256 in hex, deterministic for the same
 * input. The key of both comes from the system property openapi.encrypt.key.
 */
package kd.bos.openapi.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Encrypts stored secrets reversibly and signs identifiers. encode draws a fresh 12-byte IV from
 * RANDOM, runs AES/GCM through crypt, and Base64-encodes the IV followed by the ciphertext and its
 * tag. decode splits that layout back and decrypts, so it accepts only encode output made with the
 * same KEY. The sign methods join their inputs with "|" and hash them through hmac into lowercase
 * hex; genSignWithAccountId uses the caller's secret instead of KEY. KEY is read once when the
 * class loads, so a later change to the property has no effect.
 */
public class EncryptUtil {

    /**
     * Feeds both the AES key in crypt and the HMAC key of genSign and genSignString.
     */
    private static final String KEY = System.getProperty("openapi.encrypt.key", "bos-open-service");
    /**
     * GCM nonce length in bytes; decode uses the same value to find where the ciphertext starts.
     */
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 加密，null返回null
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on every call, so encoding the same text twice gives different strings.
        RANDOM.nextBytes(iv);
        byte[] data = crypt(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8));
        // Layout is IV then ciphertext plus the 16-byte tag; e.g. a 5-byte UTF-8 text gives 12 + 5
        // + 16 = 33 bytes, or 44 Base64 characters.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + data.length);
        System.arraycopy(data, 0, result, IV_LENGTH, data.length);
        return Base64.getEncoder().encodeToString(result);
    }

    /**
     * 解密encode的结果，null返回null
     */
    public static String decode(String code) {
        if (code == null) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(code);
        // Input shorter than 12 bytes makes copyOfRange throw IllegalArgumentException; a wrong
        // key or altered bytes fail the tag check, which crypt also reports as
        // IllegalArgumentException.
        byte[] data = crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, IV_LENGTH), Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length));
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * 第三方应用与代理用户的签名
     */
    public static String genSign(String thirdId, String agentUserId) {
        // A null part becomes the text "null" through concatenation; equal inputs always give the
        // same 64-character sign.
        return hmac(KEY, thirdId + "|" + agentUserId);
    }

    /**
     * 第三方应用、代理用户与系统标识的签名
     */
    public static String genSignString(String thirdId, String agentUserId, String sysTag) {
        return hmac(KEY, thirdId + "|" + agentUserId + "|" + sysTag);
    }

    /**
     * 以密钥对账套的签名，即发给调用方的Token
     */
    public static String genSignWithAccountId(String secret, String accountId) {
        // Keyed by the caller's secret, so the Token changes whenever the secret changes.
        return hmac(secret, accountId);
    }

    private static String hmac(String key, String data) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(data);
    }

    private static byte[] crypt(int mode, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // AES-128 key: the first 16 bytes of the SHA-256 of KEY, recomputed on each call.
            byte[] key = Arrays.copyOf(DigestUtils.sha256(KEY), 16);
            // 128-bit authentication tag; decryption checks it before returning any bytes.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures become unchecked, keeping the message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
