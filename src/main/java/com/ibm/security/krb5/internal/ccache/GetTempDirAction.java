/*
 * Reads java.io.tmpdir as a PrivilegedAction, giving null when the property is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the system property java.io.tmpdir.
 */
class GetTempDirAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("java.io.tmpdir");
    }
}
