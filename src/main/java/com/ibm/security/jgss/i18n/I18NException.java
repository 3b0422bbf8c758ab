/*
 * Gathers the mechanism's throw helpers, each of which always throws and never returns. The
 * message is the key itself or, when arguments are given, the key used as a MessageFormat pattern.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;
import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws the exceptions of the mechanism with a message formatted from a
 * message key and its arguments.
 */
public final class I18NException {

    private I18NException() {
    }

    private static String format(String key, Object[] args) {
        // With null arguments the key is returned untouched, braces and quotes included; with
        // arguments, key "bad {0}" and {"x"} give "bad x".
        return args == null ? key : MessageFormat.format(key, args);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, format(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(format(key, args));
    }

    public static void throwIOException(String key) throws IOException {
        throwIOException(key, null);
    }

    public static void throwIOException(String key, Object[] args) throws IOException {
        throw new IOException(format(key, args));
    }
}
