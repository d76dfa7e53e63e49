/*
 * Wraps XMLParser as a pull-style state machine: each call to next() runs one parse step and
 * writes its events to the current output sequence, returning false once the document end has been
 * emitted. peek() runs a step into a reusable capture sequence and parks the parser in a peeking
 * state, so the following next() replays the captured events instead of parsing. mark() and
 * unmark() keep a stack of saved output sequence, context, state and mark depth, and shift
 * reported depths so they count from the marked depth. Each unmark() must pair with an earlier
 * mark().
 */
package com.drabenix.xml.parser;

import com.drabenix.error.TLException;
import com.drabenix.parser.semtex.NullOutputSequence;
import com.drabenix.util.Stack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.nodes.CaptureSequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

// XML parser that produces its events one step at a time.
public class IterativeXMLParser extends XMLParser {

    /**
     * Current document state; the int default of 0 makes a new parser start at START_DOCUMENT.
     */
    private int m_state;
    /**
     * Stack of ParseState snapshots pushed by mark() and popped by unmark(), created on the first
     * mark().
     */
    private Stack m_parseState;
    /**
     * Element depth at the innermost mark, or -1 once the outermost mark has been undone.
     */
    private int m_markDepth;
    /**
     * State to resume after the PEEKING state has replayed its captured events.
     */
    private int m_peekState;
    /**
     * Holds the events of one peeked step; created on first peek and reset for each later one.
     */
    private CaptureSequence m_captureSequence;

    private static final int START_DOCUMENT = 0;
    private static final int XML_DECL = 1;
    private static final int DOCTYPE_DECL = 2;
    private static final int PROLOG = 3;
    private static final int BODY = 4;
    private static final int POSTLOG = 5;
    private static final int PEEKING = 6;
    private static final int END_DOCUMENT = -1;

    /**
     * Every constructor only hands its arguments to XMLParser; no state is set beyond field
     * defaults.
     */
    public IterativeXMLParser (OutputSequence outputSequence) {
        super (outputSequence);
    }

    public IterativeXMLParser (OutputSequence outputSequence, com.drabenix.parser.ParserContext context) {
        super (outputSequence, context);
    }

    public IterativeXMLParser (OutputSequence outputSequence, InputStream inputStream)
    {
        super (outputSequence, inputStream);
    }

    public IterativeXMLParser (OutputSequence outputSequence, Reader reader)
    {
        super (outputSequence, reader);
    }

    public IterativeXMLParser (OutputSequence outputSequence, InputStream inputStream, com.drabenix.parser.ParserContext context)
    {
        super (outputSequence, inputStream, context);
    }

    public IterativeXMLParser (OutputSequence outputSequence, Reader reader, com.drabenix.parser.ParserContext context)
    {
        super (outputSequence, reader, context);
    }

    public final boolean next () throws IOException, TLException
    {
        boolean result = true;

        // Advance through the document states; a state that matches nothing falls through to the next.
        switch (m_state) {
            case START_DOCUMENT:
                startDocument ();
                m_state = XML_DECL;
                break;

            // Cases fall through on purpose: if no XML declaration matches, the same call tries a
            // doctype, then a comment or processing instruction, then elements. A step that
            // matches in a later case keeps the earlier state value, so the next call starts from
            // that earlier case again.
            case XML_DECL:
                if (matchXMLDeclaration (true)) {
                    m_state = DOCTYPE_DECL;
                    break;
                }

            case DOCTYPE_DECL:
                m_xmlReader.skip ((short) 32);
                if (matchDocTypeDeclaration (true)) {
                    m_state = PROLOG;
                    break;
                }

            case PROLOG:
                if (matchCommentOrProcessingInstruction ()) {
                    break;
                }

            case BODY:
                if (matchElements (false)) {
                    break;
                }
                // Nothing left in the body, so the trailing comments and processing instructions
                // are tried next.
                m_state = POSTLOG;

            case POSTLOG:
                if (!matchCommentOrProcessingInstruction ()) {
                    endDocument ();
                    m_state = END_DOCUMENT;
                    result = false;
                }
                break;

            case PEEKING:
                // Replays the step captured by peek() into the live output sequence instead of
                // reading further input.
                result = m_captureSequence.store (m_outputSequence);
                m_state = m_peekState;
                break;

            case END_DOCUMENT:
                result = false;
                break;
        }

        return result;
    } /* next () */

    public final boolean peek () throws IOException, TLException
    {
        boolean result = false;

        // A second peek() without an intervening next() stores the same captured events again and
        // leaves the state unchanged.
        if (m_state == PEEKING) {
            result = m_captureSequence.store (m_outputSequence);
        } else {
            OutputSequence outputSequence = m_outputSequence;
            try {
                // Output is redirected only for this one step so the parsed events land in the
                // capture sequence.
                setOutputSequence (getCaptureSequence ());
                result = next ();
                if (result) {
                    m_captureSequence.store (outputSequence);
                }
            } finally {
                // Only change state if next event exists.
                if (result) {
                    m_peekState = m_state;
                    m_state = PEEKING;
                }

                // Restored even when next() throws, so the caller's sequence is never left
                // pointing at the capture sequence.
                setOutputSequence (outputSequence);
            }
        }

        return result;
    }

    public final void parse () throws IOException, TLException
    {
        // Stops when next() returns false; once END_DOCUMENT is reached, further calls return at
        // once.
        while (next ()) {}
    }

    public final void mark () {
        if (m_parseState == null) {
            m_parseState = new Stack ();
        }
        // The first mark stores -1 as its enclosing depth so unmark() can tell the outermost mark
        // apart.
        m_parseState.push (new ParseState (m_outputSequence,
                                           m_parserContext,
                                           m_parseState.isEmpty () ? -1 : m_markDepth,
                                           m_state));
        m_markDepth = m_depth; // Set the new mark depth.
        m_checkDepth = m_depth;
        // Depths are reported relative to the mark: marking at depth 3 gives an offset of -3, so
        // an element at depth 4 is seen as depth 1.
        setDepthOffset (-m_depth);
    } /* mark() */

    public final void unmark () {
        assert m_parseState != null && !m_parseState.isEmpty ();

        // Still inside the marked subtree: the rest is parsed with output discarded, and any
        // exception from that is ignored.
        if (m_depth > m_markDepth) {
            // Read until next valid state.
            setOutputSequence (NullOutputSequence.getInstance ());
            try {
                parse ();
            } catch (Exception ex) {
            }
        }

        ParseState parseState = (ParseState)m_parseState.pop ();
        setOutputSequence (parseState.m_outputSequence);
        setParserContext (parseState.m_parserContext);
        m_markDepth = parseState.m_depth;
        // Example: marks at depth 2 then 5; the first unmark restores mark depth 2 and offset -2,
        // the second restores -1, a check depth of Integer.MIN_VALUE and offset 0.
        m_checkDepth = m_parseState.isEmpty () ? Integer.MIN_VALUE : m_markDepth;
        m_state = parseState.m_state;
        setDepthOffset (-Math.max (0, m_markDepth));
    } /* unmark() */

    // Parse the prolog without outputting data; on a fresh parser the document itself is still stored.
    public final void skipProlog ()
        throws IOException, TLException
    {
        OutputSequence outputSequence = m_outputSequence;
        try {
           // The start-of-document step runs before output is discarded, so that event still
           // reaches the caller.
           if (m_state == START_DOCUMENT) {
               next ();
           }
           setOutputSequence (NullOutputSequence.getInstance ());
           if (m_state == XML_DECL) {
               matchXMLDeclaration (true);
           }
           matchProlog ();
        } finally {
           setOutputSequence (outputSequence);
           // Set in finally, so the parser moves on to the body even if the prolog failed to
           // parse.
           m_state = BODY;
        }
    }

    private boolean matchCommentOrProcessingInstruction () throws IOException, TLException
    {
        boolean result = false;
        m_xmlReader.skip ((short) 32);
        int ch1 = m_xmlReader.peek (0);

        // Only a '<' followed by '!' or '?' is tried; anything else leaves the input untouched and
        // returns false.
        if (ch1 == '<') {
            int ch2 = m_xmlReader.peek (1);
            if (ch2 == '!') {
                result = matchComment ();
            } else if (ch2 == '?') {
                result = matchProcessingInstruction ();
            }
        }

        return result;
    } /* matchCommentOrProcessingInstruction() */

    private CaptureSequence getCaptureSequence () {
        if (m_captureSequence == null) {
            // Bound to the parser context in use when it is first needed.
            m_captureSequence = new CaptureSequence (m_parserContext);
        } else {
            m_captureSequence.reset ();
        }
        return m_captureSequence;
    }

    private void setDepthOffset (int depthOffset) {
        m_depthOffset = depthOffset;
        // Keeps captured events on the same relative depths as events written directly.
        if (m_captureSequence != null) {
            m_captureSequence.offsetDepth (depthOffset);
        }
    }

    /**
     * Snapshot restored by unmark(); m_depth is the enclosing mark depth, not the depth at which
     * this mark was taken.
     */
    private static final class ParseState {
        private final OutputSequence m_outputSequence;
        private final com.drabenix.parser.ParserContext m_parserContext;
        private final int m_depth;
        private final int m_state;

        private ParseState (OutputSequence outputSequence, com.drabenix.parser.ParserContext parserContext, int depth, int state) {
            m_outputSequence = outputSequence;
            m_parserContext = parserContext;
            m_depth = depth;
            m_state = state;
        }
    }
}
