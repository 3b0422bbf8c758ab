/*
 * Encrypts and checks the 8-byte sequence-number field of a GSS token with a fixed session key.
 * The sender writes the counter with GssToken.writeIntBigEndian, marks bytes 4–7 with its role and
 * encrypts the block through SeqNumCrypt. The receiver decrypts, checks the marker the peer's role
 * would have written and reads the counter back. Each call builds a fresh KerberosCipher from the
 * stored key pair, so the only state shared between calls is the two keys and the role flag.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.SeqNumCrypt;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

class KerberosChecksum {
    /**
     * Raw key material, passed to KerberosCipher together with key on every call; the constructor
     * rejects null.
     */
    private byte[]            keyBytes;

    private EncryptionKey     key;

    private boolean           initiator;

    // if initiator = true, this checksum is called at the client side
    // else at the server side.
    private Debug             debug     = new Debug();

    /**
     * Rejects a null key or keyBytes before storing anything, so both methods can rely on non-null
     * keys; the array is kept by reference, not copied.
     */
    KerberosChecksum(boolean initiator, byte[] keyBytes, EncryptionKey key) {
        if (key == null) {
            I18NException.throwIllegalArgumentException(stringTable[10]);
        }
        if (keyBytes == null) {
            I18NException.throwIllegalArgumentException(stringTable[11]);
        }

        this.initiator = initiator;
        this.keyBytes = keyBytes;
        this.key = key;
    }

    byte[] encryptSequenceNumber(int seqNumber) throws GSSException {
        try {
            byte[] sndSeqNum = new byte[8];
            GssToken.writeIntBigEndian(seqNumber, sndSeqNum);
            // Role marker: 0x00 when this side is the initiator, 0xFF (byte -1) for the acceptor;
            // filling 4–7 overwrites anything the writer put past byte 3, so seq 5 from an
            // initiator becomes the counter bytes followed by 00 00 00 00.
            byte fill = (byte) (initiator ? ZERO : -1); // initiator false -> acceptor
            Arrays.fill(sndSeqNum, 4, sndSeqNum.length, fill);
            debug.out(6, stringTable[4] + seqNumber
                    + stringTable[0] + initiator);
            debug.out(6, sndSeqNum);

            byte[] crypted;

            KerberosCipher k = new KerberosCipher(
                    key, keyBytes, ZERO);
            crypted = SeqNumCrypt
                    .crypt(k.getKey(), sndSeqNum, true);

            byte[] encSeqNum;
            // The cipher may return more than 8 bytes; only the first 8 go on the wire, and a
            // shorter result is reported with the actual length and the expected 8.
            if (crypted.length > 8) {
                encSeqNum = new byte[8];
                System.arraycopy(crypted, 0, encSeqNum, 0, 8);
            } else if (crypted.length < 8) {
                I18NException.throwGSSException(GSSException.FAILURE, ZERO, stringTable[1], new Integer[] {
                        new Integer(crypted.length), new Integer(8) });
                encSeqNum = null;
            } else
                encSeqNum = crypted;

            debug.out(6, stringTable[3]);
            debug.out(6, encSeqNum);
            return encSeqNum;
        } catch (GSSException g) {
            throw g;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, ZERO, stringTable[2],
                    new String[] { e.toString() });
            return null;
        }
    }

    /**
     * Reverses encryptSequenceNumber with the same key pair (crypt flag false) and returns the
     * counter, or raises BAD_MIC when the role marker does not match.
     */
    int verifySequenceNumber(byte[] encryptedSeqNumber) throws GSSException {
        try {
            byte[] crypted;

            KerberosCipher k = new KerberosCipher(
                    key, keyBytes, ZERO);

            crypted = SeqNumCrypt
                    .crypt(k.getKey(), encryptedSeqNumber, false);

            byte[] seqBytes;
            if (crypted.length > 8) {
                seqBytes = new byte[8];
                System.arraycopy(crypted, 0, seqBytes, 0, 8);
            } else if (crypted.length < 8) {
                I18NException.throwGSSException(GSSException.FAILURE, ZERO, stringTable[9], new Integer[] {
                        new Integer(crypted.length), new Integer(8) });
                seqBytes = null;
            } else
                seqBytes = crypted;
            byte verify;
            debug.out(6, stringTable[5]);
            debug.out(6, seqBytes);
            // Test bytes 4 to 6 for the fill written by the peer's role
            verify = (byte) (initiator ? -1 : ZERO);
            for (int i = 4; i < 7; ++i) {
                if (seqBytes[i] != verify) {
                    I18NException.throwGSSException(GSSException.BAD_MIC, ZERO, stringTable[8]);
                }
            }
            // The counter is taken from the start of the decrypted block, matching where
            // encryptSequenceNumber wrote it.
            int i = GssToken.readIntBigEndian(seqBytes);

            debug.out(10, stringTable[6] + i);
            return i;
        } catch (GSSException g) {
            throw g;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, ZERO, stringTable[7],
                    new String[] { e.toString() });
        }

        return -1;
    }

    private static final String[]stringTable;

    private static final int     ZERO = 0;

    // messages are stored XOR-encoded and decoded once when the class loads
    static {
        // Each entry is decoded once at class load; code indexes stringTable by position, so the
        // order of entries must not change.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] tmp = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            tmp[n] = decode(encoded[n]);
        }

        stringTable = tmp;
    }

    /**
     * XORs each char with a mask picked by its position modulo 5, so position 7 (7 % 5 = 2) uses
     * 42; the result is interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 23;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 89;
                    break;
                default:
                    mask = 61;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
