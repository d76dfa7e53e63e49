/*
 * Checks events in both directions between the parser and SAX. XMLParser events pass through
 * ContentHandlerOutputSequence into a Recorder, which turns each callback into a line, and the
 * list is compared with an expected sequence. The JDK SAX parser, namespace-aware, drives
 * OutputSequenceContentHandler over a serializer, whose output must equal the input text exactly.
 */
package com.drabenix.xml.io;

import com.drabenix.xml.parser.XMLParser;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Parser events to a SAX ContentHandler through
 * ContentHandlerOutputSequence, and the JDK SAX parser's events to the serializer
 * through OutputSequenceContentHandler.
 */
public class SAXTest {

    /**
     * The document mixes a prefixed and a default namespace, escaped references in an attribute
     * and in text, a processing instruction, and p:e written with a separate end tag.
     */
    static final String DOCUMENT =
        "<p:root xmlns:p=\"urn:p\" xmlns=\"urn:d\" a=\"1\" p:b=\"x &amp; y\">"
        + "<item>a &lt; b</item><?pi some data?><p:e></p:e>"
        + "</p:root>";

    /** Records each SAX event as a line of text; empty character chunks carry nothing. */
    static final class Recorder extends DefaultHandler {
        /**
         * Lines are appended in the order the callbacks arrive, so the list also checks event
         * order.
         */
        final List<String> m_events = new ArrayList<String>();

        public void startDocument() {
            m_events.add("startDocument");
        }

        public void startPrefixMapping(String prefix, String uri) {
            m_events.add("startPrefixMapping " + prefix + "=" + uri);
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Each element is written as {uri}localName then qName, followed by every attribute in
            // the same form with its value.
            StringBuilder event = new StringBuilder("startElement {" + uri + "}" + localName + " " + qName);
            for (int i = 0; i < atts.getLength(); i++) {
                event.append(" {" + atts.getURI(i) + "}" + atts.getLocalName(i) + " " + atts.getQName(i) + "=" + atts.getValue(i));
            }
            m_events.add(event.toString());
        }

        public void characters(char[] ch, int start, int length) {
            // Zero-length chunks are skipped so the expected list does not depend on whether empty
            // chunks are sent.
            if (length > 0) {
                m_events.add("characters " + new String(ch, start, length));
            }
        }

        public void endElement(String uri, String localName, String qName) {
            m_events.add("endElement " + qName);
        }

        public void endPrefixMapping(String prefix) {
            m_events.add("endPrefixMapping " + prefix);
        }

        public void endDocument() {
            m_events.add("endDocument");
        }
    }

    @Test
    public void parserEventsToContentHandler() throws Exception {
        Recorder recorder = new Recorder();
        new XMLParser(new ContentHandlerOutputSequence(recorder),
            new ByteArrayInputStream(DOCUMENT.getBytes(StandardCharsets.UTF_8))).parse();

        // Mappings start before the root in declaration order and end after it in reverse, the
        // default prefix is empty, xmlns attributes are absent from the root's list, and the
        // instruction is missing because Recorder does not override processingInstruction.
        assertEquals(Arrays.asList(
            "startDocument",
            "startPrefixMapping p=urn:p",
            "startPrefixMapping =urn:d",
            "startElement {urn:p}root p:root {}a a=1 {urn:p}b p:b=x & y",
            "startElement {urn:d}item item",
            "characters a < b",
            "endElement item",
            "startElement {urn:p}e p:e",
            "endElement p:e",
            "endElement p:root",
            "endPrefixMapping ",
            "endPrefixMapping p",
            "endDocument"), recorder.m_events);
    }

    @Test
    public void saxEventsToSerializer() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the JDK parser report URIs, local names and prefix mappings to
        // the handler.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        reader.setContentHandler(new OutputSequenceContentHandler(new OutputSequenceSerializer(out, "UTF-8")));

        reader.parse(new InputSource(new ByteArrayInputStream(DOCUMENT.getBytes(StandardCharsets.UTF_8))));

        // Exact equality means the serializer restores &amp; and &lt;, the instruction, the
        // declarations and the separate end tag of p:e.
        assertEquals(DOCUMENT, new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
