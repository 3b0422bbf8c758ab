/*
 * Lets ticket holders share one Debug with the token classes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

/**
 * The holder of the tickets that a {@link TicketReplacementAction} stores in
 * a Subject; it gives the debug output that the action writes to.
 */
interface TicketOwner {

    static Debug getDebug() {
        // Returns GssToken's static instance, so both write at the same level.
        return GssToken.debug;
    }
}
