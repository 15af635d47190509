/*
 * Contract: get a Cipher for a named key, then encrypt or decrypt with it; decrypting needs the IV
 * from encrypt's result.
 */
package com.soldara.ifapmobile.j;

import javax.crypto.Cipher;

public interface FingerprintCipher {
    public abstract Cipher createDecryptCipher(java.lang.String keyName, byte[] initializationVector);

    public abstract Cipher createEncryptCipher(java.lang.String keyName);

    public abstract com.soldara.ifapmobile.j.EncryptedData encrypt(java.lang.String plaintext, Cipher cipher);

    public abstract java.lang.String decrypt(byte[] ciphertext, Cipher cipher);
}
