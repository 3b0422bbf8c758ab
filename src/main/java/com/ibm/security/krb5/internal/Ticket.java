/*
 * Keeps a ticket's DER bytes and Kerby's decoded view of them side by side. The bytes are copied
 * on the way in and on the way out, so asn1Encode returns exactly what was given.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

/**
 * A Kerberos ticket, RFC 4120 section 5.3, kept in its DER encoding; the
 * ASN.1 is read by Apache Kerby.
 */
public class Ticket {

    private final byte[] encoding;

    private final org.apache.kerby.kerberos.kerb.type.ticket.Ticket ticket;

    public Ticket(byte[] encoding) throws Asn1Exception {
        this.encoding = encoding.clone();
        this.ticket = new org.apache.kerby.kerberos.kerb.type.ticket.Ticket();
        try {
            // Decoding at construction rejects malformed bytes at once, as Asn1Exception.
            ticket.decode(this.encoding);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    public byte[] asn1Encode() {
        return encoding.clone();
    }

    /** The ticket as Apache Kerby's type, for the messages that carry it. */
    public org.apache.kerby.kerberos.kerb.type.ticket.Ticket toKerby() {
        // Returns the same Kerby object on every call, without copying it.
        return ticket;
    }
}
