/*
 * Reads user.home as a PrivilegedAction, giving null when the property is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the system property user.home.
 */
class GetUserHomeAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("user.home");
    }
}
