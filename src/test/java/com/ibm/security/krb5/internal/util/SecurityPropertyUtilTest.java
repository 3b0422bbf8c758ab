/*
 * Checks that SecurityPropertyUtil.getSecurityProperty returns a Security property when only that
 * is set, and returns the system property of the same name once that is set too.
 */
package com.ibm.security.krb5.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.Security;

import org.junit.jupiter.api.Test;

class SecurityPropertyUtilTest {

    @Test
    void systemPropertyWinsOverSecurityProperty() {
        String name = "test.krb5.securityPropertyUtil";
        // Precondition: the name is set nowhere yet, so the later lookups can only see values this
        // test sets.
        assertNull(SecurityPropertyUtil.getSecurityProperty(name));
        Security.setProperty(name, "fromSecurity");
        assertEquals("fromSecurity", SecurityPropertyUtil.getSecurityProperty(name));
        System.setProperty(name, "fromSystem");
        try {
            assertEquals("fromSystem", SecurityPropertyUtil.getSecurityProperty(name));
        } finally {
            // Removes only the system property, so later tests do not see it.
            System.clearProperty(name);
        }
    }
}
