/*
 * Parses, builds, compares and prints Kerberos principal names. The component array is copied in
 * and out, and comparisons look only at components and realm, never at the name type.
 */
package com.ibm.security.krb5;

import java.util.Arrays;

/**
 * A Kerberos principal name, RFC 4120 section 5.2.2: its name type, its
 * name components and its realm, which may be absent.
 */
public class PrincipalName {

    /** The name type of a principal of unknown type. */
    public static final int KRB_NT_UNKNOWN = 0;

    /** The name type of a user or a service, the default. */
    public static final int KRB_NT_PRINCIPAL = 1;

    private final int nameType;

    private final String[] nameStrings;

    private final Realm realm;

    /**
     * Parses a name of the form {@code comp1/comp2@REALM}; the realm is optional.
     */
    public PrincipalName(String name) throws KrbException {
        // The last '@' splits off the realm, so "a@b@R" gives components "a@b" and realm "R".
        int at = name.lastIndexOf('@');
        String components = at < 0 ? name : name.substring(0, at);
        // An empty name, or one that starts with '@', is refused, with the whole name as the
        // message.
        if (components.isEmpty()) {
            throw new KrbException(name);
        }
        this.nameType = KRB_NT_PRINCIPAL;
        // The -1 limit keeps trailing empty components: "host/" gives {"host", ""}.
        this.nameStrings = components.split("/", -1);
        // Whatever follows the last '@' goes to Realm, even when it is empty.
        this.realm = at < 0 ? null : new Realm(name.substring(at + 1));
    }

    public PrincipalName(String[] nameStrings, int nameType, Realm realm) {
        this.nameStrings = nameStrings.clone();
        this.nameType = nameType;
        this.realm = realm;
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    /**
     * Whether the other name has the same components and, where both have
     * one, the same realm.
     */
    public boolean match(PrincipalName other) {
        // A realm missing on either side matches any realm: "host/a" matches "host/a@R", but
        // equals does not.
        return other != null && Arrays.equals(nameStrings, other.nameStrings)
                && (realm == null || other.realm == null || realm.equals(other.realm));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PrincipalName)) {
            return false;
        }
        PrincipalName that = (PrincipalName) other;
        return Arrays.equals(nameStrings, that.nameStrings)
                && (realm == null ? that.realm == null : realm.equals(that.realm));
    }

    @Override
    public int hashCode() {
        // Hashing only the components keeps equal names at equal hashes, whatever their realms.
        return Arrays.hashCode(nameStrings);
    }

    @Override
    public String toString() {
        String name = String.join("/", nameStrings);
        return realm == null ? name : name + "@" + realm;
    }
}
