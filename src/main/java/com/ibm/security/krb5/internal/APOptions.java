/*
 * Places the AP-REQ options in this package, while Kerby's ApOptions keeps the 32 flag bits and
 * encodes them; the constructor only passes the value up.
 */
package com.ibm.security.krb5.internal;

/**
 * The options of an AP-REQ, RFC 4120 section 5.5.1: Apache Kerby's
 * ApOptions, a 32-bit BIT STRING.
 */
public class APOptions extends org.apache.kerby.kerberos.kerb.type.ap.ApOptions {

    /**
     * @param flags the option bits, bit 0 (reserved) as 0x80000000 and
     *              mutual-required as 0x20000000
     */
    public APOptions(int flags) {
        super(flags);
    }
}
