/*
 * Collects the requested ticket flags as bits of one int, in the layout TicketFlags uses, and
 * TicketFlags.match reads them directly.
 */
package com.ibm.security.krb5.internal;

/**
 * The options of a login: the ticket flags that a ticket taken for it must
 * carry. An option has the bit number of its ticket flag (RFC 4120 section
 * 5.3, as {@link TicketFlags} holds them).
 */
public class LoginOptions {

    public static final int FORWARDABLE = 1;

    public static final int RENEWABLE = 8;

    int bits;

    public void set(int option, boolean value) {
        if (value) {
            // Bits are counted from the most significant one: FORWARDABLE (1) sets 0x40000000 and
            // RENEWABLE (8) sets 0x00800000.
            bits |= 0x80000000 >>> option;
        } else {
            bits &= ~(0x80000000 >>> option);
        }
    }
}
