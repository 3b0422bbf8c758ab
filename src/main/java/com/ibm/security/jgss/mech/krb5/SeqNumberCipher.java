/*
 * Builds and reads the 8-byte sequence-number field of a GSS token, choosing the treatment from
 * the key's encryption type. Etype 16 goes through Des3EType, etypes 17 and 18 keep the block
 * unencrypted, and any other etype uses a JCE Cipher keyed by GssToken.makeDesKey. In the
 * encrypted paths the caller's checksum supplies the 8-byte IV. The counter is written by
 * writeIntLittleEndianAt at offset 0, and in encryptSequenceNumber bytes 4–7 carry a role marker
 * that decryptSequenceNumber checks. Key, role and checksum come in as arguments, so one instance
 * can serve any context.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

class SeqNumberCipher {
    private Debug            debug      = new Debug();

    /**
     * Used only to turn byte arrays into hex text for debug output.
     */
    private HexDumpEncoder   hexEncoder = new HexDumpEncoder();

    /**
     * The checksum must hold at least 8 bytes, since its first 8 become the IV, and the result
     * must be exactly 8 bytes or FAILURE is raised.
     */
    byte[] encryptSequenceNumber(int seqNumber, boolean initiator, byte[] checksum,
            EncryptionKey key) throws GSSException {

        try {
            byte[] sndSeqNum = new byte[8];
            GssToken.writeIntLittleEndianAt(seqNumber, sndSeqNum, 0);

            // Marker 0x00 for the initiator and 0xFF for the acceptor in all four bytes 4–7; for
            // example seq 1 from the acceptor ends in FF FF FF FF.
            byte fill = (byte) (initiator ? ZERO : -1); // false -> acceptor
            for (int i = 4; i < 8; i++) {
                sndSeqNum[i] = fill;
            }
            debug.out(6,
                    stringTable[14] + seqNumber);
            debug.out(6, sndSeqNum);

            byte[] encSeqNum = null;
            if (key.getEType() == 16) {
                // 3DES CBC
                encSeqNum = des3Encrypt(sndSeqNum, key.getBytes(),
                        checksum, 1);
            } else if (key.getEType() == 17
                    || key.getEType() == 18) {
                // For etypes 17 and 18 the plain block itself, the same array, is returned.
                encSeqNum = sndSeqNum;
                // AES128 or AES256
            } else {
                // The JCE transformation name is taken from stringTable[12]; the IV is
                // checksum[0..7] and init also receives a new SecureRandom.
                Cipher cipher = Cipher
                        .getInstance(stringTable[12]);

                IvParameterSpec IV = new IvParameterSpec(checksum, 0,
                        8);
                cipher.init(Cipher.ENCRYPT_MODE, GssToken.makeDesKey(key
                        .getBytes()), IV, new SecureRandom());
                encSeqNum = cipher.doFinal(sndSeqNum);
            }

            if (encSeqNum.length != 8) {
                I18NException.throwGSSException(GSSException.FAILURE, ZERO, stringTable[11],
                        new Integer[] { new Integer(encSeqNum.length),
                                new Integer(8) });
            }
            debug.out(6,
                    stringTable[13] + hexEncoder.encode(encSeqNum));

            return encSeqNum;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, ZERO,
                    stringTable[15],
                    new String[] { e.toString() });
            return null;
        }
    }

    /**
     * The array starts zero-filled, so bytes 4–7 remain 0x00 after the counter is written at
     * offset 0; for etypes 17 and 18 the block is logged in hex before it is returned.
     */
    byte[] plainSequenceNumber(int seqNumber, boolean initiator,
            EncryptionKey key) throws GSSException {
        byte[] sndSeqNum = new byte[8];
        GssToken.writeIntLittleEndianAt(seqNumber, sndSeqNum, 0);

        if ((key.getEType() == 17)
                || (key.getEType() == 18)) {
            // Sequence number calculation for AES
            debug.out(6,
                    stringTable[0] + hexEncoder.encode(sndSeqNum));
        }

        return sndSeqNum;
    }

    /**
     * Works on a copy of seqNum so the caller's array is never handed to a cipher; for etypes 17
     * and 18 that copy is read directly.
     */
    int decryptSequenceNumber(byte[] seqNum,
            boolean initiator, byte[] checksum, EncryptionKey key)
            throws GSSException {

        try {
            byte[] encSeq = new byte[seqNum.length];
            System.arraycopy(seqNum, 0, encSeq, 0, seqNum.length);

            byte[] decSeq = null;
            if (key.getEType() == 16) {
                // 3DES CBC
                decSeq = des3Encrypt(encSeq, key.getBytes(), checksum,
                        2);
            } else if (key.getEType() == 17
                    || key.getEType() == 18) {
                // AES128 or AES256
                decSeq = encSeq;

            } else {
                Cipher cipher = Cipher
                        .getInstance(stringTable[3]);
                IvParameterSpec IV = new IvParameterSpec(checksum, 0,
                        8);
                cipher.init(Cipher.DECRYPT_MODE, GssToken.makeDesKey(key
                        .getBytes()), IV, new SecureRandom());
                decSeq = cipher.doFinal(encSeq);
            }

            if (decSeq.length != 8) {
                I18NException.throwGSSException(GSSException.FAILURE, ZERO, stringTable[1],
                        new Integer[] { new Integer(decSeq.length),
                                new Integer(8) });
            }

            debug.out(10, stringTable[2]
                    + hexEncoder.encode(decSeq));

            // Expects the other side's marker in all of bytes 4–7: an initiator reading acceptor
            // data needs FF FF FF FF, and an acceptor needs 00 00 00 00.
            byte verify = (byte) (initiator ? -1 : ZERO);
            for (int i = 4; i < 8; ++i) {
                if (decSeq[i] != verify) {
                    I18NException.throwGSSException(GSSException.BAD_MIC, ZERO, stringTable[4]);
                }
            }
            int i = GssToken.readIntLittleEndian(decSeq);

            debug.out(10, stringTable[6] + i);
            return i;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, ZERO, stringTable[5],
                    new String[] { e.toString() });
        }

        return -1;
    }

    /**
     * Reads the counter from an unencrypted field such as plainSequenceNumber builds; the input
     * must be exactly 8 bytes and is copied before use.
     */
    int readPlainSequenceNumber(byte[] seqNum,
            boolean initiator, EncryptionKey key) throws GSSException {

        try {
            byte[] copy = new byte[seqNum.length];
            System.arraycopy(seqNum, 0, copy, 0, seqNum.length);

            byte[] encSeq = null;
            if (key.getEType() == 17
                    || key.getEType() == 18) {
                // Sequence number calculation for AES
                encSeq = copy;
            }

            if (encSeq.length != 8) {
                I18NException.throwGSSException(GSSException.FAILURE, ZERO, stringTable[7],
                        new Integer[] { new Integer(encSeq.length),
                                new Integer(8) });
            }

            debug.out(10, stringTable[8]
                    + hexEncoder.encode(encSeq));

            int i = GssToken.readIntLittleEndian(encSeq);
            debug.out(10, stringTable[9] + i);
            return i;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, ZERO, stringTable[10],
                    new String[] { e.toString() });
        }

        return -1;
    }

    /**
     * IV must have at least 8 bytes; only its first 8 are copied and passed with mode to
     * Des3EType.des3encrypt.
     */
    private byte[] des3Encrypt(byte[] data, byte[] KEnc, byte[] IV,
            int mode) throws Exception {
        if (IV.length < 8) {
            I18NException.throwGSSException(GSSException.FAILURE, ZERO,
                    stringTable[16],
                    new Integer[] { new Integer(IV.length), new Integer(8) });
        }

        byte[] iv = new byte[8];
        System.arraycopy(IV, 0, iv, 0, 8);
        return Des3EType.des3encrypt(data, iv, KEnc, mode);
    }

    private static final String[]stringTable;

    private static final int     ZERO = 0;

    // messages are stored XOR-encoded and decoded once when the class loads
    static {
        // Decoded once at class load; indexes used throughout the class depend on this order.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] tmp = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            tmp[n] = decode(encoded[n]);
        }

        stringTable = tmp;
    }

    /**
     * Same position-based XOR as the table decoder, with its own masks: position 3 (3 % 5 = 3)
     * uses 102; results are interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 14;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 102;
                    break;
                default:
                    mask = 18;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
