package com.drabenix.util.exception;

import com.drabenix.error.TLException;

/**
 * The base of the exceptions that wrap another one, such as an
 * <CODE>IOException</CODE> or a <CODE>SAXException</CODE>, so that callers
 * see only a <CODE>TLException</CODE>.
 */
public class ChainableException extends TLException {

    /**
     * Creates an exception with a message and the exception it wraps.
     *
     * @param message the message.
     * @param cause the wrapped exception.
     */
    protected ChainableException(String message, Throwable cause) {
        super(message, cause);
    }
}
