package com.drabenix.error;

/**
 * The checked exception of the toolkit: every error that the parsers, the
 * validators and the typed values report is a <CODE>TLException</CODE>.
 */
public class TLException extends Exception implements TLMessageEnabled {

    /** True once the error has been raised to fatal severity. */
    private boolean m_fatal;

    /**
     * Creates an exception with a message.
     *
     * @param message the message.
     */
    public TLException(String message) {
        super(message);
    }

    /**
     * Creates an exception that wraps another; its message is the cause's.
     *
     * @param cause the wrapped exception.
     */
    public TLException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates an exception with a message and the exception that caused it.
     *
     * @param message the message.
     * @param cause the wrapped exception.
     */
    public TLException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Raises this error to fatal severity.
     */
    public void promote() {
        m_fatal = true;
    }
}
