/*
 * Derives one RC4-HMAC key at construction with two chained HMAC-MD5 steps and keeps it for the
 * getters.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * An RC4-HMAC key derived from a base key, a key usage and some data
 * (RFC 4757): HMAC-MD5(HMAC-MD5(key, usage), data).
 */
class KerberosCipher {

    private final EncryptionKey key;

    KerberosCipher(EncryptionKey baseKey, byte[] data, int usage) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        // One Mac instance serves both steps; this first step keys HMAC with the base key over the
        // bytes that tokenPrefix gives for the usage.
        byte[] usageKey = CryptoUtil.hmac(mac, baseKey.getBytes(), CryptoUtil.tokenPrefix(usage));
        // The derived key keeps the base key's encryption type and key version number.
        key = new EncryptionKey(CryptoUtil.hmac(mac, usageKey, data), baseKey.getEType(),
                baseKey.getKeyVersionNumber());
    }

    EncryptionKey getKey() {
        return key;
    }

    byte[] getKeyBytes() {
        return key.getBytes();
    }
}
