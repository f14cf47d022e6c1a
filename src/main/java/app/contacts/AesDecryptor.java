package app.contacts;

/**
 * Reads the AES form in which older versions stored account passwords (the Keystore AES text
 * that KeyStoreCipher writes), so the upgrade can write it again with the current cipher.
 */
public class AesDecryptor {

    public static String decrypt(String encrypted) {
        return KeyStoreCipher.getInstance().decryptString(encrypted);
    }
}
