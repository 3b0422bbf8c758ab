/*
 * Holds a key's bytes, type and optional version, all fixed at construction.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos key: its encryption type, its bytes and, where known, its
 * key version number.
 */
public class EncryptionKey {

    private final byte[] keyValue;

    private final int keyType;

    private final Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        // Cloning means that later changes to the caller's array leave the key alone; a null array
        // throws NullPointerException.
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        // The internal array itself is returned, so writes to it change the key.
        return keyValue;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }
}
