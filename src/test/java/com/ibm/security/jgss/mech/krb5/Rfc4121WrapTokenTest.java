/*
 * Round-trips RFC 4121 wrap tokens through Krb5WrapToken2 and Krb5WrapToken3 with one shared
 * procedure. A Factory lambda picks the class, and roundTrip builds a token, checks its header and
 * body with Kerby, parses it as the peer and checks that tampering is caught. The debug test
 * reruns both with JGSS debug output captured, and checks that no dump of either key appears.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class Rfc4121WrapTokenTest {

    static final byte[] MSG = "the message that is wrapped".getBytes();

    /**
     * Lets roundTrip call either constructor through one signature, since both classes take the
     * same arguments.
     */
    interface Factory {
        Krb5TokenBase make(int type, byte[] data, MessageProp prop, int seq, boolean initiator, EncryptionKey key)
                throws GSSException;
    }

    static void roundTrip(Factory factory) throws Exception {
        for (int eType : new int[] { 17, 18 }) {
            EncryptionKey key = MicTokenTest.key(eType);
            for (boolean privacy : new boolean[] { true, false }) {
                byte[] token = factory.make(1, MSG, new MessageProp(0, privacy), 9, true, key).getEncodedToken();
                byte[] header = Arrays.copyOf(token, 16);
                // Token id 5 4, flags 2 when sealed, filler 0xFF, an extra count of 0 when sealed
                // or 12 (the checksum length) when not, a rotate count of 0, then the sequence
                // number 9 big-endian.
                assertArrayEquals(new byte[] { 5, 4, (byte) (privacy ? 2 : 0), -1, 0, (byte) (privacy ? 0 : 12), 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 9 }, header);
                byte[] body = Arrays.copyOfRange(token, 16, token.length);
                if (privacy) {
                    // Key usage 24 is the initiator's seal usage; the plaintext is the message
                    // followed by a copy of the header.
                    byte[] plain = EncryptionHandler.getEncHandler(eType).decrypt(body, key.getBytes(), 24);
                    header[5] = 0;
                    assertArrayEquals(MSG, Arrays.copyOf(plain, MSG.length));
                    assertArrayEquals(header, Arrays.copyOfRange(plain, MSG.length, plain.length));
                    assertTrue(new String(token).indexOf(new String(MSG)) < 0);
                } else {
                    assertArrayEquals(MSG, Arrays.copyOf(body, MSG.length));
                    // An unsealed body is the message in clear, then a 12-byte checksum.
                    assertEquals(MSG.length + 12, body.length);
                }

                // The peer is given privacy false, yet it must report the token's actual privacy.
                Krb5TokenBase peer = (Krb5TokenBase) factory.make(2, token, new MessageProp(0, false), 0, false, key)
                        .wrapToken();
                assertArrayEquals(MSG, peer.getPayload());
                assertEquals(privacy, peer.msgProp.getPrivacy());
                assertEquals(9, peer.sequenceNumber);

                token[15] ^= 1; // the sequence number in the header
                assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class,
                        () -> factory.make(2, token, new MessageProp(0, false), 0, false, key).wrapToken()).getMajor());
                token[15] ^= 1;
                // Byte 20 lies in the body; without privacy it is message text, so BAD_MIC is
                // certain, while for sealed tokens only the throw is checked.
                token[20] ^= 1;
                GSSException e = assertThrows(GSSException.class,
                        () -> factory.make(2, token, new MessageProp(0, false), 0, false, key).wrapToken());
                if (!privacy) {
                    assertEquals(GSSException.BAD_MIC, e.getMajor());
                }
            }
        }
    }

    @Test
    void krb5WrapToken2() throws Exception {
        roundTrip((type, data, prop, seq, initiator, key) ->
                new Krb5WrapToken2(type, data, 0, data.length, prop, seq, initiator, key, null));
    }

    @Test
    void krb5WrapToken3() throws Exception {
        roundTrip((type, data, prop, seq, initiator, key) ->
                new Krb5WrapToken3(type, data, 0, data.length, prop, seq, initiator, key, null));
    }

    @Test
    void debugOutputShowsNoKey() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Set before the runs, so both token classes see debug level 10 while building and
        // parsing.
        System.setProperty("com.ibm.security.jgss.debug", "10");
        System.setOut(new PrintStream(out, true));
        try {
            krb5WrapToken2();
            krb5WrapToken3();
        } finally {
            System.setOut(stdout);
            System.clearProperty("com.ibm.security.jgss.debug");
        }
        // Some output must appear, which proves that debug printing ran.
        assertTrue(out.size() > 0);
        for (int eType : new int[] { 17, 18 }) {
            // Only a dump formatted by HexDumpEncoder is detected; key bytes printed any other way
            // would pass.
            assertFalse(out.toString().contains(new HexDumpEncoder().encodeBuffer(MicTokenTest.key(eType).getBytes())));
        }
    }
}
