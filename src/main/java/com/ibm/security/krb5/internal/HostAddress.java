/*
 * Pairs an address type with its raw address bytes. The InetAddress constructor picks 24 for IPv6
 * and 2 for anything else, and equality compares the type and the bytes by content.
 */
package com.ibm.security.krb5.internal;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A host address, RFC 4120 section 5.2.5: its address type (2 for IPv4,
 * 24 for IPv6) and its bytes.
 */
public class HostAddress {

    public final int addrType;

    public final byte[] address;

    public HostAddress(InetAddress inet) {
        this(inet instanceof Inet6Address ? 24 : 2, inet.getAddress());
    }

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        // The array is stored as is, not copied, so later changes by the caller show through.
        this.address = address;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostAddress && ((HostAddress) other).addrType == addrType
                && Arrays.equals(((HostAddress) other).address, address);
    }

    @Override
    public int hashCode() {
        // Hashing on the bytes alone stays consistent with equals, which also checks the type.
        return Arrays.hashCode(address);
    }
}
