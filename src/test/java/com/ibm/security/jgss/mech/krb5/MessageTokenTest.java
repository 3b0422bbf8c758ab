/*
 * Checks the framed per-message tokens that MessageToken builds. For etypes 16 and 17 it rebuilds
 * the GSS framing, the header and the truncated checksum by hand with Kerby, and checks that the
 * peer parses the token both from an array and from a stream. It then checks the error majors.
 * Last comes an etype 23 path, where the encrypted sequence number is checked against a hand-built
 * RC4 derivation while the token steps themselves fail.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class MessageTokenTest {

    static final byte[] MSG = "a message to protect".getBytes();

    /**
     * QOP 0 without privacy; the error test shows that any other QOP gives BAD_QOP.
     */
    static final MessageProp PROP = new MessageProp(0, false);

    static EncryptionKey key(int eType) throws Exception {
        // Kerby makes a random key for the etype, so each run uses a fresh key that sender and
        // peer share.
        return new EncryptionKey(EncryptionHandler.random2Key(EncryptionType.fromValue(eType)).getKeyData(), eType, 1);
    }

    static int major(Executable call) {
        return assertThrows(GSSException.class, call).getMajor();
    }

    static MessageToken peer(byte[] token, EncryptionKey key) throws GSSException {
        // Parses with type 2 as the peer, and must be given the same key the sender used.
        return (MessageToken) MessageToken.createToken(2, token, 0, token.length, PROP, 0, false, key).wrapToken();
    }

    @Test
    void legacyTokenIsCheckedByPeer() throws Exception {
        for (int eType : new int[] { 16, 17 }) {
            EncryptionKey key = key(eType);
            byte[] token = MessageToken.createToken(1, MSG, 0, MSG.length, PROP, 42, true, key).getEncodedToken();
            // The checksum is kept at 20 bytes for etype 16 and cut to 8 bytes for etype 17.
            int sumLen = eType == 16 ? 20 : 8;
            assertEquals(0x60, token[0]);
            // A single length byte works only because these tokens stay under 128 bytes, the limit
            // of a short-form DER length.
            assertEquals(token.length - 2, token[1]);
            // Bytes 2 to 12 are the mechanism OID with its tag and length.
            assertArrayEquals(new byte[] { 6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 1, 2, 2 },
                    Arrays.copyOfRange(token, 2, 13));
            byte[] inner = Arrays.copyOfRange(token, 13, token.length);
            // The inner part is an 8-byte header, an 8-byte sequence field, then the checksum.
            assertEquals(16 + sumLen, inner.length);
            byte[] header = Arrays.copyOf(inner, 8);
            assertArrayEquals(new byte[] { 1, 1, (byte) (eType == 16 ? 5 : 2), (byte) (eType == 16 ? 8 : 6), -1, -1, -1, -1 },
                    header);
            // The checksum covers the 8-byte header followed by the message, under key usage 23.
            byte[] signed = Arrays.copyOf(header, 8 + MSG.length);
            System.arraycopy(MSG, 0, signed, 8, MSG.length);
            byte[] sum = CheckSumHandler.getCheckSumHandler(eType == 16 ? 12 : 15)
                    .checksumWithKey(signed, key.getBytes(), 23);
            assertArrayEquals(Arrays.copyOf(sum, sumLen), Arrays.copyOfRange(inner, 16, inner.length));
            if (eType == 17) {
                // For etype 17 the sequence field holds 42 little-endian, followed by zeros, with
                // no encryption.
                assertArrayEquals(new byte[] { 42, 0, 0, 0, 0, 0, 0, 0 }, Arrays.copyOfRange(inner, 8, 16));
            }

            MessageToken fromArray = peer(token, key);
            MessageToken fromStream = (MessageToken) MessageToken.createStreamToken(2, new ByteArrayInputStream(token),
                    PROP, 0, false, key).wrapToken();
            for (MessageToken unwrapped : new MessageToken[] { fromArray, fromStream }) {
                assertEquals(42, unwrapped.getSequenceNumber());
                // processData checks the message against the token's checksum and throws if they
                // differ.
                unwrapped.processData(MSG, 0, MSG.length);
            }
        }
    }

    @Test
    void legacyTokenErrors() throws Exception {
        EncryptionKey key = key(16);
        byte[] token = MessageToken.createToken(1, MSG, 0, MSG.length, PROP, 42, true, key).getEncodedToken();
        byte[] changed = MSG.clone();
        changed[0] ^= 1;
        assertEquals(GSSException.BAD_MIC, major(() -> peer(token, key).processData(changed, 0, changed.length)));
        // Byte 14 is the second byte of the inner header; changing it makes the token defective.
        token[14] = 2;
        assertEquals(GSSException.DEFECTIVE_TOKEN, major(() -> peer(token, key)));
        assertEquals(GSSException.BAD_QOP, major(() -> MessageToken.createToken(1, MSG, 0, MSG.length,
                new MessageProp(3, false), 42, true, key)));
    }

    @Test
    void rc4TokenRunsToItsHiddenAlgorithmNames() throws Exception {
        EncryptionKey key = key(23);
        byte[] sum = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // The sender's encrypted sequence number, with the key derived from the checksum sum.
        byte[] seq = new KerberosChecksum(true, sum, key).encryptSequenceNumber(7);
        // RFC 4757: RC4 with HMAC-MD5(HMAC-MD5(K, 0 0 0 0), checksum) over the big-endian number and the fill
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key.getBytes(), "HmacMD5"));
        mac.init(new SecretKeySpec(mac.doFinal(new byte[4]), "HmacMD5"));
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mac.doFinal(sum), "ARCFOUR"));
        assertArrayEquals(new byte[] { 0, 0, 0, 7, 0, 0, 0, 0 }, rc4.doFinal(seq));
        assertEquals(7, new KerberosChecksum(false, sum, key).verifySequenceNumber(seq));
        // A verifier made with the same flag as the sender rejects the number, so each side must
        // hold the opposite flag.
        assertEquals(GSSException.BAD_MIC, major(() -> new KerberosChecksum(true, sum, key).verifySequenceNumber(seq)));

        MessageToken sender = MessageToken.createToken(1, MSG, 0, MSG.length, PROP, 7, true, key);
        assertTrue(sender instanceof WrapToken);
        // each ends in FAILURE at the blank digest name
        assertEquals(GSSException.FAILURE, major(sender::getEncodedToken));

        // Builds the token body by hand because getEncodedToken fails: the header from buildToken,
        // the encrypted sequence number and the checksum, with the last 16 bytes left zero.
        byte[] inner = new byte[24 + 16];
        System.arraycopy(sender.buildToken(), 0, inner, 0, 8);
        System.arraycopy(seq, 0, inner, 8, 8);
        System.arraycopy(sum, 0, inner, 16, 8);
        byte[] token = sender.encodeWithHeader(inner);
        // Reading from a stream yields a StreamWrapToken for etype 23.
        MessageToken receiver = MessageToken.createStreamToken(2, new ByteArrayInputStream(token), PROP, 0, false, key);
        assertTrue(receiver instanceof StreamWrapToken);
        assertEquals(GSSException.FAILURE, major(receiver::wrapToken));
        assertEquals(GSSException.FAILURE, major(() -> peer(token, key)));
    }
}
