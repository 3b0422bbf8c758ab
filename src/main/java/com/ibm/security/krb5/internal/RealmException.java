/*
 * Signals a realm name that Realm refuses, carrying only a message through KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm name that is not valid.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    public RealmException(String message) {
        super(message);
    }
}
