/*
 * Marks an ASN.1 encoding failure as a Kerberos exception.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos message or field whose ASN.1 encoding can not be read or written.
 */
public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = 1L;

    public Asn1Exception(Throwable cause) {
        // The message is the cause's toString and the return code is 0.
        super(cause);
    }
}
