/*
 * Pairs a ciphertext with the initialization vector needed to decrypt it, as returned by encrypt;
 * both arrays are required to be non-null.
 */
package com.soldara.ifapmobile.j;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class EncryptedData {
    private final byte[] ciphertext;
    private final byte[] initializationVector;

    /**
     * Returns the stored array itself, so changes made by the caller alter this object.
     */
    public final byte[] getCiphertext() {
        return ciphertext;
    }

    public final byte[] getInitializationVector() {
        return initializationVector;
    }

    public EncryptedData(byte[] ciphertext, byte[] initializationVector) {
        super();
        Intrinsics.checkNotNullParameter(ciphertext, "ciphertext");
        Intrinsics.checkNotNullParameter(initializationVector, "initializationVector");
        this.ciphertext = ciphertext;
        this.initializationVector = initializationVector;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EncryptedData)) {
            return false;
        }
        EncryptedData other = (EncryptedData) o;
        if (!Intrinsics.areEqual(ciphertext, other.ciphertext)) {
            return false;
        }
        if (!Intrinsics.areEqual(initializationVector, other.initializationVector)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the content hashes of both arrays, the first times 31 plus the second, so equal
        // bytes give equal hashes.
        return Arrays.hashCode(ciphertext) * 31 + Arrays.hashCode(initializationVector);
    }

    @Override
    public String toString() {
        // Prints every byte as a signed decimal, such as ciphertext=[12, -3, ...], so the output
        // grows with the data size.
        return "EncryptedData(ciphertext=" + Arrays.toString(ciphertext) + ", initializationVector="
                + Arrays.toString(initializationVector) + ")";
    }
}
