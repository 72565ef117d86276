/*
 * Stand-in for the platform's encrypter factory: one encrypter for the stored secrets.
 */
package kd.bos.encrypt;

public class EncrypterFactory {

    private static final Encrypter ENCRYPTER = new Encrypter();

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }
}
