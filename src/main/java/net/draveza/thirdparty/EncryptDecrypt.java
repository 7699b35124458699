/*
 * encryptIt draws a fresh random IV, encrypts the UTF-8 bytes and Base64-encodes IV plus cipher
 * text as one string. decryptIt splits the first 16 bytes back off as the IV and decrypts the rest
 * with the same key. Both return null for null, so stored nulls round-trip.
 */
package net.draveza.thirdparty;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of values kept in the preferences: AES/CBC with the app's fixed key, a
 * random IV in front of the cipher text, all Base64. Null stays null; "" and text that cannot be
 * decrypted read back as "".
 */
public class EncryptDecrypt {

    /**
     * 16 UTF-8 bytes, which makes this AES-128.
     */
    private static final byte[] KEY = "dRaVeZa-StReEt-1".getBytes(StandardCharsets.UTF_8);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom sRandom = new SecureRandom();

    public static String encryptIt(String value) {
        if (value == null) {
            return null;
        }
        try {
            // A new IV per call, so encrypting the same text twice gives different results.
            byte[] iv = new byte[IV_LENGTH];
            sRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout: 16 IV bytes, then the cipher text.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // GeneralSecurityException is checked; it is rethrown unchecked, so callers need no
            // try.
            throw new IllegalStateException(e);
        }
    }

    public static String decryptIt(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which is caught below
            // and yields "".
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            // PKCS5 padding makes even "" encrypt to one 16-byte block, 32 bytes with the IV, so
            // 16 or fewer bytes cannot hold any cipher text.
            if (in.length <= IV_LENGTH) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad padding from corrupted data or a wrong key lands here and reads back as "".
            return "";
        }
    }
}
