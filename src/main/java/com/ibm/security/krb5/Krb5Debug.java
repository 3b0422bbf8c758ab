/*
 * Prefixes messages from one source before handing them to a single shared Debug.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.Debug;

/**
 * Debug output of the Kerberos classes: the mechanism's {@link Debug},
 * each message preceded by the prefix that the caller gives.
 */
public class Krb5Debug {

    /**
     * There is one instance for the class, so the level is read once, when Krb5Debug loads.
     */
    private static final Debug debug = new Debug();

    private final String prefix;

    public Krb5Debug(String prefix) {
        this.prefix = prefix;
    }

    public static boolean on(int level) {
        return debug.on(level);
    }

    public void out(int level, String message) {
        debug.out(level, prefix + message);
    }
}
