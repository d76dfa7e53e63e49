/*
 * Subclasses SemtexParser as OrderParser and checks the order and content of the callbacks it
 * receives. startElementAction builds a StringBuilder from the state, name and attributes and
 * returns it as the element's value. textAction appends text to that builder, and endElementAction
 * logs it with the first seven characters of the parent's builder. Each line is logged at its
 * element's end, so children come before their parent. Some tests send a note's content to a
 * RecordingSequence through retarget. The last test reuses a parser after a failed parse.
 */
package com.drabenix.xml.parser;

import com.drabenix.RecordingSequence;
import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.semtex.SemtexParser;

import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A caller's own parser built on
 * com.drabenix.xml.parser.semtex.SemtexParser receives the document's events.
 */
public class SemtexParserTest {

    /** The caller's parser: it builds one line a finished element, children first. */
    static final class OrderParser extends SemtexParser {
        /**
         * These state numbers open every logged line, for example "2 item(...)".
         */
        static final int ORDER = 1;
        static final int ITEM = 2;
        static final int NOTE = 3;

        /**
         * Filled in end order and never cleared by the parser. Tests clear it themselves before
         * reuse.
         */
        final List<String> m_log = new ArrayList<>();

        /** Where a note's content goes, if anywhere. */
        RecordingSequence m_noteTarget;

        /** Whether the note itself goes to m_noteTarget too. */
        boolean m_replayLast;

        OrderParser(String document) {
            super(new StringReader(document), new DefaultParserContext());
        }

        protected void setup() {
        }

        public void identify(CharArrayReference objectURN) {
        }

        // every element may start anywhere, with its own state
        protected int[] getStartStates() {
            // The array lists each element's id followed by its state: order to ORDER, item to
            // ITEM, note to NOTE.
            return new int[] {id("order"), ORDER, id("item"), ITEM, id("note"), NOTE};
        }

        protected int[][] getStateMachine() {
            return new int[0][];
        }

        private int id(String localName) {
            // Looks the local name up with no namespace, which fits the test documents: none of
            // them declares one.
            return m_qNameTable.get((String) null, localName).getUniqueId();
        }

        protected Object startElementAction(QName name, CharArrayReference prefix, Attributes attributes,
                                            boolean isTerminal, int state, Object parentValue) throws TLException {
            // With a target set, the note's events go to m_noteTarget. m_replayLast decides
            // whether the note's own start goes there too, as the retarget tests show.
            if (state == NOTE && m_noteTarget != null) {
                retarget(m_noteTarget, false, m_replayLast);
            }
            // For item with qty='2' this builds "2 item(qty=2 )". The text appended later makes it
            // "2 item(qty=2 )pen".
            StringBuilder value = new StringBuilder(state + " " + name.getLocalName() + "(");
            for (int i = 0; i < attributes.getLength(); i++) {
                value.append(attributes.getLocalName(i)).append('=').append(attributes.getValue(i)).append(' ');
            }
            return value.append(")");
        }

        protected void textAction(char[] data, int start, int length, boolean finished, int state,
                                  Object parentValue, Object currentValue) {
            ((StringBuilder) currentValue).append(data, start, length);
        }

        protected void endElementAction(CharArrayReference prefix, QName name, int state, Object parentValue,
                                        Object value) {
            // substring(0, 7) of "1 order(id=7 )" is "1 order". The root has a null parent and
            // gets no " in" suffix.
            m_log.add(value + (parentValue != null ? " in " + ((StringBuilder) parentValue).substring(0, 7) : ""));
        }
    }

    @Test
    void subclassReceivesTheEvents() throws Exception {
        OrderParser parser = new OrderParser(
            "<?xml version='1.0'?>\n<order id='7'>\n <item qty='2'>pen</item>\n <item qty='1'>ink</item>\n"
            + " <note>rush &amp; wrap</note>\n</order>");
        parser.parse();
        // Both items and the note end before order, and each names order as its parent. The &amp;
        // reaches the note's text as "&".
        assertEquals(List.of(
            "2 item(qty=2 )pen in 1 order",
            "2 item(qty=1 )ink in 1 order",
            "3 note()rush & wrap in 1 order",
            "1 order(id=7 )"), parser.m_log);
    }

    @Test
    void ancestorsEndAfterARetargetedLastChild() throws Exception {
        OrderParser parser = new OrderParser("<order id='7'><item qty='2'>pen</item><note>rush</note></order>");
        parser.m_noteTarget = new RecordingSequence();
        parser.parse();
        // The note's text goes to the target at depth 0, followed by "complete". The parser still
        // ends the note with empty text, and order ends after it.
        assertEquals(List.of("text rush @0", "complete"), parser.m_noteTarget.events);
        assertEquals(List.of("2 item(qty=2 )pen in 1 order", "3 note() in 1 order", "1 order(id=7 )"), parser.m_log);
    }

    @Test
    void aReplayedTargetEndsWithItsElement() throws Exception {
        OrderParser parser = new OrderParser("<order id='7'><note>rush</note><item qty='2'/></order>");
        parser.m_noteTarget = new RecordingSequence();
        parser.m_replayLast = true;
        parser.parse();
        // With m_replayLast, the target also receives the note's start at depth 0, so the text
        // sits at depth 1.
        assertEquals(List.of("element note @0", "text rush @1", "complete"), parser.m_noteTarget.events);
        // The note ends before item, so item's events come back to this parser rather than staying
        // with the target.
        assertEquals(List.of("3 note() in 1 order", "2 item(qty=2 ) in 1 order", "1 order(id=7 )"), parser.m_log);
    }

    @Test
    void anEmptyElementHandedToATargetEndsBeforeItsSibling() throws Exception {
        OrderParser parser = new OrderParser("<order id='7'><note/><item qty='2'/></order>");
        parser.m_noteTarget = new RecordingSequence();
        parser.parse();
        // An empty note gives the target only "complete". Item then ends here normally.
        assertEquals(List.of("complete"), parser.m_noteTarget.events);
        assertEquals(List.of("3 note() in 1 order", "2 item(qty=2 ) in 1 order", "1 order(id=7 )"), parser.m_log);
    }

    @Test
    void aParserUsedAgainAfterAFailedParseStartsAfresh() throws Exception {
        OrderParser parser = new OrderParser("<order id='7'><item qty='2'>pen</order>");
        // The document fails because item is never closed.
        assertThrows(TLException.class, parser::parse);
        parser.m_log.clear();
        parser.setStream(new StringReader("<note>rush</note>"));
        parser.parse();
        // Only the note is logged, with no parent, so no open order or item survived into the new
        // parse.
        assertEquals(List.of("3 note()rush"), parser.m_log);
    }
}
