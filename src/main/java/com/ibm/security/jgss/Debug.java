/*
 * Gates the mechanism's diagnostic messages by a numeric level and prints them either as text or
 * as a hex dump of bytes.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;

/**
 * Debug output of the mechanism. The level comes from the system property
 * {@code com.ibm.security.jgss.debug} (0, the default, prints nothing); a
 * message of a given level is printed to {@code System.out} when the level
 * set is at least that high.
 */
public class Debug {

    /**
     * The level is read once when the object is made, so later changes to the property have no
     * effect on it; a value that is not a number gives 0.
     */
    private final int level = Integer.getInteger("com.ibm.security.jgss.debug", 0);

    public boolean on(int messageLevel) {
        return level >= messageLevel;
    }

    public boolean on() {
        return level > 0;
    }

    public void out(int messageLevel, String message) {
        if (on(messageLevel)) {
            System.out.println(message);
        }
    }

    public void out(int messageLevel, byte[] bytes) {
        if (on(messageLevel)) {
            System.out.println(bytes == null ? "null" : new HexDumpEncoder().encodeBuffer(bytes));
        }
    }
}
