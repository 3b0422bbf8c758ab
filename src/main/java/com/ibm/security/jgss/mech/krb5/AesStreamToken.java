/*
 * Reads a wrap-type token from a stream. The constructor stores a non-null InputStream, and
 * wrapToken parses mechanism token bytes from it and hands them to the inherited decodeBytes,
 * which builds a type 3 token. No byte array is given at construction, so the inherited data
 * fields stay unset.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

// Kerberos 5 GSS token read from an input stream.
class AesStreamToken extends AesArrayToken {
	private InputStream input;

	// XOR mask used to unscramble the message keys below.
	private static final int[] MASK = {127, 45, 48, 65, 121};

	/**
	 * Own message-key table, unscrambled with its own MASK, separate from the parent's private
	 * table.
	 */
	private static final String[] strings;

	static {
		String[] encoded = { "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = unscramble(encoded[i]);
		}
	}

	private static String unscramble(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ MASK[i % 5]);
		}
		return new String(chars).intern();
	}

	protected AesStreamToken(int tokenType, InputStream data,
			MessageProp msgProp, int sequenceNumber, boolean encrypted,
			EncryptionKey key, byte[] flags) throws GSSException {
		// Uses the parent constructor that skips setData, since the bytes come from the stream
		// only when wrapToken runs.
		super(tokenType, msgProp, sequenceNumber, encrypted, key, flags);
		if (data != null)
			input = data;
		else
			I18NException.throwGSSException(
                GSSException.FAILURE,
                0,
                strings[0]);
	}

	@Override
	GssToken wrapToken() throws GSSException {
		if (tokenType != 2)
			I18NException.throwGSSException(
                GSSException.FAILURE,
                0,
                strings[1],
                new Integer[] { new Integer(tokenType) });
		// Unlike the parent, the bytes to decode come from the stored stream rather than from a
		// held array.
		return decodeBytes(parseMechTokenFromStream(input));
	}
}
