/*
 * Runs XMLParser over strings, byte streams in several encodings and DTD files in a temporary
 * directory. Events are recorded in Sink and messages in Context. Well-formed inputs are checked
 * against EVENTS or against one kind of event from Sink.of. Malformed ones must throw TLException
 * and leave a message of the form "priority text", often with its line. Context either defers to
 * DefaultParserContext or, with m_goesOn, continues after every message except priority 1, which
 * these tests show for unexpected end of file.
 */
package com.drabenix.xml.parser;

import com.drabenix.RecordingSequence;
import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.validation.implicit.ImplicitValidationSequence;
import com.drabenix.xml.io.OutputSequence;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * com.drabenix.xml.parser.XMLParser with a DefaultParserContext into an
 * OutputSequence.
 */
public class XMLParserTest {

    /**
     * ENC is replaced by the encoding under test. The subset holds a comment containing "]", which
     * must not end the subset. EVENTS lists no text for the white-space-only runs between
     * elements.
     */
    static final String DOCUMENT =
        "<?xml version=\"1.0\" encoding=\"ENC\"?>\n"
        + "<!DOCTYPE doc [\n"
        + "  <!ENTITY who \"world\">\n"
        + "  <!-- a ] in a comment -->\n"
        + "  <!ELEMENT doc ANY>\n"
        + "]>\n"
        + "<!-- first -->\n"
        + "<?app go?>\n"
        + "<doc xmlns=\"urn:d\" xmlns:p=\"urn:p\" p:a=\"1\" b='2'>\n"
        + "  <p:item>x &amp; &lt; &gt; &quot; &apos; &#65;&#x42; &who;!</p:item>\n"
        + "  <![CDATA[<raw>&amp;]]>\n"
        + "  <!--inner-->\n"
        + "  <?pi data?>\n"
        + "  <empty/>\n"
        + "</doc>\n";

    /** A document with one construct of each kind, fed to the parser cut short at every length. */
    static final String TRUNCATED =
        "<?xml version='1.0'?>\n"
        + "<!DOCTYPE lib [\n"
        + "<!ENTITY co 'Acme'>\n"
        + "<!ENTITY % pe 'CDATA'>\n"
        + "<!ELEMENT lib ANY>\n"
        + "<!ATTLIST lib ver CDATA '2' fix CDATA #FIXED \"f\" t (a|b) 'a'>\n"
        + "<!NOTATION n SYSTEM 'n.txt'>\n"
        + "<!-- dc --><?dp x?>\n"
        + "]>\n"
        + "<?style href='s.css'?>\n"
        + "<lib xmlns='urn:lib' xmlns:dc='urn:dc' ver=\"2\">\n"
        + " <dc:title xml:lang='en'>T&#233;&#x4E2D; &co;&amp;!</dc:title>\n"
        + " <book n='1'><![CDATA[a<b&c]]><!-- c1 --><?p q r?></book>\n"
        + "</lib>\n"
        + "<!-- tail -->";

    /**
     * check() overwrites the second entry with the encoding in use. One text event carries all
     * five predefined entities, &#65;&#x42; as "AB" and &who; as "world". Namespace declarations
     * come before attributes, shown as prefix, then {uri}, then local name.
     */
    static final List<String> EVENTS = Arrays.asList(
        "document",
        "xml 1.0 (encoding) null",
        "doctype doc null",
        "comment  first  @0",
        "pi app go @0",
        "element {urn:d}doc @0",
        "xmlns null=urn:d @1",
        "xmlns p=urn:p @1",
        "attribute p:{urn:p}a=1 @1",
        "attribute b=2 @1",
        "element p:{urn:p}item @1",
        "text x & < > \" ' AB world! @2",
        "cdata <raw>&amp; @1",
        "comment inner @1",
        "pi pi data @1",
        "element {urn:d}empty @1 empty",
        "complete");

    /** Also keeps the internal subset handed with the DOCTYPE. */
    static final class Sink extends RecordingSequence {
        /**
         * Holds the declarations text of every storeDocTypeDeclaration call, joined in arrival
         * order.
         */
        final StringBuilder m_declarations = new StringBuilder();

        public void storeDocTypeDeclaration(int id, CharArrayReference name, CharArrayReference externalId,
                                            CharArrayReference declarations, DocTypeMarkup markup, boolean isComplete) {
            // Calling super keeps the doctype event in the recorded list.
            super.storeDocTypeDeclaration(id, name, externalId, declarations, markup, isComplete);
            // Calls that carry no subset text pass null and add nothing.
            if (declarations != null) {
                m_declarations.append(declarations.toString());
            }
        }
    }

    /**
     * Records each message with its priority; errors stop the parse as in the default context,
     * unless it goes on after them and stops at a fatal one, as the command line's does.
     */
    static class Context extends DefaultParserContext {
        final List<String> m_messages = new ArrayList<>();
        boolean m_goesOn;

        public boolean addMessage(int type, TLMessageEnabled message) {
            m_messages.add(type + " " + ((Exception) message).getMessage());
            // Returning false stops the parse. With m_goesOn, only type 1 stops it and every other
            // type continues.
            return m_goesOn ? type != 1 : super.addMessage(type, message);
        }
    }

    /**
     * Each call creates its own sink and context, so runs share no messages or events.
     */
    private static Sink parse(XMLParserFactory factory) throws Exception {
        Sink sink = new Sink();
        factory.create(sink, new Context()).parse();
        return sink;
    }

    interface XMLParserFactory {
        XMLParser create(OutputSequence sink, com.drabenix.parser.ParserContext context) throws Exception;
    }

    private static void check(Sink sink, String encoding) {
        // Works on a copy so the shared static EVENTS is never changed by set.
        List<String> expected = new ArrayList<>(EVENTS);
        expected.set(1, "xml 1.0 " + encoding + " null");
        assertEquals(expected, sink.events);
        assertEquals(List.of(), sink.messages);
        // The subset text arrives exactly as it stands between "[" and "]", including newlines,
        // indentation and the comment.
        assertEquals("\n  <!ENTITY who \"world\">\n  <!-- a ] in a comment -->\n  <!ELEMENT doc ANY>\n",
                     sink.m_declarations.toString());
    }

    @Test
    void parsesUTF8Stream() throws Exception {
        byte[] bytes = DOCUMENT.replace("ENC", "UTF-8").getBytes(StandardCharsets.UTF_8);
        Sink sink = parse((s, c) -> new XMLParser(s, new ByteArrayInputStream(bytes), c));
        check(sink, "UTF-8");
        // two-, three- and four-byte characters in names, attributes and text
        byte[] multi = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d\u00e9 \u00fc=\"\u20ac\u00e9\">\u4e2d\u00df&#65;\u20ac\ud83d\ude00</d\u00e9>".getBytes(StandardCharsets.UTF_8);
        sink = parse((s, c) -> new XMLParser(s, new ByteArrayInputStream(multi), c));
        assertEquals(List.of("document", "xml 1.0 UTF-8 null", "element d\u00e9 @0", "attribute \u00fc=\u20ac\u00e9 @1",
                             "text \u4e2d\u00dfA\u20ac\ud83d\ude00 @1", "complete"), sink.events);
        assertEquals(List.of(), sink.messages);
    }

    @Test
    void readsAStreamGivenAFewBytesAtATimeAndAnEncodingNamedNearTheDeclarationsEnd() throws Exception {
        // a first read shorter than four bytes
        byte[] bytes = "<r>a\u00e9</r>".getBytes(StandardCharsets.UTF_8);
        // Each read returns at most 2 bytes, so the encoding detection must cope with a first read
        // shorter than four bytes.
        Sink sink = parse((s, c) -> new XMLParser(s, new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 2)); }
        }, c));
        assertEquals(List.of("text a\u00e9 @1"), sink.of("text"));
        // the encoding name's closing quote in the last bytes of the 64 read ahead
        byte[] latin = ("<?xml version=\"1.0\"" + " ".repeat(23) + "encoding=\"ISO-8859-1\"?><r>a\u00e9</r>").getBytes(StandardCharsets.ISO_8859_1);
        sink = parse((s, c) -> new XMLParser(s, new ByteArrayInputStream(latin), c));
        assertEquals(List.of("text a\u00e9 @1"), sink.of("text"));
        assertEquals(List.of(), sink.messages);
    }

    @Test
    void parsesUTF16StreamWithByteOrderMark() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // FF FE is the little-endian byte order mark. UTF_16LE writes no mark of its own, so
        // exactly one precedes the text.
        bytes.write(0xFF);
        bytes.write(0xFE);
        bytes.write(DOCUMENT.replace("ENC", "UTF-16").getBytes(StandardCharsets.UTF_16LE));
        Sink sink = parse((s, c) -> new XMLParser(s, new ByteArrayInputStream(bytes.toByteArray()), c));
        check(sink, "UTF-16");
    }

    @Test
    void parsesReader() throws Exception {
        // A Reader supplies characters that are already decoded, yet the declared encoding still
        // appears in the xml event.
        Sink sink = parse((s, c) -> new XMLParser(s, new StringReader(DOCUMENT.replace("ENC", "US-ASCII")), c));
        check(sink, "US-ASCII");
    }

    @Test
    void leadingInstructionWhoseTargetStartsWithXmlIsNoDeclaration() throws Exception {
        // The target xml-stylesheet only begins with "xml". It is handed on as a PI, and no xml
        // event appears.
        Sink sink = parse((s, c) -> new XMLParser(s, new StringReader("<?xml-stylesheet href='s.xsl'?>\n<!-- c --><r/>"), c));
        assertEquals(List.of("document", "pi xml-stylesheet href='s.xsl' @0", "comment  c  @0", "element r @0 empty", "complete"),
                     sink.events);
        assertEquals(List.of(), sink.messages);
    }

    @Test
    void bracketsApartAreNoCDATACloser() throws Exception {
        // Only the sequence "]]>" is forbidden in text. The lone "]" and the "]>" after b pass as
        // plain text.
        Sink sink = parse((s, c) -> new XMLParser(s, new StringReader("<r>a]b]>c</r>"), c));
        assertEquals(List.of("text a]b]>c @1"), sink.of("text"));
        assertEquals(List.of(), sink.messages);
    }

    @Test
    void xmlSpaceEndsWithItsElement() throws Exception {
        // an element closed by an end tag or an empty-element tag, and a parser used again after a parse
        // that stopped inside such an element
        Map<String, List<String>> docs = Map.of("<r><a xml:space='preserve'>x</a> <b/></r>", List.of("text x @2"),
                                                "<r><a xml:space='preserve'/> <b/></r>", List.of());
        for (Map.Entry<String, List<String>> doc : docs.entrySet()) {
            Sink sink = parse((s, c) -> new XMLParser(s, new StringReader(doc.getKey()), c));
            assertEquals(doc.getValue(), sink.of("text"), doc.getKey());
        }
        // This parse fails inside the preserving element because </a> does not close b.
        XMLParser parser = new XMLParser(new Sink(), new StringReader("<a xml:space='preserve'><b></a>"), new Context());
        assertThrows(TLException.class, parser::parse);
        Sink sink = new Sink();
        parser.setOutputSequence(sink);
        parser.setStream(new StringReader(" <r> <b/> </r>"));
        parser.parse();
        // Reuse through setOutputSequence and setStream reports no white space at all, so the
        // preserving setting did not carry over from the failed parse.
        assertEquals(List.of("document", "element r @0", "element b @1 empty", "complete"), sink.events);
    }

    @Test
    void triesTheNextCandidateAfterAMalformedHint(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("r.xml"), "<r/>");
        CharString uri = new CharString(dir.resolve("r.xml").toUri().toString());
        // The hint "x y" gives nothing usable, yet read() still reaches the file through the URI.
        try (java.io.InputStream in = new DefaultParserContext().read(uri, List.of("x y").iterator())) {
            assertEquals("<r/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Sink sink = new Sink();
        // This overload parses what it reads into the given sequence.
        new DefaultParserContext().read(uri, List.of("x y").iterator(), sink);
        assertEquals(List.of("document", "element r @0 empty", "complete"), sink.events);
    }

    @Test
    void mismatchedEndTagStopsTheParse() {
        Sink sink = new Sink();
        Context context = new Context();
        XMLParser parser = new XMLParser(sink, new StringReader("<a>\n<b>\n</c>\n<after/></a>"), context);
        assertThrows(TLException.class, parser::parse);
        assertEquals(1, context.m_messages.size());
        assertTrue(context.m_messages.get(0).startsWith("2 "), context.m_messages.get(0));
        assertTrue(context.m_messages.get(0).contains("line 3"), context.m_messages.get(0));
        assertTrue(sink.of("element").stream().noneMatch(e -> e.contains("after")));
    }

    @Test
    void undeclaredEntityStopsTheParse() {
        Sink sink = new Sink();
        Context context = new Context();
        XMLParser parser = new XMLParser(sink, new StringReader("<a>\n\n x &nope; y<after/></a>"), context);
        assertThrows(TLException.class, parser::parse);
        assertEquals(1, context.m_messages.size());
        assertTrue(context.m_messages.get(0).contains("nope"), context.m_messages.get(0));
        assertTrue(context.m_messages.get(0).contains("line 3"), context.m_messages.get(0));
        assertTrue(sink.of("element").stream().noneMatch(e -> e.contains("after")));
    }

    @Test
    void characterReferenceBeyondTheLastCodePointStopsTheParse() {
        // Both references name 2^32 + 65 = 4294967361, whose low 32 bits equal 65, so the range
        // check must look at the whole number.
        for (String ref : List.of("&#x100000041;", "&#4294967361;")) {
            Context context = new Context();
            XMLParser parser = new XMLParser(new Sink(), new StringReader("<r>" + ref + "</r>"), context);
            assertThrows(TLException.class, parser::parse, ref);
            // The message quotes the reference exactly as it was written.
            assertEquals(List.of("2 the character reference " + ref + " is not a legal character"), context.m_messages);
        }
    }

    @Test
    void entityTextEndingInALoneLessThanStopsTheParse() {
        Context context = new Context();
        // By the XML standard, &#60; is expanded when the entity is declared. The replacement text
        // is therefore "a<", and this ends in a lone less-than that content cannot contain.
        XMLParser parser = new XMLParser(new Sink(), new StringReader("<!DOCTYPE r [<!ENTITY e \"a&#60;\">]><r>&e;</r>"), context);
        assertThrows(TLException.class, parser::parse);
        assertEquals("2 the replacement text of entity e does not match the production a<",
                     context.m_messages.get(context.m_messages.size() - 1));
    }

    @Test
    void endInsideAttributeValueStopsTheParse() {
        // The timeout fails the test if any of these inputs keeps parse() from returning within
        // ten seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // Each document ends inside a quoted value: after a double quote, after a single
            // quote, after a newline, and right after a reference.
            for (String doc : List.of("<r a=\"x", "<r a='x", "<r a=\"x\n", "<r a=\"x&amp;")) {
                Context context = new Context();
                XMLParser parser = new XMLParser(new Sink(), new StringReader(doc), context);
                assertThrows(TLException.class, parser::parse);
                assertEquals(1, context.m_messages.size(), doc);
                assertTrue(context.m_messages.get(0).startsWith("1 unexpected end of file (line "), doc);
            }
        });
    }

    @Test
    void expandsReferencesInsideEntityTextAndAfterAmp() throws Exception {
        // General references inside entity values are kept when declared, while character
        // references are expanded then. So amp2 becomes "x&amp;y", giving x&y in content. x stores
        // "&#65;", giving A, and a2 stores "A&#38;B", giving A&B. nest gives "by Acme", and
        // &amp;#65; in content yields the literal "&#65;".
        String doc = "<!DOCTYPE r [<!ENTITY amp2 \"x&amp;y\"><!ENTITY e2 \"a &lt; b\"><!ENTITY co \"Acme\">"
            + "<!ENTITY nest \"by &co;\"><!ENTITY x \"&#38;#65;\"><!ENTITY a2 'A&#38;#38;B'>]>"
            + "<r a=\"&amp2;\" b=\"&nest;\">&amp2;|&e2;|&nest;|&x;|&a2;|&amp;#65;</r>";
        Sink sink = parse((s, c) -> new XMLParser(s, new StringReader(doc), c));
        assertEquals(List.of("attribute a=x&y @1", "attribute b=by Acme @1"), sink.of("attribute"));
        assertEquals(List.of("text x&y|a < b|by Acme|A|A&B|&#65; @1"), sink.of("text"));
    }

    @Test
    void expandsParameterReferencesThatAnEntityValueGivesAsCharacterReferences() throws Exception {
        // text before, between and after the two references
        String doc = "<!DOCTYPE r [<!ENTITY % a \"x\"><!ENTITY % b \"<!ENTITY g 'p&#37;a;q&#37;a;s'>\">%b;]><r>&g;</r>";
        Sink sink = parse((s, c) -> new XMLParser(s, new StringReader(doc), c));
        assertEquals(List.of("text pxqxs @1"), sink.of("text"));
        assertEquals(List.of(), sink.messages);
    }

    @Test
    void keepsReferencesThatGiveTheLastCharacterOfTheTextBuffer() throws Exception {
        // each reference gives the 4096th and the 8192nd character of the text run
        String x = "x".repeat(4095);
        Map<String, String> refs = Map.of("&gt;", ">", "&lt;", "<", "&quot;", "\"", "&apos;", "'", "&#60;", "<");
        for (Map.Entry<String, String> ref : refs.entrySet()) {
            String doc = "<r>" + x + ref.getKey() + x + ref.getKey() + "</r>";
            Sink sink = parse((s, c) -> new XMLParser(s, new StringReader(doc), c));
            assertEquals(List.of("text " + x + ref.getValue() + x + ref.getValue() + " @1"), sink.of("text"), ref.getKey());
            assertEquals(List.of(), sink.messages, ref.getKey());
        }
    }

    @Test
    void readsTheExternalSubsetWhenAsked(@TempDir Path dir) throws Exception {
        // The entity v is declared but never referenced.
        Files.writeString(dir.resolve("ents.dtd"),
            "<!ENTITY plain \"Corner Shop\"><!ENTITY v PUBLIC \"p\" \"v.xml\"><!ENTITY inner \"outer\">");
        // The internal subset is read first, so its declaration of inner is the one kept.
        String doc = "<!DOCTYPE n SYSTEM \"" + dir.resolve("ents.dtd").toUri() + "\" [<!ENTITY inner \"inner\">]>"
            + "<n by=\"&plain;\">&plain; &inner;</n>";
        Sink sink = new Sink();
        Context context = new Context();
        XMLParser parser = new XMLParser(sink, new StringReader(doc), context);
        // The external file is read here, and plain, declared only in that file, resolves in both
        // the attribute and the text.
        parser.setIsExternalSubsetResolved(true);
        parser.parse();
        assertEquals(List.of("attribute by=Corner Shop @1"), sink.of("attribute"));
        assertEquals(List.of("text Corner Shop inner @1"), sink.of("text"));
        assertTrue(context.m_messages.stream().allMatch(m -> m.startsWith("4 entity inner is declared again")), context.m_messages.toString());
    }

    @Test
    void readsConditionalSectionsAndParameterEntitiesOfTheExternalSubset(@TempDir Path dir) throws Exception {
        // a notation used before an INCLUDE section and declared after it, a parameter reference inside a
        // declaration in that section, an external parameter entity declared twice, an illegal separator
        Files.writeString(dir.resolve("a.dtd"), "<!ENTITY e \"A\">");
        Files.writeString(dir.resolve("b.dtd"), "<!ENTITY e \"B\">");
        // pic names notation gif before the INCLUDE section declares it. %c; expands inside a
        // declaration within that section. p is declared twice, and "(a;b)" contains an illegal
        // ';'.
        Files.writeString(dir.resolve("x.dtd"), "<!ENTITY pic SYSTEM \"p.gif\" NDATA gif>"
            + "<![INCLUDE[<!ENTITY % c \"(#PCDATA)\"><!ELEMENT r %c;>]]><!NOTATION gif SYSTEM \"g\">"
            + "<!ENTITY % p SYSTEM \"" + dir.resolve("a.dtd").toUri() + "\"><!ENTITY % p SYSTEM \""
            + dir.resolve("b.dtd").toUri() + "\">%p;<!ELEMENT s (a;b)>");
        Context context = new Context();
        // Continuing past errors lets parsing reach the document despite the illegal ';'.
        context.m_goesOn = true;
        Sink sink = new Sink();
        String doc = "<!DOCTYPE r SYSTEM \"" + dir.resolve("x.dtd").toUri() + "\"><r>&e;</r>";
        XMLParser parser = new XMLParser(sink, new StringReader(doc), context);
        parser.setIsExternalSubsetResolved(true);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> parser.parse());
        // "A" shows that the first declaration of p, pointing to a.dtd, is the one used.
        assertEquals(List.of("text A @1"), sink.of("text"));
        // Only the repeated p and the illegal ';' may produce messages.
        assertEquals(List.of(), context.m_messages.stream().filter(m -> !m.startsWith("4 entity p is declared again")
                                                                     && !m.startsWith("2 illegal character ';'")).toList());
    }

    @Test
    void goesOnAfterAMisspelledDeclarationKeyword() {
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // One input has an unknown keyword, the other a misspelled ATTLIST after a valid
            // ELEMENT declaration.
            for (String doc : List.of("<!DOCTYPE r [<!EX>]><r/>", "<!DOCTYPE r [<!ELEMENT r ANY><!ATTLST r a CDATA \"1\">]><r/>")) {
                Context context = new Context();
                context.m_goesOn = true;
                Sink sink = new Sink();
                new XMLParser(sink, new StringReader(doc), context).parse();
                String first = doc.contains("EX") ? "2 illegal sequence \"<!EX>\" (line 1, column 13)"
                                                  : "2 illegal sequence \"<!ATTLST \" (line 1, column 29)";
                assertEquals(first, context.m_messages.get(0));
                // After the error the parse resumes, and r still arrives as an empty element.
                assertEquals(List.of("element r @0 empty"), sink.of("element"));
            }
        });
    }

    @Test
    void keepsSupplementaryCharactersAndLongAttributeValues(@TempDir Path dir) throws Exception {
        String value = "v".repeat(5000);
        // The 5000-character value ends in a reference beyond U+FFFF. That reference and the two
        // in the text must come out as surrogate pairs.
        String doc = "<r a=\"" + value + "&#x1F600;\" b='1'>&#x1D11E;&#x1F600;</r>";
        Sink sink = parse((s, c) -> new XMLParser(s, new StringReader(doc), c));
        assertEquals(List.of("attribute a=" + value + "\ud83d\ude00 @1", "attribute b=1 @1"), sink.of("attribute"));
        assertEquals(List.of("text \ud834\udd1e\ud83d\ude00 @1"), sink.of("text"));

        // one character from U+E000 to U+FFFD, as it stands or as a reference, in attribute and entity values;
        // a parameter entity's text that begins with a pair
        Files.writeString(dir.resolve("x.dtd"), "<!ENTITY % p \"\uD83D\uDE00x\"><!ENTITY g \"\uFF0C%p;&#xFF0C;\uFFFD\uE000\">");
        String wide = "<!DOCTYPE r SYSTEM \"" + dir.resolve("x.dtd").toUri() + "\">"
            + "<r xmlns:p=\"urn:a\uFF0Cb\" a=\"x\uFF0Cy&#xFF0C;\uFFFD\uE000\" b=\"&g;\">&g;</r>";
        sink = parse((s, c) -> {
            XMLParser parser = new XMLParser(s, new StringReader(wide), c);
            parser.setIsExternalSubsetResolved(true);
            return parser;
        });
        // Expanding g gives U+FF0C, the pair, x, U+FF0C, U+FFFD and U+E000. This is the value
        // expected in both the attribute and the text.
        String g = "\uFF0C\uD83D\uDE00x\uFF0C\uFFFD\uE000";
        assertEquals(List.of("attribute a=x\uFF0Cy\uFF0C\uFFFD\uE000 @1", "attribute b=" + g + " @1"), sink.of("attribute"));
        assertEquals(List.of("text " + g + " @1"), sink.of("text"));
        assertEquals(List.of(), sink.messages);
    }

    @Test
    void usesDTDLiteralsLongerThanTheBuffer(@TempDir Path dir) throws Exception {
        // an entity value, a parameter entity of declarations (internal and external) and attribute defaults
        for (int n : new int[] {4095, 4096, 4097, 8200}) {
            String x = "x".repeat(n);
            StringBuilder declarations = new StringBuilder();
            // The loop stops before n - 40, and no entry exceeds 29 characters. The text therefore
            // stays under n, and %-ns pads it with spaces to exactly n.
            for (int i = 0; declarations.length() < n - 40; i++) {
                declarations.append("<!ENTITY e").append(i).append(" 'value number'>");
            }
            String pe = "<!ENTITY % pe \"" + String.format("%-" + n + "s", declarations) + "\">%pe;<!ELEMENT r (#PCDATA)>";
            Files.writeString(dir.resolve("pe.dtd"), pe);
            // Copied into a HashMap so the extra cases can be put, since Map.of is immutable.
            Map<String, String> docs = new HashMap<>(Map.of(
                "<!DOCTYPE r [<!ENTITY g '" + x + "'><!ELEMENT r (#PCDATA)>]><r>&g;</r>", "text " + x + " @1",
                "<!DOCTYPE r [" + pe + "]><r>&e0;</r>", "text value number @1",
                "<!DOCTYPE r SYSTEM \"" + dir.resolve("pe.dtd").toUri() + "\"><r>&e0;</r>", "text value number @1",
                "<!DOCTYPE r [<!ELEMENT r (#PCDATA)><!ATTLIST r a CDATA '" + x + "' b CDATA #FIXED '" + x + "'>]><r/>",
                "attribute a=" + x + " @1attribute b=" + x + " @1"));
            if (n == 4095) {
                // a reference kept in an entity value across the buffer's end, and one just at it; a surrogate pair split by it
                String y = x.substring(2);
                docs.put("<!DOCTYPE r [<!ENTITY co 'C'><!ENTITY g '" + y + "&co;'><!ELEMENT r (#PCDATA)>]><r>&g;</r>", "text " + y + "C @1");
                docs.put("<!DOCTYPE r [<!ENTITY co 'C'><!ENTITY g '" + x + "&co;'><!ELEMENT r (#PCDATA)>]><r>&g;</r>", "text " + x + "C @1");
                docs.put("<!DOCTYPE r [<!ENTITY g '" + x + "\uD83D\uDE00'><!ELEMENT r (#PCDATA)>]><r>&g;</r>", "text " + x + "\uD83D\uDE00 @1");
            }
            for (Map.Entry<String, String> doc : docs.entrySet()) {
                Context context = new Context();
                context.m_goesOn = true;
                Sink sink = new Sink();
                // the attribute defaults are seen as the start sees them, through the implicit validation
                boolean defaults = doc.getValue().startsWith("attribute");
                // When attribute defaults are tested, ImplicitValidationSequence wraps the sink so
                // the defaults reach it as attribute events.
                XMLParser parser = new XMLParser(defaults ? new ImplicitValidationSequence(context, sink, 0) : sink,
                                                 new StringReader(doc.getKey()), context);
                parser.setIsExternalSubsetResolved(true);
                parser.parse();
                assertEquals(List.of(), context.m_messages, n + " " + doc.getValue().substring(0, 12));
                // Joins all events of one kind, matching expected strings that concatenate both
                // attributes.
                assertEquals(doc.getValue(), String.join("", sink.of(defaults ? "attribute" : "text")));
            }
        }
    }

    @Test
    void duplicateAttributeIsReportedWithItsPosition() throws Exception {
        // The context goes on after errors, as the command line's does; the duplicate is not handed on.
        Context context = new Context() {
            public boolean addMessage(int type, TLMessageEnabled message) {
                super.addMessage(type, message);
                // Continues after every message, including type 1.
                return true;
            }
        };
        Sink sink = new Sink();
        // Prefixes p and q both map to u, so p:x and q:x are the same name {u}x. The first is
        // kept, the duplicate is reported and dropped, and y is unaffected.
        new XMLParser(sink, new StringReader("<a xmlns:p='u' xmlns:q='u'>\n<b p:x='1' y='2' q:x='3'/></a>"), context).parse();
        assertEquals(List.of("2 attribute {u}x appears more than once in the same tag (line 2, column 17)"), context.m_messages);
        assertEquals(List.of("attribute p:{u}x=1 @2", "attribute y=2 @2"),
            sink.events.stream().filter(e -> e.startsWith("attribute")).toList());
    }

    @Test
    void everyTruncatedPrefixEndsWithEndOfFile(@TempDir Path dir) throws Exception {
        // Every prefix of the document, then external DTDs that end early, read as the start reads them.
        List<String> docs = new ArrayList<>();
        // Cuts the document at every length from 1 to one character short of the end.
        for (int n = 1; n < TRUNCATED.length(); n++) {
            docs.add(TRUNCATED.substring(0, n));
        }
        // e.dtd ends right after a declaration's opener, and a.dtd ends inside an attribute
        // default.
        Files.writeString(dir.resolve("e.dtd"), "<!E");
        Files.writeString(dir.resolve("a.dtd"), "<!ATTLIST r x CDATA \"1");
        // The relative system ids resolve against the document URI set below.
        List<String> external = List.of("<!DOCTYPE r SYSTEM \"e.dtd\"><r/>", "<!DOCTYPE r SYSTEM \"a.dtd\"><r/>");
        docs.addAll(external);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (String doc : docs) {
                Context context = new Context();
                context.m_goesOn = true;
                OutputSequence sink = external.contains(doc) ? new ImplicitValidationSequence(context, new Sink(), 0) : new Sink();
                XMLParser parser = new XMLParser(sink, new StringReader(doc), context);
                // Gives the relative system ids a base in dir. The file doc.xml itself is never
                // created.
                parser.setDocumentURI(new CharString(dir.resolve("doc.xml").toUri().toString()));
                // A prefix ending at </lib>, with or without its newline, contains a complete root
                // element and no partial trailing construct.
                if (doc.endsWith("</lib>") || doc.endsWith("</lib>\n")) {
                    // the root element is whole, so the document is too
                    parser.parse();
                    // Such a prefix may produce other messages, but none of priority 1.
                    assertTrue(context.m_messages.stream().noneMatch(m -> m.startsWith("1 ")), doc);
                    continue;
                }
                assertThrows(TLException.class, parser::parse, doc);
                String last = context.m_messages.get(context.m_messages.size() - 1);
                // Every other prefix must fail, and its last message must be the priority-1
                // end-of-file message with a line.
                assertTrue(last.startsWith("1 unexpected end of file (line "), doc + " => " + context.m_messages);
            }
        });
    }
}
