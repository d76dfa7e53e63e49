/*
 * Serializes a stream of XML node calls into indented text on a Writer, and sends raw binary
 * chunks to the underlying OutputStream. Each start tag is left open after its name, so later
 * attribute and namespace calls can append to it. closeElements then finishes that tag with '>' or
 * '/>', as m_needGT says, and writes end tags for pairs popped from m_stack while the incoming
 * depth is at most m_depth. A node split over several calls sets m_streaming, so only its first
 * chunk writes the opener and only its last writes the closer. setComplete must come last; it ends
 * open elements and flushes.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.exception.ApplicationException;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.XML;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * <code>OutputSequencePrettyPrinter</code> writes the stored nodes as
 * indented XML.
 */
public class OutputSequencePrettyPrinter implements OutputSequence {

    /**
     * Receives only the binary chunks from storeBinary; all markup and text go through m_writer.
     */
    protected OutputStream m_outputStream;

    /**
     * Takes every character of output; storeBinary flushes it before writing bytes, so text
     * already buffered comes out first.
     */
    protected Writer m_writer;

    /**
     * Holds two entries per started element: its prefix copy is pushed first and its local-name
     * copy on top, so closeElements pops the local name, then the prefix. An element stored as
     * closed pushes two nulls, so it still takes a depth level but gets no end tag.
     */
    protected Stack m_stack;

    /**
     * True while a chunked node or attribute value is unfinished, meaning the last call had
     * isComplete false. The next call then skips the opener, such as an attribute name and opening
     * quote or the CDATA, comment or PI opener, and only appends data.
     */
    protected boolean m_streaming;

    /**
     * Depth of the most recently written element, or -1 before any output and after setComplete.
     * closeElements decrements it once per popped stack pair. The declaration, the doctype and
     * typed values set it to 0, so later calls no longer take the early return in closeElements.
     */
    protected int m_depth;

    /**
     * Pending end of the current start tag: null when no start tag is open, TRUE when it must end
     * with '>', FALSE when it must end with '/>' because the element was stored as closed.
     */
    protected Boolean m_needGT;

    /**
     * This is the last node type passed to closeElements; none is tested.
     */
    protected int m_previous;

    /**
     * Written before a namespace prefix to form the xmlns or xmlns:prefix attribute name.
     */
    private static final char[] XMLNS = "xmlns".toCharArray();

    /**
     * One indentation level is four spaces; a line at depth n gets n copies.
     */
    private static final char[] TAB = "    ".toCharArray();

    /**
     * Line breaks between indented nodes come from the JVM's line.separator property, so they
     * depend on the platform the printer runs on.
     */
    private static final char[] LINE_SEPARATOR = System.getProperty(
            "line.separator").toCharArray();

    public OutputSequencePrettyPrinter(OutputStream outputStream, String encoding)
            throws UnsupportedEncodingException {
        // Wraps the stream in an OutputStreamWriter for the named charset, which throws
        // UnsupportedEncodingException for an unknown name; text and binary chunks then share one
        // stream.
        this(outputStream, new OutputStreamWriter(outputStream, encoding));
    }

    public OutputSequencePrettyPrinter(OutputStream outputStream, Writer writer) {
        // storeBinary flushes writer and then writes bytes straight to this stream, so text and
        // bytes come out in call order only when writer writes to this same stream.
        m_outputStream = outputStream;
        m_writer = writer;
        m_stack = new Stack();
        m_streaming = false;
        // -1 marks that nothing has been written yet, so the first element gets no leading line
        // break and closeElements writes no end tags.
        m_depth = -1;
    }

    /** @see com.drabenix.xml.io.OutputSequence#notify(com.drabenix.util.log.Priority, com.drabenix.error.TLException) */
    public void notify(Priority priority, TLException exception)
            throws TLException {
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#getNameTable()
     */
    public final QNameTable getNameTable() {
        // Always null: the printer keeps no QName table of its own.
        return null;
    }

    /** @see com.drabenix.xml.io.OutputSequence#identify(com.drabenix.util.CharArrayReference) */
    public void identify(CharArrayReference documentURI) throws TLException {}

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeDocument(com.drabenix.util.CharArrayReference)
     */
    public void storeDocument(CharArrayReference charArrayReference)
            throws TLException {
        // Depth 0 is at most any m_depth, so this finishes a pending start tag and ends every open
        // element; when m_depth is -1 only the pending tag is finished.
        closeElements(0, null, 9);
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#setComplete()
     */
    public void setComplete() throws TLException {
        // Open elements are ended before the flush so their end tags reach the target too.
        closeElements(0, null, 1);
        try {
            m_writer.flush();
        } catch (IOException e) {
            handleIOException(e);
        }

        // Back to the initial state, so a following document starts without a leading line break.
        m_depth = -1;

        // Both hold when every started element was ended and the last chunked node was completed.
        assert m_stack.isEmpty() : "OutputSequencePrettyPrinter::setComplete(): m_stack is not empty.";
        assert !m_streaming : "OutputSequencePrettyPrinter::setComplete(): m_streaming is true.";
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeAttribute(int, com.drabenix.util.CharArrayReference,
     *      com.drabenix.util.xml.QName, com.drabenix.util.CharArrayReference, int,
     *      com.drabenix.validation.TypeAnnotation, com.drabenix.parser.markup.AttributeMarkup, boolean)
     */
    public void storeAttribute(int id, CharArrayReference prefix, QName name,
            CharArrayReference data, int offset,
            TypeAnnotation typeAnnotation, AttributeMarkup markup,
            boolean isComplete) throws TLException {

        try {
            // With offset 0 and output already begun, the pending start tag is finished and all
            // open elements are ended before this attribute is written. Otherwise the attribute
            // goes right after the previous output, inside a start tag if one is still pending.
            if (offset == 0 && m_depth != -1) {
                closeElements(0, null, 2);
            }
            if (markup != null) {
                // The original quote is kept, so the value is escaped for that quote and closed
                // with it.
                final char quote = markup.getQuoteType();
                // Only the first chunk of a value writes the original whitespace, the name and the
                // opening quote; later chunks continue inside the quotes.
                if (!m_streaming) {
                    CharArrayReference whiteSpaceBeforeName = markup.getWhiteSpaceBeforeName();
                    CharArrayReference whiteSpaceBeforeEquals = markup.getWhiteSpaceBeforeEquals();
                    CharArrayReference whiteSpaceAfterEquals = markup.getWhiteSpaceAfterEquals();

                    m_writer.write(whiteSpaceBeforeName.getArray(),
                            whiteSpaceBeforeName.getOffset(),
                            whiteSpaceBeforeName.getLength());
                    if (prefix != null) {
                        m_writer.write(prefix.getArray(), prefix.getOffset(),
                                prefix.getLength());
                        m_writer.write(':');
                    }
                    CharArrayReference localName = name.getLocalName();
                    m_writer.write(localName.getArray(),
                            localName.getOffset(), localName.getLength());
                    m_writer.write(whiteSpaceBeforeEquals.getArray(),
                            whiteSpaceBeforeEquals.getOffset(),
                            whiteSpaceBeforeEquals.getLength());
                    m_writer.write('=');
                    m_writer.write(whiteSpaceAfterEquals.getArray(),
                            whiteSpaceAfterEquals.getOffset(),
                            whiteSpaceAfterEquals.getLength());
                    m_writer.write(quote);
                }

                // Any quote character other than '"' takes the single-quote path.
                if (quote == '"') {
                    XMLEncoder.encodeDoubleQuote(m_writer, data);
                } else { // single quote
                    XMLEncoder.encodeSingleQuote(m_writer, data);
                }
                // The closing quote waits for the last chunk, so a value split over calls stays
                // one attribute.
                if (isComplete) {
                    m_writer.write(quote);
                }
            } else { // markup == null
                if (!m_streaming) {
                    // Without markup the attribute is normalized to one leading space, no spaces
                    // around '=', and double quotes; for example prefix p and name a give ' p:a="'
                    // before the value.
                    m_writer.write(' ');
                    if (prefix != null) {
                        m_writer.write(prefix.getArray(), prefix.getOffset(),
                                prefix.getLength());
                        m_writer.write(':');
                    }
                    CharArrayReference localName = name.getLocalName();
                    m_writer.write(localName.getArray(),
                            localName.getOffset(), localName.getLength());
                    m_writer.write('=');
                    m_writer.write('"');
                }
                XMLEncoder.encodeDoubleQuote(m_writer, data);

                if (isComplete) {
                    m_writer.write('"');
                }
            }

        } catch (IOException e) {
            handleIOException(e);
        }
        // Set after writing so the next call knows whether it continues this value.
        m_streaming = !isComplete;
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeNamespace(int, com.drabenix.util.CharArrayReference,
     *      com.drabenix.util.CharArrayReference, int, com.drabenix.parser.markup.AttributeMarkup, boolean)
     */
    public void storeNamespace(int id, CharArrayReference prefix,
            CharArrayReference namespaceURI, int offset,
            AttributeMarkup markup, boolean isComplete) throws TLException {

        try {
            // Same rule as storeAttribute: offset 0 after output has begun finishes the pending
            // tag and ends all open elements.
            if (offset == 0 && m_depth != -1) {
                closeElements(0, null, 13);
            }
            if (markup != null) {
                final char quote = markup.getQuoteType();
                if (!m_streaming) {
                    CharArrayReference whiteSpaceBeforeName = markup.getWhiteSpaceBeforeName();
                    CharArrayReference whiteSpaceBeforeEquals = markup.getWhiteSpaceBeforeEquals();
                    CharArrayReference whiteSpaceAfterEquals = markup.getWhiteSpaceAfterEquals();

                    m_writer.write(whiteSpaceBeforeName.getArray(),
                            whiteSpaceBeforeName.getOffset(),
                            whiteSpaceBeforeName.getLength());
                    // The prefix follows xmlns after a colon, so prefix x gives xmlns:x, and a
                    // null prefix gives a plain xmlns default declaration.
                    m_writer.write(XMLNS);
                    if (prefix != null) {
                        m_writer.write(':');
                        m_writer.write(prefix.getArray(), prefix.getOffset(),
                                prefix.getLength());
                    }
                    m_writer.write(whiteSpaceBeforeEquals.getArray(),
                            whiteSpaceBeforeEquals.getOffset(),
                            whiteSpaceBeforeEquals.getLength());
                    m_writer.write('=');
                    m_writer.write(whiteSpaceAfterEquals.getArray(),
                            whiteSpaceAfterEquals.getOffset(),
                            whiteSpaceAfterEquals.getLength());
                    m_writer.write(quote);
                }

                if (quote == '"') {
                    XMLEncoder.encodeDoubleQuote(m_writer, namespaceURI);
                } else { // single quote
                    XMLEncoder.encodeSingleQuote(m_writer, namespaceURI);
                }
                if (isComplete) {
                    m_writer.write(quote);
                }
            } else { // markup == null
                // Normalized like attributes: prefix x gives ' xmlns:x="' with a double quote.
                if (!m_streaming) {
                    m_writer.write(' ');
                    m_writer.write(XMLNS);
                    if (prefix != null) {
                        m_writer.write(':');
                        m_writer.write(prefix.getArray(), prefix.getOffset(),
                                prefix.getLength());
                    }
                    m_writer.write('=');
                    m_writer.write('"');
                }
                XMLEncoder.encodeDoubleQuote(m_writer, namespaceURI);

                if (isComplete) {
                    m_writer.write('"');
                }
            }
        } catch (IOException e) {
            handleIOException(e);
        }
        m_streaming = !isComplete;

    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeBinary(int, com.drabenix.util.CharArrayReference,
     *      byte[], int, int, int, boolean)
     */
    public void storeBinary(int id, CharArrayReference mimeType, byte[] chunk,
            int offset, int chunkLength, int elementDepth, boolean isComplete)
            throws TLException {
        // Ends open elements at elementDepth or deeper and finishes a pending start tag before any
        // bytes are written.
        closeElements(elementDepth, null, 18);

        try {
            // Flushing first pushes buffered characters to the stream so they precede the raw
            // bytes; the bytes are not escaped, and m_streaming is left unchanged.
            m_writer.flush();
            m_outputStream.write(chunk, offset, chunkLength);
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /** @see com.drabenix.xml.io.OutputSequence#storeCData(int, com.drabenix.util.CharArrayReference, int, boolean) */
    public void storeCData(int id, CharArrayReference data, int elementDepth,
            boolean isComplete) throws TLException {
        // The parent at elementDepth - 1 stays open, since the loop only ends elements at
        // elementDepth or deeper; content given its parent's own depth would end that parent
        // first.
        closeElements(elementDepth, null, 4);

        try {
            if (!m_streaming) {
                m_writer.write(XML.CDATA_OPENER.getArray(),
                        XML.CDATA_OPENER.getOffset(),
                        XML.CDATA_OPENER.getLength());
            }
            // The encoder gets every chunk; the opener and closer are written only with the first
            // and last chunk.
            XMLEncoder.encodeCDATASection(m_writer, data);
            if (isComplete) {
                m_writer.write(XML.CDATA_CLOSER.getArray(),
                        XML.CDATA_CLOSER.getOffset(),
                        XML.CDATA_CLOSER.getLength());
            }
        } catch (IOException e) {
            handleIOException(e);
        }
        m_streaming = !isComplete;
    }

    /** @see com.drabenix.xml.io.OutputSequence#storeComment(int, com.drabenix.util.CharArrayReference, int, boolean) */
    public void storeComment(int id, CharArrayReference data, int elementDepth,
            boolean isComplete) throws TLException {
        closeElements(elementDepth, null, 8);

        try {
            // A comment deeper than m_depth goes on its own indented line. For example, a comment
            // at depth 1 inside an element at depth 0 gets a line break and one indent. Nothing is
            // added before the first output, while m_depth is -1.
            if (!m_streaming && elementDepth > m_depth && m_depth != -1) {
                m_writer.write(LINE_SEPARATOR);
                for (int i = 0; i < elementDepth; i++) {
                    m_writer.write(TAB);
                }
            }
            if (!m_streaming) {
                m_writer.write(XML.COMMENT_OPENER.getArray(),
                        XML.COMMENT_OPENER.getOffset(),
                        XML.COMMENT_OPENER.getLength());
            }
            XMLEncoder.encodeComment(m_writer, data);
            if (isComplete) {
                m_writer.write(XML.COMMENT_CLOSER.getArray(),
                        XML.COMMENT_CLOSER.getOffset(),
                        XML.COMMENT_CLOSER.getLength());
            }
            // A finished comment at depth 0 or less is followed by a line break, so the next
            // top-level node starts a new line.
            if (isComplete && elementDepth < 1) {
                m_writer.write(LINE_SEPARATOR);
            }
        } catch (IOException e) {
            handleIOException(e);
        }

        m_streaming = !isComplete;
    }

    /** @see com.drabenix.xml.io.OutputSequence#storeElement(int, com.drabenix.util.CharArrayReference,
     *      com.drabenix.util.xml.QName, int, com.drabenix.validation.ElementAnnotation, boolean) */
    public void storeElement(int id, CharArrayReference prefix, QName name,
            int elementDepth, ElementAnnotation elementAnnotation,
            boolean closed) throws TLException {
        // A closed element sets the pending end to '/>', others to '>'. The previous start tag is
        // finished first, and siblings at this depth or deeper are ended.
        closeElements(elementDepth, closed ? Boolean.FALSE : Boolean.TRUE, 1);

        try {
            // After closeElements, m_depth is below elementDepth unless the stack ran empty, so
            // nearly every element starts on a new line, indented elementDepth times. A root at
            // depth 0 after a declaration, which leaves m_depth at 0, gets no break.
            if (elementDepth > m_depth && m_depth != -1) {
                m_writer.write(LINE_SEPARATOR);
                for (int i = 0; i < elementDepth; i++) {
                    m_writer.write(TAB);
                }
            }
            m_depth = elementDepth;
            m_writer.write('<');
            if (prefix != null) {
                m_writer.write(prefix.getArray(), prefix.getOffset(), prefix.getLength());
                m_writer.write(':');
            }
            CharArrayReference localName = name.getLocalName();
            m_writer.write(localName.getArray(), localName.getOffset(), localName.getLength());
            // The stack keeps what copy(true) returns, not the caller's references, because the
            // end tag is written during a later call; closed elements push nulls instead.
            m_stack.push(closed ? null : (prefix == null ? null : prefix.copy(true)));
            m_stack.push(closed ? null : localName.copy(true));

        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /** @see com.drabenix.xml.io.OutputSequence#storePI(int, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, int, com.drabenix.util.CharArrayReference, boolean) */
    public void storePI(int id, CharArrayReference name,
            CharArrayReference instruction, int elementDepth,
            CharArrayReference markup, boolean isComplete) throws TLException {

        // markup is written without a null check on the first chunk, so it must be present.
        assert markup != null : "OutputSequencePrettyPrinter::storePI: markup is null.";

        closeElements(elementDepth, null, 7);

        try {
            if (!m_streaming) {
                m_writer.write(XML.PI_OPENER.getArray(),
                        XML.PI_OPENER.getOffset(), XML.PI_OPENER.getLength());
                // The target name is followed directly by markup's characters, then the encoded
                // instruction, with nothing written between them.
                m_writer.write(name.getArray(), name.getOffset(),
                        name.getLength());
                m_writer.write(markup.getArray(), markup.getOffset(),
                        markup.getLength());
            }
            XMLEncoder.encodeProcessingInstruction(m_writer, instruction);
            if (isComplete) {
                m_writer.write(XML.PI_CLOSER.getArray(),
                        XML.PI_CLOSER.getOffset(), XML.PI_CLOSER.getLength());
            }
        } catch (IOException e) {
            handleIOException(e);
        }

        m_streaming = !isComplete;
    }

    /** @see com.drabenix.xml.io.OutputSequence#storeText(int, com.drabenix.util.CharArrayReference, int, boolean) */
    public void storeText(int id, CharArrayReference data, int elementDepth,
            boolean isComplete) throws TLException {
        // An empty chunk writes nothing and leaves a pending start tag open, but still updates
        // m_streaming.
        if (data.length() == 0) {
            m_streaming = !isComplete;
            return;
        }

        boolean isLineBreak = Strings.indexOf(data, "\r") != -1
                || Strings.indexOf(data, "\n") != -1;

        CharArrayReference trimmedData = Strings.trim(data);
        // Whitespace-only text containing CR or LF is dropped, since the printer makes its own
        // line breaks. For example "\n    " is skipped, "  " becomes one space, and " hi \n" is
        // written whole and untrimmed. A dropped chunk leaves the start tag pending, so an element
        // holding only such text ends as <a></a> on one line.
        if (trimmedData.length() != 0 || !isLineBreak) {

            if (!m_streaming) {
                // Only the first chunk finishes the start tag and ends siblings; later chunks
                // continue the same text.
                closeElements(elementDepth, null, 3);
            }
            try {
                if (trimmedData.length() == 0) {
                    m_writer.write(' ');
                } else {
                    XMLEncoder.encodeXMLValue(m_writer, data);
                }
            } catch (IOException e) {
                handleIOException(e);
            }
        }

        m_streaming = !isComplete;
    }

    /** @see com.drabenix.xml.io.OutputSequence#storeWhiteSpace(int, com.drabenix.util.CharArrayReference, int, boolean) */
    public void storeWhiteSpace(int id, CharArrayReference data,
            int elementDepth, boolean isComplete) throws TLException {}

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeXMLDeclaration(int, com.drabenix.util.CharArrayReference,
     *      com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference,
     *      com.drabenix.util.CharArrayReference)
     */
    public void storeXMLDeclaration(int id, CharArrayReference version,
            CharArrayReference encoding, CharArrayReference standalone,
            CharArrayReference original) throws TLException {

        try {
            // original is written verbatim with nothing added, while a built declaration ends with
            // "\n".
            if (original != null) {
                m_writer.write(original.getArray(), original.getOffset(),
                        original.getLength());
            } else {
                m_writer.write("<?xml");
                if (version != null) {
                    // Each part is joined through string concatenation, which calls the
                    // reference's toString, and null parts are left out; version 1.0 alone gives
                    // <?xml version="1.0"?>.
                    m_writer.write(" version=\"" + version + "\"");
                }
                if (encoding != null) {
                    m_writer.write(" encoding=\"" + encoding + "\"");
                }
                if (standalone != null) {
                    m_writer.write(" standalone=\"" + standalone + "\"");
                }
                m_writer.write("?>");
                m_writer.write("\n");
            }

        } catch (IOException e) {
            handleIOException(e);
        }
        // Setting 0 moves later calls off their initial paths: closeElements no longer returns
        // early, and deeper elements and comments get line breaks.
        m_depth = 0;
    }

    /** @see com.drabenix.xml.io.OutputSequence#storeDocTypeDeclaration(int, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, com.drabenix.parser.markup.DocTypeMarkup, boolean)
     * @param isComplete is ignored
     */
    public void storeDocTypeDeclaration(int id, CharArrayReference name,
            CharArrayReference externalID, CharArrayReference declarations,
            DocTypeMarkup markup, boolean isComplete) throws TLException {

        try {
            // With markup, the recorded whitespace pieces are reproduced around the name, the
            // external ID, the internal subset and '>'.
            if (markup != null) {
                CharArrayReference whiteSpaceBeforeName = markup.getWhiteSpaceBeforeName();
                CharArrayReference whiteSpaceBeforeMarkup = markup.getWhiteSpaceBeforeMarkup();
                CharArrayReference whiteSpaceBeforeExternalId = markup.getWhiteSpaceBeforeExternalId();
                CharArrayReference whiteSpaceBeforeClosingTag = markup.getWhiteSpaceBeforeClosingtag();

                m_writer.write("<!DOCTYPE");
                m_writer.write(whiteSpaceBeforeName.getArray(),
                        whiteSpaceBeforeName.getOffset(),
                        whiteSpaceBeforeName.getLength());
                m_writer.write(name.getArray(), name.getOffset(),
                        name.getLength());
                m_writer.write(whiteSpaceBeforeExternalId.getArray(),
                        whiteSpaceBeforeExternalId.getOffset(),
                        whiteSpaceBeforeExternalId.getLength());
                // name is written without a null check, so it must be non-null.
                // With markup, all four whitespace values must be non-null too.
                if (externalID != null) {
                    m_writer.write(externalID.getArray(), externalID.getOffset(),
                            externalID.getLength());
                }
                m_writer.write(whiteSpaceBeforeMarkup.getArray(),
                        whiteSpaceBeforeMarkup.getOffset(),
                        whiteSpaceBeforeMarkup.getLength());

                if (declarations != null) {
                    m_writer.write('[');
                    m_writer.write(declarations.getArray(),
                            declarations.getOffset(),
                            declarations.getLength());
                    m_writer.write(']');
                }
                m_writer.write(whiteSpaceBeforeClosingTag.getArray(),
                        whiteSpaceBeforeClosingTag.getOffset(),
                        whiteSpaceBeforeClosingTag.getLength());
                m_writer.write('>');
            } else { // markup == null

                m_writer.write("<!DOCTYPE");
                m_writer.write(' ');
                m_writer.write(name.getArray(), name.getOffset(),
                        name.getLength());
                // Without markup, single spaces are inserted. Name r with external ID E gives
                // <!DOCTYPE r E >, with only declarations D gives <!DOCTYPE r [D]>, with both
                // gives <!DOCTYPE r E [D]>, and with neither gives <!DOCTYPE r>.
                if (externalID != null) {
                    m_writer.write(' ');
                    m_writer.write(externalID.getArray(), externalID.getOffset(),
                            externalID.getLength());
                    m_writer.write(' ');
                } else if (declarations != null) {
                    m_writer.write(' ');
                }
                if (declarations != null) {
                    m_writer.write('[');
                    m_writer.write(declarations.getArray(),
                            declarations.getOffset(),
                            declarations.getLength());
                    m_writer.write(']');
                }
                m_writer.write('>');
            }
        } catch (IOException e) {
            handleIOException(e);
        }
        // No line break follows '>', and with m_depth 0 a root element at depth 0 follows on the
        // same line.
        m_depth = 0;
    }

    /**
     * @see com.drabenix.xml.io.OutputSequence#storeTypedValue(com.drabenix.xml.types.TypedValue)
     */
    public void storeTypedValue(TypedValue typedValue) throws TLException {
        // Depth 0 finishes a pending start tag and ends every open element before the value.
        closeElements(0, null, 1);

        try {
            m_writer.write(typedValue.getArray(), typedValue.getOffset(),
                    typedValue.getLength());
            // A space follows each value, so consecutive typed values stay separated and the last
            // one leaves a trailing space.
            m_writer.write(' ');
        } catch (IOException e) {
            handleIOException(e);
        }

        m_depth = 0;
    }

    protected void handleIOException(IOException e) throws TLException {
        // Wraps the IOException in an ApplicationException, keeping its message and cause; every
        // catch block in the class reports write failures through here.
        throw new ApplicationException(e.getMessage(), e);
    }

    /**
     * Finishes any pending start tag and records continued as the next pending state. It then
     * writes end tags for every open element whose depth is at least depth. The last argument only
     * ends up in m_previous.
     */
    private void closeElements(int depth, Boolean continued, int nodeType)
            throws TLException {
        try {
            // Turns true once a tag has just been ended with '/>' or an end tag; it decides
            // whether the next end tag starts a new line.
            boolean closed = false;

            // The pending start tag is finished before any end tag, so ending an open <a gives
            // <a></a>, while a closed one gives <a/> and nothing more.
            if (m_needGT != null) {
                if (m_needGT.booleanValue()) {
                    m_writer.write('>');
                } else {
                    m_writer.write('/');
                    m_writer.write('>');
                    closed = true;
                }
            }

            // The caller's value becomes the new pending state: storeElement passes TRUE or FALSE
            // for the tag it is about to open, and the other callers pass null.
            m_needGT = continued;

            // Before any output there are no open elements to end; m_previous is not updated on
            // this path.
            if (m_depth == -1) {
                return;
            }

            // Pops one pair per level until depth is above m_depth. With elements open at depths
            // 0, 1 and 2 and depth 1, the pairs for 2 and 1 are popped, leaving m_depth at 0.
            while (m_stack.isEmpty() == false && depth <= m_depth) {
                CharArrayReference localName = (CharArrayReference) m_stack
                        .pop();
                CharArrayReference prefix = (CharArrayReference) m_stack.pop();

                if (localName != null) {
                    // A start or end tag has just been finished, so the next end tag starts on a
                    // new line. Only then is it indented: after text, a CDATA section, a comment,
                    // a PI or a '>' it stays on the same line, so the content is kept.
                    if (closed) {
                        m_writer.write(LINE_SEPARATOR);
                        // m_depth still equals the depth of the element being ended, so its end
                        // tag gets the same indent as its start tag.
                        for (int i = 0; i < m_depth; i++) {
                            m_writer.write(TAB);
                        }
                    }

                    m_writer.write('<');
                    m_writer.write('/');
                    if (prefix != null) {
                        m_writer.write(prefix.getArray(), prefix.getOffset(),
                                prefix.getLength());
                        m_writer.write(':');
                    }
                    m_writer.write(localName.getArray(), localName.getOffset(),
                            localName.getLength());
                    m_writer.write('>');
                    closed = true;
                }

                // Decremented for null pairs too, so an element stored as closed still counts as
                // one level.
                m_depth--;
            }

            m_previous = nodeType;
        } catch (IOException e) {
            handleIOException(e);
        }
    }
}
