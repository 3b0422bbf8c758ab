/*
 * Provides static RC4-HMAC helpers: the key usage as the little-endian bytes RFC 4757 mixes in, an
 * HMAC keyed anew on each call, and one-shot RC4 over a slice of data.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RC4-HMAC building blocks of RFC 4757: key usages as bytes, HMAC and
 * RC4.
 */
public final class CryptoUtil {

    /** The constant the signing key is derived with, RFC 4757 section 7.3. */
    public static final byte[] SIGNATURE_KEY_CONSTANT = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    private CryptoUtil() {
    }

    /** The key usage as 4 bytes, little-endian. */
    public static byte[] tokenPrefix(int usage) {
        // Least significant byte first, so usage 13 gives 0D 00 00 00.
        return new byte[] { (byte) usage, (byte) (usage >>> 8), (byte) (usage >>> 16), (byte) (usage >>> 24) };
    }

    public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws GeneralSecurityException {
        // The given Mac is re-initialised with the key on each call, so it carries per-call state
        // and one Mac must not serve two callers at the same time.
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }

    /** RC4 of len bytes of the data from off. */
    public static byte[] crypt(byte[] key, byte[] data, int off, int len, boolean encrypt)
            throws GeneralSecurityException {
        // A new RC4 cipher on each call starts its key stream afresh, so encrypting a slice and
        // then decrypting the result with the same key gives the slice back.
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return cipher.doFinal(data, off, len);
    }
}
