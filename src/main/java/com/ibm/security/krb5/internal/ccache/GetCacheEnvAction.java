/*
 * Reads KRB5CCNAME as a PrivilegedAction, giving null when the variable is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the environment variable KRB5CCNAME.
 */
class GetCacheEnvAction implements PrivilegedAction<String> {

    public String run() {
        return System.getenv("KRB5CCNAME");
    }
}
