/*
 * Returns the cachePath field of the FileCredentialsCache it was given, read when run is called
 * rather than at construction.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the path of a file credentials cache.
 */
class GetCacheNamePropertyAction implements PrivilegedAction<String> {

    private final FileCredentialsCache cache;

    GetCacheNamePropertyAction(FileCredentialsCache cache) {
        this.cache = cache;
    }

    public String run() {
        return cache.cachePath;
    }
}
