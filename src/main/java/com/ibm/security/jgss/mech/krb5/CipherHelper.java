/*
 * Converts a context sequence number to and from its eight token bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import java.nio.ByteBuffer;

/**
 * The 64-bit sequence number of the RFC 4121 tokens: big-endian, with the
 * 32-bit sequence number of the context in its low four bytes.
 */
class CipherHelper {

    byte[] encodeSequenceNumber(int sequenceNumber) {
        // The mask keeps the high four bytes zero: -1 becomes 00 00 00 00 FF FF FF FF.
        return ByteBuffer.allocate(8).putLong(sequenceNumber & 0xFFFFFFFFL).array();
    }

    int decodeSequenceNumber(byte[] bytes) {
        // The cast keeps the low four bytes, so decode undoes encode; fewer than 8 bytes makes
        // getLong throw.
        return (int) ByteBuffer.wrap(bytes).getLong();
    }
}
