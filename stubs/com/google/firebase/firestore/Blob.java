// In-memory stand-in for the Cloud Firestore SDK, which isn't served here.
package com.google.firebase.firestore;

import java.util.Arrays;

/**
 * Immutable bytes value, stored in documents as is.
 */
public class Blob {
    private final byte[] bytes;

    private Blob(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Blob fromBytes(byte[] bytes) {
        return new Blob(bytes.clone());
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Blob && Arrays.equals(bytes, ((Blob) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
