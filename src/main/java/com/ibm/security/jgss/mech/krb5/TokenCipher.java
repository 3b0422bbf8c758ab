/*
 * Computes the checksum of a legacy token from its header, message and key, and checks it on
 * receipt. encrypt returns the checksum, while decrypt stores it so that verify can compare it
 * with the received one. The header and data arrays are kept as given.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.ietf.jgss.GSSException;

/**
 * The checksum of a legacy message token: the keyed checksum of the key's
 * own checksum type (RFC 3961, key usage 23) over the token header and the
 * message, cut to the length the header's mechanism type calls for
 * (20 bytes for type 5, else 8).
 */
class TokenCipher {

    private static final int KEY_USAGE_SIGN = 23;

    private final byte[] header;

    private final byte[] data;

    private final EncryptionKey key;

    private byte[] computed;

    TokenCipher(byte[] header, byte[] data, EncryptionKey key, int seqNumber, boolean sign) {
        this.header = header;
        this.data = data;
        this.key = key;
    }

    /** Computes the checksum. */
    byte[] encrypt() throws GSSException {
        // The checksum covers the header first, then the message.
        byte[] signed = new byte[header.length + data.length];
        System.arraycopy(header, 0, signed, 0, header.length);
        System.arraycopy(data, 0, signed, header.length, data.length);
        try {
            // single DES: rsa-md5-des, as des-cbc-crc's own crc32 takes no key
            int type = EncryptedData.isDesEncType(key.getEType()) ? 8
                    : EncryptionHandler.getEncHandler(key.getEType()).checksumType().getValue();
            byte[] sum = new Checksum(type, signed, key, KEY_USAGE_SIGN).getBytes();
            // Bytes 2 and 3 of the header are the type bytes, and the first of them is the
            // mechanism type. Type 5 keeps 20 checksum bytes and any other type keeps 8; copyOf
            // pads with zeros if the checksum is shorter.
            int mechType = Krb5ContextInfo.parseMechType(Arrays.copyOfRange(header, 2, 4));
            return Arrays.copyOf(sum, mechType == 5 ? 20 : 8);
        } catch (Exception e) {
            GSSException ge = new GSSException(GSSException.FAILURE, 0, e.toString());
            ge.initCause(e);
            throw ge;
        }
    }

    /** Computes the checksum of a received token, for verify(). */
    TokenCipher decrypt() throws GSSException {
        // decrypt must run before verify; until then computed is null.
        computed = encrypt();
        return this;
    }

    /** Whether the checksum computed by decrypt() is the one given. */
    boolean verify(byte[] expected) {
        // isEqual compares every byte rather than stopping at the first difference, and arrays of
        // different lengths compare false.
        return MessageDigest.isEqual(computed, expected);
    }
}
