/*
 * Reads and writes the outer framing of an initial context token, keeping the mechanism OID and
 * the mechanism token apart. Both parsing constructors funnel into one private reader. It checks
 * the tag and the length, then splits the body into the DER OID and the remaining bytes.
 * asn1Encode rebuilds the same layout with the shortest DER length form.
 */
package com.ibm.security.jgss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of an initial context token, RFC 2743 section 3.1: the tag
 * 0x60, a DER length, the DER encoding of the mechanism OID and then the
 * mechanism's own token.
 */
public class TokenHeader {

    private static final int TOKEN_TAG = 0x60;

    private final Oid mechanism;

    private final byte[] mechToken;

    public TokenHeader(Oid mechanism, byte[] mechToken) {
        this.mechanism = mechanism;
        this.mechToken = mechToken;
    }

    /**
     * Parses a framed token held in an array.
     * @param strict whether bytes after the framed token are refused
     */
    public TokenHeader(byte[] token, boolean strict) throws GSSException {
        // Strict mode passes the array's whole length, so the framed size must match it exactly: a
        // 20-byte body with a one-byte length needs a 22-byte array.
        this(new ByteArrayInputStream(token), strict ? token.length : -1);
    }

    /**
     * Reads one framed token from a stream, up to the length it declares;
     * what follows it is left in the stream whatever {@code strict} says.
     */
    public TokenHeader(InputStream in, boolean strict) throws GSSException {
        // Passing -1 skips the total-length comparison, so any bytes after the framed token stay
        // unread in the stream.
        this(in, -1);
    }

    private TokenHeader(InputStream in, int expectedLength) throws GSSException {
        try {
            if (in.read() != TOKEN_TAG) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            int length = readLength(in);
            // The total size is tag plus length field plus body; for a body of 200 bytes that is 1
            // + 2 + 200 = 203.
            if (expectedLength >= 0 && length + 1 + lengthOfLength(length) != expectedLength) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            byte[] body = in.readNBytes(length);
            // readNBytes returns fewer bytes at the end of the stream, so a token cut short is
            // refused here.
            if (body.length != length) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            ByteArrayInputStream bodyIn = new ByteArrayInputStream(body);
            // Oid reads exactly one DER-encoded OID from the body; whatever is left is the
            // mechanism's own token, possibly empty.
            mechanism = new Oid(bodyIn);
            mechToken = bodyIn.readAllBytes();
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public byte[] getMechToken() {
        return mechToken;
    }

    public byte[] asn1Encode() throws GSSException {
        byte[] oid = mechanism.getDER();
        int length = oid.length + mechToken.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(TOKEN_TAG);
        if (length < 0x80) {
            out.write(length);
        } else {
            // count is the number of length bytes after the 0x80 marker: a length of 300 gives
            // 0x82 then 0x01 0x2C, since write keeps only the low 8 bits of each shift.
            int count = lengthOfLength(length) - 1;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(oid, 0, oid.length);
        out.write(mechToken, 0, mechToken.length);
        return out.toByteArray();
    }

    /** The number of bytes of the DER length field for a length. */
    private static int lengthOfLength(int length) {
        int count = 1;
        if (length >= 0x80) {
            // Each shift drops one byte, so 0x80 counts 2 and 0x10000 counts 4, the marker byte
            // included.
            for (int rest = length; rest != 0; rest >>>= 8) {
                count++;
            }
        }
        return count;
    }

    private static int readLength(InputStream in) throws IOException, GSSException {
        int first = in.read();
        if (first < 0x80) {
            if (first < 0) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            return first;
        }
        int count = first & 0x7F;
        // A zero count is the indefinite form, and a length of more than four bytes would not fit
        // an int; both are refused.
        if (count == 0 || count > 4) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            int b = in.read();
            if (b < 0) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            length = (length << 8) | b;
        }
        // Four length bytes with the top bit set overflow into a negative int and are refused.
        if (length < 0) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        return length;
    }
}
