/*
 * Builds initiator AP-REQ context tokens with KerberosV5Token, then decodes them with Kerby to
 * check the ticket, the authenticator and its GSS checksum field. Every token carries the one
 * ticket encoded in the static block, and SESSION is both the key the token encrypts with and the
 * key authenticator() decrypts with. The parsing tests feed tokens back through the type-2
 * constructor to reach the REQ, REP and ERROR states, and feed checksum bytes to parse(). One test
 * changes the JVM-wide krb5.conf property and restores it in finally.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.Ticket;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.kerby.asn1.type.Asn1Type;
import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.ap.ApRep;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.ap.Authenticator;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class KerberosV5TokenTest {

    // KRB-CRED, RFC 4120 5.8.1, written by hand: no tickets, a 1-byte enc-part
    static final byte[] CRED = new BigInteger("761E301CA003020105A103020116A2023000A30C300AA003020112A2030401AA", 16)
            .toByteArray();
    static final byte[] SESSION = new byte[16];
    /**
     * SUB is filled with 9 in the static block, so the subkey read back from the authenticator can
     * be told apart from SESSION.
     */
    static final byte[] SUB = new byte[16];
    /**
     * The ticket's encrypted part is never decrypted here, so only its encoding has to survive the
     * trip through the token.
     */
    static byte[] ticket;

    static {
        Arrays.fill(SUB, (byte) 9);
        // Fully qualified because the imported name Ticket belongs to the
        // com.ibm.security.krb5.internal type that creds() uses.
        org.apache.kerby.kerberos.kerb.type.ticket.Ticket t = new org.apache.kerby.kerberos.kerb.type.ticket.Ticket();
        t.setRealm("EXAMPLE.COM");
        t.setSname(new PrincipalName("host/srv"));
        EncryptedData enc = new EncryptedData();
        enc.setEType(EncryptionType.AES128_CTS_HMAC_SHA1_96);
        enc.setCipher(new byte[] { 1, 2, 3 });
        t.setEncryptedEncPart(enc);
        try {
            ticket = t.encode();
        } catch (Exception e) {
            // A static initializer may not throw checked exceptions, so an encoding failure aborts
            // class loading instead.
            throw new RuntimeException(e);
        }
    }

    static Credentials creds(String client) throws Exception {
        // The server realm SRV.REALM is what a client without a realm falls back to when no
        // default realm is configured.
        return new Credentials(new Ticket(ticket), new com.ibm.security.krb5.PrincipalName(client),
                new com.ibm.security.krb5.PrincipalName("host/srv@SRV.REALM"), new EncryptionKey(SESSION, 17, null));
    }

    static byte[] apReqToken(String client) throws Exception {
        // The sequence number 77, flags 0x3e, CRED as the delegated credential and SUB as the
        // subkey all reappear in the authenticator the tests decode; no channel bindings are
        // passed.
        return new KerberosV5Token(1, new APOptions(0x20000000), creds(client), 77, null, 0x3e,
                new KRBCred(CRED), new EncryptionKey(SUB, 17, null)).getEncodedToken();
    }

    static Authenticator authenticator(byte[] token) throws Exception {
        ApReq req = new ApReq();
        // Skips the two token id bytes; the rest is the AP-REQ DER.
        req.decode(Arrays.copyOfRange(token, 2, token.length));
        assertArrayEquals(ticket, req.getTicket().encode());
        Authenticator a = new Authenticator();
        // Decrypting with SESSION as an etype 17 key under the AP-REQ authenticator usage proves
        // the token used the ticket's session key and not the subkey.
        a.decode(EncryptionHandler.decrypt(req.getEncryptedAuthenticator(),
                new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(17, SESSION), KeyUsage.AP_REQ_AUTH));
        return a;
    }

    static void assertMajor(int major, Executable call) {
        assertEquals(major, assertThrows(GSSException.class, call).getMajor());
    }

    @Test
    void apReqTokenCarriesAuthenticator() throws Exception {
        byte[] token = apReqToken("alice@EXAMPLE.COM");
        assertArrayEquals(new byte[] { 1, 0 }, Arrays.copyOf(token, 2));
        Authenticator a = authenticator(token);
        assertEquals("EXAMPLE.COM", a.getCrealm());
        assertEquals(Arrays.asList("alice"), a.getCname().getNameStrings());
        assertEquals(77, a.getSeqNumber());
        assertArrayEquals(SUB, a.getSubKey().getKeyData());
        // cksumtype [0] INTEGER 0x8003
        assertArrayEquals(new byte[] { (byte) 0xa0, 5, 2, 3, 0, (byte) 0x80, 3 },
                Arrays.copyOfRange(a.getCksum().encode(), 2, 9));
        // The checksum layout is 28 bytes plus CRED: length 16 at offset 0, a 16-byte binding hash
        // left zero because no bindings were given, flags at 20, delegation option 1 at 24 and the
        // CRED length at 26, each field little-endian. Only byte 26 is set, so this expectation
        // holds only while CRED is under 256 bytes.
        byte[] expected = new byte[28 + CRED.length];
        expected[0] = 16;
        expected[20] = 0x3e;
        expected[24] = 1;
        expected[26] = (byte) CRED.length;
        System.arraycopy(CRED, 0, expected, 28, CRED.length);
        assertArrayEquals(expected, a.getCksum().getChecksum());

        ChannelBindings cb = new ChannelBindings(new ChannelBinding(null, null, new byte[] { 1 }));
        // A binding that has data but no addresses makes building the token fail with FAILURE.
        assertMajor(GSSException.FAILURE, () -> new KerberosV5Token(1, new APOptions(0), creds("alice@EXAMPLE.COM"),
                1, cb, 0, null, null).getEncodedToken());
    }

    @Test
    void clientWithoutRealmTakesDefaultRealmElseServerRealm() throws Exception {
        File conf = File.createTempFile("krb5", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), "[libdefaults]\n  default_realm = DEF.REALM\n[realms]\n".getBytes());
        // The old value is kept so that finally can restore or clear this JVM-wide property for
        // later tests.
        String old = System.setProperty("java.security.krb5.conf", conf.getPath());
        try {
            // alice carries no realm, so the authenticator takes default_realm from the temporary
            // file.
            assertEquals("DEF.REALM", authenticator(apReqToken("alice")).getCrealm());
            // With the configuration file gone, the realm comes from the server principal; this
            // relies on the configuration being read again for each token.
            System.setProperty("java.security.krb5.conf", conf.getPath() + ".none");
            assertEquals("SRV.REALM", authenticator(apReqToken("alice")).getCrealm());
        } finally {
            if (old == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", old);
            }
        }
    }

    static KerberosV5Token parse(byte[] token) throws GSSException {
        // Copying the token three bytes in makes the offset argument matter, because the leading
        // zero bytes must be skipped.
        byte[] framed = new byte[token.length + 3];
        System.arraycopy(token, 0, framed, 3, token.length);
        return (KerberosV5Token) new KerberosV5Token(2, framed, 3, token.length).wrapToken();
    }

    static byte[] token(int id, Asn1Type message) throws Exception {
        byte[] asn1 = message.encode();
        byte[] token = new byte[asn1.length + 2];
        token[0] = (byte) id;
        System.arraycopy(asn1, 0, token, 2, asn1.length);
        return token;
    }

    @Test
    void contextTokensParseToTheirStates() throws Exception {
        byte[] req = apReqToken("alice@EXAMPLE.COM");
        KerberosV5Token t = parse(req);
        assertEquals(KerberosV5Token.STATE_REQ, t.getState());
        assertArrayEquals(Arrays.copyOfRange(req, 2, req.length), t.getApReq().asn1Encode());
        // A token in the REQ state holds no AP-REP, so asking for one gives UNAVAILABLE.
        assertMajor(GSSException.UNAVAILABLE, t::getApRep);

        ApRep apRep = new ApRep();
        EncryptedData enc = new EncryptedData();
        enc.setEType(EncryptionType.AES128_CTS_HMAC_SHA1_96);
        enc.setCipher(new byte[] { 4, 5 });
        apRep.setEncryptedEncPart(enc);
        byte[] rep = token(2, apRep);
        t = parse(rep);
        assertEquals(KerberosV5Token.STATE_REP, t.getState());
        // Rebuilding with type 1 from the parsed AP-REP must give back the exact input bytes.
        assertArrayEquals(rep, new KerberosV5Token(1, t.getApRep()).getEncodedToken());
        assertMajor(GSSException.UNAVAILABLE, t::getKrbError);

        KrbError krbError = new KrbError();
        krbError.setStime(new KerberosTime(1700000000000L));
        krbError.setSusec(5);
        krbError.setErrorCode(KrbErrorCode.KRB_AP_ERR_SKEW);
        krbError.setRealm("EXAMPLE.COM");
        krbError.setSname(new PrincipalName("host/srv"));
        byte[] err = token(3, krbError);
        t = parse(err);
        assertEquals(KerberosV5Token.STATE_ERROR, t.getState());
        assertArrayEquals(err, new KerberosV5Token(1, t.getKrbError()).getEncodedToken());

        // An id of 4 matches no context token, so parsing fails with DEFECTIVE_TOKEN.
        err[0] = 4;
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> parse(err));
    }

    @Test
    void gssChecksumIsParsed() throws Exception {
        byte[] cksum = authenticator(apReqToken("alice@EXAMPLE.COM")).getCksum().getChecksum();
        KerberosV5Token t = new KerberosV5Token(3, (APReq) null);
        t.parse(cksum);
        assertEquals(0x3e, t.getFlags());
        // The binding hash stays zero because the token was built without channel bindings.
        assertArrayEquals(new byte[16], t.getChecksum());
        assertArrayEquals(CRED, t.getKrbCred().asn1Encode());

        // 23 bytes is one short of the 24 that the length, hash and flags fields need.
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> t.parse(Arrays.copyOf(cksum, 23)));
        byte[] badLength = cksum.clone();
        badLength[0] = 17;
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> t.parse(badLength));
        byte[] badCredLength = cksum.clone();
        // Claiming one more credential byte than remains makes the delegation part overrun the
        // buffer.
        badCredLength[26]++;
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> t.parse(badCredLength));
    }
}
