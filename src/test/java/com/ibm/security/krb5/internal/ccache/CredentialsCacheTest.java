/*
 * Writes MIT-format credential caches in versions 0x0503 and 0x0504 with Kerby's
 * CredCacheOutputStream, and reads them through each CredentialsCache entry point: a path, a
 * principal with a path, FileCredentialsCache.load, the stream-based FileCredentialsCache2 and
 * fromStream. check() compares every reading with Kerby's own parse of the same bytes, and
 * assertCreds compares saved output the same way. Each test gets a fresh temporary directory, and
 * the default-path test changes java.io.tmpdir and user.name, then restores them. Other tests
 * cover referral entries with an empty realm, replacement of credentials by end time, stream
 * errors, and closing on truncated input.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import org.apache.kerby.kerberos.kerb.ccache.CredCacheOutputStream;
import org.apache.kerby.kerberos.kerb.ccache.Credential;
import org.apache.kerby.kerberos.kerb.ccache.CredentialCache;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.ad.AuthorizationData;
import org.apache.kerby.kerberos.kerb.type.ad.AuthorizationDataEntry;
import org.apache.kerby.kerberos.kerb.type.ad.AuthorizationType;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.HostAddress;
import org.apache.kerby.kerberos.kerb.type.base.HostAddresses;
import org.apache.kerby.kerberos.kerb.type.base.NameType;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.apache.kerby.kerberos.kerb.type.ticket.TicketFlags;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsCacheTest {

    static final String R = "EXAMPLE.COM";
    static final String ALICE = "alice@" + R;
    static final String TGT = "krbtgt/" + R + "@" + R;
    /**
     * A fixed start time in milliseconds; END is ten hours later.
     */
    static final long T = 1700000000000L;
    static final long END = T + 36000000L;
    /**
     * One hour in milliseconds, used for renew-till and to make one HTTP/a ticket end earlier or
     * later.
     */
    static final long HOUR = 3600000L;

    /**
     * JUnit supplies a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** alice's cache written with Kerby's stream: a TGT, HTTP/a, HTTP/b (ending at aEnd) and a config entry. */
    static byte[] kerbyCache(int v, long aEnd) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CredCacheOutputStream out = new CredCacheOutputStream(bytes);
        out.writeShort(v);
        // Version 0x0504 adds a header block: its length 12, then one tag 1 whose value is 8
        // bytes, so 2 + 2 + 8 = 12.
        if (v == 0x0504) {
            out.writeShort(12);
            out.writeShort(1);
            out.writeShort(8);
            out.writeLong(5);
        }
        out.writePrincipal(kp(ALICE), v);
        // Flags 0x40800000 set the forwardable and renewable bits, so this TGT is the only entry
        // that RENEWABLE acquires in check().
        cred(out, v, TGT, 0x40800000, END, null, null);
        // 0x40000000 is forwardable only, so HTTP/a serves FORWARDABLE requests but not RENEWABLE
        // ones.
        cred(out, v, "HTTP/a@" + R, 0x40000000, aEnd, null, null);
        HostAddresses addrs = new HostAddresses();
        addrs.add(new HostAddress(InetAddress.getByName("10.0.0.1")));
        AuthorizationData ad = new AuthorizationData();
        ad.add(new AuthorizationDataEntry(AuthorizationType.AD_IF_RELEVANT, new byte[] {1, 2}));
        // HTTP/b has no flags but carries one address and one authorization entry, which check()
        // reads at e[2].
        cred(out, v, "HTTP/b@" + R, 0, END, addrs, ad);
        out.writePrincipal(kp(ALICE), v);
        // A configuration entry: its server name has three parts in the X-CACHECONF: realm, and
        // the data "2" goes in the first ticket field; the cache must list it under getEntries,
        // not getCredentials.
        org.apache.kerby.kerberos.kerb.type.base.PrincipalName conf = new org.apache.kerby.kerberos.kerb.type.base
                .PrincipalName(Arrays.asList("krb5_ccache_conf_data", "pa_type", TGT), NameType.NT_UNKNOWN);
        conf.setRealm("X-CACHECONF:");
        out.writePrincipal(conf, v);
        // The key, times, flags, addresses and authorization data are all written empty for the
        // configuration record.
        out.writeKey(new EncryptionKey(0, new byte[0]), v);
        out.writeTimes(new KerberosTime[4]);
        out.writeIsSkey(false);
        out.writeTicketFlags(new TicketFlags(0));
        out.writeAddresses(null);
        out.writeAuthzData(null);
        out.writeCountedString("2");
        out.writeTicket(null);
        out.close();
        return bytes.toByteArray();
    }

    static void cred(CredCacheOutputStream out, int v, String server, int flags, long end, HostAddresses addrs,
            AuthorizationData ad) throws Exception {
        out.writePrincipal(kp(ALICE), v);
        out.writePrincipal(kp(server), v);
        // The key bytes are the server name cut or zero-padded to 16, so each record's key
        // differs.
        out.writeKey(new EncryptionKey(EncryptionType.AES128_CTS_HMAC_SHA1_96, Arrays.copyOf(server.getBytes(), 16)), v);
        // The times are auth T, start T plus 1000 ms, the given end, and renew-till one hour after
        // the end.
        out.writeTimes(new KerberosTime[] {new KerberosTime(T), new KerberosTime(T + 1000), new KerberosTime(end),
                new KerberosTime(end + HOUR)});
        out.writeIsSkey(false);
        out.writeTicketFlags(new TicketFlags(flags));
        out.writeAddresses(addrs);
        out.writeAuthzData(ad);
        Ticket t = new Ticket();
        t.setRealm(R);
        t.setSname(kp(server));
        EncryptedData enc = new EncryptedData();
        enc.setEType(EncryptionType.AES128_CTS_HMAC_SHA1_96);
        // The ticket cipher is the end time as decimal text, so two HTTP/a tickets that differ
        // only in end time encode differently and can be told apart.
        enc.setCipher(Long.toString(end).getBytes());
        t.setEncryptedEncPart(enc);
        out.writeTicket(t);
        // The second ticket is written empty.
        out.writeTicket(null);
    }

    static org.apache.kerby.kerberos.kerb.type.base.PrincipalName kp(String name) {
        return new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(name);
    }

    static PrincipalName pn(String name) throws Exception {
        return new PrincipalName(name);
    }

    /**
     * Kerby's own parse serves as the reference for every comparison.
     */
    static List<Credential> kerby(byte[] cache) throws IOException {
        CredentialCache cc = new CredentialCache();
        cc.load(new ByteArrayInputStream(cache));
        return cc.getCredentials();
    }

    static LoginOptions opts(int option) {
        LoginOptions options = new LoginOptions();
        options.set(option, true);
        return options;
    }

    static CredentialsEntry httpA(long end) throws Exception {
        // Index 1 is HTTP/a, the entry after the TGT.
        return CredentialsCache.fromStream(null, new ByteArrayInputStream(kerbyCache(0x0503, end))).getCredentials()[1];
    }

    /** The cache queries (credentials, lookups and config entries) on a cache of kerbyCache(v, END), checked against Kerby's reading k. */
    static void check(CredentialsCache c, List<Credential> k) throws Exception {
        assertEquals(ALICE, c.getPrimaryPrincipal().toString());
        CredentialsEntry[] e = c.getCredentials();
        // Three credentials, because the configuration record is kept out of this list.
        assertEquals(3, e.length);
        // Kerby's list follows the same file order, so index i on both sides is the same record.
        for (int i = 0; i < 3; i++) {
            Credential ki = k.get(i);
            assertEquals(ki.getServerName().getName(), e[i].service.toString());
            assertEquals(ALICE, e[i].client.toString());
            assertEquals(Arrays.asList(ki.getAuthTime().getTime(), ki.getStartTime().getTime(),
                    ki.getEndTime().getTime(), ki.getRenewTill().getTime()), Arrays.asList(e[i].authTime.getTime(),
                    e[i].startTime.getTime(), e[i].endTime.getTime(), e[i].renewTill.getTime()));
            assertEquals(ki.getTicketFlags().getFlags(), e[i].flags.toInt());
            assertEquals(ki.getKey().getKeyType().getValue(), e[i].key.getEType());
            assertArrayEquals(ki.getKey().getKeyData(), e[i].key.getBytes());
            assertArrayEquals(ki.getTicket().encode(), e[i].ticket.asn1Encode());
        }
        assertArrayEquals(new byte[] {10, 0, 0, 1}, e[2].addresses[0].address);
        assertArrayEquals(new byte[] {1, 2}, e[2].authData[0]);
        // getCredentialFor must return the stored object itself, not a copy.
        assertSame(e[2], c.getCredentialFor(pn("HTTP/b@" + R)));
        assertSame(e[1], c.acquireCredential(opts(LoginOptions.FORWARDABLE), pn("HTTP/a@" + R)));
        // HTTP/a lacks the renewable bit, so a RENEWABLE request for it finds nothing.
        assertNull(c.acquireCredential(opts(LoginOptions.RENEWABLE), pn("HTTP/a@" + R)));
        // HTTP/b has no flags at all, so a FORWARDABLE request fails too.
        assertNull(c.acquireCredential(opts(LoginOptions.FORWARDABLE), pn("HTTP/b@" + R)));
        assertSame(e[0], c.acquireCredential(opts(LoginOptions.RENEWABLE), pn(TGT)));
        assertEquals(1, c.getEntries().size());
        // The lookup key pa_type is the middle part of the entry's server name.
        assertArrayEquals("2".getBytes(), c.findEntry("pa_type").getData());
    }

    /** The same records in Kerby's reading: server names, and Kerby's own encoding of each ticket record. */
    static void assertCreds(List<Credential> expected, List<Credential> actual) throws Exception {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).getServerName().getName(), actual.get(i).getServerName().getName());
            // Records without a ticket are compared by server name only.
            if (expected.get(i).getTicket() != null) {
                assertArrayEquals(kbytes(expected.get(i)), kbytes(actual.get(i)));
            }
        }
    }

    static byte[] kbytes(Credential c) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CredCacheOutputStream out = new CredCacheOutputStream(bytes);
        // Storing both sides again as 0x0503 makes records from either version comparable byte for
        // byte.
        c.store(out, 0x0503);
        out.close();
        return bytes.toByteArray();
    }

    @Test
    void readsCacheWrittenByKerby() throws Exception {
        for (int v : new int[] {0x0503, 0x0504}) {
            Path file = dir.resolve("cc" + v);
            Files.write(file, kerbyCache(v, END));
            List<Credential> k = kerby(Files.readAllBytes(file));
            // Three readers of the same file must all agree with Kerby.
            for (CredentialsCache c : new CredentialsCache[] {CredentialsCache.getInstanceFromString(file.toString()),
                    CredentialsCache.getInstanceFor(pn(ALICE), file.toString()),
                    FileCredentialsCache.load(pn(ALICE), file.toString())}) {
                check(c, k);
                // getKrbCredentials picks the krbtgt entry and converts it, ticket and session key
                // included.
                Credentials tgt = c.getKrbCredentials();
                assertEquals(TGT, tgt.getServer().toString());
                assertArrayEquals(k.get(0).getTicket().encode(), tgt.getTicket().asn1Encode());
                assertArrayEquals(k.get(0).getKey().getKeyData(), tgt.getSessionKey().getBytes());
            }
            // A cache whose primary principal is not bob yields null rather than an error.
            assertNull(CredentialsCache.getInstanceFor(pn("bob@" + R), file.toString()));
        }
        // A missing file also yields null.
        assertNull(CredentialsCache.getInstanceFromString(dir.resolve("missing").toString()));
        Files.write(Path.of("target", "example-ccache"), kerbyCache(0x0504, END)); // the README's example reads it
    }

    @Test
    void readsEntryWithEmptyRealm() throws Exception {
        String web = "HTTP/web.example.com@";
        for (int v : new int[] {0x0503, 0x0504}) {
            // a referral's entry with a zero-length realm: last in 0x0503, before an ordinary one in 0x0504
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(kerbyCache(v, END));
            CredCacheOutputStream out = new CredCacheOutputStream(bytes);
            cred(out, v, web, 0, END, null, null);
            if (v == 0x0504) {
                cred(out, v, "HTTP/c@" + R, 0, END, null, null);
            }
            out.close();
            Path file = dir.resolve("referral" + v);
            Files.write(file, bytes.toByteArray());
            ByteArrayOutputStream saved2 = new ByteArrayOutputStream();
            CredentialsCache fc = FileCredentialsCache.load(pn(ALICE), file.toString());
            // FileCredentialsCache2 reads the same bytes from a stream and saves into saved2.
            CredentialsCache fc2 = new FileCredentialsCache2(pn(ALICE), new ByteArrayInputStream(bytes.toByteArray()), saved2);
            CredentialsCache[] caches = {fc, fc2, CredentialsCache.getInstanceFromString(file.toString()),
                    CredentialsCache.getInstanceFor(pn(ALICE), file.toString()),
                    CredentialsCache.fromStream(null, new ByteArrayInputStream(bytes.toByteArray()))};
            for (CredentialsCache c : caches) {
                CredentialsEntry[] e = c.getCredentials();
                // The credentials are the three ordinary ones plus the appended entries, never the
                // configuration record.
                assertEquals(v == 0x0503 ? 4 : 5, e.length);
                // e[3] holds the empty-realm entry in both versions, because the configuration
                // record is not counted.
                assertEquals(web, e[3].service.toString());
                assertSame(e[3], c.getCredentialFor(pn(web)));
                assertSame(e[1], c.acquireCredential(opts(LoginOptions.FORWARDABLE), pn("HTTP/a@" + R)));
            }
            // The file-backed cache still picks the TGT for getKrbCredentials.
            assertEquals(TGT, fc.getKrbCredentials().getServer().toString());
            CredentialsEntry[] e = fc2.getCredentials();
            // FileCredentialsCache2 instead returns the server of the last listed entry here: web
            // for 0x0503 and HTTP/c for 0x0504.
            assertEquals(e[e.length - 1].service, fc2.getKrbCredentials().getServer());
            fc.save();
            fc2.save();
            // Both saved forms must read back with the same services in the same order and with
            // the zero-length realm intact.
            for (byte[] saved : new byte[][] {Files.readAllBytes(file), saved2.toByteArray()}) {
                CredentialsEntry[] back = CredentialsCache.fromStream(null, new ByteArrayInputStream(saved)).getCredentials();
                assertEquals(e.length, back.length);
                for (int i = 0; i < e.length; i++) {
                    assertEquals(e[i].service, back[i].service);
                }
                assertEquals("", back[3].service.getRealmString());
            }
        }
    }

    @Test
    void defaultPathIsTempDirAndUserName() throws Exception {
        // The test is skipped when KRB5CCNAME is set; the expected default path assumes it is
        // absent.
        assumeTrue(System.getenv("KRB5CCNAME") == null);
        String tmp = System.getProperty("java.io.tmpdir");
        String user = System.getProperty("user.name");
        // Points the default location at dir/cc, the temporary directory plus the user name.
        System.setProperty("java.io.tmpdir", dir.toString());
        System.setProperty("user.name", "cc");
        try {
            Path file = dir.resolve("cc");
            Files.write(file, kerbyCache(0x0504, END));
            assertEquals(3, CredentialsCache.getInstance(pn(ALICE)).getCredentials().length);
            assertEquals(ALICE, CredentialsCache.getDefaultInstance().getPrimaryPrincipal().toString());
            // createInstance replaces the default file with an empty cache for bob, as Kerby's
            // reading confirms.
            CredentialsCache.createInstance(pn("bob@" + R));
            CredentialCache kc = new CredentialCache();
            kc.load(file.toFile());
            assertEquals("bob@" + R, kc.getPrimaryPrincipal().getName());
            assertEquals(0, kc.getCredentials().size());
        } finally {
            // Restores both JVM-wide properties for later tests.
            System.setProperty("java.io.tmpdir", tmp);
            System.setProperty("user.name", user);
        }
    }

    @Test
    void createsAndSavesCache() throws Exception {
        Path file = dir.resolve("new");
        // createInstanceFor writes the file at once, because Kerby reads the principal before any
        // save.
        CredentialsCache c = CredentialsCache.createInstanceFor(pn(ALICE), file.toString());
        assertEquals(ALICE, kerbyPrincipal(file));
        CredentialsCache in = CredentialsCache.fromStream(null, new ByteArrayInputStream(kerbyCache(0x0504, END)));
        for (CredentialsEntry e : in.getCredentials()) {
            // Copies the three ordinary credentials.
            c.addCredential(e);
        }
        // The configuration record goes in separately, through addEntry.
        c.addEntry(in.getEntries().get(0));
        // An HTTP/a that ends an hour earlier does not replace the stored one, as the next line
        // checks.
        c.addCredential(httpA(END - HOUR));
        assertEquals(END, c.getCredentialFor(pn("HTTP/a@" + R)).endTime.getTime());
        // One that ends an hour later replaces it.
        c.addCredential(httpA(END + HOUR));
        c.save();
        List<Credential> k = kerby(kerbyCache(0x0503, END));
        List<Credential> longer = kerby(kerbyCache(0x0503, END + HOUR));
        // The saved order is the TGT, HTTP/b, the new HTTP/a after them, then the configuration
        // record: the replaced entry is removed and its replacement appended.
        assertCreds(Arrays.asList(k.get(0), k.get(2), longer.get(1), k.get(3)), kerby(Files.readAllBytes(file)));
        Files.write(file, kerbyCache(0x0504, END));
        // Loading a 0x0504 file and saving it keeps version 0x0504 and the same records.
        FileCredentialsCache.load(pn(ALICE), file.toString()).save();
        byte[] saved = Files.readAllBytes(file);
        // Both version bytes are below 0x80, so the signed shift gives the plain value.
        assertEquals(0x0504, (saved[0] << 8) | saved[1]);
        assertCreds(k, kerby(saved));
        // After refresh the list reads null, and the next add starts a new list of one.
        c.refresh();
        assertNull(c.getCredentials());
        c.addCredential(httpA(END));
        assertEquals(1, c.getCredentials().length);
    }

    static String kerbyPrincipal(Path file) throws IOException {
        CredentialCache kc = new CredentialCache();
        kc.load(file.toFile());
        return kc.getPrimaryPrincipal().getName();
    }

    @Test
    void cachesOnStreams() throws Exception {
        List<Credential> k = kerby(kerbyCache(0x0504, END));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads from one stream and saves to another.
        CredentialsCache c = new FileCredentialsCache2(pn(ALICE), new ByteArrayInputStream(kerbyCache(0x0504, END)), out);
        check(c, k);
        c.save();
        // The saved bytes, read back through fromStream, give the same answers.
        check(CredentialsCache.fromStream(pn(ALICE), new ByteArrayInputStream(out.toByteArray())), k);
        assertCreds(k, kerby(out.toByteArray()));

        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        // Built with only an output stream, the cache starts empty.
        CredentialsCache c2 = new FileCredentialsCache2(pn(ALICE), out2);
        c2.addCredential(httpA(END));
        // The HTTP/a that ends earlier is ignored; the one that ends later replaces the stored
        // entry.
        c2.addCredential(httpA(END - HOUR));
        assertEquals(END, c2.getCredentials()[0].endTime.getTime());
        c2.addCredential(httpA(END + HOUR));
        c2.save();
        // The saved stream holds only the longer HTTP/a and no configuration record.
        assertCreds(kerby(kerbyCache(0x0503, END + HOUR)).subList(1, 2), kerby(out2.toByteArray()));
        c2.refresh();
        assertNull(c2.getCredentials());
        c2.addCredential(httpA(END));
        assertEquals(1, c2.getCredentials().length);
    }

    @Test
    void streamCacheErrors() throws Exception {
        // Null streams and a null principal are rejected at construction with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CredentialsCache.fromStream(pn(ALICE), null));
        assertThrows(IllegalArgumentException.class, () -> new FileCredentialsCache2(pn(ALICE), (OutputStream) null));
        assertThrows(IllegalArgumentException.class, () -> new FileCredentialsCache2(null, new ByteArrayOutputStream()));
        CredentialsCache c = new FileCredentialsCache2(pn(ALICE), new ByteArrayInputStream(kerbyCache(0x0503, END)));
        // A cache made from an input stream alone has nowhere to save, so save throws IOException.
        assertThrows(IOException.class, c::save);
    }

    @Test
    void truncatedCacheIsAnErrorAndClosed() throws Exception {
        byte[] cache = kerbyCache(0x0504, END);
        byte[] cut = Arrays.copyOf(cache, cache.length - 2); // ends inside the last length field, whose value is 0
        boolean[] closed = {false};
        // Records close(), so the test can see that the constructor closes its input on failure.
        InputStream in = new ByteArrayInputStream(cut) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The constructor reads at once, so the truncation surfaces here as EOFException.
        assertThrows(EOFException.class, () -> new FileCredentialsCache2(pn(ALICE), in));
        assertTrue(closed[0]);
        Path file = dir.resolve("cut");
        Files.write(file, cut);
        // The file loader returns null instead of throwing.
        assertNull(FileCredentialsCache.load(pn(ALICE), file.toString()));
        // Lists the process's open descriptors through /proc, which exists on Linux; no descriptor
        // may still point at the file.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> file.toAbsolutePath().equals(link(fd))));
        }
    }

    /**
     * Descriptors that are not links, or are gone by the time they are read, map to null, which
     * never equals the file.
     */
    static Path link(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException e) {
            return null;
        }
    }
}
