/*
 * Adds two things to the message token: the fixed-offset split of a received RC4-HMAC token, and
 * the kind that such a token is written with. A token of this kind yields its payload once
 * unwrapped and refuses data otherwise.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the RC4-HMAC wrap tokens (RFC 4757): a message token whose
 * inner token is the header (8 bytes), the encrypted sequence number
 * (8 bytes), the checksum (8 bytes) and the data.
 */
abstract class Krb5Token2 extends MessageToken {

    protected Krb5Token2(int messageType, MessageProp messageProp, int seqNumber, boolean confidential,
            EncryptionKey key, Krb5ContextInfo contextInfo) throws GSSException {
        super(messageType, messageProp, seqNumber, confidential, key, contextInfo);
    }

    static ParsedToken2 parseToken(byte[] token) {
        // The offsets are fixed at 0, 8, 16 and 24; a token shorter than 24 bytes makes the last
        // copy throw IllegalArgumentException.
        return new ParsedToken2(Arrays.copyOfRange(token, 0, 8), Arrays.copyOfRange(token, 8, 16),
                Arrays.copyOfRange(token, 16, 24), Arrays.copyOfRange(token, 24, token.length));
    }

    /** The token kind of an RC4-HMAC token with the seal type given. */
    static Krb5ContextInfo newContextInfo(int sealType, EncryptionKey key) {
        // The mechanism type is fixed at 4, and the seal type is passed through.
        return new Krb5ContextInfo(4, sealType);
    }

    /**
     * Only an unwrapped token takes data; its checksum was verified when the
     * token was unwrapped.
     */
    @Override
    void processData(byte[] data, int offset, int len) throws GSSException {
        if (messageType != 3) {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    @Override
    byte[] finish() throws GSSException {
        // The result is whatever getPayload gives, with no further check here.
        return getPayload();
    }
}
