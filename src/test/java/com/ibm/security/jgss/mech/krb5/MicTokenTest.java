/*
 * Checks the RFC 4121 MIC tokens that Krb5Token makes for etypes 17 and 18, from both sides. The
 * bytes are rebuilt by hand with Kerby's checksum, the token is verified by a peer, stream framing
 * is exercised, and other key types are shown to give an error.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class MicTokenTest {

    static final byte[] MSG = "a message to protect".getBytes();

    static EncryptionKey key(int eType) {
        // Etype 17 takes 16 key bytes and etype 18 takes 32; filling them with 7 gives both sides
        // the same key with no randomness.
        byte[] bytes = new byte[eType == 17 ? 16 : 32];
        Arrays.fill(bytes, (byte) 7);
        return new EncryptionKey(bytes, eType, 1);
    }

    static byte[] micToken(int eType, boolean initiator) throws GSSException {
        return Krb5Token.create(1, MSG, 0, MSG.length, new MessageProp(0, false), 42, initiator,
                key(eType), new byte[] { (byte) (initiator ? 0 : 1) }).getEncodedToken();
    }

    @Test
    void micTokenIsRfc4121AndVerifiedByPeer() throws Exception {
        for (int eType : new int[] { 17, 18 }) {
            for (boolean initiator : new boolean[] { true, false }) {
                byte[] token = micToken(eType, initiator);
                // A 16-byte header plus a 12-byte truncated checksum.
                assertEquals(28, token.length);
                // Token id 4 4, flags 1 when the acceptor sends, five 0xFF filler bytes, then the
                // sequence number 42 as 8 big-endian bytes.
                assertArrayEquals(new byte[] { 4, 4, (byte) (initiator ? 0 : 1), -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 42 },
                        Arrays.copyOf(token, 16));
                // The checksum covers the message followed by the token header.
                byte[] input = new byte[MSG.length + 16];
                System.arraycopy(MSG, 0, input, 0, MSG.length);
                System.arraycopy(token, 0, input, MSG.length, 16);
                // Checksum type 15 for etype 17 and 16 for etype 18; key usage 25 when the
                // initiator signs, 23 when the acceptor does.
                byte[] expected = CheckSumHandler.getCheckSumHandler(eType == 17 ? 15 : 16)
                        .checksumWithKey(input, key(eType).getBytes(), initiator ? 25 : 23);
                assertArrayEquals(expected, Arrays.copyOfRange(token, 16, 28));

                // The peer takes the opposite role and must pick the same key usage the sender
                // used.
                Krb5Token peer = (Krb5Token) Krb5Token.create(2, token, 0, token.length, new MessageProp(0, false), 0,
                        !initiator, key(eType), null).wrapToken();
                assertEquals(42, peer.getSequenceNumber());
                // update checks the message against the token; a one-bit change gives BAD_MIC.
                peer.update(MSG, 0, MSG.length);
                byte[] changed = MSG.clone();
                changed[3] ^= 1;
                GSSException e = assertThrows(GSSException.class, () -> peer.update(changed, 0, changed.length));
                assertEquals(GSSException.BAD_MIC, e.getMajor());
            }
        }
    }

    @Test
    void micTokenReadFromStream() throws Exception {
        for (int eType : new int[] { 17, 18 }) {
            byte[] token = micToken(eType, true);
            Krb5Token tok = Krb5Token.create(1, MSG, 0, MSG.length, new MessageProp(0, false), 0, true, key(eType), null);
            // Adds the GSS framing, which createStream reads and strips.
            byte[] framed = tok.encodeWithHeader(token);
            Krb5Token peer = (Krb5Token) Krb5Token.createStream(2, new ByteArrayInputStream(framed),
                    new MessageProp(0, false), 0, false, key(eType), null).wrapToken();
            assertEquals(42, peer.getSequenceNumber());
            peer.update(MSG, 0, MSG.length);

            // The same inner token framed under another mechanism OID is rejected with
            // DEFECTIVE_TOKEN.
            byte[] otherMech = new TokenHeader(new Oid("1.3.6.1.5.5.2"), token).asn1Encode();
            GSSException e = assertThrows(GSSException.class, () -> Krb5Token.createStream(2,
                    new ByteArrayInputStream(otherMech), new MessageProp(0, false), 0, false, key(eType), null).wrapToken());
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }

    @Test
    void otherKeyTypeIsBadQop() {
        // Etype 16 is neither of the accepted types, so both factories refuse the key with
        // BAD_QOP; createStream does so even though its stream holds no token.
        EncryptionKey des3 = new EncryptionKey(new byte[24], 16, 1);
        GSSException e = assertThrows(GSSException.class, () -> Krb5Token.create(1, MSG, 0, MSG.length,
                new MessageProp(0, false), 0, true, des3, null));
        assertEquals(GSSException.BAD_QOP, e.getMajor());
        e = assertThrows(GSSException.class, () -> Krb5Token.createStream(2, new ByteArrayInputStream(MSG),
                new MessageProp(0, false), 0, true, des3, null));
        assertEquals(GSSException.BAD_QOP, e.getMajor());
    }
}
