/*
 * Walks the mechanism's token code end to end against a credentials cache. It lists the cache,
 * takes the credential for the service named on the command line, encodes an AP-REQ context token
 * from it and parses that token back. With the credential's session key it then builds a MIC token
 * and a sealed wrap token over one message. It reads each one back through a second token object
 * made over the produced bytes, and prints sizes and the recovered text.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.ccache.CredentialsEntry;

import org.ietf.jgss.MessageProp;

/**
 * Reads a credentials cache, builds the AP-REQ context token for a service
 * and protects a message with that service's session key, as the
 * mechanism's context code does.
 * <p>
 * Usage: Example CACHE-FILE SERVICE-PRINCIPAL
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // fail exits the process and never returns, so the code after each check may use args,
        // cache and entry without further null tests.
        if (args.length != 2) {
            fail("usage: Example CACHE-FILE SERVICE-PRINCIPAL");
        }
        CredentialsCache cache = CredentialsCache.getInstanceFromString(args[0]);
        if (cache == null) {
            fail("error: no credentials cache could be read from " + args[0]);
        }
        System.out.println("cache principal: " + cache.getPrimaryPrincipal());
        for (CredentialsEntry entry : cache.getCredentials()) {
            System.out.println("  credential for " + entry.getServicePrincipal());
        }
        CredentialsEntry entry = cache.getCredentialFor(new PrincipalName(args[1]));
        if (entry == null) {
            fail("error: the cache holds no credential for " + args[1]);
        }
        Credentials credentials = entry.toCredentials();

        byte[] apReq = new KerberosV5Token(1, new APOptions(0), credentials, 1, null, 0, null, null)
                .getEncodedToken();
        System.out.printf("AP-REQ token: %d bytes, starting %s%n", apReq.length, hex(apReq, 16));
        // The object made with first argument 2 over the encoded bytes is read through wrapToken;
        // its AP-REQ is then re-encoded only to report its size.
        KerberosV5Token parsed = (KerberosV5Token) new KerberosV5Token(2, apReq, 0, apReq.length).wrapToken();
        System.out.println("parsed back: " + (parsed.getState() == KerberosV5Token.STATE_REQ ? "AP-REQ" : "other")
                + " token holding " + parsed.getApReq().asn1Encode().length + " bytes of AP-REQ");

        EncryptionKey key = credentials.getSessionKey();
        byte[] message = "hello, service".getBytes();
        byte[] mic = Krb5Token.create(1, message, 0, message.length, new MessageProp(0, false), 1, true, key, null)
                .getEncodedToken();
        // Both sides use the same session key; update then passes the peer the message bytes the
        // MIC was made over.
        Krb5Token micPeer = (Krb5Token) Krb5Token.create(2, mic, 0, mic.length, new MessageProp(0, false), 0, false,
                key, null).wrapToken();
        micPeer.update(message, 0, message.length);
        System.out.printf("MIC token: %d bytes, verified by the acceptor (sequence number %d)%n", mic.length,
                micPeer.getSequenceNumber());

        byte[] wrap = new Krb5WrapToken2(1, message, 0, message.length, new MessageProp(0, true), 2, true, key, null)
                .getEncodedToken();
        Krb5WrapToken2 unwrapped = (Krb5WrapToken2) new Krb5WrapToken2(2, wrap, 0, wrap.length,
                new MessageProp(0, false), 0, false, key, null).wrapToken();
        System.out.printf("sealed wrap token: %d bytes, unwrapped by the acceptor: \"%s\"%n", wrap.length,
                new String(unwrapped.getPayload()));
    }

    private static String hex(byte[] bytes, int count) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xFF prints byte -1 as ff rather than a sign-extended value; at most count
        // bytes are shown, fewer for a short array, and trim drops the last space.
        for (int i = 0; i < Math.min(count, bytes.length); i++) {
            out.append(String.format("%02x ", bytes[i] & 0xFF));
        }
        return out.toString().trim();
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
