/*
 * Holds a token's bytes in an array and serves three token types by number: type 1 builds an
 * encoded token from a 16-byte padded header plus a checksum over the held data. Type 2 parses its
 * held bytes into a new type 3 token. Type 3 checks a supplied message against its stored checksum
 * and returns a snapshot of its own bytes. Constructors that take data run setData, which fixes
 * data, offset and length before any other method reads them. Errors go through I18NException with
 * message keys from the strings table, which a static block fills once when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

// Kerberos 5 GSS token backed by a byte array.
class AesArrayToken extends Krb5Token {
	/**
	 * Token bytes: after setData, either the caller's array kept as it is, or a private copy
	 * starting at index 0.
	 */
	private byte[] data;
	private int offset;
	private int length;
	/**
	 * Snapshot of the token bytes, taken only for type 3 and returned by finish.
	 */
	private byte[] payloadCopy;

	// XOR mask used to unscramble the message keys below.
	private static final int[] MASK = {4, 124, 50, 21, 56};

	/**
	 * Message keys, looked up by position, so their order in the encoded array fixes which index
	 * each error uses.
	 */
	private static final String[] strings;

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = unscramble(encoded[i]);
		}
	}

	private static String unscramble(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each char is XORed with MASK, which repeats every 5 positions; for example, index 7
			// uses MASK[2].
			chars[i] = (char) (chars[i] ^ MASK[i % 5]);
		}
		// Interning makes equal keys share one String instance.
		return new String(chars).intern();
	}

	protected AesArrayToken(int tokenType, byte[] convertedData,
							int offset, int len, MessageProp msgProp,
							int sequenceNumber, boolean encrypted,
							EncryptionKey key, byte[] flags)
		throws GSSException {
		super(tokenType, msgProp, sequenceNumber, encrypted, key, flags);
		setData(convertedData, offset, len, flags);
	}

	protected AesArrayToken(int tokenType, MessageProp msgProp,
							int sequenceNumber, boolean encrypted,
							EncryptionKey key, byte[] flags)
		throws GSSException {
		super(tokenType, msgProp, sequenceNumber, encrypted, key, flags);
	}

	//Function to be used only to generate a mic data from an incoming token
	private AesArrayToken(int tokenType, byte[] convertedData,
							int offset, int len, MessageProp msgProp,
							int sequenceNumber, boolean encrypted,
							EncryptionKey key, byte[] mic, byte[] micBytes,
							byte[] flags)
		throws GSSException {
		// Unlike the protected constructors, this one passes a parsed mic and micBytes to the
		// superclass before setData runs.
		super(tokenType, msgProp, sequenceNumber, encrypted, key, mic, micBytes, flags);
		setData(convertedData, offset, len, flags);
	}

	private void setData(byte[] data, int offset, int len, byte[] flags)
		throws GSSException {
		if (data == null) {
			I18NException.throwGSSException(
                GSSException.FAILURE,
                0,
                strings[2]);
		}
		// A copy is made unless the range covers the whole array from 0. With data.length 20,
		// offset 4 and len 16, the 16 bytes go into a new array at offset 0; with offset 0 and len
		// 20, the caller's array is kept.
		if (offset != 0 || data.length - offset != len) {
			// Rejects a range that runs past the end of the array: with length 10, offset 4 and
			// len 8, only 6 bytes remain, so it throws.
			if (data.length - offset < len) {
				I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    strings[3],
                    new Integer[] {
                    	new Integer(data.length),
                    	new Integer(offset),
                    	new Integer(len)
                    });
			}
			byte[] tmp = new byte[len];
			System.arraycopy(data, offset, tmp, 0, len);
			this.data = tmp;
			this.offset = 0;
		} else {
			this.data = data;
			this.offset = offset;
		}
		this.length = len;
		// Null flags leave the flags set by the superclass constructor in place.
		if (flags != null)
			this.flags = flags;

		//if it is mic token, copy the data for later usage...
		if (tokenType == 3)
		{
			payloadCopy = new byte[length];
			// Reads from the caller's array at the caller's offset, so later changes to that array
			// do not reach what finish returns.
			System.arraycopy(data, offset, payloadCopy, 0, len);
		}
	}

	@Override
	byte[] getEncodedToken() throws GSSException {
		if (tokenType != 1) {
			I18NException.throwGSSException(
                GSSException.UNAVAILABLE,
                0,
                strings[9],
                new Integer[] {new Integer(tokenType)});
		}

		try {

			if (debug.on(6)) {
				debug.out(6,
					strings[10] + this.length +
					strings[5] + this.offset + strings[6]);
				debug.out(6, this.data);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] header = buildHeader();

			CipherHelper helper = new CipherHelper();
			byte[] seq = helper.encodeSequenceNumber(sequenceNumber);

			debug.out(10, strings[7]);
			debug.out(10, seq);

			// The header and the encoded sequence number fill a fixed 16-byte block, and any bytes
			// they leave uncovered stay zero. If together they exceed 16 bytes, arraycopy throws,
			// and the generic catch turns that into FAILURE.
			byte[] paddedHeader = new byte[16];

			// Copy Header and Sequence Number to paddedHeader.
			System.arraycopy(header, 0, paddedHeader, 0, header.length);
			int offset = header.length;
			System.arraycopy(seq, 0, paddedHeader, offset, seq.length);

			baos.write(paddedHeader);

			int usage;
			// The checksum key usage follows the encrypted flag: 25 when it is set, 23 otherwise.
			if(encrypted)
				usage = 25;
			else
				usage = 23;
			// The checksum covers the padded header and the held data and is written after the 16
			// bytes, so the output is 16 bytes plus the checksum length.
			byte[] ckSum =
					checksum(paddedHeader, data, key, usage, true);

			baos.write(ckSum);

			return baos.toByteArray();
		} catch (GSSException e) {
			// GSSExceptions pass through unchanged; any other exception becomes FAILURE with its
			// text as the parameter.
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(
                GSSException.FAILURE,
                0,
                strings[8],
		        new String[] {e.toString()});
		}
		// Reached only if the helper call above returns without throwing.
		return null;
	}

	@Override
	GssToken wrapToken() throws GSSException {
		if (tokenType != 2) {
			I18NException.throwGSSException(
                GSSException.FAILURE,
                0,
                strings[1],
                new Integer[] {new Integer(tokenType)});
		}
		if (debug.on(10)) {
			debug.out(10, strings[0]);
			debug.out(10, this.data);
		}
		// Type 2 tokens do not return themselves; decodeBytes yields a separate type 3 token.
		return decodeBytes(this.data);
	}

	protected GssToken decodeBytes(byte[] bytes)
		throws GSSException {
		try {
			ParsedToken parsedToken = parse(bytes);
			int sequenceNumber;

			CipherHelper helper = new CipherHelper();
			sequenceNumber = helper.decodeSequenceNumber(parsedToken.getSequenceBytes());

			MessageProp mProp =
				new MessageProp(false);
			// The new token spans the whole array with offset 0 and length bytes.length, so
			// setData keeps the array without copying it. The encrypted flag and key are carried
			// over from this token.
			return new AesArrayToken(
						3,
						bytes, 0, bytes.length,
						mProp, sequenceNumber, encrypted, key,
						parsedToken.getMic(),
						parsedToken.getMicBytes(),
						parsedToken.getFlags());
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(
                GSSException.FAILURE,
                0,
                strings[20],
                new String[] { e.toString() });
		}
		return null;
	}

	/**
	 * Verify the token's checksum over the data bytes.
	 *
	 * @param ba Buffer containing user data/message.
	 * @param offset Offset in the data/message.
	 * @param len Length of the data bytes.
	 * @exception GSSException thrown if this is not a MIC token or the
	 *		checksum does not match.
	 */
	@Override
	void update(byte[] ba, int offset, int len) throws GSSException {

		if (tokenType != 3) {
			I18NException.throwGSSException(
                GSSException.UNAVAILABLE,
                0,
                strings[19],
		        new Integer[] {new Integer(tokenType)});
		}
		// Copies only the message range, so the checksum sees exactly len bytes starting at
		// offset.
		byte[] data = new byte[len];
		System.arraycopy(ba, offset, data, 0, len);

		int usage;
		// Here usage is 23 when encrypted and 25 otherwise, and it is checksummed together with
		// the superclass checksum field.
		if(encrypted)
			usage = 23;
		else
			usage = 25;
		byte[] cksum = checksum(this.checksum, data,
				key, usage, true);

		if (debug.on(10)) {
			debug.out(10,
				strings[17] + Thread.currentThread().getName() +
				strings[12]);
			debug.out(10, strings[13]);
			debug.out(10, cksum);
			debug.out(10, strings[16]);
			debug.out(10, data);
			debug.out(10, strings[18] + usage);
		}
		// A mismatch in length or in any byte throws BAD_MIC; a match returns normally with no
		// result.
		if (!MessageDigest.isEqual(cksum, payload)) {
			if (debug.on(10)) {
				debug.out(10, strings[15]);
				debug.out(10, payload);
				debug.out(10, cksum);
			}
			I18NException.throwGSSException(
                GSSException.BAD_MIC,
				0,
				strings[11]);
		}
	}

	@Override
	byte[] finish() throws GSSException {
		// A type 3 token built by the protected constructor that takes no data never ran setData,
		// so it returns null here.
		if (tokenType == 3)
			return payloadCopy;

		I18NException.throwGSSException(
            GSSException.UNAVAILABLE,
            0,
            strings[4],
            new Integer[] { new Integer(tokenType) });
		return null;
	}
}
