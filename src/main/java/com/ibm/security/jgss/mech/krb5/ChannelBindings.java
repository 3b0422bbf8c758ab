/*
 * Turns a GSS channel binding into Kerberos host addresses plus its own copy of the application
 * data, writes them into a flat byte encoding, and hashes that encoding into a 16-byte digest for
 * comparison with a value from the peer. encode() must run before computeDigest(), which refuses
 * to work without the stored encoding. matchesDigest() runs both lazily in that order and keeps
 * the results in encodedBindings and digest. Once the digest is set it is not computed again, even
 * if encode() runs later. zeroHash() gives an all-zero value of the same 16-byte length.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class ChannelBindings extends ChannelBinding {
    /**
     * Output of the last encode() call; stays null until encode() runs, and computeDigest() fails
     * while it is null.
     */
    private byte[] encodedBindings = null;
    /**
     * Digest of encodedBindings; matchesDigest() computes it only while this is still null.
     */
    private byte[] digest = null;
    HostAddress initiatorAddress = null;
    HostAddress acceptorAddress = null;
    byte[] applicationData = null;
    /**
     * Four zero bytes written in place of an address type, an address length or the
     * application-data length when that part is absent.
     */
    static final byte[] zeroBytes = new byte[]{0, 0, 0, 0};
    private static Debug debug = new Debug();
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    // Reverses the XOR obfuscation applied to the string table.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so the
        // key pattern repeats every five characters; intern() lets equal results share one
        // instance.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    ChannelBindings(ChannelBinding binding) {
        // The superclass keeps the original values, while the fields below hold the Kerberos forms
        // that encode() and equals() use.
        super(binding.getInitiatorAddress(), binding.getAcceptorAddress(), binding.getApplicationData());
        InetAddress initiatorInet = binding.getInitiatorAddress();
        InetAddress acceptorInet = binding.getAcceptorAddress();
        byte[] appData = binding.getApplicationData();
        // An absent address leaves the field null, which encode() writes as eight zero bytes.
        if (initiatorInet != null) {
            this.initiatorAddress = new HostAddress(initiatorInet);
        }

        if (acceptorInet != null) {
            this.acceptorAddress = new HostAddress(acceptorInet);
        }

        // Copied into a new array, so later writes to the array returned by the binding do not
        // change this encoding.
        if (appData != null) {
            this.applicationData = new byte[appData.length];
            System.arraycopy(appData, 0, this.applicationData, 0, appData.length);
        }

    }

    /**
     * Each address is written as its type, its length and its bytes, in that order, and the
     * application data as its length and its bytes. With both addresses and the application data
     * null, the result is 20 zero bytes, five copies of zeroBytes.
     */
    byte[] encode() {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int length;
        if (this.initiatorAddress != null) {
            bytes = GssToken.intToBytes(this.initiatorAddress.addrType);
            stream.write(bytes, 0, bytes.length);
            if (this.initiatorAddress.address != null) {
                length = this.initiatorAddress.address.length;
                byte[] lengthBytes = GssToken.intToBytes(length);
                stream.write(lengthBytes, 0, lengthBytes.length);
                stream.write(this.initiatorAddress.address, 0, this.initiatorAddress.address.length);
            } else {
                stream.write(zeroBytes, 0, zeroBytes.length);
            }
        } else {
            stream.write(zeroBytes, 0, zeroBytes.length);
            stream.write(zeroBytes, 0, zeroBytes.length);
        }

        if (this.acceptorAddress != null) {
            bytes = GssToken.intToBytes(this.acceptorAddress.addrType);
            stream.write(bytes, 0, bytes.length);
            if (this.acceptorAddress.address != null) {
                length = this.acceptorAddress.address.length;
                byte[] lengthBytes = GssToken.intToBytes(length);
                stream.write(lengthBytes, 0, lengthBytes.length);
                stream.write(this.acceptorAddress.address, 0, this.acceptorAddress.address.length);
            } else {
                stream.write(zeroBytes, 0, zeroBytes.length);
            }
        } else {
            stream.write(zeroBytes, 0, zeroBytes.length);
            stream.write(zeroBytes, 0, zeroBytes.length);
        }

        if (this.applicationData != null) {
            length = this.applicationData.length;
            bytes = GssToken.intToBytes(length);
            stream.write(bytes, 0, bytes.length);
            stream.write(this.applicationData, 0, this.applicationData.length);
        } else {
            stream.write(zeroBytes, 0, zeroBytes.length);
        }

        // Overwritten on every call, but a digest already computed from an earlier encoding is not
        // cleared.
        this.encodedBindings = stream.toByteArray();
        debug.out(6, strings[0]);
        debug.out(6, this.encodedBindings);
        return this.encodedBindings;
    }

    /**
     * Hashes the stored encoding with the algorithm named in the string table and accepts only a
     * 16-byte result; a missing encoding gives UNAVAILABLE.
     */
    byte[] computeDigest() throws GSSException {
        if (this.encodedBindings == null) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[2]);
        }

        try {
            MessageDigest md = MessageDigest.getInstance(strings[4]);

            try {
                md.update(this.encodedBindings);
                this.digest = md.digest();
                if (this.digest.length != 16) {
                    this.digest = null;
                    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5], new Integer[]{new Integer(this.digest.length), new Integer(16)});
                }
            } catch (GSSException e) {
                throw e;
            }

            debug.out(6, strings[6]);
            debug.out(6, this.digest);
            return this.digest;
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], new String[]{e.toString()});
            return null;
        }
    }

    /**
     * Each call returns a new array, so callers may change it without affecting other callers.
     */
    static byte[] zeroHash() {
        byte[] hash = new byte[16];

        for(int i = 0; i < hash.length; ++i) {
            hash[i] = 0;
        }

        debug.out(6, strings[1]);
        return hash;
    }

    /**
     * A null expected value is a FAILURE; otherwise Arrays.equals requires the same length and the
     * same bytes.
     */
    private boolean matchesDigest(byte[] expected) throws GSSException {
        if (expected == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7]);
        }

        if (this.encodedBindings == null) {
            this.encode();
        }

        if (this.digest == null) {
            this.computeDigest();
        }

        return Arrays.equals(this.digest, expected);
    }

    /**
     * Null bindings count as a match whatever the expected value is; otherwise the result comes
     * from matchesDigest(), which can throw.
     */
    protected static boolean matchesBinding(ChannelBindings bindings, byte[] expected) throws GSSException {
        boolean matches = true;
        if (bindings != null) {
            matches = bindings.matchesDigest(expected);
        }

        return matches;
    }

    /**
     * Compares the application data by content, then each address. Two nulls are equal. Otherwise
     * this side's HostAddress.equals decides, and a null on this side against a non-null on the
     * other side is unequal. Objects that are not ChannelBindings are left to
     * ChannelBinding.equals.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        try {
            if (obj != null && obj instanceof ChannelBindings) {
                ChannelBindings other = (ChannelBindings)obj;
                if (!Arrays.equals(this.applicationData, other.applicationData)) {
                    return false;
                }

                boolean same;
                if (this.initiatorAddress == null && other.initiatorAddress == null) {
                    same = true;
                } else if (this.initiatorAddress != null) {
                    same = this.initiatorAddress.equals(other.initiatorAddress);
                } else {
                    same = false;
                }

                if (!same) {
                    return false;
                }

                if (this.acceptorAddress == null && other.acceptorAddress == null) {
                    same = true;
                } else if (this.acceptorAddress != null) {
                    same = this.acceptorAddress.equals(other.acceptorAddress);
                } else {
                    same = false;
                }

                if (!same) {
                    return false;
                }

                result = true;
            } else {
                result = super.equals(obj);
            }
        } catch (Exception e) {
            // Any failure counts as unequal.
        }

        return result;
    }

    HostAddress getInitiatorHostAddress() {
        return this.initiatorAddress;
    }
}
