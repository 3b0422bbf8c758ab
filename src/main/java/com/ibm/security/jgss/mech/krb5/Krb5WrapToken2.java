/*
 * Builds and checks Kerberos wrap tokens that start with a 16-byte prefix: a header from
 * buildHeader followed by the encoded sequence number. A type-1 object turns its data into an
 * outgoing token in getEncodedToken. That token carries either the data plus a trailing checksum,
 * or the encrypted data followed by a copy of the prefix. A type-2 object holds received bytes,
 * and wrapToken verifies them through unwrapToken. That returns a new type-3 object whose
 * getPayload gives the recovered data. The data range and the confidential flag are set in the
 * constructors and read by the later calls.
 */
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

class Krb5WrapToken2 extends Krb5TokenBase {

  /* Instance variables used for wrapping the data & producing token */
  private Debug debug = new Debug();
  /**
   * Data being wrapped or unwrapped; it is shared with the caller's array only when the whole
   * array is passed from offset 0.
   */
  private byte[] wrappedData; /* Original data */
  private int dataOffset; /* offset of data that is being wrapped */
  private int dataLength; /* length of data that is being wrapped */
  /**
   * Filled only for type 3, so getPayload returns bytes that are independent of wrappedData.
   */
  private byte[] payloadCopy; /* copy of the data portion of the wrap token */
  /**
   * Taken from the MessageProp at construction and replaced by the parsed token's flag in
   * unwrapToken.
   */
  private boolean confidential = false;

  /**
   * Error and debug texts, looked up by index throughout the class.
   */
  private static final String[] messages;

  /* Decodes the message strings */
  static {
    String[] ss = {
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", ""
    };
    // Each character is XORed with a mask chosen by its position modulo 5, so the mask sequence
    // repeats every five characters; results are interned.
    for (int n = 0; n < ss.length; n++) {
      char[] chars = ss[n].toCharArray();
      int pos = 0;
      while (pos < chars.length) {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 8;
            break;
          case 1:
            mask = 93;
            break;
          case 2:
            mask = 102;
            break;
          case 3:
            mask = 28;
            break;
          default:
            mask = 73;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
        pos++;
      }
      ss[n] = new String(chars).intern();
    }
    messages = ss;
  }

  /**
   * When token is non-null it is stored as tokenBytes and its first byte overrides the privacy
   * setting in prop.
   */
  Krb5WrapToken2(int type, byte data[], int offset, int length, MessageProp prop, int seqNumber, boolean altKeyUsage, EncryptionKey encryptionKey, byte token[])
    throws GSSException
  {
    super(type, token, prop, seqNumber, altKeyUsage, encryptionKey);
    if(data == null)
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[35]);
    try {
    // A copy is made unless the range is the whole array. For example, a 10-byte array with offset
    // 2 and length 5 gives 10-2=8, which is not 5, so 5 bytes are copied and dataOffset becomes 0.
    // With offset 2 and length 9, 8 is less than 9, so it throws instead.
    if(offset != 0 || data.length - offset != length) {
      if(data.length - offset < length)
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[34], new Integer[] {
          new Integer(data.length), new Integer(offset), new Integer(length)
        });
      /* copy the data */
      byte copy[] = new byte[length];
      System.arraycopy(data, offset, copy, 0, length);
      wrappedData = copy;
      dataOffset = 0;
    } else {
      wrappedData = data;
      dataOffset = offset;
    }
    dataLength = length; 
    } catch (GSSException e) {
      throw e;
    }

    // Only the unwrapped result type gets a private payload copy.
    if(type == 3) {
      payloadCopy = new byte[dataLength];
      System.arraycopy(wrappedData, dataOffset, payloadCopy, 0, dataLength);
    }
    
    if(token != null) {
      tokenBytes = token;
      // The flag bit in byte 0 decides privacy and replaces whatever the caller put in prop.
      if((tokenBytes[0] & FLAG_SIGN[0]) == FLAG_SIGN[0])
        prop.setPrivacy(true);
      else
        prop.setPrivacy(false);
    }
    confidential = prop.getPrivacy();
  }

  /**
   * Used when there is no data range to record; wrappedData stays null.
   */
  protected Krb5WrapToken2(int type, byte token[], MessageProp prop, int seqNumber, boolean altKeyUsage,
                          EncryptionKey encryptionKey)
    throws GSSException
  {
    super(type, token, prop, seqNumber, altKeyUsage, encryptionKey);
    if(token != null) {
      tokenBytes = token;
      if((tokenBytes[0] & FLAG_SIGN[0]) == FLAG_SIGN[0])
        prop.setPrivacy(true);
      else
        prop.setPrivacy(false);
    }
    confidential = prop.getPrivacy();
  }

  @Override
  byte[] getPayload() throws GSSException {
    // Only the unwrapped result holds a payload; any other type raises FAILURE with its type
    // number.
    if(tokenType == 3)
      return payloadCopy;
    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[] {
      new Integer(tokenType)
    });
    return null;
  }

  @Override
  byte[] getEncodedToken() throws GSSException {
    // Only outgoing tokens can be encoded.
    if(tokenType != 1)
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14], new Integer[] {
        new Integer(tokenType)
      });
    try {    
    if(debug.on(6)) {
      debug.out(6, messages[5] + dataLength + messages[12] + dataOffset + messages[10]);
      debug.out(6, wrappedData);
    }
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    /* Token Build Phase */
    byte header[] = buildHeader();
    CipherHelper helper = new CipherHelper();
    byte seqBytes[] = helper.encodeSequenceNumber(sequenceNumber);
    debug.out(10, messages[3]);
    debug.out(10, seqBytes);

    // The prefix is 16 bytes with the sequence bytes placed right after the header, so header plus
    // sequence bytes must fit in 16.
    byte wrappedToken[] = new byte[16];
    System.arraycopy(header, 0, wrappedToken, 0, header.length);
    int headerLength = header.length;
    System.arraycopy(seqBytes, 0, wrappedToken, headerLength, seqBytes.length);
    // The sending side uses 22, or 24 with the alternate usage; unwrapToken uses the opposite
    // pair, so one peer's output is checked with the other peer's usage.
    int keyUsage = useAltKeyUsage ? 24 : 22;
    byte checksum[] = null, encrypted[] = null;

    if(!confidential) {

      if(debug.on(6))
        debug.out(6, messages[2]);
      // The checksum covers the 16-byte prefix and the data range.
      checksum = computeChecksum(wrappedToken, wrappedData, dataOffset, dataLength, keyUsage, encryptionKey);
      /* store the checksum length in the header */
      wrappedToken[4] = (byte)(checksum.length >>> 8);
      wrappedToken[5] = (byte)checksum.length;

    } else { /* Support for Confidentiality */
      if(debug.on(6))
        debug.out(6, messages[9]);
      // The plaintext is the data followed by a copy of the prefix; the receiver checks the
      // trailing sequence bytes of this copy.
      byte plain[] = new byte[dataLength + wrappedToken.length];
      System.arraycopy(wrappedData, dataOffset, plain, 0, dataLength);
      System.arraycopy(wrappedToken, 0, plain, dataLength, wrappedToken.length);
      encrypted = (new EncryptedData(encryptionKey, plain, null, keyUsage)).getBytes();
    }

    // Output is the prefix, then either the data and checksum or the ciphertext alone.
    stream.write(wrappedToken);
    if(encrypted == null) {
      stream.write(wrappedData);
      stream.write(checksum);
    } else {
      stream.write(encrypted);
    }

    if(debug.on(6)) {
      debug.out(6, messages[11]);
      debug.out(6, wrappedToken);
      debug.out(6, messages[6]);
      debug.out(6, checksum);
      debug.out(6, messages[7]);
      debug.out(6, encrypted == null ? wrappedData : encrypted);
      debug.out(6, messages[8] + keyUsage);
    }
    return stream.toByteArray();
   } catch (GSSException e) {
    throw e;
   } catch (KrbException e) {
    // Kerberos errors keep their return code in the GSSException; other non-GSS exceptions below
    // become FAILURE with code 0.
    I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), messages[13], new String[] {
      e.toString()
    });
   } catch (Exception e) {
    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4], new String[] {
      e.toString()
    });
   }
   
   return null;

  }

  @Override
  GssToken wrapToken()
    throws GSSException
  {
    if(tokenType != 2)
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[33], new Integer[] {
        new Integer(tokenType)
      });

    if(debug.on(10)) {
      debug.out(10, messages[32]);
      debug.out(10, wrappedData);
    }
    // The stored bytes are treated as the whole received token.
    return unwrapToken(wrappedData);
  }

  protected GssToken unwrapToken(byte data[])
    throws GSSException
  {
    try {

      ParsedToken3 parsetoken = parseHeader(data);
      
      if(debug.on(10)) {
        debug.out(10, messages[27]);
      }

      byte tokenData[] = parsetoken.getTokenBytes();
      /* get the data portion of the token */
      byte body[] = parsetoken.getBody();

      // This is the reverse of getEncodedToken's choice, matching what the peer used to send.
      int keyUsage = useAltKeyUsage ? 22 : 24;

      byte payload[] = null;
      confidential = parsetoken.isConfidential();
      if(!confidential){ /* No Confidentiality */
         if(debug.on(10))
           debug.out(10, messages[29]);
         // The last 12 bytes are the checksum. A body shorter than 12 gives a negative array size,
         // and the catch-all below reports it as FAILURE.
         int payloadLength = body.length - 12;
         payload = new byte[payloadLength];
         System.arraycopy(body, 0, payload, 0, payloadLength);
         byte receivedChecksum[] = new byte[12];
         System.arraycopy(body, payloadLength, receivedChecksum, 0, 12);
         byte checksum[] = computeChecksum(parsetoken.getHeaderBytes(), payload, 0, payload.length, keyUsage,
                                           encryptionKey);
        if(debug.on(10)) {
           debug.out(10, messages[18] + Thread.currentThread().getName() + messages[22]);
           debug.out(10, messages[31]);
           debug.out(10, parsetoken.getHeaderBytes());
           debug.out(10, messages[16]);
           debug.out(10, payload);
           debug.out(10, messages[28]);
           debug.out(10, checksum);
           debug.out(10, messages[15] + dataOffset + messages[17] + dataLength);
           debug.out(10, messages[23] + keyUsage);
         }
         // The length recorded in the header must equal the recomputed checksum's length before
         // the byte comparison.
         if(parsetoken.getChecksumLength() != checksum.length)
          I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[26]);
         if(!MessageDigest.isEqual(checksum, receivedChecksum)) {
          if(debug.on(10)) {
             debug.out(10, messages[19]);
             debug.out(10, receivedChecksum);
             debug.out(10, checksum);
         }
         I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[21]);
       } 
     } else { /* Token is confidential: decrypt the data portion */
       if(debug.on(10))
         debug.out(10, messages[25]);
       byte cipherText[] = body;
       Decryptor decryptor = new Decryptor();
       decryptor.decrypt(cipherText, encryptionKey.getBytes(), null, keyUsage);
       byte decrypted[] = decryptor.decryptedData(null);
       // The last 16 decrypted bytes are the prefix copy; for example, 40 decrypted bytes leave a
       // 24-byte payload.
       int plainLength = decrypted.length - 16;
       payload = new byte[plainLength];
       System.arraycopy(decrypted, 0, payload, 0, plainLength);
       /* the encrypted copy of the header must carry the same sequence number */
       byte outerSeqBytes[] = parsetoken.getSequenceBytes();
       // If the outer sequence field is n bytes, the last n decrypted bytes must match it, tying
       // the ciphertext to the visible header.
       byte innerSeqBytes[] = Arrays.copyOfRange(decrypted, decrypted.length - outerSeqBytes.length,
                                                 decrypted.length);
       if(!Arrays.equals(innerSeqBytes, outerSeqBytes))
         I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[21]);
     }
     if(debug.on())
       debug.out(10, messages[20]);
     // The sequence number comes from the unencrypted header.
     int seqNumber = (new CipherHelper()).decodeSequenceNumber(parsetoken.getSequenceBytes()); 
     MessageProp mp = new MessageProp(confidential);
     // Because tokenData is passed, the new object's privacy is set again from the token's first
     // byte rather than from mp.
     return new Krb5WrapToken2(3, payload, 0, payload.length,
                               mp, seqNumber, useAltKeyUsage, encryptionKey, tokenData);
    } catch (GSSException gsse) {
     throw gsse;
    } catch (Exception e) {
     // Any other failure, such as a decryption or parsing error, is reported as FAILURE with its
     // text.
     I18NException.throwGSSException(GSSException.FAILURE, 0, messages[30], new String[] {
      e.toString()
     });
    }

    return null;
  }
}
