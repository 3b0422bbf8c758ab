/*
 * Wraps the 32-bit flag word stored in a credentials cache and tests it against the requested
 * login options.
 */
package com.ibm.security.krb5.internal;

/**
 * The flags of a ticket, RFC 4120 section 5.3, as the 32-bit value that a
 * credentials cache stores: flag 0 is the most significant bit.
 */
public class TicketFlags {

    private final int flags;

    public TicketFlags(int flags) {
        this.flags = flags;
    }

    public int toInt() {
        return flags;
    }

    /** Whether the ticket has every flag that the options ask for. */
    public boolean match(LoginOptions options) {
        // Options 0x40800000 against flags 0x40000000 leave 0x00800000, so they do not match.
        return (options.bits & ~flags) == 0;
    }
}
