/*
 * Reads a boolean switch from a system property each time it is asked.
 */
package com.ibm.security.jgss;

/**
 * Switches of the GSS-API implementation.
 */
public class GSSUtil {

    /**
     * Whether RC4-HMAC wrap tokens key their data with the encrypted sequence
     * number (true) or with the plain one, as set by the system property
     * {@code com.ibm.security.jgss.rfc2478}.
     */
    public static boolean is2478Behavior() {
        // True only for the text true in any case; an absent property gives false.
        return Boolean.getBoolean("com.ibm.security.jgss.rfc2478");
    }
}
