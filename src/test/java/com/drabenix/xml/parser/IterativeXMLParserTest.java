/*
 * Steps IterativeXMLParser through one document and records what each call hands on to a
 * RecordingSequence. The next and peek helpers clear the recorded events before the call and copy
 * them afterwards, so each assertion sees only that call's output. JUnit Jupiter creates a new
 * test instance per method, so m_sink and m_parser start fresh in each test. The tests cover
 * stepwise next, peek without advancing, mark and unmark, skipProlog on a used and a fresh parser,
 * and equality of parse() output with XMLParser's.
 */
package com.drabenix.xml.parser;

import com.drabenix.RecordingSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pull parsing with IterativeXMLParser.
 */
public class IterativeXMLParserTest {

    /**
     * Five next() calls bring the parser to the start of r: document, declaration, doctype,
     * comment, then r. The sixth call hands on a together with its attribute.
     */
    static final String DOCUMENT =
        "<?xml version='1.0'?>\n<!DOCTYPE r>\n<!-- c -->\n<r><a x='1'><b/>t</a><c/></r>";

    private final RecordingSequence m_sink = new RecordingSequence();

    private final IterativeXMLParser m_parser =
        new IterativeXMLParser(m_sink, new StringReader(DOCUMENT), new DefaultParserContext());

    /** Runs next() and returns the events it handed on. */
    private List<String> next(boolean expected) throws Exception {
        // Clearing is needed because the sink keeps accumulating events across calls.
        m_sink.events.clear();
        assertEquals(expected, m_parser.next());
        // The copy preserves this call's events before the next helper call clears the shared
        // list.
        return List.copyOf(m_sink.events);
    }

    /** Runs peek() and returns the events it handed on. */
    private List<String> peek() throws Exception {
        m_sink.events.clear();
        assertTrue(m_parser.peek());
        return List.copyOf(m_sink.events);
    }

    @Test
    void nextHandsOnAFewEventsAtATime() throws Exception {
        // Each call hands on one construct, and an element arrives together with its attributes.
        // End tags produce no event, so the step after text t is c at depth 1. The number after @
        // is the depth, with the root at 0 and attributes one deeper than their element.
        assertEquals(List.of("document"), next(true));
        assertEquals(List.of("xml 1.0 null null"), next(true));
        assertEquals(List.of("doctype r null"), next(true));
        assertEquals(List.of("comment  c  @0"), next(true));
        assertEquals(List.of("element r @0"), next(true));
        assertEquals(List.of("element a @1", "attribute x=1 @2"), next(true));
        assertEquals(List.of("element b @2 empty"), next(true));
        assertEquals(List.of("text t @2"), next(true));
        assertEquals(List.of("element c @1 empty"), next(true));
        // The final step hands on "complete" and returns false. Further calls still return false
        // and hand on nothing.
        assertEquals(List.of("complete"), next(false));
        assertEquals(List.of(), next(false));
    }

    @Test
    void parseWritesWhatXMLParserWrites() throws Exception {
        // comments and PIs inside the body and after it, and the end of the document
        String doc = "<?xml version='1.0'?>\n<!-- a --><r><!--in--><a/>t<?p x?></r><!--z--><?q?>";
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        new XMLParser(new OutputSequenceSerializer(expected, "UTF-8"), new StringReader(doc)).parse();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new IterativeXMLParser(new OutputSequenceSerializer(out, "UTF-8"), new StringReader(doc)).parse();
        // The newline after the declaration is missing from this expected text, so it never
        // reaches the serializer. Comments and PIs inside and after the body are all written.
        assertEquals("<?xml version='1.0'?><!-- a --><r><!--in--><a/>t<?p x?></r><!--z--><?q?>", expected.toString("UTF-8"));
        // Both parsers are held to the same bytes, so any difference in event order or content
        // fails here.
        assertEquals(expected.toString("UTF-8"), out.toString("UTF-8"));
    }

    @Test
    void peekHandsOnTheNextEventWithoutMovingOn() throws Exception {
        for (int i = 0; i < 5; i++) {
            m_parser.next();
        }
        List<String> a = List.of("element a @1", "attribute x=1 @2");
        // peek hands on a and its attribute without advancing the parser.
        assertEquals(a, peek());
        // a second peek replays the same event, and so does the next()
        assertEquals(a, peek());
        // The following next() hands the same events on once more and then advances, so the call
        // after it gives b.
        assertEquals(a, next(true));
        assertEquals(List.of("element b @2 empty"), next(true));
    }

    @Test
    void unmarkSkipsTheRestOfTheMarkedElement() throws Exception {
        for (int i = 0; i < 5; i++) {
            m_parser.next();
        }
        assertEquals("element r @0", m_sink.events.get(m_sink.events.size() - 1));
        // The mark is set right after r has started, so r is the marked element.
        m_parser.mark();
        // depths are given relative to the mark
        assertEquals(List.of("element a @0", "attribute x=1 @1"), next(true));
        m_sink.events.clear();
        // unmark consumes the rest of r's content, namely b, text t and c, without handing any of
        // it on.
        m_parser.unmark();
        // the rest of r's content (b, t, c) went nowhere
        assertEquals(List.of(), m_sink.events);
        // Only the end of the document remains, so next() hands on "complete" and returns false.
        assertFalse(m_parser.next());
        assertEquals(List.of("complete"), m_sink.events);
    }

    @Test
    void skipPrologPassesOverTheProlog() throws Exception {
        assertEquals(List.of("document"), next(true));
        assertEquals(List.of("xml 1.0 null null"), next(true));
        m_sink.events.clear();
        // After the declaration has been handed on, skipProlog passes over the doctype and the
        // comment silently.
        m_parser.skipProlog();
        assertEquals(List.of(), m_sink.events);
        assertEquals(List.of("element r @0"), next(true));
        // on a fresh parser the XML declaration is passed over too; the document still arrives
        IterativeXMLParser fresh = new IterativeXMLParser(m_sink, new StringReader(DOCUMENT));
        m_sink.events.clear();
        fresh.skipProlog();
        assertTrue(fresh.next());
        // On a fresh parser, skipProlog still hands on nothing. The first next() then delivers
        // "document" together with r, so the document event is not skipped.
        assertEquals(List.of("document", "element r @0"), m_sink.events);
    }
}
