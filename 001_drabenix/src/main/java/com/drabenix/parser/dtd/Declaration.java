package com.drabenix.parser.dtd;

import com.drabenix.util.CharArrayReference;

/**
 * A name declared or referred to in a DTD, with the place it was read, so
 * that <CODE>DTDParser</CODE> can find duplicates and missing notations.
 */
class Declaration {

    /**
     * Constructor.
     *
     * @param kind 2 for a notation, 3 for an element; the table key tells them apart.
     * @param name the name.
     * @param lineNumber the line it was read on.
     * @param lineOffset the column it was read at.
     */
    Declaration(int kind, CharArrayReference name, int lineNumber, int lineOffset) {
        m_name = name;
        m_lineNumber = lineNumber;
        m_lineOffset = lineOffset;
    }

    /** @return the name. */
    CharArrayReference getName() {
        return m_name;
    }

    /** @return the line it was read on. */
    int getLineNumber() {
        return m_lineNumber;
    }

    /** @return the column it was read at. */
    int getLineOffset() {
        return m_lineOffset;
    }

    private final CharArrayReference m_name;
    private final int m_lineNumber;
    private final int m_lineOffset;
}
