/*
 * Keeps a millisecond timestamp and derives from it the microsecond part that Kerberos cusec
 * fields carry.
 */
package com.ibm.security.krb5.internal;

/**
 * A Kerberos time, RFC 4120 section 5.2.3, held to the millisecond.
 */
public class KerberosTime {

    private final long millis;

    public KerberosTime(long millis) {
        this.millis = millis;
    }

    public static KerberosTime now() {
        return new KerberosTime(System.currentTimeMillis());
    }

    /** The time in milliseconds since the epoch. */
    public long getTime() {
        return millis;
    }

    /** The microseconds within the second, as the cusec fields carry them. */
    public int getMicroSeconds() {
        // floorMod keeps the result between 0 and 999000 even before the epoch: -1 ms gives 999,
        // then 999000.
        return (int) Math.floorMod(millis, 1000L) * 1000;
    }
}
