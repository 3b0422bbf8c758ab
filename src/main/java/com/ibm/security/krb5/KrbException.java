/*
 * Carries a Kerberos error code with the exception message.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos failure, with the Kerberos error code it stands for
 * (0 where there is none).
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(String message) {
        // No error code is known here, so it is 0.
        this(0, message);
    }

    public KrbException(int returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    public KrbException(Throwable cause) {
        // The message is cause.toString(), such as "java.io.IOException: closed", and the code is
        // 0.
        super(cause.toString(), cause);
        this.returnCode = 0;
    }

    public int returnCode() {
        return returnCode;
    }
}
