/*
 * Decrypts through Kerby's encryption handlers, choosing the encryption type from the key length,
 * and keeps the plain text for decryptedData to hand out; decrypt therefore has to be called
 * before decryptedData.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * Decrypts data encrypted with a key usage, RFC 3961. The encryption type
 * follows from the length of the key: 16 bytes for aes128-cts-hmac-sha1-96,
 * 24 for des3-cbc-sha1-kd and 32 for aes256-cts-hmac-sha1-96.
 */
public class Decryptor {

    private byte[] plainText;

    /**
     * @param ivec the initial cipher state, or null for the default one
     */
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage) throws KrbException {
        // Any length other than 16 or 24 selects 18, so a 32-byte key and a key of any other size
        // both go to aes256-cts-hmac-sha1-96.
        int eType = key.length == 16 ? 17 : key.length == 24 ? 16 : 18;
        try {
            // If decryption fails, plainText keeps the result of the previous call.
            plainText = ivec == null
                    ? EncryptionHandler.getEncHandler(eType).decrypt(cipher, key, usage)
                    : EncryptionHandler.getEncHandler(eType).decrypt(cipher, key, ivec, usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        }
    }

    /**
     * The plain text of the last decryption, copied into the buffer given
     * where it has the same length, else in a new array.
     */
    public byte[] decryptedData(byte[] buffer) {
        // The caller's buffer is filled only on an exact length match: a 20-byte result with a
        // 32-byte buffer returns a new 20-byte copy instead.
        if (buffer == null || buffer.length != plainText.length) {
            return plainText.clone();
        }
        System.arraycopy(plainText, 0, buffer, 0, plainText.length);
        return buffer;
    }
}
