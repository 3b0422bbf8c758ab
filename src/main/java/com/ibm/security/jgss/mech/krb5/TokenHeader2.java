/*
 * Holds, without copying, the token ID and the header, encrypted sequence number and checksum
 * bytes of a received legacy token.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received legacy message token, as read by
 * MessageToken.parseHeader.
 */
class TokenHeader2 {

    private final int tokenId;

    private final byte[] header;

    private final byte[] encryptedSequenceNumber;

    private final byte[] checksum;

    TokenHeader2(int tokenId, byte[] header, byte[] encryptedSequenceNumber, byte[] checksum) {
        this.tokenId = tokenId;
        this.header = header;
        this.encryptedSequenceNumber = encryptedSequenceNumber;
        this.checksum = checksum;
    }

    /** The mechanism type of the token. */
    int getTokenId() {
        return tokenId;
    }

    /**
     * Still encrypted; nothing here decodes it.
     */
    byte[] getEncryptedSequenceNumber() {
        return encryptedSequenceNumber;
    }

    byte[] getChecksum() {
        return checksum;
    }

    /**
     * The 8 header bytes that the checksum covers with the message; the
     * unwrapped token keeps them with the sequence number it was given.
     */
    byte[] getHeader() {
        return header;
    }
}
