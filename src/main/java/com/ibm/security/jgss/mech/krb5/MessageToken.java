/*
 * Builds, validates and parses the fixed header of Kerberos message tokens, and chooses which
 * concrete token subclass handles a message. The factory methods get a Krb5ContextInfo from the
 * message's QOP or, when the QOP is zero, from the session key's encryption type, then dispatch to
 * a subclass. The constructors validate their arguments before any state is stored. buildToken
 * writes the prefix, type bytes and filler, and parseHeader reads them back along with the
 * sequence number and checksum. The error and debug texts come from a table filled once by the
 * static initializer.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Abstract base for the message tokens. Only messageType 3 gives access to the payload, checksum
 * and algorithm; types 1 and 2 pass the constructor but those getters reject them.
 */
abstract class MessageToken extends GssToken
{
   protected int messageType;
   
   /**
    * Fixed first two header bytes; parseHeader rejects any token that does not start with them.
    */
   protected static final byte[] tokenIdPrefix = { 0x01, 0x01 };
	
   protected int sequenceNumber;
	
   protected Krb5ContextInfo tokenType;
	
   protected MessageProp messageProp;
	
   protected boolean confidential = true;
	
   protected byte[] payload = null;
	
   protected byte[] checksum = null;
	
   /**
    * Builds a token from a byte range. The QOP in messageProp or the key decides the type, and the
    * type's getMechType value picks the class: 2 or 5 give Krb5WrapToken, 4 gives WrapToken, and
    * anything else is reported as a bad QOP. Null is returned only if the error helper returns
    * without throwing.
    */
   static MessageToken createToken( int messageType, byte[] inBuf, int offset, int len, MessageProp messageProp, int sequenceNumber, boolean confidential, EncryptionKey encryptionKey) throws GSSException
      
   {
			// Determine the token type from the message properties.
		Krb5ContextInfo tokenType 
                   = selectTokenType(messageProp, encryptionKey);
		
		switch ( tokenType.getMechType() )
		{
			case 2:
			case 5:
				return new Krb5WrapToken(messageType, 
                                                         inBuf, offset, len, messageProp, sequenceNumber, confidential, encryptionKey, tokenType);
				
			case 4:
				return new WrapToken(messageType, inBuf, offset, len, 
                                                        messageProp, sequenceNumber, confidential, encryptionKey, tokenType);
				
			default:
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages3[12], new Integer[] { new Integer(tokenType.getMechType()) } );
		}
		return null;
   }
	
   /**
    * Same dispatch as createToken, but for stream-backed tokens that read from inStream using the
    * peer's sequence number.
    */
   static MessageToken createStreamToken( int messageType, InputStream inStream, MessageProp messageProp, int peerSeqNo, boolean confidential, EncryptionKey encryptionKey) throws GSSException
   {
			// Determine the token type from the message properties.
        Krb5ContextInfo tokenType 
                = selectTokenType(messageProp, encryptionKey);
		
	switch ( tokenType.getMechType() )
	{
            case 2:
            case 5:
		return new Krb5StreamWrapToken(
                    messageType, 
                    inStream, messageProp, peerSeqNo, confidential, encryptionKey, tokenType);
				
            case 4:
		return new StreamWrapToken(messageType, inStream, 
                        messageProp, peerSeqNo, confidential, encryptionKey, tokenType);
				
            default:
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages3[13], new Integer[] { new Integer(tokenType.getMechType()) } );
	}
	return null;
   }
	
   /**
    * A nonzero QOP fixes the type and ignores the key: QOP 5 maps to (5, 8), 2 to (2, 6) and 4 to
    * (4, 7). For example, QOP 2 builds Krb5ContextInfo(2, 6). An unknown QOP is reported, and if
    * the helper returns, mechType stays 0.
    */
   static Krb5ContextInfo selectTokenType(int qop, EncryptionKey encryptionKey) throws GSSException
   {
      Krb5ContextInfo tokenType;
		   
      int mechType = 0;
		   
	   if (qop != 0) {
		   
		   if (qop == 5) {
			   mechType = 8;
		   } else if (qop == 2) {
			   mechType = 6;
		   } else if (qop == 4) {
			   mechType = 7;
		   } else {
			   I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages3[6], new Integer[] { new Integer(qop) } );
		   }
		   
		   tokenType = new Krb5ContextInfo(qop, mechType);
		   debug.out(6, messages3[3] + tokenType);		   
		   return tokenType;		      
	   }
		   	   
	   // The key is needed only when the QOP is zero, so this check is placed after the nonzero
	   // branch has already returned.
	   if (encryptionKey == null) {
		   I18NException.throwGSSException(GSSException.FAILURE, 0, messages3[4]);
	   }
		   
	   int encType = encryptionKey.getEType();
	   
	   // With QOP 0, encryption type 16 gives the same (5, 8) pair as QOP 5, RC4-HMAC types give
	   // the QOP 4 pair, and every other type falls back to the QOP 2 pair.
	   if (encType == 16) {
		  tokenType = new Krb5ContextInfo(5, 8);
	   } else if (EncryptedData.isRc4HMacEncType(encType)) {
		   tokenType = new Krb5ContextInfo(4, 7);
	   } else {
		   tokenType = new Krb5ContextInfo(2, 6);
	   }
	   
	   debug.out(6, messages3[7] + tokenType + messages3[5] + encType);
	   
	   return tokenType;	      	   
   }

   /**
    * Rejects a null MessageProp before its QOP is read, so the int overload never sees a missing
    * property object.
    */
   private static Krb5ContextInfo selectTokenType(MessageProp messageProp, EncryptionKey encryptionKey)
           throws GSSException
   {
	   if (messageProp == null) {
		   I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages3[16]);
	   }

	   return selectTokenType(messageProp.getQOP(), encryptionKey);
   }

   /**
    * Four bytes of 0xFF written after the type bytes. parseHeader skips them without checking
    * their value.
    */
   protected static final byte[] filler = { -1, -1, -1, -1 };
	
   protected MessageToken(int messageType, MessageProp messageProp, int peerSeqNo, boolean confidential, EncryptionKey encryptionKey, Krb5ContextInfo tokenType ) throws GSSException
   {
        super();
	// Only message types 1, 2 and 3 are accepted. All checks run before any field is set, so a
	// failure leaves no partly built object.
	if ((messageType != 1) && 
	    (messageType != 2) && 
	    (messageType != 3)) {
				
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages3[10], new Integer[] { new Integer(messageType) } );
        } else {
	    this.messageType = messageType;
	}
		
	if ( encryptionKey == null )
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages3[8] );
        }
		
	if ( messageProp == null )
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages3[11] );
		
	if ( tokenType == null )
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages3[9] );
		
	this.messageProp = messageProp;
	this.tokenType = tokenType;
	sequenceNumber = peerSeqNo;
	this.confidential = confidential;
	// encryptionKey is not declared here, so this assigns the field inherited from GssToken.
	this.encryptionKey = encryptionKey;
   }
	
   /**
    * Runs the full validation through the other constructor, then keeps references to payload and
    * checksum exactly as given, without copying them.
    */
   protected MessageToken(int messageType, MessageProp messageProp, int peerSeqNo, boolean confidential, EncryptionKey encryptionKey, byte[] payload, byte[] checksum, Krb5ContextInfo tokenType ) throws GSSException
   {
      this( messageType, messageProp, peerSeqNo, confidential, encryptionKey, tokenType );
      this.payload = payload;
      this.checksum = checksum;
   }

   protected byte[] buildToken() throws GSSException
   {
      // Header layout is prefix, type bytes, then filler. If getTypeBytes returns two bytes, the
      // header is 8 bytes long, matching what parseHeader expects.
      byte[] bytesMechType = tokenType.getTypeBytes();
		
      byte[] token = new byte[ tokenIdPrefix.length + bytesMechType.length + filler.length ];
      System.arraycopy( tokenIdPrefix, 0, token, 0, tokenIdPrefix.length );
      System.arraycopy( bytesMechType, 0, token, tokenIdPrefix.length, bytesMechType.length );
      System.arraycopy( filler, 0, token, tokenIdPrefix.length + bytesMechType.length, filler.length );
		
      return token;
   }

   protected void writeTo( ByteArrayOutputStream out ) throws GSSException
   {
      byte[] token = null;
				
      // A null stream is rejected before buildToken runs, so no header is built for nothing.
      if ( out == null )
      { 
         I18NException.throwIllegalArgumentException( messages3[17] );
      }
		
      // buildToken is protected, so a subclass that overrides it changes what is written here.
      token = buildToken();
      out.write( token, 0, token.length );
   }

   /**
    * Reads bytes 0-1 as the token ID, 2-3 as the mech ID, skips the 4 filler bytes at 4-7, reads
    * 8-15 as the sequence number, then reads the checksum from byte 16 on. The length is checked
    * only before the checksum copy. A token shorter than 16 bytes therefore fails in
    * System.arraycopy with an IndexOutOfBoundsException instead of a GSSException.
    */
   protected TokenHeader2 parseHeader( byte[] token ) throws Exception
   {
      int mechID;
      int offset = 0;
			
				// Whole 8-byte header; the fields below are read from its start.
      byte[] header = new byte[ 8 ];
      // The raw first 8 bytes are kept whole for TokenHeader2, apart from the parsed fields.
      System.arraycopy( token, offset, header, 0, 8 );
					
				// TOK_ID
      byte[] bytesTokenID = new byte[ tokenIdPrefix.length ];

      System.arraycopy( token, offset, bytesTokenID, 0, tokenIdPrefix.length);
		
      if ( Arrays.equals( bytesTokenID, tokenIdPrefix) == false )
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages3[15] );
      offset += tokenIdPrefix.length;
		
				// mechID
      byte[] bytesAlgID = new byte[ 2 ];
      System.arraycopy( token, offset, bytesAlgID, 0, 2 );
      offset += 2;
	
      mechID = Krb5ContextInfo.parseMechType(bytesAlgID);
		
				// filler
      offset += filler.length;
		
				// SequenceNumber
      byte[] sequenceNumber = new byte[ 8 ];
      System.arraycopy( token, offset, sequenceNumber, 0, 8 );
      offset += 8;
		
				// checksum buffer
      int chkLen = (mechID == 5) ? 20 : 8;
            	
      if ( offset + chkLen > token.length )
			  I18NException.throwGSSException(GSSException.FAILURE, 0, messages3[14]);

      byte[] checksum = new byte[ chkLen ];
      System.arraycopy( token, offset, checksum, 0, checksum.length );
		
      return new TokenHeader2( mechID, header, sequenceNumber, checksum );
   }

   byte[] getPayload() throws GSSException
   {
      // Payload, checksum and algorithm are only available for message type 3; any other type is
      // reported as unavailable.
      if (messageType == 3) {
         return payload;
      }
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages3[1], new Integer[] { new Integer(messageType) });
      return null;
   }

   /**
    * Returns the peer sequence number given to the constructor, not one parsed from a header.
    */
   int getSequenceNumber()
   {
      return sequenceNumber;
   }

   MessageProp getMessageProp()
   {
      return messageProp;
   }

   byte[] getChecksum() throws GSSException
   {
      if (messageType == 3) {
         return checksum;
      }
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages3[0], new Integer[] { new Integer(messageType) });
      return null;
   }

   int getAlgorithm() throws GSSException
   {
      if (messageType == 3) {
         return tokenType.getMechType();
      }
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages3[2], new Integer[] { new Integer(messageType) });
      return -1;
   }

   /**
    * Subclasses take the message bytes here and produce their output in finish.
    */
   abstract void processData( byte[] data, int offset, int len ) throws GSSException;

   abstract byte[] finish() throws GSSException;

   // Messages are stored with each character XOR-masked by a repeating five-value key.
   private static String unmask( String masked )
   {
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         // The character's position modulo 5 selects which of the five key values is XORed into
         // it. The result is interned, so equal messages share one String instance.
         switch (i % 5) {
            case 0:
               key = 94;
               break;
            case 1:
               key = 56;
               break;
            case 2:
               key = 26;
               break;
            case 3:
               key = 79;
               break;
            default:
               key = 86;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   /**
    * Message table indexed 0 to 17 by the error and debug calls above; it is assigned only after
    * the static block has filled every slot.
    */
   private static final String[] messages3;
   static 
   { 
      final String[] messages2 = new String[18]; 
      // The loop starts in state -1, so the default branch fills slot 0 first. Each case k then
      // fills slot k+1 and moves to state k+1, until case 16 fills slot 17 and leaves the loop.
      // Each slot is written exactly once, in order.
      int outer = -1;
      String s3 = "";
      decoding:
      while (true) {
         switch (outer) {
            case 0:
               messages2[1] = unmask(s3);
               s3 = "";
               outer = 1;
               break;
            case 1:
               messages2[2] = unmask(s3);
               s3 = "";
               outer = 2;
               break;
            case 2:
               messages2[3] = unmask(s3);
               s3 = "";
               outer = 3;
               break;
            case 3:
               messages2[4] = unmask(s3);
               s3 = "";
               outer = 4;
               break;
            case 4:
               messages2[5] = unmask(s3);
               s3 = "";
               outer = 5;
               break;
            case 5:
               messages2[6] = unmask(s3);
               s3 = "";
               outer = 6;
               break;
            case 6:
               messages2[7] = unmask(s3);
               s3 = "";
               outer = 7;
               break;
            case 7:
               messages2[8] = unmask(s3);
               s3 = "";
               outer = 8;
               break;
            case 8:
               messages2[9] = unmask(s3);
               s3 = "";
               outer = 9;
               break;
            case 9:
               messages2[10] = unmask(s3);
               s3 = "";
               outer = 10;
               break;
            case 10:
               messages2[11] = unmask(s3);
               s3 = "";
               outer = 11;
               break;
            case 11:
               messages2[12] = unmask(s3);
               s3 = "";
               outer = 12;
               break;
            case 12:
               messages2[13] = unmask(s3);
               s3 = "";
               outer = 13;
               break;
            case 13:
               messages2[14] = unmask(s3);
               s3 = "";
               outer = 14;
               break;
            case 14:
               messages2[15] = unmask(s3);
               s3 = "";
               outer = 15;
               break;
            case 15:
               messages2[16] = unmask(s3);
               s3 = "";
               outer = 16;
               break;
            case 16:
               messages2[17] = unmask(s3);
               break decoding;
            default:
               messages2[0] = unmask(s3);
               s3 = "";
               outer = 0;
         }
      }
      messages3 = messages2;
   }

}
