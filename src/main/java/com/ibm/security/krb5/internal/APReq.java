/*
 * Decodes a KRB_AP_REQ, or builds one, through Kerby's ApReq. The building constructor copies this
 * package's EncryptedData into Kerby's form field by field, then sets the options, the ticket's
 * Kerby view and the authenticator. asn1Encode turns the held message into bytes and wraps any
 * IOException as Asn1Exception.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * A KRB_AP_REQ message, RFC 4120 section 5.5.1; the ASN.1 is Apache Kerby's.
 */
public class APReq {

    private final org.apache.kerby.kerberos.kerb.type.ap.ApReq apReq =
            new org.apache.kerby.kerberos.kerb.type.ap.ApReq();

    public APReq(byte[] encoding) throws Asn1Exception {
        try {
            apReq.decode(encoding);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    /**
     * @param authenticator the authenticator encrypted in the session key
     */
    public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
        org.apache.kerby.kerberos.kerb.type.base.EncryptedData encAuthenticator =
                new org.apache.kerby.kerberos.kerb.type.base.EncryptedData();
        // The numeric etype is mapped to Kerby's EncryptionType enum, and the cipher bytes are
        // taken as given, already encrypted by the caller.
        encAuthenticator.setEType(EncryptionType.fromValue(authenticator.getEType()));
        // The kvno is optional, so it is set only when present; otherwise it is left out of the
        // encoding.
        if (authenticator.getKeyVersionNumber() != null) {
            encAuthenticator.setKvno(authenticator.getKeyVersionNumber());
        }
        encAuthenticator.setCipher(authenticator.getBytes());
        apReq.setApOptions(options);
        apReq.setTicket(ticket.toKerby());
        apReq.setEncryptedAuthenticator(encAuthenticator);
    }

    public byte[] asn1Encode() throws Asn1Exception {
        try {
            return apReq.encode();
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }
}
