package com.drabenix.xml.io;

import com.drabenix.error.TLException;

/**
 * A failure of a sink to store a node, wrapping the exception the sink raised.
 */
public class StoreException extends TLException
{
    /**
     * Constructor.
     * @param message The message.
     * @param cause The exception raised by the sink.
     */
    public StoreException(final String message, final TLException cause)
    {
        super(message, cause);
    }
}
