package com.soldara.ifapmobile.util;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Utility class to encrypt& decrypt files/bytes
 */
public final class FileCrypto {
    public static final FileCrypto INSTANCE = new FileCrypto();

    private FileCrypto() {
    }

    /**
     * Encrypt bytes with AES key
     *
     * @param v        the bytes to encrypt
     * @param password your password
     * @return encrypted bytes
     */
    public static @NotNull byte[] encryptBytes(@NotNull byte[] v, @NotNull String password)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return AesCipher.INSTANCE.encrypt(v, password);
    }

    /**
     * Decrypt bytes with AES key
     *
     * @param v        the bytes to decrypt
     * @param password your password
     * @return decrypted bytes
     */
    public static @NotNull byte[] decryptBytes(@NotNull byte[] v, @NotNull String password) {
        return AesCipher.INSTANCE.decrypt(v, password);
    }

    /**
     * Decrypt an encrypted file
     *
     * @param file     the encrypted file
     * @param password your password
     * @return decrypted bytes
     */
    public static @NotNull byte[] decryptFile(@NotNull String password, @NotNull File file) {
        return EncryptedFileStore.INSTANCE.decryptFile(password, file);
    }

    /**
     * Encrypt file data
     *
     * @param password your password
     * @param fileData bytes of file
     * @return encrypted bytes
     */
    public static @NotNull byte[] encryptData(@NotNull String password, @NotNull byte[] fileData)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return EncryptedFileStore.INSTANCE.encryptData(password, fileData);
    }

    /**
     * Append bytes to the end of a file
     *
     * @param fileData bytes to write in file
     * @param file     the target file
     */
    public static void writeFile(@NotNull byte[] fileData, @NotNull File file) throws IOException {
        EncryptedFileStore.INSTANCE.appendToFile(fileData, file);
    }
}
