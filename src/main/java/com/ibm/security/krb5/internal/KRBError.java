/*
 * Wraps Kerby's KrbError so that a KRB_ERROR can be decoded and encoded again, with any
 * IOException from Kerby coming out as Asn1Exception.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

/**
 * A KRB_ERROR message, RFC 4120 section 5.9.1; the ASN.1 is Apache Kerby's.
 */
public class KRBError {

    /**
     * Filled only by the constructor's decode; no fields are set or read here.
     */
    private final org.apache.kerby.kerberos.kerb.type.base.KrbError krbError =
            new org.apache.kerby.kerberos.kerb.type.base.KrbError();

    public KRBError(byte[] encoding) throws Asn1Exception {
        try {
            krbError.decode(encoding);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception {
        try {
            return krbError.encode();
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }
}
