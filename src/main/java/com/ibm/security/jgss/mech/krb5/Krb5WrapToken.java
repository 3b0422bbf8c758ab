package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The Kerberos v5 wrap token.
 */

class Krb5WrapToken extends MessageToken {
    
    /**
     * The message to wrap.
     */

    private byte data[];

    /**
     * The offset of the message within the data array. When the
     * message does not fill the whole array, it is copied into its
     * own array and the offset becomes zero.
     */
    private int offset;

    /**
     * The length of the data to process.
     */
    private int length;
    
    /**
     * Copy of the message, kept for tokens of type 3 and
     * returned by finish().
     */

    private byte payloadCopy[];
    
    private Debug debug = new Debug();

    private static final String[] MESSAGES = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Recovers an obfuscated message text.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The constructor.
     *
     * @param messageType The type of message token.
     * @param data The raw data used to generate the payload of the 
     *             token.  What is used depends on the messageType.
     *             If this parameter is necessary, it is the message to wrap.
     *
     * @exception GSSException If the data is missing or shorter than requested.
     */
    protected Krb5WrapToken(int messageType, byte[] data, int offset, int len,
      MessageProp msgProp, int seqNumber, 
      boolean confidential, EncryptionKey key,
      Krb5ContextInfo krb5ctx)
	throws GSSException {

	super(messageType, msgProp, seqNumber, confidential, key, krb5ctx);

	setData(data, offset, len);
    }

    /**
     * Get a new Krb5WrapToken. Used by the Krb5StreamWrapToken
     * to initialize the superclass for stream processing.
     */
    protected Krb5WrapToken(int messageType,
      MessageProp msgProp, int seqNumber, 
      boolean confidential,
      EncryptionKey key, Krb5ContextInfo krb5ctx) throws GSSException {

	super(messageType, msgProp, seqNumber, confidential, key, krb5ctx);
    }

    private Krb5WrapToken(int messageType, byte[] data, int offset, int len,
      MessageProp msgProp, int seqNumber, 
      boolean confidential, EncryptionKey key,
      byte[] checksum, 
      byte[] header,
      Krb5ContextInfo krb5ctx) throws GSSException {

	super(messageType, msgProp, seqNumber, confidential, key, 
	  checksum, header, krb5ctx);
	setData(data, offset, len);
    }

    private void setData(byte[] data, int offset, int len) throws GSSException {
        
	if (data == null)
            I18NException.throwGSSException
		(GSSException.FAILURE, 0, MESSAGES[12]);
        
	this.data = data;
        this.offset = offset;
        this.length = len;
        if (offset != 0 || (data.length - offset) != len) {
	    /*
	     * This section ensures that the array holds just the
	     * bytes that we will be working with, so the code
	     * can be written to expect offset zero and length
	     * equal to the number of bytes in the array to deal
	     * with.
	     */
	    if ((data.length - offset) < len) {
                I18NException.throwGSSException
		    (GSSException.FAILURE, 0, 
		     MESSAGES[11], 
		     new Integer[] {
			 new Integer(data.length),
			     new Integer(offset),
			     new Integer(len) });
	    }
	    byte[] data2 = new byte[len];
	    System.arraycopy(data, offset, data2, 0, len);
	    this.data = data2;
	    this.offset = 0;
        }

	if (messageType == 3) {
            payloadCopy = new byte[length];
	    System.arraycopy(this.data, this.offset, payloadCopy, 0, length);
	}
    }

    /**
     * Generates a raw message token for tokens of type 1.
     *
     * @return A byte array containing the Krb5 message token.
     *
     * @exception GSSException If there is a problem creating the message token. 
     */     
    @Override
    byte[] getEncodedToken() throws GSSException {

	if (messageType != 1)
	    I18NException.throwGSSException
		(GSSException.UNAVAILABLE, 0, MESSAGES[9],
                 new Integer[] { new Integer(messageType) });

	try {
	    if (debug.on(6)) {
		debug.out(6,
			  MESSAGES[10] + length + 
			  MESSAGES[8] + offset + 
			  MESSAGES[6]);
		debug.out(6, data);
	    }

            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            byte[] header = buildToken();
            bout.write(header);

            TokenCipher tokenEncipher = new TokenCipher(header, data, 
                      encryptionKey, sequenceNumber, true);
            byte[] encipheredToken = tokenEncipher.encrypt();

            SeqNumberCipher seqNumberCipher = new SeqNumberCipher();
            byte[] encipheredSeqNumber = 
                seqNumberCipher.encryptSequenceNumber(
                    sequenceNumber, confidential, encipheredToken, 
                    encryptionKey);
            bout.write(encipheredSeqNumber);
            bout.write(encipheredToken);

            byte[] wrapToken = bout.toByteArray();
            wrapToken = encodeWithHeader(wrapToken);

	    return wrapToken;

	} catch (GSSException e) {
	    throw e;
	} catch (Exception e) {
            I18NException.throwGSSException
		(GSSException.FAILURE, 0, 
		 MESSAGES[7],
		 new String[] { e.toString() });
	}

        return null; // keeps the compiler happy
    }

    /**
     * Parses the mechanism token held in the data into a GssToken.
     */
    @Override
    GssToken wrapToken() throws GSSException  {
        if (messageType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                MESSAGES[0],
                new Integer[] { new Integer(messageType) });

	if (debug.on(10)) {
	    debug.out(10, MESSAGES[2] + 
                length + MESSAGES[3] + offset + MESSAGES[1]);
            debug.out(10, data);
	}

	byte[] rawToken =
	    parseMechToken(this.data, this.offset, this.length);

	return parseToken(rawToken);
    }
    
    /**
     * Turns a byte array into a GssToken object.
     */     
    protected GssToken parseToken(byte[] wrapToken) throws GSSException {

    	try {
	    TokenHeader2 token = parseHeader(wrapToken);

	    int tokenID = token.getTokenId();
	    if (tokenID != 2 &&
		tokenID != 5) {
		I18NException.throwGSSException
		    (GSSException.BAD_QOP, 0, 
		     MESSAGES[4],
		     new Integer[] { new Integer(tokenID) });
	    }

	    byte encipheredSeqNumber[] = token.getEncryptedSequenceNumber();
	    SeqNumberCipher seqNumberCipher = new SeqNumberCipher();
	    int plainSeqNumber = seqNumberCipher.decryptSequenceNumber(
                       encipheredSeqNumber, confidential, token.getChecksum(),
                       encryptionKey);
            
            MessageProp msgProp = new MessageProp(false);

	    return new Krb5WrapToken(
                3, wrapToken,
                0, wrapToken.length,
	        msgProp, plainSeqNumber, confidential,
                encryptionKey, token.getChecksum(), token.getHeader(),
                selectTokenType(tokenID, encryptionKey));

    	} catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException
		(GSSException.FAILURE, 0,
		 MESSAGES[5],
		 new String[] { e.toString() });
	}
        return null; /* keeps the compiler happy */
    }

    /**
     * Process the unwrapped raw data for checksum.
     */
    @Override
    void processData(byte[] tBuf, int offset, int length) throws GSSException {
	if (messageType != 3)
	    I18NException.throwGSSException
		(GSSException.UNAVAILABLE, 0, MESSAGES[15],
                 new Integer[] { new Integer(messageType) });
        
        /*
	 * Get a token of the correct length.
	 */
	byte token_bytes[] = new byte[length];
	System.arraycopy(tBuf, offset, token_bytes, 0, length);
        TokenCipher tokenDecipher = new TokenCipher(checksum, token_bytes, 
                encryptionKey, sequenceNumber, true);
        TokenCipher decryptedToken = tokenDecipher.decrypt();
        if (!decryptedToken.verify(payload)) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, 
                MESSAGES[14]);
        }
    }

    @Override
    byte[] finish() throws GSSException {
	if (messageType == 3) {
	    return payloadCopy;
        } else {
            I18NException.throwGSSException
		(GSSException.UNAVAILABLE, 0, MESSAGES[13],
                 new Integer[] { new Integer(messageType) });
        }
        return null;
    }
}
