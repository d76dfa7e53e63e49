package com.drabenix.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;

/**
 * The base of the hand-written matchers that read XML productions one
 * character at a time from an <CODE>XMLStream</CODE>.
 */
public abstract class XMLPatternMatcher {

    /**
     * Constructor.
     *
     * @param stream the characters to match.
     */
    protected XMLPatternMatcher(XMLStream stream) {
        assert stream != null : "XMLPatternMatcher(): stream is null.";
        m_stream = stream;
        m_stringBuffer1 = new UnsyncStringBuffer();
        m_stringBuffer2 = new UnsyncStringBuffer();
        m_nameBuffer = new UnsyncStringBuffer();
    }

    /**
     * @return the next character, '\uffff' at the end.
     */
    protected char getNextChar() throws IOException, WellFormedException {
        return m_stream.getNextChar();
    }

    /**
     * Steps back one character.
     */
    protected void pushBackChar() {
        m_stream.pushBackChar();
    }

    /**
     * Steps back some characters.
     *
     * @param count the number of characters.
     */
    protected void pushBackChar(int count) {
        m_stream.pushBackChar(count);
    }

    /**
     * Consumes the literal, or throws at the first character that differs.
     *
     * @param literal the characters expected.
     */
    protected void match(String literal) throws IOException, WellFormedException {
        for (int i = 0; i < literal.length(); i++) {
            char c = getNextChar();
            if (c != literal.charAt(i)) {
                throw illegalCharacter(c);
            }
        }
    }

    /**
     * Consumes the literal, or throws at the first character that differs.
     *
     * @param literal the characters expected.
     */
    protected void match(char[] literal) throws IOException, WellFormedException {
        match(new String(literal));
    }

    /**
     * Skips white space, then matches a name.
     *
     * @return the name.
     */
    protected CharArrayReference matchName() throws IOException, WellFormedException {
        char c = skipWhiteSpace();
        if (!CharacterClasses.isLegalNameStart(c)) {
            throw illegalCharacter(c);
        }
        m_nameBuffer.clear();
        do {
            m_nameBuffer.append(c);
            c = getNextChar();
        } while (CharacterClasses.isNameCharacter(c));
        pushBackChar();
        return m_nameBuffer.copy(true);
    }

    /**
     * Skips white space, then matches a quoted public identifier.
     *
     * @return the identifier, without its quotes.
     */
    protected CharArrayReference matchPublicId() throws IOException, WellFormedException {
        return matchQuoted();
    }

    /**
     * Skips white space, then matches a quoted system literal.
     *
     * @return the literal, without its quotes.
     */
    protected CharArrayReference matchSystemLiteral() throws IOException, WellFormedException {
        return matchQuoted();
    }

    /**
     * Builds the error for a character that is not allowed where it is, at the
     * stream's position.
     *
     * @param c the character.
     * @return the exception, for the caller to throw.
     */
    protected WellFormedException illegalCharacter(char c) {
        if (c == '\uffff') {
            return WellFormedException.unexpectedEndOfFile(m_stream.getLineNumber(), m_stream.getLineOffset());
        }
        return WellFormedException.illegalCharacter(c, m_stream.getLineNumber(), m_stream.getLineOffset());
    }

    private char skipWhiteSpace() throws IOException, WellFormedException {
        char c;
        while (CharacterClasses.isWhitespace(c = getNextChar())) {
        }
        return c;
    }

    private CharArrayReference matchQuoted() throws IOException, WellFormedException {
        char quote = skipWhiteSpace();
        if (quote != '"' && quote != '\'') {
            throw illegalCharacter(quote);
        }
        m_nameBuffer.clear();
        for (char c = getNextChar(); c != quote; c = getNextChar()) {
            if (c == '\uffff') {
                throw illegalCharacter(c);
            }
            m_nameBuffer.append(c);
        }
        return m_nameBuffer.copy(true);
    }

    /** The characters matched. */
    protected XMLStream m_stream;

    /** A scratch buffer for subclasses. */
    protected UnsyncStringBuffer m_stringBuffer1;

    /** A second scratch buffer for subclasses. */
    protected UnsyncStringBuffer m_stringBuffer2;

    /** The buffer of names and literals matched here. */
    private final UnsyncStringBuffer m_nameBuffer;
}
