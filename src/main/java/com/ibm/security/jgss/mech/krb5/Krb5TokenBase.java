/*
 * Shared by the RFC 4121 wrap tokens: the fields of a token being built or received, the builder
 * of the header's first eight bytes, the checksum over data and header, and the split of a
 * received token into header and body. A sending subclass sets its fields through the constructor,
 * builds a header and computes the checksum. A receiving subclass calls parseHeader first and
 * works from its parts.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the RFC 4121 wrap tokens (section 4.2.6.2): their 16-byte
 * header and their keyed checksum.
 */
abstract class Krb5TokenBase extends GssToken {

    static final byte[] TOKEN_ID = { 0x05, 0x04 };

    /** The flag of a token sent by the context acceptor. */
    static final byte FLAG_SENT_BY_ACCEPTOR = 0x01;

    protected int tokenType;

    protected int sequenceNumber;

    /** The token fields after the token ID, for a received token; else null. */
    protected byte[] tokenBytes;

    /** Whether the initiator's key usages apply (24 to seal), not the acceptor's (22). */
    protected boolean useAltKeyUsage;

    protected MessageProp msgProp;

    protected Krb5TokenBase(int tokenType, byte[] tokenBytes, MessageProp msgProp, int sequenceNumber,
                            boolean useAltKeyUsage, EncryptionKey key) {
        this.tokenType = tokenType;
        this.tokenBytes = tokenBytes;
        this.msgProp = msgProp;
        this.sequenceNumber = sequenceNumber;
        this.useAltKeyUsage = useAltKeyUsage;
        // encryptionKey is a field inherited from GssToken.
        this.encryptionKey = key;
    }

    abstract byte[] getPayload() throws GSSException;

    /**
     * The first 8 header bytes: token ID, flags, filler, and EC and RRC zero.
     */
    protected byte[] buildHeader() {
        // A token sent by the acceptor carries FLAG_SENT_BY_ACCEPTOR; one sent by the initiator
        // starts with no flags.
        byte flags = useAltKeyUsage ? 0 : FLAG_SENT_BY_ACCEPTOR;
        if (msgProp.getPrivacy()) {
            // This is the bit that ParsedToken3.isConfidential tests, so an acceptor token with
            // privacy gets 0x01 plus that bit.
            flags |= FLAG_SIGN[0];
        }
        return new byte[] { TOKEN_ID[0], TOKEN_ID[1], flags, (byte) 0xFF, 0, 0, 0, 0 };
    }

    /**
     * The keyed checksum of the key's encryption type over the data and then
     * the 16 header bytes, RFC 4121 section 4.2.4.
     */
    protected byte[] computeChecksum(byte[] header, byte[] data, int offset, int length, int usage,
                                     EncryptionKey key) throws GSSException {
        // The data comes before the header in the checksum input; offset and length must lie
        // within data, or arraycopy throws.
        byte[] input = new byte[length + header.length];
        System.arraycopy(data, offset, input, 0, length);
        System.arraycopy(header, 0, input, length, header.length);
        try {
            // The checksum type is the one the key's encryption type prescribes; any failure, an
            // unknown type included, becomes FAILURE.
            int cksumType = EncryptionHandler.getEncHandler(key.getEType()).checksumType().getValue();
            return new Checksum(cksumType, input, key, usage).getBytes();
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    /**
     * Splits a received wrap token into its header and its body.
     */
    protected ParsedToken3 parseHeader(byte[] token) throws GSSException {
        if (token.length < 16 || token[0] != TOKEN_ID[0] || token[1] != TOKEN_ID[1]) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        // A token of exactly 16 bytes gives an empty body.
        return new ParsedToken3(Arrays.copyOfRange(token, 0, 16), Arrays.copyOfRange(token, 16, token.length));
    }
}
