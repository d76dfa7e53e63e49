package com.drabenix.util.exception;

/**
 * A failure of the surroundings, such as an <CODE>IOException</CODE> while
 * writing output, passed on as a <CODE>TLException</CODE>.
 */
public class ApplicationException extends ChainableException {

    /**
     * Creates an exception with a message and the exception it wraps.
     *
     * @param message the message.
     * @param cause the wrapped exception.
     */
    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
