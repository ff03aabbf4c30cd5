package com.quatavel.hsznserialport;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The 32-byte digest that calCRC folds into a two-byte check.
 */
final class ByteHasher {
    static byte[] digest(byte[] data) {
        try {
            // Every Java platform must offer SHA-256, so this exception is rethrown unchecked
            // rather than declared.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
