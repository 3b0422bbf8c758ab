package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A wrap token that reads its data from a stream.
 */

class Krb5StreamWrapToken extends Krb5WrapToken {
    
    /**
     * The message to wrap.
     */

    private InputStream stream;

    private static final String[] MESSAGES = {
        decode(""), decode("")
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
                    key = 102;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 64;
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
     * @param stream The raw data used to generate the payload of the 
     *             token. What is used depends on the messageType.
     *             If this parameter is necessary, it is the message to wrap.
     *
     * @exception GSSException If the stream is null.
     */

    protected Krb5StreamWrapToken(int messageType,
      InputStream stream, MessageProp msgProp, int seqNumber, 
      boolean confidential, EncryptionKey key,
      Krb5ContextInfo krb5ctx)
	throws GSSException {

	super(messageType, msgProp, seqNumber, confidential, key, krb5ctx);

	if (stream != null)
	    this.stream = stream;
	else
            I18NException.throwGSSException
		(GSSException.FAILURE, 0, MESSAGES[1]);
    }

    /**
     * Parses the mechanism token read from the stream into a GssToken.
     */
    @Override
    GssToken wrapToken() throws GSSException  {
        if (messageType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                MESSAGES[0], 
                new Integer[] { new Integer(messageType) });

	byte[] rawToken =
	    parseMechTokenFromStream(this.stream);

	return parseToken(rawToken);
    }
}
