/*
 * Passes the key's raw bytes and the whole data array, from offset 0 to its length, to
 * CryptoUtil.crypt and returns that result unchanged; encrypt picks the direction.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;

import java.security.GeneralSecurityException;

/**
 * Encrypts and decrypts the sequence number of an RC4-HMAC token with RC4
 * (RFC 4757).
 */
public final class SeqNumCrypt {

    private SeqNumCrypt() {
    }

    public static byte[] crypt(EncryptionKey key, byte[] data, boolean encrypt) throws GeneralSecurityException {
        return CryptoUtil.crypt(key.getBytes(), data, 0, data.length, encrypt);
    }
}
