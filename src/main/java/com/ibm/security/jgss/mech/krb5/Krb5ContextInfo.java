/*
 * Holds the two type bytes of a legacy token and reads the mechanism type back from them.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The kind of a legacy message token: the mechanism type that selects the
 * token class (2, 4 or 5) and the seal type that goes with it. Both are
 * written as the two bytes after the token ID.
 */
class Krb5ContextInfo {

    private final int mechType;

    private final int sealType;

    Krb5ContextInfo(int mechType, int sealType) {
        this.mechType = mechType;
        this.sealType = sealType;
    }

    int getMechType() {
        return mechType;
    }

    byte[] getTypeBytes() {
        // Each value is cut to its low 8 bits.
        return new byte[] { (byte) mechType, (byte) sealType };
    }

    /** The mechanism type held in the two bytes written by getTypeBytes(). */
    static int parseMechType(byte[] typeBytes) {
        // Masking reads 0x80 as 128, not -128.
        return typeBytes[0] & 0xFF;
    }
}
