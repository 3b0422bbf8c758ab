package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Krb5DataOutputStream
    extends BufferedOutputStream {

    /** Charset used for String type */
    private static Charset charset;

    /** Value given to the constructor.
     */
    protected int version = 1283;

    public Krb5DataOutputStream(OutputStream os) {
        super(os);
    }

    public Krb5DataOutputStream(OutputStream os, int version) {
        super(os);
        this.version = version;
    }

    public void writeInt(int value) throws IOException {
        writeInt32(value);
    }

    public void writeShort(int value) throws IOException {
        writeInt16(value);
    }

    public void writeByte(int value) throws IOException {
        int b = (value & 0xff);
        write(b);
    }

    protected void writeInt32(int value) throws IOException {
        byte[] array = new byte[4];

        array[0] = (byte)(((value >>> 24) & 0xff));
        array[1] = (byte)(((value >>> 16) & 0xff));
        array[2] = (byte)(((value >>> 8) & 0xff));
        array[3] = (byte)(((value) & 0xff));

        write(array, 0, 4);
    }

    protected void writeInt16(int value) throws IOException {
        byte[] array = new byte[2];

        array[0] = (byte)(((value & 0xff00) >>> 8) & 0xff);
        array[1] = (byte)(((value) & 0xff));

        write(array, 0, 2);
    }

    /**
     * Writes a string on the stream as a 4-byte(32-bit) length and then as
     * an array of bytes. Nothing is written for null.
     * @param value the String to write.
     * @exception IOException if an I/O error occurs.
     */
    protected void writeString(String value) throws IOException {
        if (value == null) return;

        byte[] bytes = value.getBytes(charset);
        writeInt(bytes.length);

        if (bytes.length > 0) {
            write(bytes);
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

    // Single characters get an extra XOR before xorToString.
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 123;
        }
        return chars;
    }

    // Decodes the obfuscated string constants.
    private static String xorToString(char[] chars) {
        for (int i = 0, tmp; i < chars.length; i++) {
            tmp = i % 5;
            chars[i] ^= ((tmp == 0) ? 26 : ((tmp == 1) ? 105 : ((tmp == 2) ? 85 : ((tmp == 3) ? 43 : 123))));
        }
        return new String(chars).intern();
    }
}
