/*
 * Computes a keyed checksum over a prefix followed by 8 or 16 bytes of data, choosing the checksum
 * type from the key's encryption type. An instance built by a public constructor only holds
 * inputs. withComputedChecksum() returns a new instance that also carries the result, and only
 * that instance answers getChecksum() or verify(); the original is left unchanged. firstEightBytes
 * and lastEightBytes split a value into its leading and trailing eight bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;

import org.ietf.jgss.GSSException;

class Checksum2 {
    private byte[] prefix = null;
    private byte[] data = null;
    private int counter = 0;
    private EncryptionKey key;
    private boolean useSubkey = false;
    private byte[] checksum = null;
    private Debug debug = new Debug();
    /**
     * Passed to Checksum as the key usage; it stays 0 when the three-argument constructor is used.
     */
    private int keyUsage;
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    // Reverses the XOR obfuscation applied to the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    Checksum2(byte[] data, byte[] prefix, EncryptionKey key) throws GSSException {
        // Only 8- or 16-byte data is accepted, and any other length gives BAD_STATUS. The prefix
        // is not checked here, so a null prefix fails later in computeChecksum and is reported as
        // FAILURE.
        if (data.length != 8 && data.length != 16) {
            I18NException.throwGSSException(GSSException.BAD_STATUS, 0, strings[3], new Integer[]{new Integer(8), new Integer(data.length)});
        }

        this.prefix = prefix;
        this.data = data;
        this.key = key;
    }

    Checksum2(byte[] data, byte[] prefix, EncryptionKey key, int keyUsage) throws GSSException {
        if (data.length != 8 && data.length != 16) {
            I18NException.throwGSSException(GSSException.BAD_STATUS, 0, strings[4], new Integer[]{new Integer(8), new Integer(data.length)});
        }

        this.prefix = prefix;
        this.data = data;
        this.key = key;
        this.keyUsage = keyUsage;
    }

    Checksum2(byte[] data, byte[] prefix, EncryptionKey key, boolean useSubkey, int keyUsage) throws GSSException {
        // Runs the length check through the three-argument constructor, then sets the two extra
        // fields.
        this(data, prefix, key);
        this.useSubkey = useSubkey;
        this.keyUsage = keyUsage;
    }

    /**
     * Used by withComputedChecksum() to build the result instance; the checksum passed in is
     * stored without any check.
     */
    private Checksum2(byte[] data, byte[] prefix, EncryptionKey key, byte[] checksum, boolean useSubkey, int keyUsage) throws GSSException {
        this(data, prefix, key);
        this.checksum = checksum;
        this.useSubkey = useSubkey;
        this.keyUsage = keyUsage;
    }

    /**
     * Encryption type 17 selects checksum type 15, and type 18 selects type 16, through
     * computeChecksum. Any other type gives BAD_QOP. The inputs are copied into a new instance
     * together with the result.
     */
    Checksum2 withComputedChecksum() throws GSSException {
        byte[] computed = null;

        try {
            switch(this.key.getEType()) {
                case 17:
                    computed = this.computeShortChecksum();
                    break;
                case 18:
                    computed = this.computeLongChecksum();
                    break;
                default:
                    I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[0], new Integer[]{new Integer(this.counter)});
            }

            this.debug.out(6, strings[1]);
            this.debug.out(6, computed);
            return new Checksum2(this.data, this.prefix, this.key, computed, this.useSubkey, this.keyUsage);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2], new String[]{e.toString()});
            return null;
        }
    }

    /**
     * Computes a new checksum on each call and keeps none of it on this instance.
     */
    byte[] computeChecksumBytes() throws GSSException {
        return this.withComputedChecksum().getChecksum();
    }

    /**
     * Needs an instance returned by withComputedChecksum(); MessageDigest.isEqual returns true
     * only for the same length and the same bytes.
     */
    boolean verify(byte[] expected) throws GSSException {
        if (this.checksum == null) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[10]);
        }

        return MessageDigest.isEqual(expected, this.checksum);
    }

    byte[] getChecksum() throws GSSException {
        if (this.checksum == null) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[8]);
        }

        return this.checksum;
    }

    /**
     * Exactly 8 bytes returns the same array rather than a copy. A longer array is copied to a new
     * array holding bytes 0 to 7. Fewer than 8 bytes gives BAD_MIC.
     */
    byte[] firstEightBytes(byte[] bytes) throws GSSException {
        if (bytes.length == 8) {
            return bytes;
        } else if (bytes.length > 8) {
            byte[] result = new byte[8];
            System.arraycopy(bytes, 0, result, 0, 8);
            return result;
        } else {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[9], new Integer[]{new Integer(bytes.length), new Integer(8)});
            return null;
        }
    }

    /**
     * Needs at least 16 bytes and returns a copy of bytes 8 to 15, ignoring anything after that;
     * an 8-byte input gives BAD_MIC.
     */
    byte[] lastEightBytes(byte[] bytes) throws GSSException {
        if (bytes.length >= 16) {
            byte[] result = new byte[8];
            System.arraycopy(bytes, 8, result, 0, 8);
            return result;
        } else {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[11], new Integer[]{new Integer(bytes.length), new Integer(8)});
            return null;
        }
    }

    private byte[] computeChecksum(int expectedLength, int checksumType) throws GSSException {
        try {
            // The prefix comes first: a 16-byte prefix with 8 bytes of data gives a 24-byte input,
            // with the data starting at offset 16.
            byte[] input = new byte[this.data.length + this.prefix.length];
            System.arraycopy(this.prefix, 0, input, 0, this.prefix.length);
            System.arraycopy(this.data, 0, input, this.prefix.length, this.data.length);
            byte[] checksumBytes = (new Checksum(checksumType, input, this.key, this.keyUsage)).getBytes();

            try {
                // A result whose length differs from expectedLength is a FAILURE, and other
                // exceptions from Checksum are wrapped as FAILURE.
                if (checksumBytes.length != expectedLength) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5], new Integer[]{new Integer(checksumBytes.length), new Integer(12)});
                }
                return checksumBytes;
            } catch (GSSException e) {
                throw e;
            }
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7], new String[]{strings[6], e.toString()});
            return null;
        }
    }

    /**
     * Both variants expect a 12-byte result and differ only in the checksum type passed on.
     */
    private byte[] computeShortChecksum() throws GSSException {
        return this.computeChecksum(12, 15);
    }

    private byte[] computeLongChecksum() throws GSSException {
        return this.computeChecksum(12, 16);
    }
}
