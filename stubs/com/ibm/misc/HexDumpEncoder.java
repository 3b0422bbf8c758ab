/*
 * Stand-in for the platform's hex dump encoder (outside code that is not
 * available here), written from its callers: it turns bytes into a readable
 * hex dump for debug output.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    /** Lines of 16 bytes: the offset, the bytes in hex, then the printable characters. */
    public String encodeBuffer(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (int line = 0; line < bytes.length; line += 16) {
            out.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < bytes.length) {
                    out.append(String.format("%02X ", bytes[i] & 0xFF));
                    char c = (char) (bytes[i] & 0xFF);
                    text.append(c >= 0x20 && c < 0x7F ? c : '.');
                } else {
                    out.append("   ");
                }
            }
            out.append(' ').append(text).append(System.lineSeparator());
        }
        return out.toString();
    }

    /** The bytes in hex on one line. */
    public String encode(byte[] bytes) {
        // This stub writes bare hex pairs, whereas the sun.misc-style encoder's encode writes the
        // same offset, hex and text dump as encodeBuffer.
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }
}
