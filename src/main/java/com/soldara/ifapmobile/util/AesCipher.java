package com.soldara.ifapmobile.util;

import org.jetbrains.annotations.NotNull;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is used to encrypt/decrypt files in AES algorithm (GCM). The key is derived from the
 * password with PBKDF2; the encrypted bytes start with the random salt and IV they were made with.
 */
final class AesCipher {
    public static final AesCipher INSTANCE = new AesCipher();
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 100000;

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
        byte[] header = new byte[SALT_LENGTH + IV_LENGTH];
        new SecureRandom().nextBytes(header);
        byte[] encrypted = createCipher(
                Cipher.ENCRYPT_MODE, password, header)
                .doFinal(str);
        byte[] output = Arrays.copyOf(header, header.length + encrypted.length);
        System.arraycopy(encrypted, 0, output, header.length, encrypted.length);
        return output;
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
                    Cipher.DECRYPT_MODE, password, str)
                    .doFinal(str, SALT_LENGTH + IV_LENGTH, str.length - SALT_LENGTH - IV_LENGTH);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** The salt and IV are read from the start of header. */
    @NotNull
    private Cipher createCipher(int mode, String password, byte[] header)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        try {
            c.init(mode, deriveKey(password, Arrays.copyOf(header, SALT_LENGTH)),
                    new GCMParameterSpec(128, header, SALT_LENGTH, IV_LENGTH));
        } catch (InvalidAlgorithmParameterException e) {
            throw sneakyThrow(e);
        }

        return c;
    }

    @NotNull
    public SecretKeySpec deriveKey(@NotNull String password, @NotNull byte[] salt) throws NoSuchAlgorithmException {
        try {
            // PBKDF2 with HMAC-SHA1: the variant every API level from the app's minimum (23) has.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256))
                    .getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (InvalidKeySpecException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
