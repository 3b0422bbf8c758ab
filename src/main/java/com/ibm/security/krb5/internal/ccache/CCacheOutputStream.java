/*
 * Writes MIT credentials cache records as the mirror of CCacheInputStream, with the inherited
 * version field choosing the principal and key layouts. writeHeader comes first, then any mix of
 * writeCredential and writeConfigEntry. The private helpers encode principals, times and
 * length-prefixed bytes in the layout both streams share.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.Krb5DataOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a credentials cache in the MIT file format, in the version given
 * to the constructor (0x0503 by default), big-endian as CCacheInputStream
 * reads it. Each method flushes what it wrote.
 */
public class CCacheOutputStream extends Krb5DataOutputStream {

    public CCacheOutputStream(OutputStream os) {
        super(os);
    }

    public CCacheOutputStream(OutputStream os, int version) {
        super(os, version);
    }

    /** Writes the version, the 0x0504 header (with no tags) and the principal. */
    public void writeHeader(PrincipalName principal) throws IOException {
        writeShort(version);
        if (version == 0x0504) {
            // The 0x0504 header is written as length zero, meaning no tags, which readHeader reads
            // back as an empty CacheHeader.
            writeShort(0);
        }
        writePrincipal(principal);
        flush();
    }

    public void writeCredential(CredentialsEntry entry) throws IOException {
        writePrincipal(entry.client);
        writePrincipal(entry.service);
        writeShort(entry.key.getEType());
        // 0x0503 repeats the key type, matching the extra readShort in readEntry.
        if (version == 0x0503) {
            writeShort(entry.key.getEType());
        }
        writeBytes(entry.key.getBytes());
        writeTime(entry.authTime);
        writeTime(entry.startTime);
        writeTime(entry.endTime);
        writeTime(entry.renewTill);
        // is_skey is written as one byte, 1 for true and 0 for false.
        writeByte(entry.isEncInSKey ? 1 : 0);
        writeInt(entry.flags.toInt());
        writeInt(entry.addresses.length);
        for (int i = 0; i < entry.addresses.length; i++) {
            writeShort(entry.addresses[i].addrType);
            writeBytes(entry.addresses[i].address);
        }
        writeInt(entry.authData.length);
        for (int i = 0; i < entry.authData.length; i++) {
            writeShort(entry.authDataTypes[i]);
            writeBytes(entry.authData[i]);
        }
        // The ticket is written as the exact bytes Ticket kept, and a null secondTicket is written
        // as length zero.
        writeBytes(entry.ticket.asn1Encode());
        writeBytes(entry.secondTicket);
        flush();
    }

    /** Writes the entry as a record of the client for the configuration server. */
    public void writeConfigEntry(PrincipalName client, ConfigEntry entry) throws IOException {
        writePrincipal(client);
        // The third name component is written only when the entry has a principal, so the reader
        // gets back the same principal, or null.
        String[] names = entry.getPrincipal() == null
                ? new String[] {CCacheInputStream.CONF_NAME, entry.getName()}
                : new String[] {CCacheInputStream.CONF_NAME, entry.getName(), entry.getPrincipal()};
        writePrincipal(PrincipalName.KRB_NT_UNKNOWN, CCacheInputStream.CONF_REALM, names);
        // Key type 0, written twice for 0x0503, as the configuration record carries no key.
        writeShort(0);
        if (version == 0x0503) {
            writeShort(0);
        }
        // Zero key length, then 29 zero bytes: four 4-byte times, a 1-byte is_skey, and 4-byte
        // values for the flags, the address count and the authorization data count.
        writeInt(0);
        // times, is_skey, flags, addresses and authorization data, all empty
        write(new byte[4 * 4 + 1 + 4 + 4 + 4]);
        // The entry's data takes the ticket slot, and the final 0 is an empty second ticket.
        writeBytes(entry.getData());
        writeInt(0);
        flush();
    }

    private void writePrincipal(PrincipalName principal) throws IOException {
        writePrincipal(principal.getNameType(), principal.getRealmString(), principal.getNameStrings());
    }

    private void writePrincipal(int nameType, String realm, String[] names) throws IOException {
        if (version != 0x0501) {
            writeInt(nameType);
        }
        // 0x0501 counts the realm as a component, so two names are written as 3, which
        // readPrincipal takes back off.
        writeInt(version == 0x0501 ? names.length + 1 : names.length);
        writeString(realm);
        for (int i = 0; i < names.length; i++) {
            writeString(names[i]);
        }
    }

    private void writeTime(KerberosTime time) throws IOException {
        // Milliseconds are cut to whole seconds and cast to int, and a null time is written as 0.
        writeInt(time == null ? 0 : (int) (time.getTime() / 1000));
    }

    private void writeBytes(byte[] bytes) throws IOException {
        // A null array is written as length 0, the same as an empty one, so the reader cannot tell
        // them apart.
        if (bytes == null) {
            writeInt(0);
        } else {
            writeInt(bytes.length);
            write(bytes);
        }
    }
}
