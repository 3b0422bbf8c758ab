/*
 * Fills arrays of the requested length from one SecureRandom shared by all callers; a length of
 * zero gives an empty array.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounder bytes.
 */
public final class Confounder {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Confounder() {
    }

    public static byte[] generate(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
