package com.drabenix.parser;

/**
 * The option names of <CODE>com.drabenix.xml.parser.ParserOptions</CODE>,
 * under the name the parsers of this package use.
 */
public class ParserOptions extends com.drabenix.xml.parser.ParserOptions {

    /**
     * Only the constants are used.
     */
    protected ParserOptions() {
    }
}
