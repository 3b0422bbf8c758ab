package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken
extends Krb5Token2 {

    private byte[] data;
    private int dataOffset;
    private int dataLength;
    /* holds the payload so the data from the input token stays intact */
    private byte[] payload;
    /* wrap token related constants */
    private static final byte tokenId = 0x01;
    private static final int signFlag = 0x01;
    private static final int checksumLength = 8;
    private static final byte xorMask= (byte) 0xf0;

    private Debug debug = new Debug();

    private static final byte HEADER[] = CryptoUtil.tokenPrefix(13);

    /**
     * This constructor is used to unmarshal data into a wrap token object.
     *
     * @param tokenType
     * @param subTokenBuf The buffer that contains the Wrap Token data.
     * @param start Where the token starts in the buffer
     * @param subTokenLen length of the wrap token
     * @exception GSSException
     */
    protected WrapToken(int tokenType, byte[] subTokenBuf, int start, int subTokenLen,
        MessageProp messageProp, int seqNum, boolean initiator,
        EncryptionKey key, Krb5ContextInfo contextInfo)
        throws GSSException {

    	super(tokenType, messageProp, seqNum, initiator, key, contextInfo);

        if (subTokenBuf == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4]);
        try {
            data = subTokenBuf;
            dataOffset = start;
            dataLength = subTokenLen;
    
            if (start != 0 || subTokenBuf.length - start != subTokenLen) {
                if (subTokenBuf.length - start < subTokenLen) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5],
                    		new Integer[]{subTokenBuf.length, start, subTokenLen});
                } else {
                    byte[] tmpbuf = new byte[subTokenLen];
                    System.arraycopy(subTokenBuf, start, tmpbuf, 0, subTokenLen);
                    data = tmpbuf;
                    dataOffset = 0;
                }
            }
    
            /* 
             * for an unwrapped token (type 3), save a copy of the payload
             * in the payload variable;
             * this keeps the input token intact
             */
    
            if (tokenType == 3) {
    
                payload = new byte [dataLength];
                System.arraycopy(data, dataOffset, payload, 0, dataLength); 
            }
        } catch (GSSException ge) {
            throw ge;
        }
    }

    /**
     * Used to create a Wrap Token for output.
     *
     * @param tokenType
     * @param messageProp
     * @param seqNum
     * @param initiator
     * @param key The key to use for signing and encrypting.
     * @param contextInfo
     * @exception GSSException
     */
    protected WrapToken(int tokenType, MessageProp messageProp, int seqNum, 
                     boolean initiator, EncryptionKey key, Krb5ContextInfo contextInfo
                    )
        throws GSSException {

    	super(tokenType, messageProp, seqNum, initiator, key, contextInfo); 
    }

    @Override
    byte[] getPayload() throws GSSException {

    try {
        if (messageType == 3) {
            return payload;
        }
        else I18NException.throwGSSException(GSSException.FAILURE, 0,
        		messages[10],
            new Integer[]{messageType});

    } catch (GSSException ge) {
        throw ge;
    }
	return null;// for compiler
    }

    /**
     * Generate a krb5 wrap token: the data is signed, and encrypted
     * when privacy is requested.
     *
     * @exception GSSException
     */
    @Override
    byte[] getEncodedToken() throws GSSException {

    	try {
        if (messageType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
            		messages[16], new Integer[]{messageType});
            return null;
        }

        if (debug.on(6)) {
            debug.out(6, messages[18]
            	+dataLength
            	+messages[14]
            	+dataOffset
            	+messages[17]);

            debug.out(6, data);
        }

        ByteArrayOutputStream outBuf = new ByteArrayOutputStream();

        // get token header
        byte[] header = buildToken();

		// build the buffer - prefix, header, confounder, plain input data, plus one sign flag byte

        byte[] signedData = new byte[HEADER.length + header.length + checksumLength + data.length + 1];

        // first build the header
        System.arraycopy(HEADER, 0, signedData, 0, HEADER.length);
        int pos = HEADER.length;
        
        System.arraycopy(header,0,signedData,pos,header.length);
        pos += header.length;

        // now the confounder

        System.arraycopy(Confounder.generate(checksumLength),0,signedData,pos,checksumLength);
        pos += checksumLength;

        // finish building the buffer

		System.arraycopy(data,dataOffset,signedData,pos,dataLength);
		signedData[pos + dataLength] = signFlag;

		byte[] hMac = hmacChecksum(encryptionKey,signedData);

		KerberosChecksum kc = new KerberosChecksum(confidential, hMac, encryptionKey);
		byte[] encryptedSeqNumber = kc.encryptSequenceNumber(sequenceNumber);

        byte[] encryptedData;
        if (GSSUtil.is2478Behavior())
        	encryptedData = encryptPayload(encryptionKey, encryptedSeqNumber, signedData, messageProp.getPrivacy());
        else {
        	byte[] seqBuf = new byte[4];
        	GssToken.writeIntBigEndian(sequenceNumber,seqBuf);
        	encryptedData = encryptPayload(encryptionKey, seqBuf, signedData, messageProp.getPrivacy());
        }
        
        int chkSumLen = checksumLength + data.length + 1;
        
        if (encryptedData.length != chkSumLen)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15],
             new Integer[]{encryptedData.length, chkSumLen});

        // finish the packet building
        outBuf.write(header);
        outBuf.write(encryptedSeqNumber);
        outBuf.write(hMac);
        outBuf.write(encryptedData);

        return encodeWithHeader(outBuf.toByteArray());
		
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[19],
            	new String[]{e.toString()});
		
		}
		return null;// For compiler
    }

    /**
     * Reads in tokens then decrypts them and computes
     * and compares signatures.
     *
     * @return
     */
    @Override
    GssToken wrapToken() throws GSSException {

        if (messageType != 2)	
            I18NException.throwGSSException(GSSException.FAILURE, 0,
            		messages[9], new Integer[]{messageType});

        if (debug.on(10)) {
            debug.out(10, messages[7]
            	+dataLength
            	+messages[8]
            	+dataOffset
            	+messages[6]);

debug.out(10, data);
    }

    return decodeToken(parseMechToken(data,dataOffset, dataLength));

    }
    
    protected GssToken decodeToken(byte[] innerToken) throws GSSException
    {
		try {
    // unwrap header for checksum
	    ParsedToken2 pToken = parseToken(innerToken);

        KerberosChecksum kc = new KerberosChecksum(confidential, pToken.getChecksum(), encryptionKey);
	    int seqNumber = kc.verifySequenceNumber(pToken.getEncryptedSequence());

	    // decrypt/verify payload data

	    byte[] plainData = null;
	    boolean privacyMode = true;
	    int type = pToken.getSealType();		

	    if (type == 7) {

        	privacyMode = true;

            if (GSSUtil.is2478Behavior())
            	plainData = decryptData(encryptionKey, pToken.getEncryptedSequence(), pToken.getEncryptedData());
            else {
                byte[] seqBuf = new byte[4];
                GssToken.writeIntBigEndian(seqNumber,seqBuf);
            	plainData = decryptData(encryptionKey, seqBuf, pToken.getEncryptedData());
            }

	    } else if (type == 9) {

	        plainData = pToken.getEncryptedData();
	        privacyMode = false;
		
	    } else {

            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[12],
                new Integer[]{type});

	    }

	   
	    byte[] token = new byte[plainData.length-checksumLength-1];
	    System.arraycopy(plainData, checksumLength, token, 0, token.length);

	    // compute the checksum

    	byte[] header = pToken.getHeader(); 		// header
        byte[] chksumBuf = new byte[HEADER.length + header.length + plainData.length];	// header & data

    	System.arraycopy(HEADER,0,chksumBuf,0,HEADER.length);
    	int buffOff = HEADER.length;

    	System.arraycopy(header,0,chksumBuf,buffOff,header.length);
    	buffOff += header.length;

    	System.arraycopy(plainData,0,chksumBuf,buffOff,plainData.length);

		byte[] newChksum = hmacChecksum(encryptionKey,chksumBuf);
		if(!MessageDigest.isEqual(newChksum, pToken.getChecksum()))
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[13]); 

	    MessageProp unwrapProp = new MessageProp(false);
	    unwrapProp.setPrivacy(privacyMode);

		return new WrapToken(3, token, 0,token.length, unwrapProp,
			seqNumber, confidential, encryptionKey, newContextInfo(type,encryptionKey));
			
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
		
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11],
            	new String[]{e.toString()});
		}
		return null;// For compiler
    }

    
    /**
     * Strips the first 12 bytes off the signed buffer and encrypts
     * the rest when privacy is requested.
     * 
     * @param baseKey
     * @param keyMaterial the material the encryption key is derived from
     * @param signedData the signed buffer
     * @param privacy
     * 
     * @return The stripped, possibly encrypted data.
     */
    private byte[] encryptPayload(EncryptionKey baseKey, byte[] keyMaterial, byte[] signedData, boolean privacy) throws Exception {

		int offset = 12;
		byte[] token = new byte[signedData.length-offset];
		System.arraycopy(signedData, offset, token, 0, token.length);
    	if (privacy)
    		return CryptoUtil.crypt(deriveKey(baseKey,keyMaterial), token, 0, token.length, true);
    	else
    		return token;
	}


    private byte[] decryptData(EncryptionKey baseKey, byte[] keyMaterial, byte[] data) throws Exception {
    	byte [] buff = CryptoUtil.crypt(deriveKey(baseKey,keyMaterial), data, 0, data.length, false);
    	int minLength = 9;
    	if (buff.length < minLength) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3],
                 new Integer[]{buff.length,minLength});
    	}
    	return buff;
    }

    private byte[] deriveKey (EncryptionKey baseKey, byte[] keyMaterial) throws Exception {
    	EncryptionKey key;

    	byte[] keyBytes = baseKey.getBytes();
    	byte [] xoredKeyBytes = new byte [keyBytes.length];
    	for (int i = 0; i < keyBytes.length; i++)
    		xoredKeyBytes[i] = (byte) ((keyBytes[i] ^xorMask)&0xFF);
    	
    	key =  new EncryptionKey(xoredKeyBytes, baseKey.getEType(), baseKey.getKeyVersionNumber());
    	
    	return new KerberosCipher(key, keyMaterial, 0).getKeyBytes();
    }

    /**
     * Computes the 8-byte keyed checksum of the given buffer.
     */
    private byte[] hmacChecksum(EncryptionKey baseKey, byte[] buffer) throws Exception {
    	byte[] digest = MessageDigest.getInstance(messages[1]).digest(buffer);
    	Mac mac = Mac.getInstance(messages[0]);
    	byte[] chksum = CryptoUtil.hmac(mac,
    			CryptoUtil.hmac(mac, baseKey.getBytes(), CryptoUtil.SIGNATURE_KEY_CONSTANT), digest);
    	// only the first 8 bytes are used
    	if (chksum.length > checksumLength) {
    		byte[] realChkSum = new byte[checksumLength];
    		System.arraycopy(chksum, 0, realChkSum, 0, checksumLength);
    		chksum = realChkSum;
    	} else {
    		if (chksum.length != checksumLength)
    			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2],
    					new Integer[]{chksum.length, checksumLength});
    	}
    	return chksum;
    }


/* 
 *  Static Strings 
 */
 
private static final String	messages[];

// the message texts are stored masked and unmasked when the class is loaded
static {
	String[] encoded = {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
	};
	String[] decoded = new String[encoded.length];
	for (int i = 0; i < encoded.length; i++) {
		char[] chars = encoded[i].toCharArray();
		for (int j = 0; j < chars.length; j++) {
			int mask;
			switch (j % 5) {
				case 0:
					mask = 70;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 52;
					break;
				case 3:
					mask = 99;
					break;
				default:
					mask = 120;
					break;
			}
			chars[j] = (char) (chars[j] ^ mask);
		}
		decoded[i] = new String(chars).intern();
	}
	messages = decoded;
}
}
