/*
 * Checks ChannelBindings built over a JGSS ChannelBinding whose initiator is always the loopback
 * address: its byte encoding, its equality rules and the digest failure.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class ChannelBindingsTest {

    static ChannelBindings bindings(InetAddress acceptor, byte[] data) {
        return new ChannelBindings(new ChannelBinding(InetAddress.getLoopbackAddress(), acceptor, data));
    }

    @Test
    void encodesRfc1964LayoutAndComparesAddressesAndData() throws Exception {
        InetAddress v6 = InetAddress.getByName("::1");
        assertArrayEquals(new byte[] { 2, 0, 0, 0, 4, 0, 0, 0, 127, 0, 0, 1,
                24, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
                2, 0, 0, 0, 7, 8 }, bindings(v6, new byte[] { 7, 8 }).encode());
        // A null acceptor encodes as a zero type and a zero length, and null data as a zero
        // length, giving 24 bytes in all.
        assertArrayEquals(new byte[] { 2, 0, 0, 0, 4, 0, 0, 0, 127, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                bindings(null, null).encode());

        assertEquals(bindings(v6, new byte[] { 7 }), bindings(v6, new byte[] { 7 }));
        assertNotEquals(bindings(v6, new byte[] { 7 }), bindings(v6, new byte[] { 8 }));
        // Equality compares the acceptor address as well as the data.
        assertNotEquals(bindings(v6, new byte[] { 7 }), bindings(null, new byte[] { 7 }));

        assertTrue(ChannelBindings.matchesBinding(null, new byte[16]));
        ChannelBindings cb = bindings(null, null);
        cb.encode();
        // computeDigest throws with major FAILURE even after encode has run.
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, cb::computeDigest).getMajor());
    }
}
