/*
 * Encrypts and decrypts strings with AES-256 in GCM mode, using a key kept in the Android key
 * store that requires user authentication. Callers obtain a cipher for a key name with
 * createEncryptCipher or createDecryptCipher, have it authorized, then pass it to encrypt or
 * decrypt. encrypt returns the ciphertext together with the IV chosen at init, and that IV must be
 * handed to createDecryptCipher to read the data back. Both create methods share getOrCreateKey,
 * so the first call for a given name generates the key.
 */
package com.soldara.ifapmobile.j;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AesGcmCipher implements com.soldara.ifapmobile.j.FingerprintCipher {
    /**
     * Key length in bits, applied only when a key is generated; an existing key keeps the size it
     * was created with.
     */
    private final int keySize = 256;
    /**
     * These three strings build the transformation "AES/GCM/NoPadding" and must stay equal to the
     * block mode and padding the key was generated with.
     */
    private final java.lang.String blockMode = "GCM";
    private final java.lang.String padding = "NoPadding";
    private final java.lang.String algorithm = "AES";
    public static final com.soldara.ifapmobile.j.AesGcmCipher.Companion Companion = new Companion(null);

    // Loads the key from the Android key store, or creates one bound to biometric authentication.
    private final javax.crypto.SecretKey getOrCreateKey(java.lang.String keyName) throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The key store must be loaded before use; null means no load parameters.
        keyStore.load(null);
        Key key = keyStore.getKey(keyName, null);
        if (key != null) {
            return (SecretKey) key;
        }
        // One key serves both ciphers.
        KeyGenParameterSpec.Builder paramsBuilder = new KeyGenParameterSpec.Builder(keyName,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        paramsBuilder.setBlockModes(blockMode);
        paramsBuilder.setEncryptionPaddings(padding);
        paramsBuilder.setKeySize(keySize);
        // Each use of the key then needs the user to authenticate, so doFinal fails on a cipher
        // that has not been authorized.
        paramsBuilder.setUserAuthenticationRequired(true);
        // Enrolling a new biometric permanently invalidates the key, and a later cipher init then
        // throws, rethrown unchanged through sneakyThrow.
        paramsBuilder.setInvalidatedByBiometricEnrollment(true);
        KeyGenParameterSpec spec = paramsBuilder.build();
        Intrinsics.checkNotNullExpressionValue(spec, "paramsBuilder.build()");
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(spec);
        SecretKey secretKey = keyGenerator.generateKey();
        Intrinsics.checkNotNullExpressionValue(secretKey, "keyGenerator.generateKey()");
        return secretKey;
    }

    @Override
    public com.soldara.ifapmobile.j.EncryptedData encrypt(java.lang.String plaintext, javax.crypto.Cipher cipher) {
        try {
            Intrinsics.checkNotNullParameter(plaintext, "plaintext");
            Intrinsics.checkNotNullParameter(cipher, "cipher");
            Charset charset = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(charset, "forName(\"UTF-8\")");
            byte[] bytes = plaintext.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            // GCM appends the 16-byte tag, so 3 plaintext bytes such as "abc" yield 19 bytes of
            // ciphertext.
            byte[] ciphertext = cipher.doFinal(bytes);
            Intrinsics.checkNotNullExpressionValue(ciphertext, "ciphertext");
            // The IV is read after init has chosen it; without it the ciphertext cannot be
            // decrypted.
            byte[] iv = cipher.getIV();
            Intrinsics.checkNotNullExpressionValue(iv, "cipher.iv");
            return new EncryptedData(ciphertext, iv);
        } catch (Throwable thrown) {
            // Rethrows the original exception unwrapped; the throw keyword only satisfies the
            // compiler, since sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public javax.crypto.Cipher createDecryptCipher(java.lang.String keyName, byte[] initializationVector) {
        try {
            Intrinsics.checkNotNullParameter(keyName, "keyName");
            Intrinsics.checkNotNullParameter(initializationVector, "initializationVector");
            Cipher cipher = createCipher();
            // 128 is the tag length in bits. If no key exists under keyName, a new one is
            // generated here, and decrypt then returns null for older ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(keyName), new GCMParameterSpec(128, initializationVector));
            return cipher;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public javax.crypto.Cipher createEncryptCipher(java.lang.String keyName) {
        try {
            Intrinsics.checkNotNullParameter(keyName, "keyName");
            Cipher cipher = createCipher();
            // No IV is given, so the key store generates a fresh random one for each cipher.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(keyName));
            return cipher;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Returns null when the ciphertext cannot be decrypted.
    @Override
    public java.lang.String decrypt(byte[] ciphertext, javax.crypto.Cipher cipher) {
        Intrinsics.checkNotNullParameter(ciphertext, "ciphertext");
        Intrinsics.checkNotNullParameter(cipher, "cipher");
        String result = null;
        try {
            byte[] plaintext = cipher.doFinal(ciphertext);
            Intrinsics.checkNotNullExpressionValue(plaintext, "plaintext");
            Charset charset = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(charset, "forName(\"UTF-8\")");
            result = new String(plaintext, charset);
        } catch (BadPaddingException | IllegalBlockSizeException e) {}
        return result;
    }

    public final javax.crypto.Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // The cipher is not bound to a key until one of the create methods calls init.
        Cipher cipher = Cipher.getInstance(algorithm + "/" + blockMode + "/" + padding);
        Intrinsics.checkNotNullExpressionValue(cipher, "getInstance(transformation)");
        return cipher;
    }

    // Rethrows checked exceptions that the interface methods do not declare.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable is thrown as is, without wrapping.
        throw (T) thrown;
    }

    /**
     * Has no fields or methods beyond its constructors.
     */
    public static final class Companion {

        private Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
