/*
 * Holds every field of one credentials cache record as public final fields, in the order
 * CCacheOutputStream.writeCredential writes them and CCacheInputStream.readEntry reads them.
 * toCredentials keeps the ticket, client, service and session key, and leaves the times, flags,
 * addresses and authorization data behind.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One credential of a credentials cache: a ticket with its client and
 * service, session key, times, flags, client addresses, authorization data
 * (each entry a type and its bytes) and second ticket.
 */
public class CredentialsEntry {
    public final PrincipalName client;
    public final PrincipalName service;
    public final EncryptionKey key;
    /**
     * Times are whole seconds on disk: readEntry gives them in milliseconds, the writer divides by
     * 1000 again, and a null time is written as 0.
     */
    public final KerberosTime authTime;
    public final KerberosTime startTime;
    public final KerberosTime endTime;
    public final KerberosTime renewTill;
    public final boolean isEncInSKey;
    public final TicketFlags flags;
    /**
     * The arrays are kept without copying. authDataTypes[i] is the type of authData[i], and the
     * writer takes the count from authData.length, so authDataTypes needs at least that length.
     */
    public final HostAddress[] addresses;
    public final int[] authDataTypes;
    public final byte[][] authData;
    public final Ticket ticket;
    /**
     * Raw bytes written back unchanged; null is written as an empty field.
     */
    public final byte[] secondTicket;

    public CredentialsEntry(PrincipalName client, PrincipalName service, EncryptionKey key,
                            KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
                            KerberosTime renewTill, boolean isEncInSKey, TicketFlags flags,
                            HostAddress[] addresses, int[] authDataTypes, byte[][] authData,
                            Ticket ticket, byte[] secondTicket) {
        this.client = client;
        this.service = service;
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isEncInSKey = isEncInSKey;
        this.flags = flags;
        this.addresses = addresses;
        this.authDataTypes = authDataTypes;
        this.authData = authData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }

    public PrincipalName getClientPrincipal() {
        return client;
    }

    public PrincipalName getServicePrincipal() {
        return service;
    }

    public Credentials toCredentials() {
        // The arguments go in the order the Credentials constructor takes: ticket, client,
        // service, key.
        return new Credentials(ticket, client, service, key);
    }
}
