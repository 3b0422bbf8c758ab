/*
 * Abstract base for a credentials cache that holds a format version, an optional header, a primary
 * principal and a list of credential entries. Static factories strip an optional five-character
 * prefix, compared ignoring case against an entry of the decoded string table, and pass the rest
 * to FileCredentialsCache methods, while fromStream constructs a FileCredentialsCache2. Subclasses
 * call readFrom with a CCacheInputStream to fill the shared fields, putting credential entries
 * into the list and handing other entries to addEntry. Debug, error and prefix strings come from a
 * table the static initializer builds once through decode.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

public abstract class CredentialsCache {
    /**
     * Format version as read from the stream; the constructor starts it at 1283, which is 0x503.
     */
    public int version;
    /**
     * Set only when the version read is 1284 (0x504), otherwise null.
     */
    public CacheHeader header;
    public PrincipalName primaryPrincipal;
    /**
     * Replaced with a fresh Vector on every readFrom, so entries from an earlier read do not
     * survive a reload.
     */
    Vector<CredentialsEntry> credentials;
    /**
     * Nine entries filled once by the static initializer; indexes 0, 1 and 8 serve as prefixes,
     * the others as debug and error text.
     */
    private static final String[] encodedStrings;
    static String defaultName;
    static CredentialsCache defaultInstance;

    public static CredentialsCache getInstance(final PrincipalName clientPrincipal) {
        return FileCredentialsCache.load(clientPrincipal, null);
    }

    public static CredentialsCache getInstanceFromString(final String s) {
        // Unlike getInstanceFor there is no null check, so s must be non-null; a string shorter
        // than five characters passes through unchanged, and a matching prefix is cut off, so a
        // nine-character name reaches load as its last four characters.
        if (s.length() >= 5 && s.substring(0, 5).equalsIgnoreCase(CredentialsCache.encodedStrings[8])) {
            return FileCredentialsCache.load(null, s.substring(5));
        }
        return FileCredentialsCache.load(null, s);
    }

    public static CredentialsCache getInstanceFor(final PrincipalName clientPrincipal, final String s) {
        // A null name skips the prefix test and reaches load as null.
        if (s != null && s.length() >= 5 && s.regionMatches(true, 0, CredentialsCache.encodedStrings[0], 0, 5)) {
            return FileCredentialsCache.load(clientPrincipal, s.substring(5));
        }
        return FileCredentialsCache.load(clientPrincipal, s);
    }

    public static CredentialsCache getDefaultInstance() {
        return FileCredentialsCache.loadDefaultCache();
    }

    public static CredentialsCache fromStream(final PrincipalName principalName, final InputStream inputStream) throws IOException, KrbException {
        // Reads the cache from the given stream instead of from a named location.
        return new FileCredentialsCache2(principalName, inputStream);
    }

    public static CredentialsCache createInstanceFor(final PrincipalName clientPrincipal, final String s) {
        // Same prefix handling as getInstanceFor but through loadFromFile, and here s must not be
        // null.
        if (s.length() >= 5 && s.regionMatches(true, 0, CredentialsCache.encodedStrings[1], 0, 5)) {
            return FileCredentialsCache.loadFromFile(clientPrincipal, s.substring(5));
        }
        return FileCredentialsCache.loadFromFile(clientPrincipal, s);
    }

    public static CredentialsCache createInstance(final PrincipalName clientPrincipal) {
        return FileCredentialsCache.loadFromDefaultPath(clientPrincipal);
    }

    public static String getDefaultName() {
        return CredentialsCache.defaultName;
    }

    public CredentialsCache() {
        this.version = 1283;
        this.credentials = new Vector<CredentialsEntry>();
    }

    public abstract PrincipalName getPrimaryPrincipal();

    public abstract void addCredential(final CredentialsEntry credential);

    public abstract void save() throws IOException, KrbException;

    public abstract CredentialsEntry[] getCredentials();

    public abstract CredentialsEntry getNextCredential();

    public abstract Credentials getKrbCredentials();

    public abstract CredentialsEntry getCredentialFor(final PrincipalName service);

    public abstract CredentialsEntry acquireCredential(final LoginOptions options, final PrincipalName service);

    public abstract void refresh();

    /**
     * Synchronized so concurrent reads into one cache do not interleave their field updates.
     */
    synchronized void readFrom(final CCacheInputStream in) throws IOException, KrbException {
        this.version = in.readVersion();
        if (Krb5Debug.on(3)) {
            new Krb5Debug(CredentialsCache.encodedStrings[4] + Thread.currentThread().getName() + CredentialsCache.encodedStrings[5]).out(3, CredentialsCache.encodedStrings[6] + Integer.toHexString(this.version));
        }
        // Only versions 0x501 to 0x504 are accepted
        if (this.version != 1283 && this.version != 1284 && this.version != 1281 && this.version != 1282) {
            I18NException.throwIOException(CredentialsCache.encodedStrings[2], new String[]{CredentialsCache.encodedStrings[7] + Integer.toHexString(this.version)});
        }
        // Only the 0x504 layout carries a header section before the principal.
        if (this.version == 1284) {
            this.header = in.readHeader();
        }
        else {
            this.header = null;
        }
        final PrincipalName primaryPrincipal = in.readPrincipal();
        // A principal already set must match the one stored in the stream or the read fails; an
        // unset one is adopted from the stream.
        if (this.primaryPrincipal != null) {
            if (!this.primaryPrincipal.match(primaryPrincipal)) {
                I18NException.throwIOException(CredentialsCache.encodedStrings[3]);
            }
        }
        else {
            this.primaryPrincipal = primaryPrincipal;
        }
        this.credentials = new Vector<CredentialsEntry>();
        // Entries are read until the stream reports no bytes available; a null entry is skipped
        // and the loop goes on.
        while (in.available() > 0) {
            final Object entry = in.readEntry();
            if (entry == null) {
                continue;
            }
            if (entry instanceof CredentialsEntry) {
                this.credentials.addElement((CredentialsEntry)entry);
            }
            else {
                // Anything that is not a CredentialsEntry is cast to ConfigEntry, so any other
                // type would throw ClassCastException.
                this.addEntry((ConfigEntry)entry);
            }
        }
    }

    public abstract void addEntry(final ConfigEntry entry);

    public abstract List<ConfigEntry> getEntries();

    /**
     * Linear search for the first entry whose name equals s exactly, case included; returns null
     * when getEntries gives null or nothing matches.
     */
    public ConfigEntry findEntry(final String s) {
        final List<ConfigEntry> entries = this.getEntries();
        if (entries != null) {
            for (final ConfigEntry next : entries) {
                if (next.getName().equals(s)) {
                    return next;
                }
            }
        }
        return null;
    }

    // Each character is XORed with a repeating five-value key
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // The key position cycles with i % 5, so the sixth character reuses the first key.
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static {
        final String[] strings = new String[9];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode("");
        }
        encodedStrings = strings;
        // Starts with no cached default instance.
        CredentialsCache.defaultInstance = null;
    }
}
