/*
 * Wraps Kerby's ApRep so that a KRB_AP_REP can be decoded and encoded again, and turns any
 * IOException from Kerby into this package's Asn1Exception.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

/**
 * A KRB_AP_REP message, RFC 4120 section 5.5.2; the ASN.1 is Apache Kerby's.
 */
public class APRep {

    /**
     * Starts empty for each instance and is filled only by the constructor's decode, so asn1Encode
     * re-encodes the message as it was decoded.
     */
    private final org.apache.kerby.kerberos.kerb.type.ap.ApRep apRep =
            new org.apache.kerby.kerberos.kerb.type.ap.ApRep();

    public APRep(byte[] encoding) throws Asn1Exception {
        try {
            apRep.decode(encoding);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception {
        try {
            return apRep.encode();
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }
}
