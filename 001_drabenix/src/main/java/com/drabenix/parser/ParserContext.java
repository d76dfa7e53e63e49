package com.drabenix.parser;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * The environment of a parse: the shared name table, the namespace prefixes in
 * scope, the buffers, the options, the way to open external entities and the
 * place where messages go.
 */
public interface ParserContext {

    /**
     * Records a message.
     *
     * @param priority 1 fatal, 2 error, 4 warning, 8 info, 16 debug.
     * @param message the message.
     * @return true if the parse should go on, false if it should stop.
     */
    public boolean addMessage(int priority, TLMessageEnabled message);

    /**
     * @return the shared name table.
     */
    public QNameTable getNameTable();

    /**
     * @return the namespace prefix mapping in scope.
     */
    public PrefixMapping getPrefixMapping();

    /**
     * @return the source of the buffers that streams read into.
     */
    public BufferAllocator getBufferAllocator();

    /**
     * @param option an option name from <CODE>ParserOptions</CODE>.
     * @return the option's value, or null if it is not set.
     */
    public CharArrayReference getOption(QName option);

    /**
     * Opens an external entity.
     *
     * @param systemId the system identifier.
     * @return the entity's bytes.
     */
    public InputStream read(CharArrayReference systemId) throws IOException, TLException;

    /**
     * Opens an external entity, trying each of the given locations before the
     * system identifier.
     *
     * @param systemId the system identifier.
     * @param publicIds the other locations to try first.
     * @return the entity's bytes.
     */
    public InputStream read(CharArrayReference systemId, Iterator publicIds) throws IOException, TLException;

    /**
     * Parses the referenced document into a sink.
     *
     * @param systemId the system identifier.
     * @param outputSequence the sink.
     */
    public void read(CharArrayReference systemId, OutputSequence outputSequence) throws IOException, TLException;

    /**
     * Parses the referenced document into a sink, trying each of the given
     * locations before the system identifier.
     *
     * @param systemId the system identifier.
     * @param publicIds the other locations to try first.
     * @param outputSequence the sink.
     */
    public void read(CharArrayReference systemId, Iterator publicIds, OutputSequence outputSequence) throws IOException, TLException;

    /**
     * @return the base URI that relative system identifiers resolve against.
     */
    public CharArrayReference getBaseURI() throws TLException;
}
