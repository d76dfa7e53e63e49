/*
 * Tests a SemtexParser subclass that stands in for a generated parser. Its state machine is built
 * from the unique ids of local names. Each start, end and text action appends a line to a list, so
 * the tests can check the order of calls, the state passed and that the value a start action
 * returns comes back as parent and current element. Further tests hand empty elements to a
 * retarget sink and reuse one parser after a failed parse.
 */
package com.drabenix.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabenix.RecordingSequence;
import com.drabenix.error.TLException;
import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.semtex.SemtexParser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A caller's parser built on parser.semtex.SemtexParser
 * receives the document's events through its actions.
 */
public class SemtexParserTest {

    /**
     * Stands for a generated parser of orders: an order holds items; the state
     * machine allows order as the root and item inside it.
     */
    static final class OrderParser extends SemtexParser {
        /**
         * Each start action returns the element's name plus '#' and the size of this list, so the
         * ids in later events show the order in which starts arrived among all events.
         */
        final List<String> events = new ArrayList<>();
        /** If set, the start action of each empty item hands its subtree to it. */
        RecordingSequence target;

        OrderParser(String document) {
            super(new StringReader(document));
        }

        protected void setup() {
        }

        /**
         * Rows are indexed by a name's unique id and columns by a child's id. Entry 2 in the row
         * for order means an item inside an order enters state 2. Item gets an empty row, so
         * nothing has a state inside it.
         */
        protected int[][] getStateMachine() {
            // runs in the super constructor: only inherited fields may be used
            int order = m_localNameTable.get((String) null, "order").getUniqueId();
            int item = m_localNameTable.get((String) null, "item").getUniqueId();
            // The size is the larger id plus one, so both ids are valid indexes whatever values
            // the name table assigns.
            int[][] machine = new int[Math.max(order, item) + 1][];
            machine[order] = new int[Math.max(order, item) + 1];
            machine[order][item] = 2;
            machine[item] = new int[0];
            return machine;
        }

        protected int[] getStartStates() {
            // Pairs the root name's id with state 1, which the first start event reports.
            return new int[] { m_localNameTable.get((String) null, "order").getUniqueId(), 1 };
        }

        protected Object startElementAction(QName name, CharArrayReference prefix, Attributes attributes,
                                            boolean terminal, int child, Object parent) throws TLException {
            // Only a terminal start, as for an empty item, retargets. The test with a target
            // expects one complete event on it for each empty item.
            if (target != null && terminal) {
                retarget(target);
            }
            StringBuilder event = new StringBuilder("start " + name.getLocalName() + " state " + child);
            for (int i = 0; i < attributes.getLength(); i++) {
                event.append(" ").append(attributes.getQName(i).getLocalName()).append("=").append(attributes.getValue(i));
            }
            event.append(" in ").append(parent);
            events.add(event.toString());
            // The returned value becomes parent and current element in later actions. For the
            // first order the list holds one event, so the value is order#1.
            return name.getLocalName().toString() + "#" + events.size();
        }

        protected void endElementAction(CharArrayReference prefix, QName name, int child, Object parent,
                                        Object currentElement) {
            events.add("end " + currentElement + " in " + parent);
        }

        protected void textAction(char[] characters, int offset, int length, boolean isComplete, int child,
                                  Object parent, Object currentElement) {
            events.add("text " + new String(characters, offset, length) + " in " + currentElement);
        }
    }

    @Test
    void subclassReceivesTheEvents() throws Exception {
        // Ids follow the event count: the first item is the second event, item#2. The second item
        // comes after the text and the end, so it is the fifth event, item#5.
        OrderParser parser = new OrderParser("<order id='7'><item sku=\"a1\">pen</item><item sku='b2'/></order>");
        parser.parse();
        assertEquals(List.of(
            "start order state 1 id=7 in null",
            "start item state 2 sku=a1 in order#1",
            "text pen in item#2",
            "end item#2 in order#1",
            "start item state 2 sku=b2 in order#1",
            "end item#5 in order#1",
            "end order#1 in null"), parser.events);
    }

    @Test
    void anEmptyElementHandedToATargetEndsBeforeItsSibling() throws Exception {
        OrderParser parser = new OrderParser("<order><item sku='a1'/><item sku='b2'/></order>");
        parser.target = new RecordingSequence();
        parser.parse();
        // With no text event the second item is the fourth event, so it is item#4.
        assertEquals(List.of(
            "start order state 1 in null",
            "start item state 2 sku=a1 in order#1",
            "end item#2 in order#1",
            "start item state 2 sku=b2 in order#1",
            "end item#4 in order#1",
            "end order#1 in null"), parser.events);
        // Each of the two empty items hands its subtree to the target, which records one complete
        // per item.
        assertEquals(List.of("complete", "complete"), parser.target.events);
    }

    @Test
    void aParserUsedAgainAfterAFailedParseStartsAfresh() throws Exception {
        // The item is never closed, so the end tag of order makes the parse fail partway.
        OrderParser parser = new OrderParser("<order id='7'><item sku='a1'>pen</order>");
        assertThrows(TLException.class, parser::parse);
        parser.events.clear();
        // The ids and parents expected below are those of a fresh run, so the new stream must
        // start with no elements left open from the failed parse.
        parser.setStream(new StringReader("<order><item/></order>"));
        parser.parse();
        assertEquals(List.of(
            "start order state 1 in null",
            "start item state 2 in order#1",
            "end item#2 in order#1",
            "end order#1 in null"), parser.events);
    }
}
