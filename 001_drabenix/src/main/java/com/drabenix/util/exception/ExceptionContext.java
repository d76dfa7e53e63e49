package com.drabenix.util.exception;

import com.drabenix.error.TLException;

/**
 * Receives errors by severity. Each method throws the exception back when
 * the context does not accept it.
 */
public interface ExceptionContext {

    /**
     * Reports a fatal error.
     *
     * @param exception the error.
     * @throws TLException the error, when it is not accepted.
     */
    public void fatal(TLException exception) throws TLException;

    /**
     * Reports an error.
     *
     * @param exception the error.
     * @throws TLException the error, when it is not accepted.
     */
    public void error(TLException exception) throws TLException;

    /**
     * Reports a warning.
     *
     * @param exception the warning.
     * @throws TLException the warning, when it is not accepted.
     */
    public void warning(TLException exception) throws TLException;

    /**
     * Reports a piece of information.
     *
     * @param exception the information.
     * @throws TLException the information, when it is not accepted.
     */
    public void info(TLException exception) throws TLException;

    /**
     * Reports a debugging message.
     *
     * @param exception the message.
     * @throws TLException the message, when it is not accepted.
     */
    public void debug(TLException exception) throws TLException;
}
