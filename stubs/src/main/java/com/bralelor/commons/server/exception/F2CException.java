/*
 * Unchecked business exception; the throwException helpers build one and throw it.
 */
package com.bralelor.commons.server.exception;

/** Stand-in for the platform's shared library (com.bralelor.commons): the platform's business exception. */
public class F2CException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public F2CException(String message) {
        super(message);
    }

    public F2CException(String message, Throwable cause) {
        super(message, cause);
    }

    public static void throwException(String message) {
        throw new F2CException(message);
    }

    public static void throwException(Throwable t) {
        throw new F2CException(t.getMessage(), t);
    }
}
