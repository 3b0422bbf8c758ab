package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class Krb5DataInputStream
    extends BufferedInputStream {

    private boolean bigEndian = true;  // default

    /** Charset used for String type */
    private static Charset charset;

    /** The last short read by readStoredShort().
     */
    protected int lastShort = 1283;

    public Krb5DataInputStream(InputStream is) {
        super(is);
    }

    public int readUnsigned(int length) throws IOException {
        byte[] input = new byte[length];
        readFully(input, 0, length);
        int retval = 0;

        for (int i = 0; i < length; ++i) {
            if (bigEndian) {
                retval |= (input[i] & 0xff) << (((length - i) - 1) * 8);
            } else {
                retval |= (input[i] & 0xff) << (i * 8);
            }
        }
        return retval;
    }

    /**
     * Reads exactly len bytes, or throws an EOFException if the stream ends first.
     */
    protected void readFully(byte[] b, int off, int len) throws IOException {
        new DataInputStream(this).readFully(b, off, len);
    }

    public int readShort() throws IOException {
        return readInt16();
    }

    public int readInt() throws IOException {
        return readInt32();
    }

    /**
     * Reads a short and keeps it as the last short read.
     */
    public int readStoredShort() throws IOException {
        lastShort = readInt16();
        return lastShort;
    }

    protected int readInt32() throws IOException {
        int length = 4;
        byte[] input = new byte[length];
        readFully(input, 0, length);
        int retval = 0;

        retval |= (input[3] & 0xff) |
            (input[2] & 0xff) << 8 |
            (input[1] & 0xff) << 16 |
            (input[0] & 0xff) << 24;

        return retval;
    }

    protected int readInt16() throws IOException {
        int length = 2;
        byte[] input = new byte[length];
        readFully(input, 0, length);
        int retval = 0;

        retval |= (input[1] & 0xff) |
            (input[0] & 0xff) << 8;
        return retval;
    }

    /**
     * Reads a string from the stream.
     * The string is prefixed with a 4-byte(32 bit) length encoded in big-endian.
     * @return the String object, or null if the length encoded is zero.
     * @exception IOException if an I/O error occurs or invalid data.
     */
    protected String readString() throws IOException {
        byte[] bytes = readLengthPrefixedBytes();
        if (bytes != null) {
            String tmps = new String(bytes, charset);
            Krb5Debug d1 = null;
            if (Krb5Debug.on(9)) {
                d1 = new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[1]);
                d1.out(9, strings[2] + tmps);
            }

            return tmps;
        }
        return null;
    }

    /**
     * Reads a length-prefixed byte array from the stream.
     *
     * @return the array of bytes(without the length prefix), or null.
     * @exception IOException if an I/O error occurs or invalid data.
     */
    protected byte[] readLengthPrefixedBytes() throws IOException {

        // Read 4-byte length
        int length = readInt();

        if (length < 0) {
            throw new IOException(strings[8] + length);
        }
        if (length > available()) {
            throw new IOException(strings[10] + length);
        }

        if (length > 0) {
            byte[] bytes = new byte[length];

            // We really have to read the entire requested number of bytes
            int readLen = read(bytes, 0, length);

            if (readLen != length) {
                throw new IOException(strings[5] + length +
                                      strings[6] + readLen + strings[9]);
            }
            Krb5Debug d2 = null;
            if (Krb5Debug.on(9)) {
                d2 = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[7]);
                d2.out(9,
                       strings[3] + new HexDumpEncoder().encodeBuffer(bytes));
            }

            return bytes;
        } else {
            return null;
        }
    }

    static {
        try {
        if (System.getProperty(xorToString(xorChars(""))).equals(xorToString(xorChars("")))) {
            String property = System.getProperty(xorToString(xorChars("")));
            if (property != null && property.equalsIgnoreCase("")) {
                charset = Charset.forName(xorToString(xorChars("")));
            } else if (PlatformCheck.check()) {
                charset = Charset.forName(xorToString(xorChars("")));
            } else {
                charset = Charset.forName(xorToString(xorChars("")));
            }
        } else if (PlatformCheck.check()) {
            charset = Charset.forName(xorToString(xorChars("")));
        } else {
            charset = Charset.forName(xorToString(xorChars("")));
        }
        } catch (IllegalArgumentException blankName) {
            // a blank property or charset name: the platform's own charset
            charset = Charset.defaultCharset();
        }
    }

    private static final String[] strings;
    static {
        String[] array = new String[11];
        array[0] = xorToString(xorChars(""));
        array[1] = xorToString(xorChars(""));
        array[2] = xorToString(xorChars(""));
        array[3] = xorToString(xorChars(""));
        array[4] = xorToString(xorChars(""));
        array[5] = xorToString(xorChars(""));
        array[6] = xorToString(xorChars(""));
        array[7] = xorToString(xorChars(""));
        array[8] = xorToString(xorChars(""));
        array[9] = xorToString(xorChars(""));
        array[10] = xorToString(xorChars(""));
        strings = array;
    }

    // Single characters get an extra XOR before xorToString.
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 56;
        }
        return chars;
    }

    // Decodes the obfuscated string constants.
    private static String xorToString(char[] chars) {
        for (int i = 0, tmp; i < chars.length; i++) {
            tmp = i % 5;
            chars[i] ^= ((tmp == 0) ? 8 : ((tmp == 1) ? 6 : ((tmp == 2) ? 108 : ((tmp == 3) ? 2 : 56))));
        }
        return new String(chars).intern();
    }
}
