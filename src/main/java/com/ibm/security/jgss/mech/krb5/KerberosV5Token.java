package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * Kerberos V5 mechanism token: an AP_REQ, AP_REP or KRB_ERROR message
 * preceded by its two byte token ID.
 */

class KerberosV5Token extends GssToken {

    /**
     * GSSAPI checksum type
     */
    public static final int CHECKSUM_TYPE = 0x8003;

    /**
     * Length of the checksum field without forwarded credentials
     */
    public static final int HEADER_LENGTH = 24;

    /**
     * Length of the channel bindings part of the checksum field
     */
    public static final int CHECKSUM_LENGTH = 16;

    /**
     * A byte value of 0 {@value}
     */
    static final byte ZERO_BYTE = 0;

    /**
     * Token ID for Kerberos V5 Authentication request
     */
    public static final byte[] AP_REQ_ID = {0x01, ZERO_BYTE};

    /**
     * Token ID for Kerberos V5 Authentication response
     */
    public static final byte[] AP_REP_ID = {0x02, ZERO_BYTE};

    /**
     * Token ID for KRB_ERROR token type
     */
    public static final byte[] KRB_ERROR_ID = {0x03, ZERO_BYTE};

    /**
     * Length of the Token ID {@value}
     */
    public static final int TOKEN_ID_LENGTH = 2;

    /**
     * Field that represents a token whose type is not yet known. Used by
     *  {@link #getState()} {@value}
     */
    static final int STATE_UNSET = 0;

    /**
     * Field that represents the token state as AP_REQ. Used by
     *  {@link #getState()} {@value}
     */
    static final int STATE_REQ = 1;

    /**
     * Field that represents the token state as AP_REP. Used by
     *  {@link #getState()} {@value}
     */
    static final int STATE_REP = 2;

    /**
     * Field that represents the token state as KRB_ERROR. Used by
     *  {@link #getState()} {@value}
     */
    static final int STATE_ERROR = 3;

    /**
     * Holds an AP_REP message declared {@link com.ibm.security.krb5.internal.APRep}
     */
    private APRep apRep = null;

    /**
     * Holds an AP_REQ message declared in {@link com.ibm.security.krb5.internal.APReq}
     */
    private APReq apReq = null;

    /**
     * Holds an KRB_ERROR message declared in {@link com.ibm.security.krb5.internal.KRBError}
     */
    private KRBError krbError = null;

    /**
     * The raw input token
     */
    private byte[] rawToken = null;

    /**
     * Used by {@link #getState()} to store the state of the token.
     * Can be one of
     * {{@value #STATE_UNSET}}, {{@value #STATE_REQ}}, {{@value #STATE_REP}},
     * {{@value #STATE_ERROR}}
     */
    private int state = STATE_UNSET;

    /**
     * Used by {@link #getEncodedToken()} as the options of the AP_REQ
     * @see com.ibm.security.krb5.internal.APOptions
     */
    private APOptions apOptions = null;

    /**
     * Sequence number placed in the authenticator by {@link #getEncodedToken()}
     */
    private int sequence = 0;

    /**
     * Used by {@link #buildChecksumInput()} to build the checksum input.
     * @see #getEncodedToken() */
    private ChannelBindings channelBindings = null;

    /**
     * Channel bindings part of the checksum, set by {@link #parse(byte[])}.
     */
    private byte[] checksum = null;

    /**
     * GSS-API flags carried in the checksum.
     * @see org.ietf.jgss.GSSContext#setDeleg(boolean)
     */
    private int flags = 0;

    /**
     * To store the credential to be forwarded.
     * @see org.ietf.jgss.GSSContext#setDeleg(boolean)
     */
    private KRBCred krbCred = null;

    /**
     * To store the {@link Authenticator}
     */
    private Authenticator authenticator = null;

    /**
     * To store {@link Credentials}, used to create an AP_REQ.
     * @see #getEncodedToken()
     */
    private Credentials credentials = null;

    /**
     * Holds the token bytes read by {@link #wrapToken()}.
     */
    private byte[] tokenBytes = null;

    /**
     * Subkey placed in the authenticator
     */
    private EncryptionKey subKey = null;

    /**
     * Mode of this token: 1 allows {@link #getEncodedToken()}, 2 allows {@link #wrapToken()},
     * 3 marks a decoded token.
     */
    private int version;

    /**
     * Encoded strings used by this class.
     */
    private static final String[] messages = new String[31];

    /**
     * Used to initialize a token to be encoded as an AP_REQ.
     * @param version -         token mode, one of 1, 2 or 3
     * @param apOptions   -    options of the AP_REQ
     * @param credentials -    {@link Credentials}, used to create an AP_REQ.
     * @param sequence    -     sequence number placed in the authenticator
     * @param channelBindings - used to build the checksum input.
     * @param flags               - GSS-API flags carried in the checksum.
     * @param krbCred         - the credential to be forwarded, or null.
     * @param subKey                  - subkey placed in the authenticator
     */
    KerberosV5Token(int version, APOptions apOptions, Credentials credentials,
                    int sequence, ChannelBindings channelBindings, int flags, KRBCred krbCred, EncryptionKey subKey) throws GSSException {
        if (version != 1 && version != 2 &&
                version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0,
                    messages[27],
                    new Integer[]{Integer.valueOf(version)});
        } else {
            this.version = version;
        }
        state = STATE_REQ;
        this.apOptions = apOptions;
        this.credentials = credentials;
        this.sequence = sequence;
        this.channelBindings = channelBindings;
        this.flags = flags;
        this.krbCred = krbCred;
        this.subKey = subKey;

    }

    /**
     * Used to initialize a token holding an AP_REQ.
     * @param version       -   token mode, one of 1, 2 or 3
     * @param req
     * @throws GSSException
     */
    KerberosV5Token(int version, APReq req) throws GSSException {
        if (version != 1 && version != 2 &&
                version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0,
                    messages[1],
                    new Integer[]{Integer.valueOf(version)});
        } else {
            this.version = version;
        }

        apReq = req;
        state = STATE_REQ;
    }

    KerberosV5Token(int version, APRep rep) throws GSSException {
        if (version != 1 && version != 2
                && version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0,
                    messages[26],
                    new Integer[]{Integer.valueOf(version)});
        } else {
            this.version = version;
        }

        apRep = rep;
        state = STATE_REP;
    }

    KerberosV5Token(int version, KRBError err) throws GSSException {
        if (version != 1 && version != 2 &&
                version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0,
                    messages[28],
                    new Integer[]{Integer.valueOf(version)});
        } else {
            this.version = version;
        }
        krbError = err;
        state = STATE_ERROR;
    }

    KerberosV5Token(int version, byte[] token, int off, int len) throws GSSException {
        if (version != 1 && version != 2 &&
                version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0,
                    messages[30],
                    new Integer[]{Integer.valueOf(version)});

        } else {
            this.version = version;
        }
        rawToken = token;
        tokenBytes = new byte[len];
        System.arraycopy(rawToken, off, tokenBytes, 0, len);
    }

    /*
     *  Encodes the token ID followed by the ASN.1 encoded message.
     */
    @Override
    byte[] getEncodedToken() throws GSSException {

        EncryptionKey sessionKey = null;
        byte[] asn1Encoding = null;
        byte[] encoding = null;
        byte[] tokenID = null;

        if (version != 1) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0,
                    messages[9],
                    new Integer[]{Integer.valueOf(version)});
        }

        try {
            if (state == STATE_REQ) {
                tokenID = AP_REQ_ID;
                if (apReq != null)
                {
                    asn1Encoding = apReq.asn1Encode();
                } else {

                    encoding = buildChecksumInput();
                    KerberosTime ctime = KerberosTime.now();
                    Realm credRealm = credentials.getClient().getRealm();

                    // If realm not present, try the default realm
                    if (credRealm == null) {
                        try {
                            String defaultRealm = Config.getInstance().getDefaultRealm();
                            credRealm = new Realm(defaultRealm);
                        } catch (RealmException e) {
                            // Ignore to use the server realm below.
                        } catch (KrbException e) {
                            // Ignore to use the server realm below.
                        }
                        if (credRealm == null)
                            credRealm = credentials.getServer().getRealm();
                    }
                    authenticator = new Authenticator(new PrincipalName(credentials.getClient().getNameStrings(), credentials.getClient().getNameType(), credRealm),
                            new Checksum(encoding, KerberosV5Token.CHECKSUM_TYPE),
                            ctime.getMicroSeconds(),
                            ctime,
                            subKey,
                            new Integer(sequence),
                            null);

                    EncryptedData encAuthenticator = null;
                    sessionKey = credentials.getSessionKey();
                    if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                        encAuthenticator = new EncryptedData
                                // key usage 11
                                (sessionKey,
                                        authenticator.asn1Encode(),
                                        11);
                    } else {
                        encAuthenticator = new EncryptedData
                                // key usage 11
                                (sessionKey,
                                        authenticator.asn1Encode(),
                                        11);
                    }
                    apReq = new APReq(apOptions,
                            credentials.getTicket(),
                            encAuthenticator);
                    asn1Encoding = apReq.asn1Encode();
                }
            } else if (state == STATE_REP && apRep != null) {
                tokenID = AP_REP_ID;
                asn1Encoding = apRep.asn1Encode();
            } else if (state == STATE_ERROR && krbError != null) {
                tokenID = KRB_ERROR_ID;
                asn1Encoding = krbError.asn1Encode();
            } else {
                I18NException.throwGSSException(GSSException.FAILURE,
                        0,
                        messages[8],
                        new Integer[]{Integer.valueOf(state)});
            }

            @SuppressWarnings("resource")
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(tokenID, 0, TOKEN_ID_LENGTH);
            bos.write(asn1Encoding, 0, asn1Encoding.length);
            return bos.toByteArray();

        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(),
                    messages[10],
                    new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0,
                    messages[7],
                    new String[]{e.toString()});
        }
        return null; //to keep java compiler happy...
    }

    /*
     * Decodes the token bytes and returns a KerberosV5Token instance.
     */
    @Override
    GssToken wrapToken() throws GSSException {
        if (version != 2) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0,
                    messages[3],
                    new Integer[]{Integer.valueOf(version)});
        }

        try {
            byte[] tokenId = new byte[TOKEN_ID_LENGTH];
            System.arraycopy(tokenBytes, 0, tokenId, 0, TOKEN_ID_LENGTH);
            byte[] asn1Encoding =
                    new byte[tokenBytes.length - TOKEN_ID_LENGTH];
            System.arraycopy(tokenBytes,
                    TOKEN_ID_LENGTH,
                    asn1Encoding,
                    0,
                    asn1Encoding.length);
            if (Arrays.equals(tokenId, AP_REQ_ID)) {
                return new KerberosV5Token(3, new APReq(asn1Encoding));
            } else if (Arrays.equals(tokenId, AP_REP_ID)) {
                return new KerberosV5Token(3, new APRep(asn1Encoding));
            } else if (Arrays.equals(tokenId, KRB_ERROR_ID)) {
                return new KerberosV5Token(3, new KRBError(asn1Encoding));
            } else {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        0,
                        messages[4],
                        new String[]{(Byte.toString(tokenId[0])+
                                Byte.toString(tokenId[1]))});
            }
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(),
                    messages[6],
                    new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0,
                    messages[5],
                    new String[]{e.toString()});
        }
        return null; //to keep java compiler happy...
    }

    int getState() {
        return state;
    }

    APRep getApRep() throws GSSException {
        if (state == STATE_REP) {
            return apRep;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                messages[16],
                new Integer[]{Integer.valueOf(state)});
        return null; //to keep java compiler happy...
    }

    APReq getApReq() throws GSSException {
        if (state == STATE_REQ) {
            return apReq;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                messages[13],
                new Integer[]{Integer.valueOf(state)});
        return null; //to keep java compiler happy...
    }

    KRBError getKrbError() throws GSSException {
        if (state == STATE_ERROR) {
            return krbError;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                messages[0],
                new Integer[]{Integer.valueOf(state)});
        return null; //to keep java compiler happy...
    }

    /**
     * Always throws; key bytes are not exposed by this token.
     */
    byte[] getKeyBytes() throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                messages[11],
                new String[]{messages[12]});
        return null; //to keep java compiler happy...

    }

    private byte[] buildChecksumInput() throws GSSException {

        @SuppressWarnings("resource")
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // Length of the channel bindings part.
            byte[] checksum = null;
            checksum = intToBytes(CHECKSUM_LENGTH);
            bos.write(checksum, 0, checksum.length);
            // Channel bindings part.
            if (channelBindings == null) {
                checksum = ChannelBindings.zeroHash();
            } else {
                channelBindings.encode();
                checksum = channelBindings.computeDigest();
            }
            bos.write(checksum, 0, checksum.length);
            // Add in the flags part.
            checksum = intToBytes(flags);
            bos.write(checksum, 0, checksum.length);

            if (krbCred != null) {
                checksum = intToBytesLen(1, 2);
                bos.write(checksum, 0, checksum.length);
                byte[] credEncoding = krbCred.asn1Encode();
                bos.write(intToBytesLen(credEncoding.length, 2), 0, 2);
                bos.write(credEncoding, 0, credEncoding.length);
            }

            return bos.toByteArray();

        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(),
                    messages[15],
                    new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0,
                    messages[14],
                    new String[]{e.toString()});
        }
        return null; //to keep java compiler happy...
    }

    /*
     * Parses the checksum field of an AP_REQ authenticator.
     */
    void parse(byte[] token) throws GSSException {
        if (token.length < HEADER_LENGTH) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    0,
                    messages[19],
                    new Integer[]
                            {Integer.valueOf(token.length),
                                    Integer.valueOf(HEADER_LENGTH)});
        }

        try {
            //Parse the checksum length
            int offset = 0;
            int checksumLen = readIntLittleEndian(token);
            if (checksumLen != CHECKSUM_LENGTH)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN,
                        0,
                        messages[20]
                                +checksumLen
                                +messages[23]
                                +CHECKSUM_LENGTH);
            offset = offset + 4;

            //Parse the checksum
            this.checksum = new byte[checksumLen];
            System.arraycopy(token, offset, this.checksum, 0, checksumLen);
            offset = offset + checksumLen;

            //Parse the flags
            byte[] flagBytes = new byte[4];
            System.arraycopy(token, offset, flagBytes, 0, flagBytes.length);
            flags = readIntLittleEndian(flagBytes);
            offset = offset + 4;

            if (token.length == HEADER_LENGTH) {
                // No credential forwarded in the input token.
                return;
            }
            if (token.length < HEADER_LENGTH + 4) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        0,
                        messages[18],
                        new Integer[]{Integer.valueOf(token.length), Integer.valueOf(28)});
            }
            offset = offset + 2;

            //credential length
            byte[] lenField = new byte[2];
            System.arraycopy(token, offset, lenField, 0, lenField.length);
            int len = readIntLittleEndianLen(lenField, 2);
            offset = offset + 2;
            if (len != token.length - HEADER_LENGTH - 4) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        0,
                        messages[24],
                        new Integer[]{Integer.valueOf(len), Integer.valueOf(token.length-HEADER_LENGTH - 4)});
            }
            byte[] krbCredEnc = new byte[len];
            System.arraycopy(token, offset, krbCredEnc, 0, krbCredEnc.length);
            krbCred = new KRBCred(krbCredEnc);

        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(),
                    messages[21],
                    new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0,
                    messages[22],
                    new String[]{e.toString()});
        }
    }

    Authenticator getAuthenticator() throws GSSException {
        if (state == STATE_REQ)
            return authenticator;
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                messages[2],
                new Integer[]{Integer.valueOf(state)});
        return authenticator;
    }

    int getFlags() throws GSSException {
        if (state == STATE_REQ &&
                version == 3)
            return flags;
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                messages[25],
                new Integer[]{Integer.valueOf(state), Integer.valueOf(version)});

        return flags;

    }

    KRBCred getKrbCred() throws GSSException {
        if (state == STATE_REQ &&
                version == 3) {
            return krbCred;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                messages[17],
                new Integer[]{Integer.valueOf(state), Integer.valueOf(version)});
        return krbCred;

    }

    byte[] getChecksum() throws GSSException {
        if (state == STATE_REQ && version == 3) {

            return checksum;
        }

        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                messages[29],
                new Integer[]
                        {Integer.valueOf(state), Integer.valueOf(version)});
        return checksum;

    }

    /*
     * Reverses the character scrambling of the stored strings.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        messages[0] = decodeString("");
        messages[1] = decodeString("");
        messages[2] = decodeString("");
        messages[3] = decodeString("");
        messages[4] = decodeString("");
        messages[5] = decodeString("");
        messages[6] = decodeString("");
        messages[7] = decodeString("");
        messages[8] = decodeString("");
        messages[9] = decodeString("");
        messages[10] = decodeString("");
        messages[11] = decodeString("");
        messages[12] = decodeString("");
        messages[13] = decodeString("");
        messages[14] = decodeString("");
        messages[15] = decodeString("");
        messages[16] = decodeString("");
        messages[17] = decodeString("");
        messages[18] = decodeString("");
        messages[19] = decodeString("");
        messages[20] = decodeString("");
        messages[21] = decodeString("");
        messages[22] = decodeString("");
        messages[23] = decodeString("");
        messages[24] = decodeString("");
        messages[25] = decodeString("");
        messages[26] = decodeString("");
        messages[27] = decodeString("");
        messages[28] = decodeString("");
        messages[29] = decodeString("");
        messages[30] = decodeString("");
    }
}
