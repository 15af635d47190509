/*
 * Returns a new AES-GCM FingerprintCipher on every call to create.
 */
package com.soldara.ifapmobile.j;

public final class CipherFactory {

    public static final com.soldara.ifapmobile.j.FingerprintCipher create() {
        return new AesGcmCipher();
    }
}
