package com.drabenix.parser;

import com.drabenix.error.TLException;

/**
 * A problem of the parse itself rather than of the document's XML rules: a
 * broken encoding, a bad character reference, an aborted parse. One factory a
 * case, each building a plain English message.
 */
public class ParserException extends TLException {

    /**
     * Constructor.
     *
     * @param message the message.
     */
    protected ParserException(String message) {
        super(message);
    }

    /**
     * The input is not in the encoding declared or detected.
     *
     * @param encoding the encoding.
     */
    public static ParserException encodingError(String encoding) {
        return new ParserException("the input is not well formed in the encoding " + encoding);
    }

    /**
     * A character reference holds a character that is not a digit of its base.
     */
    public static ParserException invalidCharRefDigit(int line, int column) {
        return new ParserException("a character reference holds an illegal digit (line " + line + ", column " + column + ")");
    }

    /**
     * The parse was stopped.
     */
    public static ParserException parsingAborted() {
        return new ParserException("parsing aborted");
    }

    /**
     * A parameter-entity reference is not well formed.
     */
    public static ParserException peReferenceError(int line, int column) {
        return new ParserException("a parameter-entity reference is not well formed (line " + line + ", column " + column + ")");
    }

    /**
     * An entity's replacement text ends inside a construct that it began.
     */
    public static ParserException unterminatedEntity(int line, int column) {
        return new ParserException("an entity ends inside a construct it began (line " + line + ", column " + column + ")");
    }
}
