package com.ibm.security.jgss.mech.krb5;

/**
 * A process-wide counter of sequence numbers.
 */
class SequenceNumberSource {

    private static int next = 0;

    static synchronized int nextSequenceNumber() {
        return next++;
    }
}
