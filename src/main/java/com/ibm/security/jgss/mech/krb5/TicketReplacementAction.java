/*
 * Stores a new Kerberos ticket in a Subject's private credentials and removes older tickets for
 * the same client and server. run() holds the credential set's lock for the whole scan and the
 * final add. Under that lock it removes and destroys each matching ticket whose end time is no
 * later than the new one, then adds the new ticket and returns null.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

class TicketReplacementAction implements PrivilegedAction<Subject> {
   final Subject subject;
   final KerberosTicket ticket;
   final TicketOwner owner;
   private static final String[] strings;

   static {
      String[] encoded = {"", ""};
      String[] decoded = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
         decoded[i] = decode(encoded[i]);
      }
      strings = decoded;
   }

   // Reverses the XOR obfuscation applied to the string table.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      int i = 0;
      while (i < chars.length) {
         int key;
         switch (i % 5) {
            case 0:
               key = 55;
               break;
            case 1:
               key = 123;
               break;
            case 2:
               key = 62;
               break;
            case 3:
               key = 102;
               break;
            default:
               key = 17;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
         i++;
      }
      return new String(chars).intern();
   }

   TicketReplacementAction(TicketOwner owner, Subject subject, KerberosTicket ticket) {
      this.owner = owner;
      this.subject = subject;
      this.ticket = ticket;
   }

   // Destroys older tickets for the same client and server, then stores the new ticket.
   @Override
   public Subject run() {
      Set credentials = this.subject.getPrivateCredentials();
      // Locking the set keeps other code that synchronizes on it from changing it between the
      // removals and the add.
      synchronized(credentials) {
         Iterator iterator = credentials.iterator();

         while(true) {
            Object credential;
            do {
               // The inner loop skips credentials that are not KerberosTickets; when the iterator
               // is exhausted the new ticket is added, even if nothing was removed.
               if (!iterator.hasNext()) {
                  this.subject.getPrivateCredentials().add(this.ticket);
                  return null;
               }

               credential = iterator.next();
            } while(!(credential instanceof KerberosTicket));

            KerberosTicket existing = (KerberosTicket)credential;
            // An existing ticket ending at 1000 ms is replaced by a new one ending at 2000 ms,
            // while one ending at 3000 ms is kept. A read-only Subject keeps every existing
            // ticket.
            if (existing.getClient().equals(this.ticket.getClient()) && existing.getServer().equals(this.ticket.getServer()) && existing.getEndTime().getTime() <= this.ticket.getEndTime().getTime() && !this.subject.isReadOnly()) {
               // Removed through the iterator, so the ongoing iteration over the set stays valid.
               iterator.remove();

               try {
                  existing.destroy();
               } catch (DestroyFailedException e) {
                  TicketOwner.getDebug().out(5, strings[0] + e);
               }

               TicketOwner.getDebug().out(5, strings[1]);
            }
         }
      }
   }
}
