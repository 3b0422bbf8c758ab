/*
 * Holds a checksum, which is either given as bytes or computed at construction through the Kerby
 * checksum handler.
 */
package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;

/**
 * A Kerberos checksum: its type and its bytes.
 */
public class Checksum {

    private final int type;

    private final byte[] bytes;

    /**
     * A checksum whose bytes are given, such as the GSS-API checksum of
     * RFC 4121 section 4.1.1.
     */
    public Checksum(byte[] bytes, int type) {
        // No computation and no copy: the array is kept as given.
        this.bytes = bytes;
        this.type = type;
    }

    /**
     * The keyed checksum of the data, RFC 3961, with the key usage given.
     */
    public Checksum(int type, byte[] data, EncryptionKey key, int usage) throws KrbException {
        try {
            // The handler is chosen by type; Kerby's own KrbException is rewrapped as this
            // package's one, with return code 0.
            this.bytes = CheckSumHandler.getCheckSumHandler(type)
                    .checksumWithKey(data, key.getBytes(), usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        }
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
