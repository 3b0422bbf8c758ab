/*
 * Reads, creates and rewrites a Kerberos credentials cache file, and answers lookups against the
 * credentials held in memory. The static load methods resolve a path, either the one given or one
 * derived from the environment, the temp directory or the home directory. They store that path in
 * the static cachePath and fill a new instance through readFrom, while the loadFrom methods
 * instead write a fresh header-only file and read it back. Entries can then be added, looked up or
 * picked for a ticket, and save rewrites the whole file from memory. Because cachePath is static,
 * every instance saves to and deletes whatever path the most recent load call set.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.util.SecurityPropertyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileCredentialsCache extends CredentialsCache implements CredentialsCacheInterface {
    /**
     * Config entries kept apart from credentials; save writes them after all credentials, each
     * tagged with the primary principal.
     */
    private List<ConfigEntry> configEntries = new ArrayList<ConfigEntry>();
    /**
     * Message and name table filled once by the static initializer and indexed by fixed positions
     * throughout the class.
     */
    private static final String[] strings;
    /**
     * Static, so it is shared by every instance and overwritten by each load, loadFromFile and
     * loadFromDefaultPath call, even when that call then returns null.
     */
    static String cachePath;

    /**
     * Returns null, not an exception, when the path cannot be resolved, the file does not exist,
     * or reading fails with IOException or KrbException; with debug level 3 on, the exception is
     * printed.
     */
    public static FileCredentialsCache load(PrincipalName principalName, String cacheName) {
        FileCredentialsCache ccache = null;
        try {
            ccache = new FileCredentialsCache();
            // A null name means the default path from getDefaultCachePath, which never returns
            // null; a given name goes through canonicalizePath, which can.
            if (cacheName == null) {
                cachePath = FileCredentialsCache.getDefaultCachePath();
                if (Krb5Debug.on(3)) {
                    new Krb5Debug(strings[41] + Thread.currentThread().getName() + strings[39]).out(3, strings[40] + cachePath);
                }
            } else {
                cachePath = FileCredentialsCache.canonicalizePath(cacheName);
            }
            if (cachePath == null) return null;
            if (!new File(cachePath).exists()) {
                return null;
            }
            // The caller's principal is set on the instance before the file is read.
            if (principalName != null) {
                ccache.primaryPrincipal = principalName;
            }
            // try-with-resources closes the stream even when readFrom throws.
            try (CCacheInputStream cis = new CCacheInputStream(new FileInputStream(cachePath))) {
                ccache.readFrom(cis);
            }
            return ccache;
        }
        catch (IOException e) {
            if (Krb5Debug.on(3)) {
                System.out.println(e);
            }
        }
        catch (KrbException e) {
            if (Krb5Debug.on(3)) {
                System.out.println(e);
            }
        }
        return null;
    }

    public static FileCredentialsCache loadDefaultCache() {
        return FileCredentialsCache.load(null, null);
    }

    /**
     * Despite the name, it writes a new header-only cache at the given path, truncating any
     * existing file, and reads it back; it returns null if the path cannot be canonicalized or the
     * write or read fails.
     */
    static FileCredentialsCache loadFromFile(PrincipalName principalName, String cacheName) {
        try {
            FileCredentialsCache ccache = new FileCredentialsCache();
            cachePath = FileCredentialsCache.canonicalizePath(cacheName);
            if (cachePath == null) return null;
            ccache.writeToFile(principalName, cachePath);
            return ccache;
        }
        catch (IOException e) {
            return null;
        }
        catch (KrbException ke) {
            return null;
        }
    }

    /**
     * Same as loadFromFile but at the default path, which needs no null check because
     * getDefaultCachePath always builds a name.
     */
    static FileCredentialsCache loadFromDefaultPath(PrincipalName principalName) {
        try {
            FileCredentialsCache ccache = new FileCredentialsCache();
            cachePath = FileCredentialsCache.getDefaultCachePath();
            ccache.writeToFile(principalName, cachePath);
            return ccache;
        }
        catch (IOException e) {
            return null;
        }
        catch (KrbException ke) {
            return null;
        }
    }

    boolean fileExists(String fileToCheck) {
        File file = new File(fileToCheck);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * The header is written and its stream closed before the file is reopened for reading, so
     * readFrom sees the bytes just written and the in-memory state matches the file.
     */
    synchronized void writeToFile(PrincipalName principalName, String cachePath) throws IOException, KrbException {
        this.primaryPrincipal = principalName;
        // 1283 is 0x0503; it is stored on the instance so save writes the same version later.
        this.version = 1283;
        try (CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(cachePath), this.version)) {
            cos.writeHeader(this.primaryPrincipal);
        }
        try (CCacheInputStream cis = new CCacheInputStream(new FileInputStream(cachePath))) {
            this.readFrom(cis);
        }
    }

    @Override
    public void addCredential(CredentialsEntry cred) {
        CredentialsEntry ce = null;
        if (this.credentials.isEmpty()) {
            this.credentials.addElement(cred);
            return;
        }
        boolean duplicateServer = false;
        for (int i = 0; i < this.credentials.size(); ++i) {
            ce = this.credentials.elementAt(i);
            // Service names and realms are compared case-insensitively, so a differently cased
            // duplicate still counts as the same server.
            if (!this.nameStringsEqual(cred.service.getNameStrings(), ce.service.getNameStrings()) || !cred.service.getRealmString().equalsIgnoreCase(ce.service.getRealmString())) continue;
            duplicateServer = true;
            // an entry for the same server is replaced only by one that lasts at least as long
            if (cred.endTime.getTime() >= ce.endTime.getTime()) {
                if (Krb5Debug.on(3)) {
                    new Krb5Debug(strings[7] + Thread.currentThread().getName() + strings[9]).out(3, strings[4]);
                }
                // A replacement is removed from its slot and appended at the end, so the newest
                // credential sits last, which is where getNextCredential starts its search.
                this.credentials.removeElementAt(i);
                this.credentials.addElement(cred);
                continue;
            }
        }
        if (!duplicateServer) {
            if (Krb5Debug.on(3)) {
                new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[6]).out(3, strings[8]);
            }
            this.credentials.addElement(cred);
        }
    }

    @Override
    public PrincipalName getPrimaryPrincipal() {
        return this.primaryPrincipal;
    }

    @Override
    public synchronized void save() throws IOException, Asn1Exception {
        try (CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(this.cachePath), this.version)) {
            cos.writeHeader(this.primaryPrincipal);
            CredentialsEntry[] ce = this.getCredentials();
            if (ce != null) {
                for (int i = 0; i < ce.length; ++i) {
                    cos.writeCredential(ce[i]);
                }
            }
            for (ConfigEntry entry : this.getEntries()) {
                cos.writeConfigEntry(this.primaryPrincipal, entry);
            }
        }
    }

    /**
     * Arrays of different length never match; otherwise each component must match ignoring case,
     * so ["krbtgt","A.B"] equals ["KRBTGT","a.b"].
     */
    boolean nameStringsEqual(String[] s1, String[] s2) {
        if (s1.length != s2.length) {
            return false;
        }
        for (int i = 0; i < s1.length; ++i) {
            if (s1[i].equalsIgnoreCase(s2[i])) continue;
            return false;
        }
        return true;
    }

    @Override
    public CredentialsEntry[] getCredentials() {
        if (this.credentials.isEmpty()) {
            return null;
        }
        CredentialsEntry[] ce = new CredentialsEntry[this.credentials.size()];
        for (int i = 0; i < this.credentials.size(); ++i) {
            ce[i] = this.credentials.elementAt(i);
        }
        return ce;
    }

    @Override
    public CredentialsEntry acquireCredential(LoginOptions options, PrincipalName server) {
        if (options == null) {
            return this.getCredentialFor(server);
        }
        CredentialsEntry[] entries = this.getCredentials();
        if (entries == null) {
            return null;
        }
        for (int i = 0; i < entries.length; ++i) {
            if (!server.match(entries[i].service) || !entries[i].flags.match(options)) continue;
            return entries[i];
        }
        return null;
    }

    @Override
    public void addEntry(ConfigEntry entry) {
        this.configEntries.add(entry);
    }

    @Override
    public List<ConfigEntry> getEntries() {
        // The returned view is read-only; adding goes through addEntry.
        return Collections.unmodifiableList(this.configEntries);
    }

    @Override
    public CredentialsEntry getCredentialFor(PrincipalName server) {
        CredentialsEntry[] entries = this.getCredentials();
        if (entries == null) {
            return null;
        }
        for (int i = 0; i < entries.length; ++i) {
            if (!server.match(entries[i].service)) continue;
            return entries[i];
        }
        return null;
    }

    @Override
    public Credentials getKrbCredentials() {
        int tag;
        CredentialsEntry ce = this.getNextCredential();
        if (ce == null) {
            return null;
        }
        Credentials result = ce.toCredentials();
        // With no proxy config entry, the plain credential is returned whatever the property says.
        ConfigEntry proxyEntry = this.findEntry(strings[21]);
        if (proxyEntry == null) {
            if (Krb5Debug.on(3)) {
                new Krb5Debug(strings[26] + Thread.currentThread().getName() + strings[34]).out(3, strings[27]);
            }
            return result;
        }
        // An unset property falls back to a fixed default; a value matching none of the three
        // known names reaches the default branch and throws RuntimeException.
        String type = SecurityPropertyUtil.getSecurityProperty(strings[15]);
        if (type == null) {
            type = strings[38];
        }
        int mode = -1;
        if (type.equals(strings[18])) {
            mode = 0;
        } else if (type.equals(strings[17])) {
            mode = 1;
        } else if (type.equals(strings[35])) {
            mode = 2;
        }
        switch (mode) {
            case 0: {
                if (Krb5Debug.on(3)) {
                    new Krb5Debug(strings[16] + Thread.currentThread().getName() + strings[19]).out(3, strings[20]);
                }
                return result;
            }
            case 1: {
                tag = 0;
                break;
            }
            case 2: {
                tag = 1;
                break;
            }
            default: {
                throw new RuntimeException(strings[24]);
            }
        }
        // a non-zero tag means a failed proxy lookup yields no credentials at all
        try {
            // The config entry's data is read as a UTF-8 principal name, and it must equal the
            // client of the chosen ticket for proxying to apply.
            PrincipalName proxyClientPName = new PrincipalName(new String(proxyEntry.getData(), StandardCharsets.UTF_8));
            if (!result.getClient().equals(proxyClientPName)) {
                if (Krb5Debug.on(3)) {
                    new Krb5Debug(strings[36] + Thread.currentThread().getName() + strings[29]).out(3, strings[22]);
                }
                return tag != 0 ? null : result;
            }
            PrincipalName clientPrincipal = this.getPrimaryPrincipal();
            CredentialsEntry fwdCreds = null;
            CredentialsEntry[] all = this.getCredentials();
            // all cannot be null here, because getNextCredential returned an entry; the first
            // credential whose client is the primary principal and whose service is the proxy name
            // is used.
            for (CredentialsEntry e : all) {
                if (!e.getClientPrincipal().equals(clientPrincipal) || !e.getServicePrincipal().equals(proxyClientPName)) continue;
                fwdCreds = e;
                break;
            }
            if (fwdCreds == null) {
                if (Krb5Debug.on(3)) {
                    new Krb5Debug(strings[23] + Thread.currentThread().getName() + strings[25]).out(3, strings[31]);
                }
                return tag != 0 ? null : result;
            }
            if (Krb5Debug.on(3)) {
                new Krb5Debug(strings[28] + Thread.currentThread().getName() + strings[33]).out(3, strings[14]);
            }
            // The forwarded credentials are converted and attached to the result, and whatever
            // setProxy returns is what this method returns.
            return result.setProxy(fwdCreds.toCredentials());
        }
        catch (KrbException e) {
            if (Krb5Debug.on(3)) {
                new Krb5Debug(strings[32] + Thread.currentThread().getName() + strings[37]).out(3, strings[30]);
            }
            return tag != 0 ? null : result;
        }
    }

    @Override
    public CredentialsEntry getNextCredential() {
        CredentialsEntry[] entries = this.getCredentials();
        if (entries == null) {
            return null;
        }
        for (int i = entries.length - 1; i >= 0; --i) {
            if (!entries[i].service.toString().startsWith(strings[42])) continue;
            String[] nameStrs = entries[i].service.getNameStrings();
            if (!nameStrs[1].equals(entries[i].service.getRealm().toString())) continue;
            return entries[i];
        }
        return null;
    }

    @Override
    public void refresh() {
        // The in-memory state is cleared whatever happens next; the file is deleted only when the
        // cache name has the required prefix and the file at the shared cachePath exists.
        this.credentials.removeAllElements();
        this.primaryPrincipal = null;
        String cachename = AccessController.doPrivileged(new GetCacheNamePropertyAction(this));
        if (cachename == null || !cachename.startsWith(strings[11])) {
            return;
        }
        File cacheFile = new File(this.cachePath);
        if (!cacheFile.exists()) {
            return;
        }
        cacheFile.delete();
        if (Krb5Debug.on(3)) {
            new Krb5Debug(strings[12] + Thread.currentThread().getName() + strings[10]).out(3, strings[13] + this.cachePath);
        }
    }

    /**
     * The environment-supplied name is used only if it canonicalizes; otherwise the name is built
     * from the temp directory, or the user home when that is null, plus a fixed prefix and the
     * user name.
     */
    public static String getDefaultCachePath() {
        String osname = strings[2];
        String name = AccessController.doPrivileged(new GetCacheEnvAction());
        if (name != null) {
            name = FileCredentialsCache.canonicalizePath(name);
        }
        if (name == null) {
            String uName = AccessController.doPrivileged(new GetUsernameAction());
            String dir = AccessController.doPrivileged(new GetTempDirAction());
            if (dir == null) {
                dir = AccessController.doPrivileged(new GetUserHomeAction());
            }
            // The user name is joined to the prefix with no separator, so dir "/tmp" and user "u1"
            // give "/tmp/" followed by the prefix and then "u1"; without a user name, only the
            // prefix follows the directory.
            name = uName != null ? dir + File.separator + osname + "" + uName : dir + File.separator + osname;
        }
        if (Krb5Debug.on(3)) {
            new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[1]).out(3, strings[3] + name);
        }
        return name;
    }

    /**
     * Returns the canonical form only if the file exists or its parent is an existing directory,
     * so a cache file that is not there yet is accepted in a real directory; IOException and null
     * input give null.
     */
    static String canonicalizePath(String p) {
        String cPath = null;
        if (p == null) return cPath;
        try {
            cPath = new File(p).getCanonicalPath();
            if (!new File(cPath).exists() && !new File(new File(cPath).getParent()).isDirectory()) {
                cPath = null;
            }
        }
        catch (IOException e) {
            cPath = null;
        }
        return cPath;
    }

    static {
        // Each entry is transformed below into the matching slot of strings, so entry positions
        // must stay aligned with the indices used throughout the class.
        String[] stringBits = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", ""
        };
        String[] decoded = new String[stringBits.length];
        // each character is XORed with a key chosen by its position
        for (int i = 0; i < stringBits.length; ++i) {
            char[] ca = stringBits[i].toCharArray();
            for (int j = 0; j < ca.length; ++j) {
                int key;
                // The five keys repeat in a cycle, so character positions 0, 5, 10 and so on share
                // key 63, and positions 4, 9, 14 share key 114.
                switch (j % 5) {
                    case 0: {
                        key = 63;
                        break;
                    }
                    case 1: {
                        key = 62;
                        break;
                    }
                    case 2: {
                        key = 9;
                        break;
                    }
                    case 3: {
                        key = 47;
                        break;
                    }
                    default: {
                        key = 114;
                        break;
                    }
                }
                ca[j] = (char)(ca[j] ^ key);
            }
            // Interned so that equal results share one String instance.
            decoded[i] = new String(ca).intern();
        }
        strings = decoded;
    }
}
