/*
 * Holds the file-level steps that FileCrypto forwards to. decryptFile reads a whole file into
 * memory and hands its bytes, with the password, to FileCrypto.decryptBytes; encryptData passes
 * bytes straight to FileCrypto.encryptBytes; appendToFile adds bytes to the end of a file. Checked
 * exceptions from reading or decrypting leave unchecked through sneakyThrow.
 */
package com.soldara.ifapmobile.util;

import kotlin.io.FilesKt;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

final class EncryptedFileStore {
    public static final EncryptedFileStore INSTANCE = new EncryptedFileStore();

    private EncryptedFileStore() {
    }

    /**
     * The file must start with the salt and IV written by an earlier encrypt, since decryption
     * reads them from the first bytes of what is read here.
     */
    public @NotNull byte[] decryptFile(@NotNull String password, @NotNull File file) {
        return FileCrypto.decryptBytes(readFile(file), password);
    }

    public @NotNull byte[] encryptData(@NotNull String password, @NotNull byte[] fileData)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return FileCrypto.encryptBytes(fileData, password);
    }

    public @NotNull byte[] readFile(@NotNull File file) {
        try {
            byte[] v = FilesKt.readBytes(file);
            // the array already holds the file content; the stream fills it again
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file))) {
                bufferedInputStream.read(v);
            }

            return v;
        } catch (Throwable e) {
            // The original exception, such as an IOException, is rethrown unchanged rather than
            // wrapped, even though readFile declares none.
            throw sneakyThrow(e);
        }
    }

    public void appendToFile(@NotNull byte[] fileData, @NotNull File file) throws IOException {
        // Passing true opens the file in append mode, so existing content is kept and the bytes go
        // after it.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, true))) {
            bos.write(fileData);
            bos.flush();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
