package com.drabenix.parser.io;

import java.io.IOException;

/**
 * The input ended in an unexpected place (in the middle of a character).
 */
public class TruncatedStreamException extends IOException {

    /**
     * Constructor.
     */
    public TruncatedStreamException() {
    }
}
