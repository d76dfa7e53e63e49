/*
 * Tests XMLParser, mostly against a RecordingSequence whose event lines end with the element
 * depth, and against an OutputSequenceSerializer where the written text must match the input. A
 * RecordingContext collects messages as severity plus text. It either stops at an error like the
 * default context, or, with goesOn, keeps going until a fatal message. The parser helper picks the
 * plain or the round-tripping parser, so many cases run on both. Several documents are padded so a
 * reference, line end or subset part falls at a buffer refill, and two such helpers are shared
 * with the round-tripping tests.
 */
package com.drabenix.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.RecordingSequence;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.util.CharString;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A document through the older parser, com.drabenix.parser.XMLParser.
 */
public class XMLParserTest {

    /**
     * One document with a declaration, an internal subset declaring an entity, default and
     * prefixed namespaces, predefined, numeric and declared entity references in attributes and
     * text, CDATA, a comment, a PI and an empty element.
     */
    static final String DOC =
        "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE doc [\n<!ENTITY co \"Drabenix\">\n]>\n"
        + "<doc xmlns=\"urn:d\" xmlns:p=\"urn:p\" p:a=\"1\" b='x &amp; y &lt; z'>"
        + "<p:item>A &lt; B &#65;&#x42; &co; &quot;&apos;&gt;</p:item>"
        + "<![CDATA[<raw>]]><!-- note --><?proc data?><empty/></doc>";

    /**
     * Every reference is already replaced in text and attribute values, so &#65;&#x42; shows as AB
     * and &lt; as '<'.
     */
    static final List<String> EVENTS = List.of(
        "document",
        "xml 1.0 null null",
        "doctype doc null",
        "element {urn:d}doc @0",
        "xmlns null=urn:d @1",
        "xmlns p=urn:p @1",
        "attribute p:{urn:p}a=1 @1",
        "attribute b=x & y < z @1",
        "element p:{urn:p}item @1",
        "text A < B AB Drabenix \"'> @2",
        "cdata <raw> @1",
        "comment  note  @1",
        "pi proc data @1",
        "element {urn:d}empty @1 empty",
        "complete");

    /** A context that records the messages; like the default one, it stops at an error. */
    static final class RecordingContext extends DefaultParserContext {
        /**
         * Each entry is the severity number, a space and the message text. The tests expect error
         * messages with severity 2.
         */
        final List<String> messages = new ArrayList<>();
        /** Goes on after errors, as the command line's context does. */
        boolean goesOn;

        public boolean addMessage(int severity, TLMessageEnabled message) {
            messages.add(severity + " " + message.getMessage());
            // With goesOn the result is true for every severity but 1. The end-of-file tests
            // expect such a parse to stop only with an unexpected end of file.
            return goesOn ? severity != 1 : super.addMessage(severity, message);
        }
    }

    @Test
    void parsesUTF8Stream() throws Exception {
        RecordingSequence sink = new RecordingSequence();
        new XMLParser(sink, new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8))).parse();
        assertEquals(EVENTS, sink.events);
    }

    @Test
    void parsesUTF16StreamWithByteOrderMark() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // FF FE is the little-endian byte order mark, matching the UTF_16LE bytes written next.
        bytes.write(0xFF);
        bytes.write(0xFE);
        // The declaration names UTF-16 to agree with the mark, so only the xml event, at index 1,
        // differs from EVENTS.
        bytes.write(DOC.replace("version=\"1.0\"", "version=\"1.0\" encoding=\"UTF-16\"").getBytes(StandardCharsets.UTF_16LE));
        RecordingSequence sink = new RecordingSequence();
        new XMLParser(sink, new ByteArrayInputStream(bytes.toByteArray())).parse();
        List<String> expected = new ArrayList<>(EVENTS);
        expected.set(1, "xml 1.0 UTF-16 null");
        assertEquals(expected, sink.events);
    }

    @Test
    void parsesReader() throws Exception {
        RecordingSequence sink = new RecordingSequence();
        new XMLParser(sink, new StringReader(DOC)).parse();
        assertEquals(EVENTS, sink.events);
    }

    @Test
    void stopsAtMismatchedEndTag() {
        RecordingSequence sink = new RecordingSequence();
        RecordingContext context = new RecordingContext();
        String doc = "<a>\n<b>x</c>\n<d/></a>";
        assertThrows(WellFormedException.class,
            () -> new XMLParser(sink, new StringReader(doc), context).parse());
        assertEquals(1, context.messages.size());
        assertTrue(context.messages.get(0).startsWith("2 end tag c does not match start tag b (line 2,"), context.messages.get(0));
        // Only a and b were started before the failure, at depths 0 and 1.
        assertTrue(sink.of("element").equals(List.of("element a @0", "element b @1")), sink.events.toString());
    }

    @Test
    void stopsAtUndeclaredEntity() {
        RecordingSequence sink = new RecordingSequence();
        RecordingContext context = new RecordingContext();
        // The undeclared reference sits inside b, two blank lines down, and c after it must never
        // be started.
        String doc = "<a>\n\n<b>&nope;</b><c/></a>";
        assertThrows(WellFormedException.class,
            () -> new XMLParser(sink, new StringReader(doc), context).parse());
        assertEquals(1, context.messages.size());
        // the rule's factory takes no position: this parser reports the name alone
        assertEquals("2 entity nope is not declared", context.messages.get(0));
        assertTrue(sink.of("element").equals(List.of("element a @0", "element b @1")), sink.events.toString());
    }

    @Test
    void keepsSupplementaryCharacterReferences() throws Exception {
        RecordingSequence sink = new RecordingSequence();
        // Both references name code points above FFFF, so each must come out as a surrogate pair
        // within one text event.
        new XMLParser(sink, new StringReader("<r>&#x1D11E;&#x1F600;</r>")).parse();
        assertEquals(List.of("text \ud834\udd1e\ud83d\ude00 @1"), sink.of("text"));
    }

    @Test
    void stopsAtCharacterReferenceBeyondTheLastCodePoint() {
        // the streams of this parser read references through com.drabenix.xml.parser.entity.CharacterReference
        for (String ref : List.of("#x100000041", "#4294967361")) {
            RecordingContext context = new RecordingContext();
            assertThrows(WellFormedException.class,
                () -> new XMLParser(new RecordingSequence(), new StringReader("<r>&" + ref + ";</r>"), context).parse(), ref);
            assertEquals(List.of("2 the character reference " + ref + " is not a legal character"), context.messages);
        }
    }

    @Test
    void keepsCharacterReferenceToLessThanInAttribute() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reference puts a literal '<' in the value, which the serializer must write as &lt;.
        new XMLParser(new OutputSequenceSerializer(out, "UTF-8"), new StringReader("<r a='&#60;b'/>")).parse();
        assertEquals("<r a=\"&lt;b\"/>", out.toString("UTF-8"));
    }

    @Test
    void acceptsTextWithTwoBracketsApartBeforeAGreaterThan() throws Exception {
        RecordingSequence sink = new RecordingSequence();
        RecordingContext context = new RecordingContext();
        // The two brackets are split by an 'a', so they are not the sequence ]]>, and no message
        // may arise.
        new XMLParser(sink, new StringReader("<r>]a]></r>"), context).parse();
        assertEquals(List.of("text ]a]> @1"), sink.of("text"));
        assertEquals(List.of(), context.messages);
    }

    @Test
    void restoresTheParentsWhiteSpaceSettingAfterAnElementWithXmlSpace() throws Exception {
        // One inner form has content and one is empty, since an empty element closes without an
        // end tag and the setting must be restored on both paths.
        for (String inner : List.of("<a xml:space='preserve'> </a>", "<a xml:space='preserve'/>")) {
            RecordingSequence sink = new RecordingSequence();
            new XMLParser(sink, new StringReader("<r>" + inner + " <c/></r>")).parse();
            // the space inside a is text; the one after a is white space of r, which is not reported
            assertEquals(inner.endsWith("</a>") ? List.of("text   @2") : List.of(), sink.of("text"), inner);
        }
        // a parser used again after a parse that stopped inside such an element
        XMLParser parser = new XMLParser(new RecordingSequence(), new StringReader("<a xml:space='preserve'><b></a>"));
        // The parse stops while the preserve setting of a is in force.
        assertThrows(WellFormedException.class, parser::parse);
        RecordingSequence sink = new RecordingSequence();
        parser.setOutputSequence(sink);
        // The space in r must not be reported as text. That holds only if the setting left over
        // from the failed parse was reset.
        parser.setStream(new StringReader("<r> <b/></r>"));
        parser.parse();
        assertEquals(List.of("document", "element r @0", "element b @1 empty", "complete"), sink.events);
    }

    /**
     * Picks the parser under test, so one loop runs both with the same sink, document and context.
     */
    static XMLParser parser(boolean roundTripping, OutputSequenceSerializer sink, String doc, ParserContext context) {
        return roundTripping ? new RoundTrippingXMLParser(sink, new StringReader(doc), context) : new XMLParser(sink, new StringReader(doc), context);
    }

    @Test
    void endsCutDocumentsWithTheEndOfFile() {
        // Each document is cut inside a different construct: the declaration, markup openers, an
        // attribute default, a system literal, after an entity declaration, after the subset's
        // ']', an attribute value, a namespace value and a CDATA opener.
        List<String> docs = List.of("<?xml ver", "<?xml version='1.0'?>\n<!D", "<!DOCTYPE r [<!E",
            "<!DOCTYPE r [<!ATTLIST r a CDATA 'x", "<!DOCTYPE r [<!ENTITY u SYSTEM \"u",
            "<!DOCTYPE r [<!ENTITY co 'A'>", "<!DOCTYPE r [<!ENTITY co 'A'>]", "<r a=\"2", "<r xmlns='urn", "<r><![CD");
        // The timeout fails a parser that keeps looping at the end of input instead of ending.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            for (String doc : docs) {
                for (boolean roundTripping : new boolean[] {false, true}) {
                    for (boolean goesOn : new boolean[] {false, true}) {
                        // the default context stops at an error; the other goes on after one and stops at a fatal one
                        RecordingContext context = new RecordingContext();
                        context.goesOn = goesOn;
                        List<String> messages = context.messages;
                        OutputSequenceSerializer sink = new OutputSequenceSerializer(new ByteArrayOutputStream(), "UTF-8");
                        WellFormedException e = assertThrows(WellFormedException.class,
                            () -> parser(roundTripping, sink, doc, context).parse(), doc);
                        String what = doc.trim() + " " + roundTripping + " " + messages;
                        // Whatever came before, the last recorded message must carry the
                        // exception's message.
                        assertTrue(messages.get(messages.size() - 1).endsWith(" " + e.getMessage()), what);
                        // With goesOn only a fatal message stops the parse, so the exception must
                        // be the end of file.
                        assertTrue(!goesOn || e.getMessage().startsWith("unexpected end of file"), what);
                    }
                }
            }
        });
    }

    @Test
    void keepsTheTextAndPositionsOfACutDocumentPastTheBuffer() throws Exception {
        RecordingContext context = new RecordingContext();
        context.goesOn = true;
        RecordingSequence sink = new RecordingSequence();
        // The text read before the cut must still be reported, with just one message.
        assertThrows(WellFormedException.class, () -> new XMLParser(sink, new StringReader("<r>abc"), context).parse());
        assertEquals(List.of("text abc @1"), sink.of("text"));
        assertEquals(1, context.messages.size(), context.messages.toString());
        // a reference whose illegal character lies past the buffer's refill
        String name = "n".repeat(30);
        context.messages.clear();
        new XMLParser(new RecordingSequence(), new StringReader("<r>\n" + "p".repeat(4070) + "&" + name + " b;</r>"), context).parse();
        assertTrue(context.messages.get(0).startsWith("2 illegal reference to entity " + name + " (line 2,"), context.messages.toString());
        // line ends carried over a refill, and CR LF line ends near one
        for (String unit : List.of("<a>\r\n</a>", "<!--x-->\r\n")) {
            StringBuilder doc = new StringBuilder("<r>pppp");
            // Padding to about 4200 or 8200 characters spreads the CR LF pairs across one or more
            // refills. The expected line is the number of newline-separated parts, which is the
            // line holding </c>.
            while (doc.length() < (unit.startsWith("<a>") ? 4200 : 8200)) {
                doc.append(unit);
            }
            String text = doc.append("<b>x</c></r>").toString();
            RecordingContext lines = new RecordingContext();
            assertThrows(WellFormedException.class, () -> new XMLParser(new RecordingSequence(), new StringReader(text), lines).parse());
            assertTrue(lines.messages.get(0).contains("(line " + (text.split("\n").length) + ","), lines.messages.toString());
        }
    }

    @Test
    void goesOnPastAReferenceWithoutSemicolonInAParameterEntity() {
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            RecordingContext context = new RecordingContext();
            context.goesOn = true;
            RecordingSequence sink = new RecordingSequence();
            // The &amp in the parameter entity's value has no ';' and is reported, yet the
            // document's element is still produced.
            new XMLParser(sink, new StringReader("<!DOCTYPE r [<!ENTITY % pe '&amp x'>]><r/>"), context).parse();
            assertEquals(List.of("element r @0 empty"), sink.of("element"));
            assertTrue(context.messages.get(0).startsWith("2 illegal reference to entity amp"), context.messages.toString());
        });
    }

    @Test
    void goesOnPastAMisspelledCDATAOpener() {
        // Once reported, the sequence is skipped past its '>'
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            for (boolean roundTripping : new boolean[] {false, true}) {
                RecordingContext context = new RecordingContext();
                context.goesOn = true;
                List<String> messages = context.messages;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The opener is one letter short. Everything through the '>' of ]]> is dropped, so
                // only y reaches the output.
                parser(roundTripping, new OutputSequenceSerializer(out, "UTF-8"), "<r><![CDAT[x]]>y</r>", context).parse();
                assertEquals(List.of("2 illegal sequence \"<![CDAT[x\" (line 1, column 3)"), messages);
                assertEquals("<r>y</r>", out.toString("UTF-8"));
            }
        });
    }

    @Test
    void writesAnInternalSubsetWithACharacterReferenceOnce() throws Exception {
        // The character reference in the default value must be written once, as written in the
        // source.
        String doc = "<!DOCTYPE r [<!ATTLIST r a CDATA 'x&#65;y'>]><r/>";
        for (boolean roundTripping : new boolean[] {false, true}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            parser(roundTripping, new OutputSequenceSerializer(out, "UTF-8"), doc, new RecordingContext()).parse();
            assertEquals(doc, out.toString("UTF-8"));
        }
    }

    @Test
    void writesBackALeadingInstructionWhoseTargetStartsWithXml() throws Exception {
        // The target begins with xml but is not the declaration. The plain parser drops the
        // newline between the PI and the comment, while the round-tripping one keeps it.
        String doc = "<?xml-stylesheet href='s.xsl' type='text/xsl'?>\n<!-- c --><r/>";
        for (boolean roundTripping : new boolean[] {false, true}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            RecordingContext context = new RecordingContext();
            parser(roundTripping, new OutputSequenceSerializer(out, "UTF-8"), doc, context).parse();
            assertEquals(roundTripping ? doc : doc.replace("\n", ""), out.toString("UTF-8"));
            assertEquals(List.of(), context.messages);
        }
    }

    @Test
    void writesAnInternalSubsetHandedOnInPartsAsOneDocType() throws Exception {
        // The subset comes in parts at a buffer refill and around a parameter entity's replacement text; both are written as read
        StringBuilder big = new StringBuilder("<!DOCTYPE r [<!ELEMENT r ANY>\n");
        // With 150 declarations the subset is far longer than one buffer, so it arrives in several
        // parts.
        for (int i = 0; i < 150; i++) {
            big.append("<!ENTITY e" + i + " 'value number " + i + "'>\n");
        }
        List<String> docs = List.of(big.append("]><r/>").toString(), "<!DOCTYPE r [<!ENTITY % pe '<!ELEMENT r ANY>'>%pe;]><r/>");
        for (boolean roundTripping : new boolean[] {false, true}) {
            for (String doc : docs) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                parser(roundTripping, new OutputSequenceSerializer(out, "UTF-8"), doc, new RecordingContext()).parse();
                assertEquals(doc, out.toString("UTF-8"), roundTripping + " " + doc.length());
            }
        }
    }

    @Test
    void readsPublicEntitiesAndGoesOnAfterAMisspelledKeyword() {
        // The PUBLIC entity is never referenced and must pass without messages. ATTLST is a
        // misspelled keyword, reported once and still written back unchanged.
        String pub = "<!DOCTYPE r [<!ELEMENT r ANY><!ENTITY v PUBLIC \"p\" \"v.xml\">]><r/>";
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (String doc : List.of(pub, "<!DOCTYPE r [<!ELEMENT r ANY><!ATTLST r a CDATA \"1\">]><r/>")) {
                for (boolean roundTripping : new boolean[] {false, true}) {
                    RecordingContext context = new RecordingContext();
                    context.goesOn = true;
                    List<String> messages = context.messages;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    parser(roundTripping, new OutputSequenceSerializer(out, "UTF-8"), doc, context).parse();
                    assertEquals(doc, out.toString("UTF-8"));
                    assertTrue(doc.equals(pub) ? messages.isEmpty()
                        : messages.get(0).equals("2 illegal sequence \"<!ATTLST \" (line 1, column 29)"), messages.toString());
                }
            }
        });
    }

    @Test
    void keepsWhatCrossesTheBufferAndARepeatedEntity() throws Exception {
        // Text and an attribute across the 4096-character buffer; an entity of 19+ characters used twice
        String text = "<r>" + "x".repeat(4076) + "<item name=\"abcdefghij\" k=\"v\"/></r>";
        String attribute = "<r a=\"" + "v".repeat(4073) + "\"/>";
        String entity = "<!DOCTYPE t [<!ENTITY e 'Copyright Acme Inc. 2004'>]><t><a>&e;</a><b>&e;</b></t>";
        String twice = "<!DOCTYPE t [<!ENTITY e 'xxxxxxxxxxxxxxxxxxx'>]><t>&e;&e;</t>";
        for (boolean roundTripping : new boolean[] {false, true}) {
            for (String doc : List.of(text, attribute, entity, twice)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                parser(roundTripping, new OutputSequenceSerializer(out, "UTF-8"), doc, new RecordingContext()).parse();
                // Entity references in content are written expanded, so the expected text puts
                // each replacement in place of &e;.
                String expected = doc.replace("<a>&e;</a><b>&e;</b>", "<a>Copyright Acme Inc. 2004</a><b>Copyright Acme Inc. 2004</b>")
                    .replace("<t>&e;&e;</t>", "<t>" + "x".repeat(38) + "</t>");
                assertEquals(expected, out.toString("UTF-8"), roundTripping + " " + doc.substring(0, 20));
            }
        }
    }

    static void readsParameterEntitiesAtAndPastTheBuffer(boolean roundTripping) throws Exception {
        // A reference just before the 4096th character; replacement texts of 2 KB and more, one past the buffer
        List<String> docs = new ArrayList<>();
        // n runs from 3900 to 4120 so that %pe; falls at each position around the buffer edge.
        for (int n = 3900; n <= 4120; n++) {
            docs.add("<!DOCTYPE r [<!--" + "c".repeat(n) + "--><!ENTITY % pe '<!ELEMENT r (#PCDATA)>'>%pe;]><r>t</r>");
        }
        for (int count : new int[] {119, 177}) {
            StringBuilder pe = new StringBuilder();
            for (int i = 0; i < count; i++) {
                pe.append("<!ENTITY e" + i + (count == 177 ? " 'value number'>" : " 'v'>"));
            }
            docs.add("<!DOCTYPE r [<!ENTITY % pe \"" + pe + "\">%pe;<!ELEMENT r (#PCDATA)>]><r>&e0;</r>");
        }
        for (String doc : docs) {
            RecordingContext context = new RecordingContext();
            context.goesOn = true;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            parser(roundTripping, new OutputSequenceSerializer(out, "UTF-8"), doc, context).parse();
            // &e0; is written expanded, as 'value number' or 'v' depending on the declarations.
            // All other text must be written back unchanged, with no message.
            assertEquals(doc.replace("&e0;", doc.contains("value") ? "value number" : "v"), out.toString("UTF-8"), doc.length() + " " + context.messages);
            assertEquals(List.of(), context.messages);
        }
    }

    @Test
    void readsParameterEntitiesAtAndPastTheBuffer() throws Exception {
        readsParameterEntitiesAtAndPastTheBuffer(false);
    }

    static void readsGeneralReferencesInEntityValuesAcrossTheBuffer(boolean roundTripping) throws Exception {
        // The reference is kept as text, once, when its name runs into the next buffer or its '&' opens one
        List<String> docs = new ArrayList<>();
        // These comment lengths put the '&' or the name of &longername; at or across the buffer
        // edge.
        for (int n : new int[] {3995, 4005, 4006}) {
            docs.add("<!DOCTYPE r [<!ENTITY longername 'C'><!ELEMENT r ANY><!--" + "c".repeat(n) + "--><!ENTITY g \"ab&longername;cd\">]><r>&g;</r>");
        }
        for (int k : new int[] {2, 3}) {
            // Two or three leading z's shift the 800 repeats by one character, so the buffer edge
            // meets the references at a different offset.
            docs.add("<!DOCTYPE r [<!ENTITY co 'C'><!ENTITY g '" + "z".repeat(k) + "abc &co; ".repeat(800) + "'>]><r>&g;</r>");
        }
        for (String doc : docs) {
            RecordingContext context = new RecordingContext();
            context.goesOn = true;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            parser(roundTripping, new OutputSequenceSerializer(out, "UTF-8"), doc, context).parse();
            // Cuts g's literal out of the document, from three past 'g ' (after the opening quote)
            // to two before ']>' (before the closing quote and '>'). The raw text keeps &co; or
            // &longername; in it.
            String value = doc.substring(doc.indexOf("g ") + 3, doc.indexOf("]>") - 2);
            // The kept reference is text in the value, so its '&' is written escaped as &amp;.
            assertEquals(doc.replace("&g;", value.replace("&", "&amp;")), out.toString("UTF-8"), doc.length() + " " + context.messages);
            assertEquals(List.of(), context.messages);
        }
    }

    @Test
    void readsGeneralReferencesInEntityValuesAcrossTheBuffer() throws Exception {
        readsGeneralReferencesInEntityValuesAcrossTheBuffer(false);
    }

    @Test
    void acceptsSingleQuotedPublicId() throws Exception {
        RecordingSequence sink = new RecordingSequence();
        RecordingContext context = new RecordingContext();
        new XMLParser(sink, new StringReader("<!DOCTYPE r PUBLIC '-//X//DTD r//EN' 'r.dtd'><r/>"), context).parse();
        // Single quotes in both ids are passed on in the doctype event as written.
        assertEquals(List.of("document", "doctype r PUBLIC '-//X//DTD r//EN' 'r.dtd'", "element r @0 empty", "complete"), sink.events);
        assertEquals(List.of(), context.messages);
    }

    @Test
    void reportsDuplicateAttributeWithItsPosition() {
        RecordingContext context = new RecordingContext();
        // p and q bind the same URI, so p:x and q:x are the same expanded name {u}x.
        String doc = "<a xmlns:p='u' xmlns:q='u'>\n<b p:x='1' y='2' q:x='3'/></a>";
        assertThrows(WellFormedException.class,
            () -> new XMLParser(new RecordingSequence(), new StringReader(doc), context).parse());
        // this parser places an attribute where its value ends
        assertEquals(List.of("2 attribute {u}x appears more than once in the same tag (line 2, column 25)"), context.messages);
    }

    /** A hint malformed against the base URI too is passed over, and the next candidate is read. */
    @Test
    public void triesTheNextCandidateAfterAMalformedHint(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("r.xml"), "<r/>");
        // A real file URI, so there is a candidate that can actually be read.
        CharString uri = new CharString(dir.resolve("r.xml").toUri().toString());
        // The only hint is 'x y', which holds a space, yet the stream must still deliver the
        // file's content.
        try (java.io.InputStream in = new DefaultParserContext("nope").read(uri, List.of("x y").iterator())) {
            assertEquals("<r/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        RecordingSequence sink = new RecordingSequence();
        // The overload with a sink parses the same file into it, giving one empty r.
        new DefaultParserContext("nope").read(uri, List.of("x y").iterator(), sink);
        assertEquals(List.of("element r @0 empty"), sink.of("element"));
    }
}
