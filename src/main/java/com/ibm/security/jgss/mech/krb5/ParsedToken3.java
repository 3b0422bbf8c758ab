/*
 * Keeps a received wrap token's header and body and reads the header fields out at fixed offsets.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * The parts of a received RFC 4121 wrap token: its 16-byte header and its
 * body, the encrypted data or the data followed by its checksum.
 */
class ParsedToken3 {

    private final byte[] header;

    private final byte[] body;

    ParsedToken3(byte[] header, byte[] body) {
        this.header = header;
        this.body = body;
    }

    /** The token fields after the token ID: flags, filler, EC, RRC and sequence number. */
    byte[] getTokenBytes() {
        // Bytes 2 to 15, as a fresh 14-byte copy on each call.
        return Arrays.copyOfRange(header, 2, 16);
    }

    byte[] getBody() {
        return body;
    }

    /** Whether the Sealed flag is set. */
    boolean isConfidential() {
        return (header[2] & GssToken.FLAG_SIGN[0]) != 0;
    }

    /** The header as the checksum covers it, with EC and RRC zero. */
    byte[] getHeaderBytes() {
        // The clone leaves the stored header with the EC and RRC values as received, in bytes 4 to
        // 7.
        byte[] bytes = header.clone();
        Arrays.fill(bytes, 4, 8, (byte) 0);
        return bytes;
    }

    byte[] getSequenceBytes() {
        return Arrays.copyOfRange(header, 8, 16);
    }

    /** The EC field: the length of the checksum of a token without confidentiality. */
    int getChecksumLength() {
        // The value is big-endian and unsigned: bytes 0x00 0x0C give 12.
        return ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
    }
}
