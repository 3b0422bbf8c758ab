/*
 * Stand-in for the AES key specification of the platform's crypto provider
 * (outside code that is not available here), written from its one caller:
 * it holds the raw bytes of an AES key for a SecretKeyFactory.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) throws InvalidKeyException {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new InvalidKeyException("AES key must be 16, 24 or 32 bytes");
        }
        this.key = key.clone();
    }
}
