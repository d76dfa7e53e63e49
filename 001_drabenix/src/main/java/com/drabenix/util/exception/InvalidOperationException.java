package com.drabenix.util.exception;

/**
 * An operation that the receiver refused, such as a SAX handler throwing a
 * <CODE>SAXException</CODE>, passed on as a <CODE>TLException</CODE>.
 */
public class InvalidOperationException extends ChainableException {

    /**
     * Creates an exception with a message and the exception it wraps.
     *
     * @param message the message.
     * @param cause the wrapped exception.
     */
    public InvalidOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
