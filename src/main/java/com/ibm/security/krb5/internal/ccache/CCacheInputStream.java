/*
 * Parses the MIT credentials cache layout on top of Krb5DataInputStream. readPrincipal and
 * readEntry branch on the inherited lastShort, compared with version numbers, so the version has
 * to be read through readVersion before them. After the version come readHeader for 0x0504 files,
 * readPrincipal for the default principal, and then readEntry once per record. Each record is read
 * field by field in file order and becomes a CredentialsEntry or a ConfigEntry.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.Krb5DataInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a credentials cache in the MIT file format, versions 0x0501 to
 * 0x0504: the version, the 0x0504 header, the principal and the entries.
 * All numbers are read big-endian, also for versions 0x0501 and 0x0502,
 * which MIT writes in the byte order of the host.
 */
public class CCacheInputStream extends Krb5DataInputStream {
    /**
     * The realm and the first name component that mark a configuration record; CCacheOutputStream
     * uses the same constants so that both sides agree.
     */
    static final String CONF_REALM = "X-CACHECONF:";
    static final String CONF_NAME = "krb5_ccache_conf_data";

    public CCacheInputStream(InputStream is) {
        super(is);
    }

    public int readVersion() throws IOException {
        return readStoredShort();
    }

    public CacheHeader readHeader() throws IOException {
        CacheHeader header = new CacheHeader();
        // The first short is the total byte length of the header; each tag costs 4 bytes for its
        // number and length plus its data. For example, length 12 with one tag of 8 data bytes
        // ends after one pass, and a repeated tag number keeps the last data.
        int length = readShort();
        while (length > 0) {
            int tag = readShort();
            byte[] data = new byte[readShort()];
            readFully(data, 0, data.length);
            header.tags.put(tag, data);
            length -= 4 + data.length;
        }
        return header;
    }

    public PrincipalName readPrincipal() throws IOException, KrbException {
        // Version 0x0501 stores no name type, so the principal is given KRB_NT_UNKNOWN.
        int nameType = PrincipalName.KRB_NT_UNKNOWN;
        if (lastShort != 0x0501) {
            nameType = readInt();
        }
        int count = readInt();
        // In 0x0501 the count includes the realm, so one is taken off: a stored 3 means the realm
        // plus two name components.
        if (lastShort == 0x0501) {
            count--;
        }
        String realmName = readString();
        // A null realm from readString becomes the empty realm, since Realm refuses null.
        Realm realm = new Realm(realmName == null ? "" : realmName);
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = readString();
        }
        return new PrincipalName(names, nameType, realm);
    }

    /**
     * Reads one record: a CredentialsEntry, a ConfigEntry, or null for a
     * record with no ticket or a configuration record of unknown form.
     */
    public Object readEntry() throws IOException, KrbException {
        PrincipalName client = readPrincipal();
        PrincipalName service = readPrincipal();
        int etype = readShort();
        // Version 0x0503 stores the key type twice, as CCacheOutputStream writes it, and the
        // second value is the one kept.
        if (lastShort == 0x0503) {
            etype = readShort();
        }
        byte[] keyBytes = readLengthPrefixedBytes();
        KerberosTime[] times = new KerberosTime[4];
        for (int i = 0; i < times.length; i++) {
            // Times are unsigned 32-bit seconds; the mask keeps values past 0x7fffffff positive,
            // so 0x80000000 gives 2147483648000 ms.
            times[i] = new KerberosTime((readInt() & 0xffffffffL) * 1000);
        }
        // Only the byte value 1 sets isEncInSKey; any other value reads as false.
        boolean isEncInSKey = read() == 1;
        TicketFlags flags = new TicketFlags(readInt());
        HostAddress[] addresses = new HostAddress[readInt()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = new HostAddress(readShort(), readLengthPrefixedBytes());
        }
        int[] authDataTypes = new int[readInt()];
        byte[][] authData = new byte[authDataTypes.length][];
        for (int i = 0; i < authData.length; i++) {
            authDataTypes[i] = readShort();
            authData[i] = readLengthPrefixedBytes();
        }
        byte[] ticket = readLengthPrefixedBytes();
        byte[] secondTicket = readLengthPrefixedBytes();
        // Configuration records are recognised by the service realm before the ticket is checked,
        // because their data sits in the ticket field; a third name component becomes the
        // principal, and fewer than two components or a different first one yield null.
        if (CONF_REALM.equals(service.getRealmString())) {
            String[] names = service.getNameStrings();
            if (names.length < 2 || !CONF_NAME.equals(names[0])) {
                return null;
            }
            return new ConfigEntry(names[1], names.length > 2 ? names[2] : null, ticket);
        }
        // A null ticket marks a record with no ticket, which yields null instead of an exception,
        // so callers have to skip null results.
        if (ticket == null) {
            return null;
        }
        // The key gets a null third argument, and the four times keep file order: auth, start,
        // end, renew-till.
        return new CredentialsEntry(client, service, new EncryptionKey(keyBytes, etype, null),
                times[0], times[1], times[2], times[3], isEncInSKey, flags, addresses,
                authDataTypes, authData, new Ticket(ticket), secondTicket);
    }
}
