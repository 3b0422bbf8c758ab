/*
 * Groups a ticket with its client, server and session key, all fixed at construction; only the
 * proxy credentials can be set later.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;

/**
 * A ticket with what its holder needs to use it: the client and server
 * names and the session key; and, where the ticket came through a proxy,
 * the credentials that were forwarded to it.
 */
public class Credentials {

    private final Ticket ticket;

    private final PrincipalName client;

    private final PrincipalName server;

    private final EncryptionKey sessionKey;

    /**
     * Null until setProxy is called.
     */
    private Credentials proxy;

    /**
     * The objects are held as passed, not copied.
     */
    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    /** Sets the credentials forwarded to the proxy; returns these credentials. */
    public Credentials setProxy(Credentials proxy) {
        // Returning this allows new Credentials(...).setProxy(forwarded) in one expression;
        // passing null clears a proxy set before.
        this.proxy = proxy;
        return this;
    }
}
