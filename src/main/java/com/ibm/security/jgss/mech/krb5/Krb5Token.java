/*
 * Builds and reads Kerberos GSS tokens that share an eight-byte header made of a two-byte id, a
 * flag byte and five filler bytes. The two static factories pick a concrete array-based or
 * stream-based subclass from the key's encryption type. The constructors reject bad token types,
 * null keys and null message properties before storing anything. Subclasses implement update and
 * finish, use buildHeader or writeHeader for output and parse for input, and get checksums through
 * computeChecksum. Message text comes from a table filled once when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class implements Kerberos tokens.
 */
abstract class Krb5Token extends GssToken
{

    // Token Id
    protected static final byte[] tokenId = new byte[] { 0x04, 0x04 };

    // Flags
    protected byte[] flags = new byte[] { 0x00 };

    // Filler
    protected static final byte[] filler = new byte[] { (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    // Sequence number
    protected int sequenceNumber = 0;

    // Message properties
    protected MessageProp msgProp;

    // The crypto key of the token
    protected EncryptionKey key;

    // Indicates whether the token is encrypted
    protected boolean encrypted = true;

    // Payload and checksum are only available for full tokens
    protected byte[] payload = null;

    /**
     * Set only by the constructor that takes a payload; getChecksum hands it out only for token
     * type 3.
     */
    protected byte[] checksum = null;

    /**
     * One of 1, 2 or 3, as enforced by the base constructor; type 3 is the only type that exposes
     * payload and checksum.
     */
    protected int tokenType;

    /**
     * Chooses the array-based subclass from the key's encryption type: 17 yields AesArrayToken and
     * 18 yields ArrayToken, and every argument is passed through unchanged. key must be non-null
     * here, because getEType is called before any constructor check runs.
     */
    static Krb5Token create (
        int tokType,
        byte[] data, int offset, int length,
        MessageProp msgProp, int seqNum, boolean encrypted,
        EncryptionKey key, byte[] flags)
        throws GSSException
    {
        int eType = key.getEType();
        switch (eType) {
        case 17:
                return new AesArrayToken (
                    tokType, data, offset, length,
                    msgProp, seqNum, encrypted, key, flags);
        case 18:
                return new ArrayToken (
                    tokType, data, offset, length,
                    msgProp, seqNum, encrypted, key, flags);
        // Any other encryption type is reported as BAD_QOP with the type number as the message
        // argument; the null return follows the helper call so that every path returns a value.
        default:
            I18NException.throwGSSException(
                GSSException.BAD_QOP,
                0,
                messages[12],
                new Integer[] { new Integer(eType) });
            return null;
        }
    }

    /**
     * Stream counterpart of create with the same mapping, 17 to AesStreamToken and 18 to
     * StreamToken, reading token data from istr instead of from an array slice.
     */
    static Krb5Token createStream (
        int tokType,
        InputStream istr,
        MessageProp msgProp, int seqNum, boolean encrypted,
        EncryptionKey key, byte[] flags)
        throws GSSException
    {
        int eType = key.getEType();
        switch (eType) {
            case 17:
                return new AesStreamToken (
                    tokType, istr,
                    msgProp, seqNum, encrypted, key, flags);
            case 18:
                return new StreamToken (
                    tokType, istr,
                    msgProp, seqNum, encrypted, key, flags);
            default:
                I18NException.throwGSSException(
                    GSSException.BAD_QOP,
                    0,
                    messages[13],
                    new Integer[] { new Integer(eType) });
                return null;
        }
    }

    /**
     * Validates before storing anything: a token type outside 1 to 3 or a null key is reported as
     * FAILURE, and a null msgProp is reported as BAD_QOP.
     */
    protected Krb5Token (int tokType, MessageProp msgProp,
                     int seqNum,
                     boolean encrypted, EncryptionKey key, byte[] flags)
        throws GSSException
    {
        // Check for invalid arguments
        if (tokType == 1 || tokType == 2 || tokType == 3) {
            tokenType = tokType;
        } else  {
            I18NException.throwGSSException(
                GSSException.FAILURE,
                0,
                messages[8],
                new Integer[] { new Integer(tokType) });
        }

        // A null key is rejected
        if (key == null) {
            I18NException.throwGSSException(
                GSSException.FAILURE,
                0,
                messages[9]);
        }

        // A null msgProp is rejected
        if (msgProp == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                            messages[7]);
        }

        this.msgProp = msgProp;
        sequenceNumber = seqNum;
        this.encrypted = encrypted;
        this.key = key;
        // A null flags argument keeps the default single zero byte, so buildHeader still has a
        // flags array to copy.
        if (flags != null)
            this.flags = flags;
    }

    protected Krb5Token (int tokType, MessageProp msgProp, int seqNum,
                             boolean encrypted, EncryptionKey key,
                             byte[] payload, byte[] checksum,
                             byte[] flags) throws GSSException
    {
        // Invoke the base constructor to check arguments
        this (tokType, msgProp, seqNum, encrypted, key, flags);
        // Payload and checksum are stored as the given references, without copying.
        this.payload = payload;
        this.checksum = checksum;
    }

    /**
     * Builds the mic bytes which are a concatenation of the member variables
     */
    protected byte[] buildHeader() throws GSSException
    {

        // The mic bytes buffer
        byte[] micBytes = new byte[tokenId.length + flags.length +
                                      filler.length];

        // Copy all the component arrays in turn
        System.arraycopy(tokenId, 0, micBytes, 0, tokenId.length);
        // The flags go right after the two id bytes, and the filler follows the flags; with the
        // default one-byte flags the header is 2 + 1 + 5 = 8 bytes.
        System.arraycopy(flags, 0, micBytes, (tokenId.length), flags.length);
        System.arraycopy(filler, 0, micBytes,
                         (tokenId.length + flags.length), filler.length);

        return (micBytes);
    }

    /**
     * Appends the header from buildHeader to ostr; a null stream is rejected through the
     * message-table helper before the header is built.
     */
    protected void writeHeader(ByteArrayOutputStream ostr) throws GSSException {
        if (ostr == null) {
            I18NException.throwIllegalArgumentException(
                messages[14]);
        }
        byte[] buf = buildHeader();
        ostr.write(buf, 0, buf.length);
    }

    /**
     * Parse the incoming token to extract the Header,
     * Seq No., EncryptionKey Algo, and Checksum
     */
    protected ParsedToken parse(byte[] data) throws Exception
    {

        // The first 16 bytes hold the fixed part: 2 id bytes, 1 flag byte, 5 filler bytes and an
        // 8-byte sequence number. Input shorter than 16 bytes makes System.arraycopy throw
        // ArrayIndexOutOfBoundsException.
        byte[] micBytes = new byte[16];
        System.arraycopy(data, 0, micBytes, 0, 16);

        // The token layout is :
        // Header Flags Filler Seq Num Checksum

        // Parse in the bytes
        int pos = 0;

        // Header - compare with the one we have
        byte[] bytes = new byte[tokenId.length];
        System.arraycopy(micBytes, pos, bytes, 0, tokenId.length);
        pos += tokenId.length;
        // A token whose first two bytes differ from tokenId is reported as DEFECTIVE_TOKEN.
        if (!Arrays.equals(bytes, tokenId)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                            0,
                                            messages[10]);
        }

        // Copy out Flags
        bytes = new byte[1];
        System.arraycopy(micBytes, pos, bytes, 0, 1);
        pos++;
        // parse replaces this object's own flags field with the byte it read, so a later
        // buildHeader on the same object writes the parsed flag.
        flags = bytes;

        // Skip over Filler
        pos += filler.length;

        // Sequence Number
        byte[] seqNum = new byte[8];
        System.arraycopy(micBytes, pos, seqNum, 0, 8);
        pos += 8;

        // Get the checksum, its size depends on the key's encryption type
        int eType  = key.getEType();
        // The checksum length defaults to 8 bytes and is 12 for encryption types 17 and 18; the
        // checksum starts right after the 16-byte fixed part.
        int cksize = 8;

        if ((eType == 17)) {
            cksize = 12;
        } else if ((eType == 18)) {
            cksize = 12;
        }

        // Bounds check before the copy: for type 17 or 18, pos is 16 and cksize is 12, so data
        // must be at least 28 bytes long or FAILURE is raised.
        if ((pos + cksize) > data.length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[11]);
        }

        bytes = new byte[cksize];
        System.arraycopy(data, pos, bytes, 0, cksize);
        // Any bytes after the checksum are ignored; the ParsedToken receives the encryption type,
        // the 16 fixed bytes, the sequence bytes, the checksum and the flags.
        pos = pos + cksize;

        // Parsed token constructed and sent to the caller.
        ParsedToken pt = new ParsedToken(eType, micBytes, seqNum, bytes, flags);

        return (pt);
    }

    /**
     * Only token type 3 carries a payload; types 1 and 2 are reported as UNAVAILABLE with the
     * token type as the message argument.
     */
    byte[] getPayload()  throws GSSException {
        if (tokenType == 3)
            return payload;

        I18NException.throwGSSException(GSSException.UNAVAILABLE,
            0, messages[16], new Integer[] { new Integer(tokenType)});
        return null;
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    MessageProp getMessageProp() {
        return msgProp;
    }

    /**
     * Like getPayload, this returns the checksum only for token type 3 and reports other types as
     * UNAVAILABLE.
     */
    byte[] getChecksum() throws GSSException {
        if (tokenType == 3)
            return checksum;

        I18NException.throwGSSException(GSSException.UNAVAILABLE,
            0, messages[15], new Integer[] { new Integer(tokenType)});
        return null;
    }

    abstract void update(byte[] data, int offset, int count)
        throws GSSException;

    abstract byte[] finish() throws GSSException;

    /**
     * Thin wrapper that forwards every argument unchanged to computeChecksum.
     */
    protected byte[] checksum (
                byte[] payload,
                byte[] header,
                EncryptionKey key, int usage,
                boolean useSubkey)
                throws GSSException
    {
        return computeChecksum (payload, header, key, usage, useSubkey);
    }

    protected byte[] computeChecksum (
                byte[] payload,
                byte[] header,
                EncryptionKey key,
                int usage,
                 boolean useSubkey)
        throws GSSException
    {
        // The checksum bytes come from a Checksum2 built over payload and header with the given
        // key, subkey choice and usage number.
        byte[] cksVal = new Checksum2(
              payload, header, key, useSubkey, usage).computeChecksumBytes();

        // At debug level 10 the thread name, payload, header, checksum and usage number are
        // written, each preceded by its label from the message table.
        if (debug.on(10)) {
           debug.out(10,
            messages[0] + Thread.currentThread().getName() + messages[1]);
           debug.out(10, messages[4]);
           debug.out(10, payload);
           debug.out(10, messages[5]);
           debug.out(10, header);
           debug.out(10, messages[3]);
           debug.out(10, cksVal);
           debug.out(10, messages[2] + usage);
        }

        return (cksVal);
    }

    /**
     * Filled once by the static initializer below and read at fixed indexes throughout the class,
     * so the 17 slots must stay in step with those indexes.
     */
    private static final String[] messages = new String[17];

    static
    {
        // Encoded message strings, decoded once at class load
        String[] encoded = { "", "", "", "", "", "", "", "", "",
                             "", "", "", "", "", "", "", "" };

        for (int j = 0; j < messages.length; j++)
        {
            char ach[] = encoded[j].toCharArray();
            for (int k = 0; k < ach.length; k++)
            {
                int mask;
                // Each character is XOR-ed with a mask chosen by its position modulo 5, cycling
                // through 15, 97, 94, 13 and 120; for example, position 7 gives 7 % 5 = 2 and
                // therefore mask 94.
                switch (k % 5)
                {
                case 0:
                    mask = 15;
                    break;
                case 1:
                    mask = 97;
                    break;
                case 2:
                    mask = 94;
                    break;
                case 3:
                    mask = 13;
                    break;
                default:
                    mask = 120;
                    break;
                }
                ach[k] = (char) (ach[k] ^ mask);
            }
            // Interning makes each resulting string the canonical shared instance.
            messages[j] = (new String(ach)).intern();
        }
    }

}
