/*
 * Holds a realm name as a non-null string, which may be empty; equals, hashCode and toString all
 * defer to that string, so two realms with the same text compare equal.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos realm name, which may be empty.
 */
public class Realm {

    private final String name;

    public Realm(String name) throws RealmException {
        if (name == null) {
            throw new RealmException(name);
        }
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Realm && ((Realm) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
