package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * <p>
 * Sub-class of WrapToken for the JGSS streaming API. It overrides the
 * unwrap() method so the token to unwrap is read from an InputStream
 * instead of a byte array.
 * </p>
 */
class StreamWrapToken extends WrapToken {

	private InputStream input;

	protected StreamWrapToken(int tokenType, InputStream is,
			MessageProp messageProp, int seqnumber, boolean acceptorSubKey,
			EncryptionKey key, Krb5ContextInfo contextInfo) throws GSSException {

		super(tokenType, messageProp, seqnumber, acceptorSubKey, key,
				contextInfo);

		if (is != null) {

			input = is;

		} else {

			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages2[0]);
		}

	}

	/**
	 * Reads in tokens then decrypts them and computes and compares signatures.
	 * 
	 * @return
	 */
	@Override
	GssToken wrapToken() throws GSSException {

		if (messageType != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages2[1], new Integer[] { new Integer(messageType) });
		
		return decodeToken(parseMechTokenFromStream(input));


	}

	private static final String[] messages2;

	// the message texts are stored masked and unmasked when the class is loaded
	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 5) {
					case 0:
						mask = 14;
						break;
					case 1:
						mask = 78;
						break;
					case 2:
						mask = 70;
						break;
					case 3:
						mask = 14;
						break;
					default:
						mask = 47;
						break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			decoded[i] = new String(chars).intern();
		}
		messages2 = decoded;
	}


}
