/*
 * Assembles an AP-REQ authenticator in Kerby's form from this package's types and encodes it to
 * DER. The constructor always fills client realm and name, checksum, cusec and ctime. It sets
 * subkey, sequence number and authorization data only when they are non-null, so absent ones are
 * left out of the encoding. asn1Encode gives the plain DER bytes; nothing here encrypts them.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.type.ad.AuthorizationData;
import org.apache.kerby.kerberos.kerb.type.base.CheckSum;
import org.apache.kerby.kerberos.kerb.type.base.NameType;

/**
 * The authenticator of an AP-REQ, RFC 4120 section 5.5.1; the ASN.1 is
 * Apache Kerby's.
 */
public class Authenticator {

    private final org.apache.kerby.kerberos.kerb.type.ap.Authenticator authenticator =
            new org.apache.kerby.kerberos.kerb.type.ap.Authenticator();

    /**
     * @param client the client's name and realm
     * @param subKey the subkey, or null
     * @param seqNumber the initial sequence number, or null
     * @param authorizationData the authorization data, or null
     */
    public Authenticator(PrincipalName client, Checksum cksum, int cusec, KerberosTime ctime,
                         EncryptionKey subKey, Integer seqNumber, AuthorizationData authorizationData) {
        authenticator.setCrealm(client.getRealmString());
        // The name strings and name type are rebuilt as Kerby's PrincipalName, and the realm goes
        // separately into crealm.
        authenticator.setCname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(
                Arrays.asList(client.getNameStrings()), NameType.fromValue(client.getNameType())));
        authenticator.setCksum(new CheckSum() {
            {
                // Set as a number: Kerby's CheckSumType has no 0x8003 (RFC 4121).
                setFieldAsInt(CheckSumField.CKSUM_TYPE, cksum.getType());
                setChecksum(cksum.getBytes());
            }
        });
        // cusec is taken as given, not derived from ctime; KerberosTime.getMicroSeconds gives the
        // matching value, for example 234000 for a time ending in 234 ms.
        authenticator.setCusec(cusec);
        // Kerby's KerberosTime is built from the same millisecond count.
        authenticator.setCtime(new org.apache.kerby.kerberos.kerb.type.KerberosTime(ctime.getTime()));
        if (subKey != null) {
            authenticator.setSubKey(new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(
                    subKey.getEType(), subKey.getBytes()));
        }
        if (seqNumber != null) {
            authenticator.setSeqNumber(seqNumber);
        }
        if (authorizationData != null) {
            authenticator.setAuthorizationData(authorizationData);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception {
        try {
            return authenticator.encode();
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }
}
