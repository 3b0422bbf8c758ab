package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Kerberos v5 token whose bytes are held in a byte array. It encodes MIC
 * tokens, unwraps wrap tokens and verifies message tokens.
 * <p>
 * Token types: 1 is a MIC token, 2 a wrap token and 3 a message token.
 */
class ArrayToken extends Krb5Token {

  /**
   * This field used to store the unwrapped token bytes.
   */
  private byte[] token;

  /**
   * This offset of the unwrapped token bytes within the original token byte
   * array.  
   */
  private int tokenOffset;

  /**
   * The length of the unwrapped token bytes in the original token byte
   * array.
   */  
  private int tokenLength;


  /**
   * This field stores the message payload for finish().
   */
  private byte[] payloadCopy;



  /**
   * Constructor for a token whose bytes are supplied in a single array.
   * @param tokenType The type of token being dealt with. 
   * @param token bytes containing the token. 
   * @param tokenOffset position of the token in the array. 
   * @param tokenLength The length of the token in the array. 
   * @param prop The message properties. 
   * @param sequenceNumber The sequence number of the token. 
   * @param encrypted Selects the key usage for the checksum. 
   * @param key The session key. 
   * @param micBytes The required mic bytes. 
   */
  protected ArrayToken(int tokenType,
                       byte[] token,
                       int tokenOffset,
                       int tokenLength,
                       MessageProp prop,
                       int sequenceNumber,
                       boolean encrypted,
                       com.ibm.security.krb5.EncryptionKey key,
                       byte[] micBytes) throws GSSException {
    
    super(tokenType, prop, sequenceNumber, encrypted, key, micBytes);    
    
    // Parse the unwrapped token bytes. 
    parse(token, tokenOffset, tokenLength, micBytes);

  }

           

  /**
   * Constructor to be used by the subclasses.
   * @param tokenType The type of token being dealt with. 
   * @param prop The message properties. 
   * @param sequenceNumber The sequence number of the token. 
   * @param encrypted Selects the key usage for the checksum. 
   * @param key The session key. 
   * @param payload The required mic bytes. 
   */
  protected ArrayToken(int tokenType,
                        MessageProp prop,
                        int sequenceNumber,
                        boolean encrypted,
                        com.ibm.security.krb5.EncryptionKey key,
                        byte[] payload) throws GSSException {
      
    super(tokenType, prop, sequenceNumber, encrypted, key, payload);
            
  }



  /**
   * Internal constructor used by decode(). The super class data must be
   * initialised before parse() is called.
   */
  private ArrayToken(int tokenType,
                     byte[] token,
                     int tokenOffset,
                     int tokenLength,
                     MessageProp prop,
                     int sequenceNumber,
                     boolean encrypted,
                     com.ibm.security.krb5.EncryptionKey key,
                     byte[] mic,
                     byte[] micBytes,
                     byte[] flags) throws GSSException {
    
    super( tokenType,
           prop,
           sequenceNumber,
           encrypted,
           key,
           mic,
           micBytes,
           flags);
    
    parse(token, tokenOffset, tokenLength, flags);

  }  



  /**
   * Set up the token byte array.
   */
  private void parse(byte[] token,
                     int tokenOffset,
                     int tokenLength,
                     byte[] flags) throws GSSException {

    // Make sure that at least some token data was supplied.  
    if (token == null) I18NException.throwGSSException
      (GSSException.FAILURE, 0, strings[9]);
    
    // Check for stand alone token bytes. 
    if (tokenOffset == 0 &&
        (token.length-tokenOffset) == tokenLength) {
      
      // Just need a reference to the token data or default array.
      this.token = token;
      this.tokenOffset = tokenOffset;      
      this.tokenLength = tokenLength;
      
    } else {
      
      this.tokenLength = tokenLength;

      // Some data is lurking in a larger array but tokenLength bytes are good.
      // It is posible that the message array being verified is submitted with 
      // excess array storage! 
      if ((token.length-tokenOffset) < tokenLength) {
        
        // Specified region is not completely within the supplied array. 
        I18NException.throwGSSException
          (GSSException.FAILURE,
           0,
           strings[10],
           new Integer[] { new Integer(token.length),
                           new Integer(tokenOffset),
                           new Integer(tokenLength)} );
        
      } else {
        
        byte[] newToken = new byte[tokenLength];        
        System.arraycopy(token, tokenOffset, newToken, 0, tokenLength);               
        this.token = newToken;
        this.tokenOffset = 0;
        
      }
    }
    
    // Keep the supplied flags. 
    if (flags != null) this.flags = flags;
      
    // If this is a message token then also make a copy of the payload.  
    // Again it is possible that the supplied array contained more data 
    // than required so only grab what is needed.
    if (tokenType == 3) {      
      payloadCopy = new byte[tokenLength];
      System.arraycopy(token, tokenOffset, payloadCopy, 0, tokenLength);
    }

  }



  /**
   * Get the encoded MIC token. 
   * <p>
   * The token consists of the header and the sequence number followed by
   * the checksum over them and the token data.
   * @return the encoded token bytes for mic tokens.  
   */
  @Override
  byte[] getEncodedToken() throws GSSException {
    
    try {   
      
      if (tokenType != 1) I18NException.throwGSSException
                                (GSSException.UNAVAILABLE, 
                                 0, 
                                 strings[5], 
                                 new Integer[] { new Integer(tokenType) } );
      
      if (debug.on(6)) {
        debug.out(6, 
                  strings[1] 
                    + tokenLength
                    + strings[4] 
                    + tokenOffset + strings[2]);
        debug.out(6, token);
      }

      // Build up a copy of the mic bytes.
      ByteArrayOutputStream micToken = new ByteArrayOutputStream();

      // Header is first part.
      byte[] header = buildHeader();

      // Need sequence number.
      CipherHelper crypto = new CipherHelper();
      byte[] seqData = crypto.encodeSequenceNumber(sequenceNumber);

      debug.out(10, strings[0]);
      debug.out(10, seqData);
      
      // Building the checksum plaintext.  
      byte[] cksumData = new byte[16]; // Header plus sequence number. 
      
      System.arraycopy(header, 0, cksumData, 0, header.length);
      int micPtr = header.length;
      
      // Add the sequence number now.
      System.arraycopy(seqData, 0, cksumData, micPtr, seqData.length);
      
      // Write all the header and sequence bytes to the token. 
      micToken.write(cksumData);
      
      // Generate the checksum using the check buffer just constructed and the 
      // payload.
      int usage = encrypted ? 25 : 23; 
    
      byte[] cksum = checksum(cksumData,
                              token,
                              key,
                              usage,
                              true);
      
      // Write the checksum. 
      micToken.write(cksum);

      return micToken.toByteArray();

    } catch (GSSException ge) {
      
      throw ge;
      
    } catch (Exception e) {
      
      I18NException.throwGSSException
        (GSSException.FAILURE, 0, strings[3], new String[] { e.toString() });
      
    }

    return null;

  }



  /**
   * Get the unwrapped message token. 
   * <p>
   * @return A message token that may have confidentiality protection. 
   * @exception GSSException 
   */
  @Override
  GssToken wrapToken() throws GSSException {

    if (tokenType != 2) 
      I18NException.throwGSSException
        (GSSException.FAILURE, 
         0,
         strings[8], 
         new Integer[] { new Integer(tokenType) } );

    if (debug.on(10)) {
      debug.out(10, strings[7]);
      debug.out(10, token);     
    }

    return decode(token);

  }



  /**
   * Decodes messages into a message token built from this token's bytes.
   * @param tokenBytes token bytes. 
   * @return A generic message token that may or may not be confidentiality
   * protected. 
   * @exception GSSException 
   */
  protected GssToken decode(byte[] tokenBytes) throws GSSException {

    try {
      
      ParsedToken parsedToken = parse(tokenBytes);
      
      int tokenSequenceNumber = new CipherHelper().decodeSequenceNumber(parsedToken.getSequenceBytes());
      
      MessageProp mp = new MessageProp(false);
      
      return new ArrayToken( 3,
                             tokenBytes,
                             0,
                             tokenBytes.length,
                             mp,
                             tokenSequenceNumber,
                             encrypted,
                             key,
                             parsedToken.getMic(),
                             parsedToken.getMicBytes(),
                             parsedToken.getFlags() );
      
    } catch (GSSException ge) { 

      throw ge;

    } catch (Exception e) {
     
      I18NException.throwGSSException
        (GSSException.FAILURE, 0, strings[6], new String[] { e.toString() } );
      
    }

    return null;

  }



  /**
   * Verify the incoming message using the MIC in the token.
   * @param set of bytes to be verified. 
   * @param off offset in the byte array. 
   * @param len length of the data. 
   * @exception GSSException 
   */
  @Override
  void update(byte[] set, int off, int len) throws GSSException {
    
    if (tokenType != 3) 
      I18NException.throwGSSException
        (GSSException.UNAVAILABLE, 
         0,
         strings[11], 
         new Integer[] { new Integer(tokenType) } );
      
    // Build up the checksum input using the encoded header data and sequence 
    // number from the token and then append the data to be checked.
    byte[] plainText = new byte[len];
    System.arraycopy(set, off, plainText, 0, len);

    int usage = encrypted ? 23 : 25;
    
    // Generate the checksum with the mic header included.
    byte[] cksum = checksum(checksum, plainText, key, usage, true);
    
    if (debug.on(10)) {
      debug.out(10, strings[16] +
                Thread.currentThread().getName() + strings[18]);
      debug.out(10, strings[19]);      
      debug.out(10, cksum);
      debug.out(10, strings[13]);
      debug.out(10, plainText);
      debug.out(10, strings[15] + usage);
    }
    
    // Compare this with the token checksum. 
    if (MessageDigest.isEqual(cksum, payload)) return;
    
    if (debug.on(10)) {
      debug.out(10, strings[14]);
      debug.out(10, payload);      
      debug.out(10, cksum);
    }
    
    // Throw exception if sum fails. 
    I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[12]);

  }
  

  /**
   * Finish process. 
   * Return the message bytes from the token. 
   * @return a copy of the unwrapped message data.
   * @exception GSSException 
   */  
  @Override
  byte[] finish() throws GSSException {

    if (tokenType == 3) 
        return payloadCopy;
    else
      I18NException.throwGSSException
      (GSSException.UNAVAILABLE, 
       0, 
       strings[20],
       new Integer[] { new Integer(tokenType) });

    return null;

  }


  /**
   * Reverses the XOR scrambling of the string table entries.
   */
  private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 78;
          break;
        case 1:
          mask = 116;
          break;
        case 2:
          mask = 127;
          break;
        case 3:
          mask = 72;
          break;
        default:
          mask = 49;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }


  private static final String[] strings = {
      decodeString(""),//0
      decodeString(""),//1
      decodeString(""),//2
      decodeString(""),//3
      decodeString(""),//4
      decodeString(""),//5
      decodeString(""),//6
      decodeString(""),//7
      decodeString(""),//8
      decodeString(""),//9
      decodeString(""),//10
      decodeString(""),//11
      decodeString(""),//12
      decodeString(""),//13
      decodeString(""),//14
      decodeString(""),//15
      decodeString(""),//16
      decodeString(""),//17
      decodeString(""),//18
      decodeString(""),//19
      decodeString("")//20
  };

}
