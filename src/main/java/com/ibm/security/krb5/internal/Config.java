/*
 * Finds krb5.conf by system property, then environment variable, then the fixed path, and scans it
 * line by line each time an instance is made. It keeps only default_realm from the [libdefaults]
 * section. getDefaultRealm then returns that value, or fails with the path that was read.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The Kerberos configuration, krb5.conf: the file named by the system
 * property java.security.krb5.conf, else by the environment variable
 * KRB5_CONFIG, else /etc/krb5.conf. Each instance reads the file as it is
 * when the instance is made.
 */
public class Config {

    private final String path;

    private String defaultRealm = null;

    private Config() {
        String file = System.getProperty("java.security.krb5.conf");
        if (file == null) {
            file = System.getenv("KRB5_CONFIG");
        }
        path = file == null ? "/etc/krb5.conf" : file;
        String section = "";
        try {
            for (String line : Files.readAllLines(Paths.get(path))) {
                // Each line is trimmed, so indented keys and section headers are still recognised;
                // a header sets the current section until the next header.
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                } else if (section.equals("libdefaults") && line.indexOf('=') > 0
                        && line.substring(0, line.indexOf('=')).trim().equals("default_realm")) {
                    // Everything after the first '=' is the value, and a later default_realm in
                    // [libdefaults] replaces an earlier one.
                    defaultRealm = line.substring(line.indexOf('=') + 1).trim();
                }
            }
        } catch (IOException e) {
            // No configuration: there is no default realm.
        }
    }

    public static Config getInstance() {
        return new Config();
    }

    /**
     * The default_realm of the [libdefaults] section.
     */
    public String getDefaultRealm() throws KrbException {
        // An unreadable file, a missing key and an empty value all end here, with the path as the
        // exception's message.
        if (defaultRealm == null || defaultRealm.isEmpty()) {
            throw new KrbException(path);
        }
        return defaultRealm;
    }
}
