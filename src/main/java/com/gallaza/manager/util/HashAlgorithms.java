/*
 * Computes 32-bit FNV-1a hashes; CodecTest expects a request's auth code to be this hash of its
 * module, cmd and body bytes.
 */
package com.gallaza.manager.util;

public class HashAlgorithms {

    private static final int FNV_OFFSET_BASIS = (int) 2166136261L;
    private static final int FNV_PRIME = 16777619;

    /**
     * 32-bit FNV-1a over the bytes.
     */
    public static int fnvHash(byte[] data) {
        int hash = FNV_OFFSET_BASIS;
        for (byte b : data) {
            // The mask keeps negative bytes from sign-extending, and the int multiply wraps modulo
            // 2^32 as FNV requires.
            hash ^= (b & 0xff);
            hash *= FNV_PRIME;
        }
        return hash;
    }
}
