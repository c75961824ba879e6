/*
 * A checked exception that keeps the lower-level cause along with a message.
 */
package com.altavio.exception;

/** A payment plugin call that failed. */
public class IPayException extends Exception {

    public IPayException(String message, Throwable cause) {
        super(message, cause);
    }
}
