package com.drabenix.error;

/**
 * A validity error: the document breaks a constraint of its DTD or schema,
 * or a schema breaks a rule of its language. Instances come from the static
 * factories of the constraint classes.
 */
public class ValidationException extends TLException {

    /**
     * Creates an exception with a message.
     *
     * @param message the message.
     */
    protected ValidationException(String message) {
        super(message);
    }

    /**
     * Creates an exception with a message and the exception that caused it.
     *
     * @param message the message.
     * @param cause the exception that caused this one.
     */
    protected ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
