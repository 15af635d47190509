package com.soldara.ifapmobile.util;

import kotlin.text.Charsets;

import org.jetbrains.annotations.NotNull;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is used to encrypt/decrypt files in AES algorithm
 */
final class AesCipher {
    public static final AesCipher INSTANCE = new AesCipher();

    private AesCipher() {
    }

    /**
     * Encrypt bytes with your key
     *
     * @param str      the bytes to encrypt
     * @param password your password
     * @return encrypted bytes
     */
    public final @NotNull byte[] encrypt(@NotNull byte[] str, @NotNull String password)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return createCipher(
                Cipher.ENCRYPT_MODE, password)
                .doFinal(str);
    }

    /**
     * Decrypt bytes with your key
     *
     * @param str      the bytes to decrypt
     * @param password your password
     * @return decrypted bytes
     */
    public final @NotNull byte[] decrypt(@NotNull byte[] str, @NotNull String password) {
        try {
            return createCipher(
                    Cipher.DECRYPT_MODE, password)
                    .doFinal(str);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @NotNull
    private Cipher createCipher(int mode, String password)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES");
        c.init(mode, deriveKey(password));

        return c;
    }

    @NotNull
    public SecretKeySpec deriveKey(@NotNull String password) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = password.getBytes(Charsets.UTF_8);
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();

        return new SecretKeySpec(key, "AES");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
