/*
 * Holds the already split pieces of a received MIC token for the checks made on it; each array is
 * kept and returned as given, not copied.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received MIC token, RFC 4121 section 4.2.6.1, as
 * {@link Krb5Token#parse(byte[])} reads them.
 */
class ParsedToken {

    private final byte[] micBytes;

    private final byte[] sequenceBytes;

    private final byte[] mic;

    private final byte[] flags;

    /**
     * @param eType the encryption type of the key, which sets the size of the MIC
     * @param micBytes the 16 bytes of header and sequence number that the MIC covers
     * @param sequenceBytes the 8-byte sequence number
     * @param mic the received MIC
     * @param flags the flags byte
     */
    ParsedToken(int eType, byte[] micBytes, byte[] sequenceBytes, byte[] mic, byte[] flags) {
        this.micBytes = micBytes;
        this.sequenceBytes = sequenceBytes;
        this.mic = mic;
        this.flags = flags;
    }

    /**
     * These are still the 8 raw bytes; CipherHelper.decodeSequenceNumber can turn such bytes into
     * the int.
     */
    byte[] getSequenceBytes() {
        return sequenceBytes;
    }

    /** The received MIC. */
    byte[] getMic() {
        return mic;
    }

    /** The header and sequence number bytes that the MIC is computed over. */
    byte[] getMicBytes() {
        return micBytes;
    }

    /** The flags byte, which the message token takes as its flags. */
    byte[] getFlags() {
        return flags;
    }
}
