/*
 * Keeps the four pieces of a received RC4-HMAC token as given and reads the seal type from its
 * header.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RC4-HMAC wrap token, as read by
 * Krb5Token2.parseToken.
 */
class ParsedToken2 {

    private final byte[] header;

    private final byte[] encryptedSequence;

    private final byte[] checksum;

    private final byte[] encryptedData;

    ParsedToken2(byte[] header, byte[] encryptedSequence, byte[] checksum, byte[] encryptedData) {
        this.header = header;
        this.encryptedSequence = encryptedSequence;
        this.checksum = checksum;
        this.encryptedData = encryptedData;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getEncryptedSequence() {
        return encryptedSequence;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getEncryptedData() {
        return encryptedData;
    }

    /** The seal type written after the mechanism type in the header. */
    int getSealType() {
        // Index 3 is the second type byte after the two-byte token ID, the place where
        // Krb5ContextInfo.getTypeBytes puts the seal type; the mask gives a value from 0 to 255.
        return header[3] & 0xFF;
    }
}
