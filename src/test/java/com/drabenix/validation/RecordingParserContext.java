/*
 * Collects every message passed to addMessage in a list and returns true, so validation goes on
 * after a failure. take turns the list into message text, one message per line, and empties it;
 * the tests call it after each validation. Only the name table is real: the other getters return
 * null and every read throws UnsupportedOperationException, so any code under test that tries to
 * read input fails at once.
 */
package com.drabenix.validation;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A parser context for the validation tests: it keeps every message it is given and lets the
 * validation go on. Nothing is read.
 */
final class RecordingParserContext implements ParserContext {

    /**
     * A raw, package-visible list that keeps the messages in the order they were reported.
     */
    final List messages = new ArrayList();

    private final QNameTable m_names = new QNameTable();

    /**
     * The priority is ignored, and returning true lets the caller keep validating.
     */
    public boolean addMessage(int priority, TLMessageEnabled message) {
        messages.add(message);
        return true;
    }

    /**
     * This table is separate from the tests' own name tables.
     */
    public QNameTable getNameTable() {
        return m_names;
    }

    public PrefixMapping getPrefixMapping() {
        return null;
    }

    public BufferAllocator getBufferAllocator() {
        return null;
    }

    public CharArrayReference getOption(QName option) {
        return null;
    }

    public InputStream read(CharArrayReference systemId) {
        // Each of the four read overloads throws, because no validation in these tests should open
        // a document.
        throw new UnsupportedOperationException();
    }

    public InputStream read(CharArrayReference systemId, Iterator publicIds) {
        throw new UnsupportedOperationException();
    }

    public void read(CharArrayReference systemId, OutputSequence outputSequence) {
        throw new UnsupportedOperationException();
    }

    public void read(CharArrayReference systemId, Iterator publicIds, OutputSequence outputSequence) {
        throw new UnsupportedOperationException();
    }

    public CharArrayReference getBaseURI() {
        return null;
    }

    /**
     * Returns the messages recorded so far, as text, and forgets them.
     */
    String take() {
        StringBuilder text = new StringBuilder();
        for (Iterator i = messages.iterator(); i.hasNext(); ) {
            // Each message is cast to Exception, so a message of another type would throw
            // ClassCastException here.
            text.append(((Exception) i.next()).getMessage()).append('\n');
        }
        // Clearing the list makes the next take return only the messages reported after this one.
        messages.clear();
        return text.toString();
    }
}
