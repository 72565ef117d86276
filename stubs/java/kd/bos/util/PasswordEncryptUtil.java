/*
 * Stand-in for the platform's password hashing: the SHA-256 of the salt and the password, in hex.
 * The salt is the system property kd.password.salt, so the same password always gives the same
 * hash and a stored hash is checked by comparing it with the hash of the given password.
 */
package kd.bos.util;

import org.apache.commons.codec.digest.DigestUtils;

public class PasswordEncryptUtil {

    public static String getEncryptePasswordWithSalt(String password) {
        return DigestUtils.sha256Hex(System.getProperty("kd.password.salt", "kd") + password);
    }
}
