package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Krb5WrapToken3 represents the WRAP token for Kerberos 5. The message data
 * is either encrypted or protected by a checksum, depending on the privacy
 * setting. While calling unwrap method WRAP tokens may be used to decrypt
 * the application data.
 */
class Krb5WrapToken3 extends Krb5TokenBase {

    // Attributes
    private Debug debug = new Debug();
    private byte data[];
    private int offset;
    private int length;
    private byte payloadCopy[];
    private boolean privacy = false;

    private static final String[] messages;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        messages = new String[encoded.length];
        // the message strings are stored XOR-encoded with a 5-byte key
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 3;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 40;
                        break;
                    case 3:
                        key = 98;
                        break;
                    default:
                        key = 14;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            messages[n] = new String(chars).intern();
        }
    }

    /**
     * Constructor for Krb5WrapToken3. Creates a KRB5 WRAP token for the given
     * message data; the privacy is taken from tokenBytes when present.
     */
    Krb5WrapToken3(
            int tokenType,
            byte[] bytes,
            int offset,
            int length,
            MessageProp msgProp,
            int sequenceNumber,
            boolean confidential,
            EncryptionKey key,
            byte[] tokenBytes)
            throws GSSException {
        super(tokenType, tokenBytes, msgProp,
              sequenceNumber, confidential, key);

        if (bytes == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[14]);
        }

        // copy the message if the offset is other than zero
        if (offset != 0 || (bytes.length - offset != length)) {
            if ((bytes.length - offset) < length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                messages[15],
                                                new Integer[] {
                                                    new Integer(
                                                            bytes.length),
                                                    new Integer(offset),
                                                    new Integer(length)});
            }

            byte buf[] = new byte[length];
            System.arraycopy(bytes, offset, buf, 0, length);
            this.data = buf;
            this.offset = 0;
        } else {
            this.data = bytes;
            this.offset = offset;
        }
        this.length = length;

        // Save a copy of the payload
        if (tokenType == 3) {
            this.payloadCopy = new byte[length];
            System.arraycopy(this.data, this.offset, this.payloadCopy, 0, length);
        }

        // Process tokenBytes if this is an existing wrap token
        if (tokenBytes != null) {
            this.tokenBytes = tokenBytes;
            // extract the flags
            if ((this.tokenBytes[0] & FLAG_SIGN[0]) ==
                    FLAG_SIGN[0]) {
                msgProp.setPrivacy(true);
            } else {
                msgProp.setPrivacy(false);
            }
        }

        // Synchronize the msgProp values with the member variables
        this.privacy = msgProp.getPrivacy();
    }

    /**
     * Constructor for Krb5WrapToken3. Creates a KRB5 WRAP token based on tokenBytes.
     */
    protected Krb5WrapToken3(
            int tokenType,
            byte[] tokenBytes,
            MessageProp msgProp,
            int sequenceNumber,
            boolean confidential,
            EncryptionKey key)
            throws GSSException {
        super(tokenType, tokenBytes, msgProp,
              sequenceNumber, confidential, key);

        // Process tokenBytes if this is an existing wrap token
        if (tokenBytes != null) {
            this.tokenBytes = tokenBytes;
            // extract the flags
            if ((this.tokenBytes[0] & FLAG_SIGN[0]) ==
                    FLAG_SIGN[0]) {
                msgProp.setPrivacy(true);
            } else {
                msgProp.setPrivacy(false);
            }
        }

        // Synchronize the msgProp values with the member variables
        this.privacy = msgProp.getPrivacy();
    }

    /**
     * Returns the copy of the payload of an unwrapped token.
     * @returns a copy of the payload.
     */
    @Override
    byte[] getPayload() throws GSSException {
        if (this.tokenType == 3) {
            return this.payloadCopy;
        }

        I18NException.throwGSSException(GSSException.FAILURE, 0,
                                        messages[33],
                                        new Integer[] {
                                            new Integer(tokenType)});
        return null;
    }

    /**
     * Returns the wrap token generated from the message data of this token.
     * @returns the wrap token generated from the original message data.
     */
    @Override
    byte[] getEncodedToken() throws GSSException {
        if (this.tokenType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[13],
                                            new Integer[] {
                                                new Integer(tokenType)});
        }

        byte tokenBytes[] = null;

        // generate the token
        try {
            if (debug.on(6)) {
                debug.out(6,
                          messages[11] + this.length + messages[7] + this.offset +
                                  messages[6]);
                debug.out(6, this.data);
            }

            byte checksum[] = null;
            byte encryptedMsg[] = null;
            int keyUsage = this.useAltKeyUsage ? 24 : 22;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte header[] = this.buildHeader();

            byte seqBytes[] = new byte[16];
            System.arraycopy(header, 0, seqBytes, 0, header.length);
            CipherHelper cipherHelper = new CipherHelper();
            byte cipherSeqBytes[] = cipherHelper.encodeSequenceNumber(this.sequenceNumber);
            /** BEGIN DEBUG **/
            debug.out(10, messages[4]);
            debug.out(10, cipherSeqBytes);
            /** END DEBUG **/
            System.arraycopy(cipherSeqBytes, 0, seqBytes, header.length,
                             cipherSeqBytes.length);

            if (privacy) {

                if (debug.on(6)) {
                    debug.out(6,
                              messages[1]);
                }

                byte buf[] = new byte[this.length + seqBytes.length];
                System.arraycopy(this.data, this.offset, buf, 0, this.length);
                System.arraycopy(seqBytes, 0, buf, this.length, seqBytes.length);

                // encrypt the message
                EncryptedData encryptedData = new EncryptedData(
                        this.encryptionKey,
                        buf,
                        null,
                        keyUsage);

                encryptedMsg = encryptedData.getBytes();
            } else {

                if (debug.on(6)) {
                    debug.out(6,
                              messages[0]);
                }

                checksum = computeChecksum(seqBytes, this.data, this.offset,
                                           this.length, keyUsage,
                                           encryptionKey);

                seqBytes[4] = (byte) (checksum.length >>> 8);
                seqBytes[5] = (byte) checksum.length;
            }

            // write the header
            baos.write(seqBytes);

            // write the encrypted message
            if (encryptedMsg == null) {
                // write the unencrypted message
                baos.write(this.data);
                // write the checksum
                baos.write(checksum);
            } else {
                baos.write(encryptedMsg);
            }

            /** BEGIN DEBUG **/
            if (debug.on(6)) {
                debug.out(6, messages[8]);
                debug.out(6, seqBytes);
                debug.out(6, messages[5]);
                debug.out(6, checksum);
                debug.out(6, messages[2]);
                debug.out(6, encryptedMsg == null ? this.data :
                                          encryptedMsg);
                debug.out(6, messages[12] + keyUsage);
            }
            /** END DEBUG **/
            tokenBytes = baos.toByteArray();

        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException kre) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            kre.returnCode(), messages[10],
                                            new String[] {kre.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0, messages[9],
                                            new String[] {e.toString()});
        }

        return tokenBytes;
    }

    /**
     * Return a new token constructed from the message data extracted from
     * the tokenBytes field of the WRAP token.
     * @returns return the WRAP token generated from the original message data.
     * @exception GSSException when TokenBytes is not verified.
     */
    @Override
    GssToken wrapToken() throws GSSException {
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            messages[34],
                                            new Integer[] {
                                                new Integer(tokenType)});
        }
        if (debug.on(10)) {
            debug.out(10, messages[35]);
            debug.out(10, this.data);
        }
        return this.unwrapData(this.data);
    }

    /**
     * Return a new token constructed from the message data returned by
     * wrap.
     * @param tokenBytes the message data returned by wrap method.
     * @returns return the WRAP token generated from the message data.
     * @exception GSSException when TokenBytes is not verified.
     */
    protected GssToken unwrapData(byte[] tokenBytes)
            throws GSSException {
        // Parse the header
        ParsedToken3 parsedToken = null;
        try {
            // Parse the WRAP token
            parsedToken = parseHeader(tokenBytes);
            if (debug.on(10)) {
                debug.out(10, messages[19]);
            }
            byte msgBytes[] = null;
            byte encData[] = parsedToken.getTokenBytes();
            byte checksum[] = null;
            int keyUsage = useAltKeyUsage ? 22 : 24;

            // verify if tokenBytes have the required privacy level
            this.privacy = parsedToken.isConfidential();
            if (privacy) {
                /** DECRYPTION **/

                if (debug.on(10)) {
                    debug.out(10, messages[18]);
                }

                Decryptor cipher = new Decryptor();
                cipher.decrypt(parsedToken.getBody(),
                               this.encryptionKey.getBytes(),
                               null,
                               keyUsage);
                byte[] plainText = cipher.decryptedData(null);
                if (plainText == null || plainText.length < 16) {
                    throw new GSSException(GSSException.DEFECTIVE_TOKEN);
                }

                // message data followed by header
                msgBytes = new byte[plainText.length - 16];
                System.arraycopy(plainText, 0,
                                 msgBytes, 0, msgBytes.length);
                // the encrypted copy of the header must match the header
                if (!Arrays.equals(Arrays.copyOfRange(plainText, msgBytes.length, plainText.length),
                                   parsedToken.getHeaderBytes())) {
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[16]);
                }

            } else {
                /** SIGNATURE **/

                if (debug.on(10)) {
                    debug.out(10, messages[22]);
                }

                // message data followed by the checksum
                checksum = parsedToken.getBody();
                if (checksum == null || checksum.length < 12) {
                    throw new GSSException(GSSException.DEFECTIVE_TOKEN);
                }
                int dataLen = checksum.length - 12;
                msgBytes = new byte[dataLen];
                System.arraycopy(checksum, 0, msgBytes, 0, dataLen);

                // calculate checksum from the message data
                checksum = new byte[12];
                System.arraycopy(parsedToken.getBody(), dataLen, checksum, 0, 12);
                byte computedCksum[] = computeChecksum(parsedToken.getHeaderBytes(),
                                                       msgBytes, 0,
                                                       msgBytes.length, keyUsage,
                                                       encryptionKey);

                /** BEGIN DEBUG **/
                if (debug.on(10)) {
                    debug.out(10, messages[27] +
                            Thread.currentThread().getName() + messages[26]);
                    debug.out(10, messages[30]);
                    debug.out(10,
                              parsedToken.getHeaderBytes());
                    debug.out(10, messages[17]);
                    debug.out(10, msgBytes);
                    debug.out(10, messages[29]);
                    debug.out(10, computedCksum);
                    debug.out(10,
                              messages[24] + this.offset + messages[20] +
                              this.length);
                    debug.out(10, messages[31] + keyUsage);
                }
                /** END DEBUG **/

                if (parsedToken.getChecksumLength() != computedCksum.length) {
                    I18NException.throwGSSException(GSSException.BAD_MIC,
                                                    0, messages[32]);
                }

                // compare the received checksum to the computed checksum
                if (!MessageDigest.isEqual(computedCksum, checksum)) {
                    if (debug.on(10)) {
                        debug.out(10,
                                  messages[21]);
                        debug.out(10, checksum);
                        debug.out(10, computedCksum);
                    }
                    I18NException.throwGSSException(GSSException.BAD_MIC,
                                                    0, messages[16]);
                }
            }

            if (debug.on()) {
                debug.out(10, messages[28]);
            }

            CipherHelper cipherHelper = new CipherHelper();
            int seqNumber = cipherHelper.decodeSequenceNumber(parsedToken.getSequenceBytes());
            // Init msgProp to unwrapped values
            MessageProp msgProp = new MessageProp(privacy);
            return new Krb5WrapToken3(3,
                                       msgBytes, 0, msgBytes.length, msgProp, seqNumber, useAltKeyUsage, encryptionKey,
                                       encData);

        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[23],
                                            new String[] {
                                                e.toString()});
            return null;
        }
    }
}
