/*
 * Holds the mechanism OIDs as constants made once, when the class loads.
 */
package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms known to this GSS-API implementation.
 */
public class GSSManagerImpl {

    /** The Kerberos v5 mechanism, RFC 1964: 1.2.840.113554.1.2.2. */
    public static final Oid MECH_TYPE_KRB5 = newOid("1.2.840.113554.1.2.2");

    private static Oid newOid(String dotted) {
        try {
            return new Oid(dotted);
        } catch (GSSException e) {
            // A malformed OID string makes class initialisation fail instead of leaving the
            // constant null.
            throw new ExceptionInInitializerError(e);
        }
    }
}
