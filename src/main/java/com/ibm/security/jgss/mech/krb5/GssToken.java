/*
 * Base type for Kerberos GSS-API tokens, whose subclasses supply the encoded bytes and the wrapped
 * form of a token. Outgoing mechanism bytes are framed by encodeWithHeader with a TokenHeader
 * tagged with the Kerberos mechanism OID. Incoming tokens pass through parseMechToken or
 * parseMechTokenFromStream, which check that OID and return only the inner mechanism bytes. The
 * remaining static helpers convert ints to and from little- or big-endian bytes and build DES or
 * AES SecretKeys from raw key bytes. Error texts and algorithm names all come from the Messages
 * table, which is built when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This is the abstract class that provides methods to create
 * tokens according to GSS krb5 mechanism token protocol
 *
 */
abstract class GssToken {
    // 0xff repeated 2 times.
    static final byte[] FILL_BYTES = { (byte) 0xFF, (byte) 0xFF };

    static final byte FLAG_NONE = (byte) 0x00;
    static final byte FLAG_ALL = (byte) 0xFF;

    static final int TYPE_INIT = 0;
    static final int TYPE_ACCEPT = 2;
    static final int TYPE_MIC = 4;
    static final int TYPE_WRAP = 6;

    protected static byte[] FLAG_SEAL = { (byte) 0x01 };
    protected static byte[] FLAG_SIGN = { (byte) 0x02 };
    protected static byte[] FLAG_SEQ  = { (byte) 0x04 };

    static final int KEY_USAGE_INIT = 1;
    static final int KEY_USAGE_ACCEPT = 2;
    static final int KEY_USAGE_MIC = 3;

    static final int DES_BLOCK_SIZE = 8;

    static final int CONFOUNDER_SIZE = 8;
    static final int MIC_SIZE = 8;
    static final int AES_KEY_SIZE = 16;
    
    /**
     * Subclasses return the complete wire form of the token, normally framed through
     * encodeWithHeader.
     */
    abstract byte[] getEncodedToken() throws GSSException;

    abstract GssToken wrapToken() throws GSSException;

    static protected Debug debug = new Debug();

    /**
     * Stays null until a subclass assigns the session key that its token operations use.
     */
    protected EncryptionKey encryptionKey = null;

    protected static final int ERR_CODE_A = 15;
    protected static final int ERR_CODE_B = 0;
    protected static final int ERR_CODE_C = 13;
    protected static final int ERR_CODE_D = 0;
    protected static final int ERR_CODE_E = 0;
    protected static final int ERR_CODE_F = 22;
    protected static final int ERR_CODE_G = 23;
    protected static final int ERR_CODE_H = 24;
    protected static final int ERR_CODE_I = 25;

    byte[] encodeWithHeader(byte[] bytes) throws GSSException {
        // The result is the ASN.1 encoding of the mechanism OID followed by the given bytes, which
        // is the framing that parseMechToken reverses.
        return new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, bytes).asn1Encode();
    }

    /*
     * Parse the raw bytes and return the mechanism specific token.
     */
    static byte[] parseMechToken(byte[] bytes, int off, int len) throws GSSException {
        TokenHeader tok = null;
        try {
            // Copies only the window [off, off+len); an out-of-range window throws inside
            // arraycopy and is reported as FAILURE by the generic catch below.
            byte[] toParse = new byte[len];
            System.arraycopy(bytes, off, toParse, 0, len);
            tok = new TokenHeader(toParse, true);

            Oid oid = tok.getMechanism();
            try {
                // A well-formed header that names another mechanism is rejected as
                // DEFECTIVE_TOKEN, not FAILURE, so callers can tell a wrong token from a parse
                // error.
                if (!oid.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
                    String[] msgs = { oid.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() };
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Messages[11], msgs);
                }
            } catch (GSSException ge) {
                throw ge;
            }
            return tok.getMechToken();
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            String[] msgs = { e.toString() };
            I18NException.throwGSSException(GSSException.FAILURE, 0, Messages[10], msgs);
        }
        return null;
    }

    static byte[] parseMechTokenFromStream(InputStream in) throws GSSException {
        TokenHeader tok = null;
        try {
            // The header is read straight from the stream, so the stream is left positioned after
            // the bytes the header consumes.
            tok = new TokenHeader(in, true);

            Oid oid = tok.getMechanism();
            try {
                if (!oid.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
                    String[] msgs = { oid.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() };
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Messages[0], msgs);
                }
            } catch (GSSException ge) {
                throw ge;
            }
            return tok.getMechToken();
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            String[] msgs = { e.toString() };
            I18NException.throwGSSException(GSSException.FAILURE, 0, Messages[1], msgs);
        }
        return null;
    }

    /**
     * Emits the low sz bytes, least significant first; sz outside 0..4 is treated as 4, and 0
     * gives null. For example, 0x01020304 with sz 2 gives {0x04, 0x03}.
     */
    static byte[] intToBytesLen(int intToSend, int sz) {
        if ((sz > 4) || (sz < 0))
            sz = 4;
        if (sz == 0)
            return null;

        byte[] bytes = new byte[sz];
        for (int i = 0; i < sz; i++) {
            bytes[i] = (byte) (intToSend & 0xFF);
            intToSend >>>= 8;
        }
        return bytes;
    }

    static byte[] intToBytes(int intToSend) {
        return intToBytesLen(intToSend, 4);
    }

    /**
     * Writes 4 little-endian bytes into dest[pos..pos+3], so dest must have room for them past
     * pos.
     */
    static void writeIntLittleEndianAt(int intToSend, byte[] dest, int pos) {
        for (int i = 0; i < 4; i++) {
            dest[i + pos] = (byte) (intToSend & 0xFF);
            intToSend >>>= 8;
        }
    }

    /**
     * Walks from index 3 down to 0, shifting each byte in, so {0x04, 0x03, 0x02, 0x01} gives
     * 0x01020304.
     */
    static int readIntLittleEndian(byte[] bytes) {
        int id = 0;
        int i = 4;
        while (--i >= 0) {
            int tmp = bytes[i] & 0xFF;
            id = (id << 8) | tmp;
        }
        return id;
    }

    /**
     * A size above 4 reads 4 bytes, a negative size returns 0, and 0 returns 0 because the loop
     * never runs. For example, {0x34, 0x12} with sz 2 gives 0x1234.
     */
    static int readIntLittleEndianLen(byte[] bytes, int sz) {
        int reallen = sz;
        if (reallen > 4) {
            reallen = 4;
        } else {
            if (reallen < 0)
                return 0;
        }

        int id = 0;
        int i = reallen;
        while (--i >= 0) {
            int tmp = bytes[i] & 0xFF;
            id = (id << 8) | tmp;
        }
        return id;
    }

    /**
     * The factory algorithm comes from the Messages table. DESKeySpec takes the first 8 bytes of
     * rawKey, so a shorter array throws here, and that is reported as FAILURE.
     */
    static SecretKey makeDesKey(byte[] rawKey) throws GSSException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(Messages[8]);
            return factory.generateSecret(new DESKeySpec(rawKey));
        } catch (Exception e) {
            String[] msgs = { e.toString() };
            I18NException.throwGSSException(GSSException.FAILURE, 0, Messages[9], msgs);
        }
        return null;
    }

    /**
     * The factory algorithm name also comes from Messages, and any lookup or key-spec error
     * becomes a GSSException with major code FAILURE.
     */
    static SecretKey makeAesKey(byte[] rawKey) throws GSSException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(Messages[3]);
            return factory.generateSecret(new AESKeySpec(rawKey));
        } catch (Exception e) {
            String[] msgs = { e.toString() };
            I18NException.throwGSSException(GSSException.FAILURE, 0, Messages[2], msgs);
        }
        return null;
    }

    /**
     * Writes the most significant byte first into bytes[0..3] and leaves any further elements
     * untouched, so 0x01020304 gives {1, 2, 3, 4}.
     */
    static void writeIntBigEndian(int x, byte[] bytes) {
        if (bytes == null)
            I18NException.throwIllegalArgumentException(Messages[5]);

        if (bytes.length < 4)
            I18NException.throwIllegalArgumentException(Messages[4], new Integer[] { new Integer(4) });

        bytes[0] = (byte) ((x >>> 24) & 0xFF);
        bytes[1] = (byte) ((x >>> 16) & 0xFF);
        bytes[2] = (byte) ((x >>> 8) & 0xFF);
        bytes[3] = (byte) ((x >>> 0) & 0xFF);
    }

    /**
     * The four shifted bytes never overlap, so the sum equals a bitwise OR. A first byte of 0x80
     * or more gives a negative result; for example, {0xFF, 0, 0, 1} gives -16777215.
     */
    static int readIntBigEndian(byte[] bytes) {
        if (bytes == null)
            I18NException.throwIllegalArgumentException(Messages[7]);

        if (bytes.length < 4)
            I18NException.throwIllegalArgumentException(Messages[6], new Integer[] { new Integer(4) });

        int ch1 = bytes[0] & 0xFF;
        int ch2 = bytes[1] & 0xFF;
        int ch3 = bytes[2] & 0xFF;
        int ch4 = bytes[3] & 0xFF;
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    // Scrambled message keys and algorithm names, decoded at class load.
    private static final String[] Messages = {
        unscramble(""), unscramble(""), unscramble(""), unscramble(""),
        unscramble(""), unscramble(""), unscramble(""), unscramble(""),
        unscramble(""), unscramble(""), unscramble(""), unscramble("")
    };

    /**
     * XOR with a fixed pattern is its own inverse, so applying the same per-position mask a second
     * time restores the input.
     */
    private static String unscramble(String scrambled) {
        char[] ach = scrambled.toCharArray();
        for (int k = 0; k < ach.length; k++) {
            char ch = ach[k];

            // The mask repeats every five characters; for example, index 7 has 7 % 5 = 2 and is
            // XORed with 0x54.
            switch (k % 5) {
            case 0:
                ch ^= 0x07;
                break;
            case 1:
                ch ^= 0x03;
                break;
            case 2:
                ch ^= 0x54;
                break;
            case 3:
                ch ^= 0x69;
                break;
            default:
                ch ^= 0x10;
                break;
            }

            ach[k] = ch;
        }
        // Interning makes equal results share one String instance.
        return new String(ach).intern();
    }
}
