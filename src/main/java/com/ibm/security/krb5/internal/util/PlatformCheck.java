/*
 * Matches os.name exactly, case included, against two names; an unset property reads as empty and
 * so gives false.
 */
package com.ibm.security.krb5.internal.util;

/**
 * Tells whether this platform is one whose native character set is EBCDIC
 * (z/OS and its earlier name, OS/390).
 */
public class PlatformCheck {

    public static boolean check() {
        String os = System.getProperty("os.name", "");
        return os.equals("z/OS") || os.equals("OS/390");
    }
}
