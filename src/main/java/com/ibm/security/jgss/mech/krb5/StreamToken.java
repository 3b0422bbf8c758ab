package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This token class is used to unwrap messages stored in
 * stream bytes.  
 */
class StreamToken extends ArrayToken {


  /**
   * This is the received token stream.
   */  
  private InputStream stream;


  /**
   * Constructor used when the message is stored in an Input Stream. 
   * @param tokenId The type of token being dealt with. 
   * @param stream The input stream. 
   * @param prop The message properties. 
   * @param sequenceNumber The calculated sequence number for the 
   * incoming message. 
   * @param encrypted Selects the key usage for the checksum. 
   * @param key The session key. 
   * @param micBytes The required mic bytes. 
   */
  protected StreamToken(int tokenId,
                        InputStream stream,
                        MessageProp prop,
                        int sequenceNumber,
                        boolean encrypted,
                        com.ibm.security.krb5.EncryptionKey key,
                        byte[] micBytes) throws GSSException {

    super(tokenId, prop, sequenceNumber, encrypted, key, micBytes);
    
    if (stream != null) this.stream = stream;
    else I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1]);

  }

  /**
   * Unwraps a message token read from the stream. 
   * @exception GSSException 
   */
  @Override
  GssToken wrapToken() throws GSSException {
    
    if (tokenType != 2) 
      I18NException.throwGSSException(GSSException.FAILURE,
                                      0, strings[0],
                                      new Integer[] { new Integer(tokenType) } );

    return decode(parseMechTokenFromStream(stream));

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
          mask = 126;
          break;
        case 1:
          mask = 84;
          break;
        case 2:
          mask = 58;
          break;
        case 3:
          mask = 83;
          break;
        default:
          mask = 97;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  
  private static final String[] strings = {
      
      /* 000 */ decodeString(""),
      /* 001 */ decodeString("")
      
  };

}
