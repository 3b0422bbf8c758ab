package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the environment variable KRB5CCNAME, without a leading "FILE:".
 */
class GetCacheEnvAction implements PrivilegedAction<String> {

    public String run() {
        String name = System.getenv("KRB5CCNAME");
        if (name != null && name.regionMatches(true, 0, "FILE:", 0, 5)) {
            name = name.substring(5);
        }
        return name;
    }
}
