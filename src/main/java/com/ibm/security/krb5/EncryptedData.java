/*
 * Encrypts at construction with the Kerby handler of the key's encryption type and keeps the
 * cipher text together with the key's type and version. Two static tests classify encryption type
 * numbers.
 */
package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * Data encrypted with a Kerberos key and a key usage, RFC 3961: the
 * encryption type, the key version number and the cipher text.
 */
public class EncryptedData {

    private final int eType;

    private final Integer kvno;

    private final byte[] cipher;

    public EncryptedData(EncryptionKey key, byte[] plainText, int usage) throws KrbException {
        // Delegates with a null ivec, so the handler's default cipher state is used.
        this(key, plainText, null, usage);
    }

    /**
     * @param ivec the initial cipher state, or null for the default one
     */
    public EncryptedData(EncryptionKey key, byte[] plainText, byte[] ivec, int usage) throws KrbException {
        try {
            // Only the overload that takes ivec is given one; a Kerby failure is rewrapped with
            // return code 0, and no field is assigned.
            this.cipher = ivec == null
                    ? EncryptionHandler.getEncHandler(key.getEType()).encrypt(plainText, key.getBytes(), usage)
                    : EncryptionHandler.getEncHandler(key.getEType()).encrypt(plainText, key.getBytes(), ivec, usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        }
        this.eType = key.getEType();
        // The version may be null when the key has none.
        this.kvno = key.getKeyVersionNumber();
    }

    public byte[] getBytes() {
        return cipher;
    }

    public int getEType() {
        return eType;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    /** Whether the encryption type is one of the single DES types, RFC 3961 section 6.2. */
    public static boolean isDesEncType(int eType) {
        // TokenCipher uses this test to pick checksum type 8 for such keys.
        return eType == 1 || eType == 2 || eType == 3;
    }

    /** Whether the encryption type is RC4-HMAC, RFC 4757 (23, and 24 for its export form). */
    public static boolean isRc4HMacEncType(int eType) {
        return eType == 23 || eType == 24;
    }
}
