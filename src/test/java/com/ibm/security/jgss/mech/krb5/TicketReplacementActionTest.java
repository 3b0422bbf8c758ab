package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.junit.jupiter.api.Test;

class TicketReplacementActionTest {

    static final KerberosPrincipal CLIENT = new KerberosPrincipal("user@EXAMPLE.COM");

    static KerberosTicket ticket(String server, long end) {
        // Only the server and the end time vary; the other fields are fixed and never checked.
        return new KerberosTicket(new byte[] { 1 }, CLIENT, new KerberosPrincipal(server), new byte[16], 17,
                null, new Date(0), new Date(0), new Date(end), null, null);
    }

    @Test
    @SuppressWarnings("removal")
    void replacesOlderTicketsForTheSameServer() {
        KerberosTicket older = ticket("HTTP/www@EXAMPLE.COM", 1000);
        KerberosTicket otherServer = ticket("ldap/dir@EXAMPLE.COM", 1000);
        KerberosTicket later = ticket("HTTP/www@EXAMPLE.COM", 9000);
        KerberosTicket fresh = ticket("HTTP/www@EXAMPLE.COM", 5000);
        Subject subject = new Subject();
        subject.getPrivateCredentials().add(older);
        subject.getPrivateCredentials().add(otherServer);
        subject.getPrivateCredentials().add(later);

        // The cast picks the PrivilegedAction overload of doPrivileged.
        AccessController.doPrivileged((PrivilegedAction<Subject>) new TicketReplacementAction(null, subject, fresh));

        Set<Object> creds = subject.getPrivateCredentials();
        assertEquals(Set.of(otherServer, later, fresh), creds);
        assertTrue(older.isDestroyed());
        // later ends at 9000, after fresh at 5000, so it is kept; older ends at 1000, so it is
        // removed.
        assertFalse(later.isDestroyed());
    }
}
