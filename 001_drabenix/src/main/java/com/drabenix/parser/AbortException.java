package com.drabenix.parser;

/**
 * Thrown to unwind a parse that must stop; the parser catches it in
 * <CODE>parse()</CODE>.
 */
public class AbortException extends RuntimeException {

    /**
     * Constructor.
     */
    public AbortException() {
        super("parsing aborted");
    }
}
