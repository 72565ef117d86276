/*
 * Stand-in for the platform's encrypter: encode is an AES (GCM) encryption of a text, written as
 * Base64 of the random IV and the cipher text; null stays null. The key is derived from the system
 * property kd.encrypt.key.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class Encrypter {

    private static final SecureRandom RANDOM = new SecureRandom();

    public String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] key = Arrays.copyOf(DigestUtils.sha256(System.getProperty("kd.encrypt.key", "kd")), 16);
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] result = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, result, iv.length, data.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
