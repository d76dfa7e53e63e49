package com.drabenix.parser;

import com.drabenix.error.TLException;

/**
 * Receives the problems found while reading a document, one method a
 * severity. The implementation decides whether to go on, to throw the
 * exception or to abort.
 */
public interface ErrorListener {

    /**
     * Reports a fatal error.
     *
     * @param exception the problem found.
     */
    public void fatal(TLException exception) throws TLException;

    /**
     * Reports an error.
     *
     * @param exception the problem found.
     */
    public void error(TLException exception) throws TLException;

    /**
     * Reports a warning.
     *
     * @param exception the problem found.
     */
    public void warning(TLException exception) throws TLException;

    /**
     * Reports a message for information.
     *
     * @param exception the message.
     */
    public void info(TLException exception) throws TLException;

    /**
     * Reports a debugging message.
     *
     * @param exception the message.
     */
    public void debug(TLException exception) throws TLException;
}
