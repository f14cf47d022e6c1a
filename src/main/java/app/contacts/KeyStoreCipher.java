/*
 * A single shared instance fetches the Keystore key on each call and creates it under KEY_ALIAS
 * the first time. encryptString takes the IV the cipher generates and writes it in front of the
 * cipher text; decryptString splits the decoded bytes at 12 and checks the GCM tag. Every failure
 * comes back as null rather than an exception, so callers must treat null as "no value".
 */
package app.contacts;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts stored passwords with an AES key kept in the Android Keystore. The text form is
 * Base64 of the 12-byte IV followed by the AES/GCM cipher text.
 */
public class KeyStoreCipher {

    static final String KEY_ALIAS = "account_password";
    /**
     * With GCM and no padding, the cipher text is the plain bytes plus a 16-byte tag, so a 5-byte
     * password gives 12 + 5 + 16 = 33 bytes before Base64.
     */
    static final String TRANSFORMATION = "AES/GCM/NoPadding";
    static KeyStoreCipher instance;

    public static synchronized KeyStoreCipher getInstance() {
        if (instance == null) {
            instance = new KeyStoreCipher();
        }
        return instance;
    }

    /**
     * Loads the Keystore on each call and returns only a handle, since the key material stays
     * inside it. The first call generates the key and later calls reuse it; if the alias is
     * removed, a new key is made and texts encrypted earlier no longer decrypt.
     */
    SecretKey getKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Randomized encryption stays at its default, so the Keystore refuses an IV chosen by
            // the caller and encryption must use the one the cipher generates.
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    }

    /** Returns null when the Keystore fails. */
    public String encryptString(String plain) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            // After init, this is the 12-byte IV the cipher chose at random.
            byte[] iv = cipher.getIV();
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns null when the text was not made by encryptString with this device's key. */
    public String decryptString(String encrypted) {
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // 128 is the tag length in bits, and bytes 0 to 11 of the input are the IV, which is
            // the layout encryptString writes.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, in, 0, 12));
            // Bytes from 12 on are the cipher text with the tag at its end. doFinal throws when
            // the tag does not match, and input shorter than 12 bytes throws too; both cases end
            // in null.
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
