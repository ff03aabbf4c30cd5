/*
 * Wraps one shared StringFogImpl so callers turn a data array and a key array into a String
 * through a static method.
 */
package com.quatavel.hsznserialport;

import com.github.megatronking.stringfog.xor.StringFogImpl;

public final class StringFogHelper {
    private static final StringFogImpl decryptor = new StringFogImpl();

    public static String decrypt(byte[] data, byte[] key) {
        return decryptor.decrypt(data, key);
    }
}
