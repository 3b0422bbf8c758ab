/*
 * Carries a configuration record's name, optional principal and data between the two cache
 * streams. The principal getter is package-private; CCacheOutputStream uses it to rebuild the
 * server name.
 */
package com.ibm.security.krb5.internal.ccache;

/**
 * A configuration entry of a credentials cache: a record whose server is
 * krb5_ccache_conf_data/NAME[/PRINCIPAL] in the realm "X-CACHECONF:" and
 * whose ticket field holds the entry's data.
 */
public class ConfigEntry {
    private final String name;
    private final String principal;
    private final byte[] data;

    /** principal is the component after the name, or null. */
    public ConfigEntry(String name, String principal, byte[] data) {
        this.name = name;
        this.principal = principal;
        // The data array is stored and returned as is, not copied.
        this.data = data;
    }

    public String getName() {
        return name;
    }

    String getPrincipal() {
        return principal;
    }

    public byte[] getData() {
        return data;
    }
}
