package com.drabenix.validation.compiler.relaxng;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.parser.DefaultParserContext;
import com.drabenix.xml.parser.ParserOptions;
import com.drabenix.xml.parser.XMLParser;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * RELAX NG grammars read by the parser into RelaxNGCompiler.
 */
public class RelaxNGValidationTest {

    /** The grammar, src/test/resources/relaxng/memo.rng. */
    static final String GRAMMAR = read("/relaxng/memo.rng");
    static final String RNG = " xmlns=\"http://relaxng.org/ns/structure/1.0\"";

    /**
     * Keeps the messages and lets the work go on. While a document is validated, white space is
     * kept, so the lines the serializer has written give the line each message is about.
     */
    static final class Context extends DefaultParserContext {
        final List<String> m_messages = new ArrayList<>();
        StringWriter m_written;

        public boolean addMessage(int type, TLMessageEnabled message) {
            String text = ((Exception) message).getMessage();
            if (m_written != null) {
                text = "line " + m_written.toString().split("\n", -1).length + ": " + text;
            }
            m_messages.add(text);
            return true;
        }

        public CharArrayReference getOption(QName option) {
            return m_written != null && option == ParserOptions.XMLSPACE ? ParserOptions.XMLSPACE_PRESERVE : super.getOption(option);
        }
    }

    static String read(String resource) {
        try (InputStream in = RelaxNGValidationTest.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static ValidationDocument compile(Context context, String grammar) throws Exception {
        RelaxNGCompiler compiler = new RelaxNGCompiler(context);
        new XMLParser(compiler, new StringReader(grammar), context).parse();
        return compiler.compile();
    }

    /** Parses the document through the validation into the serializer; returns the messages. */
    static List<String> validate(String document) throws Exception {
        return validate(GRAMMAR, document);
    }

    static List<String> validate(String rng, String document) throws Exception {
        Context context = new Context();
        ValidationDocument grammar = compile(context, rng);
        assertEquals(List.of(), context.m_messages);
        context.m_written = new StringWriter();
        OutputSequenceSerializer serializer = new OutputSequenceSerializer(new ByteArrayOutputStream(), context.m_written);
        new XMLParser(new ValidatingOutputSequence(context, grammar, serializer, 0), new StringReader(document), context).parse();
        assertEquals(document, context.m_written.toString());
        return context.m_messages;
    }

    /** A valid document passes unchanged; each fault is reported with its element and line. */
    @Test
    void validatesDocumentsAgainstTheGrammar() throws Exception {
        assertEquals(List.of(),
            validate("<memo id=\"m1\">\n<to>Ann</to>\n<subject>Hi</subject>\n<body/>\n</memo>"));
        assertEquals(List.of("line 5: element cc is not allowed here in the content of memo", "line 5: element cc is not declared"),
            validate("<memo id=\"m1\">\n<to>Ann</to>\n<subject>Hi</subject>\n<body/>\n<cc>Bob</cc>\n</memo>"));
        assertEquals(List.of("line 4: the content of element memo is incomplete: an element is missing at the end"),
            validate("<memo id=\"m1\">\n<to>Ann</to>\n<subject>Hi</subject>\n</memo>"));
        assertEquals(List.of("line 1: the required attribute id of element memo is missing"),
            validate("<memo>\n<to>Ann</to>\n<subject>Hi</subject>\n<body/>\n</memo>"));
        // body is an element written inside the group, once after the subject
        assertEquals(List.of("line 5: element body is not allowed here in the content of memo", "line 5: element body is not declared"),
            validate("<memo id=\"m1\">\n<to>Ann</to>\n<subject>Hi</subject>\n<body/>\n<body/>\n</memo>"));
        // the optional date, zeroOrMore note and the choice's topic are left out above; here to and
        // note repeat, date is given and the choice takes its other alternative
        assertEquals(List.of(),
            validate("<memo id=\"m1\">\n<to>Ann</to>\n<to>Bob</to>\n<note>a</note>\n<note>b</note>\n<date>May</date>\n<topic>Hi</topic>\n<body/>\n</memo>"));
        // the first fault when oneOrMore to is absent, the optional date repeats, the choice takes both
        assertEquals("line 2: element subject is not allowed here in the content of memo",
            validate("<memo id=\"m1\">\n<subject>Hi</subject>\n<body/>\n</memo>").get(0));
        assertEquals("line 4: element date is not allowed here in the content of memo",
            validate("<memo id=\"m1\">\n<to>Ann</to>\n<date>May</date>\n<date>May</date>\n<subject>Hi</subject>\n<body/>\n</memo>").get(0));
        assertEquals("line 4: element topic is not allowed here in the content of memo",
            validate("<memo id=\"m1\">\n<to>Ann</to>\n<subject>Hi</subject>\n<topic>Hi</topic>\n<body/>\n</memo>").get(0));
        // the attribute lang inside optional is left out above and given here
        assertEquals(List.of(),
            validate("<memo id=\"m1\" lang=\"en\">\n<to>Ann</to>\n<subject>Hi</subject>\n<body/>\n</memo>"));
        // A choice of values inside an attribute; the values are not checked
        String values = "<element name=\"r\"" + RNG + "><attribute name=\"a\"><choice><value>x</value><value>y</value></choice></attribute></element>";
        assertEquals(List.of(), validate(values, "<r a=\"x\"/>"));
        assertEquals(List.of("line 1: the required attribute a of element r is missing"), validate(values, "<r/>"));
        // a start that is a choice takes either element as the document element
        String either = "<grammar xmlns=\"http://relaxng.org/ns/structure/1.0\"><start><choice>"
            + "<element name=\"note\"><text/></element><element name=\"memo\"><empty/></element></choice></start></grammar>";
        assertEquals(List.of(), validate(either, "<note>Hi</note>"));
        assertEquals(List.of(), validate(either, "<memo/>"));
    }

    /** A reference to a define that does not exist is reported by compile, not thrown. */
    @Test
    void reportsAReferenceToNoDefineWhenCompiled() throws Exception {
        Context context = new Context();
        compile(context, GRAMMAR.replace("<ref name=\"to\"/>", "<ref name=\"from\"/>"));
        assertEquals(List.of("element or group from is referenced but not declared"), context.m_messages);
    }

    /** A schema that is one element pattern is its start; text only where a pattern allows it. */
    @Test
    void acceptsTextOnlyWhereAPatternAllowsIt() throws Exception {
        // to's text is inside a model group; the text of pages' attribute, named by nsName, is not pages' own
        String note = "<element name=\"note\"" + RNG + "><element name=\"to\"><optional><text/></optional></element>"
            + "<optional><element name=\"pages\"><attribute><nsName/><text/></attribute><empty/></element></optional></element>";
        assertEquals(List.of(), validate(note, "<note><to>x</to></note>"));
        assertEquals(List.of("line 1: the content of element note is incomplete: an element is missing at the end"), validate(note, "<note/>"));
        assertEquals(List.of("line 1: element note does not allow the text 'y'", "line 1: element pages does not allow the text 'x'"),
            validate(note, "<note>y<to>x</to> <pages>x</pages></note>"));
        // Text also matches no text, so a choice of text or an element may be left out
        String p = "<element name=\"p\"" + RNG + "><choice><text/><element name=\"e\"><empty/></element></choice></element>";
        assertEquals(List.of(), validate(p, "<p>hi</p>"));
        assertEquals(List.of(), validate(p, "<p/>"));
        assertEquals(List.of(), validate(p, "<p><e/></p>"));
        assertEquals(List.of("line 1: element x is not allowed here in the content of p", "line 1: element x is not declared"), validate(p, "<p><x/></p>"));
    }

    /** Mixed, data, list, value, anyName and nsName; interleave as an all group. */
    @Test
    void validatesMixedDataAndWildcardsAndInterleave() throws Exception {
        String r = "<element name=\"r\"" + RNG + "><element name=\"p\"><mixed><zeroOrMore><element name=\"b\"><text/></element></zeroOrMore></mixed></element>"
            + "<element name=\"i\"><data type=\"int\"/></element><element name=\"l\"><list><oneOrMore><data type=\"int\"/></oneOrMore></list></element>"
            + "<element name=\"v\"><value>x</value></element><element><anyName/><text/></element><element><nsName ns=\"urn:x\"/><empty/></element></element>";
        assertEquals(List.of(), validate(r, "<r><p>a<b>x</b>c</p><i>1</i><l>1 2</l><v>x</v><q>x</q><y xmlns=\"urn:x\"/></r>"));
        assertEquals(List.of(), validate(r, "<r><p/><i>1</i><l>1</l><v>x</v><q/><y xmlns=\"urn:x\"/></r>"));
        assertEquals(List.of("line 1: element i is not allowed here in the content of p", "line 1: element i is not declared",
            "line 1: element y is not allowed here in the content of r"), validate(r, "<r><p><i/></p><i>1</i><l>1</l><v>x</v><q/><y/></r>"));
        String all = "<element name=\"r\"" + RNG + "><interleave><element name=\"a\"><empty/></element>"
            + "<optional><element name=\"b\"><empty/></element></optional></interleave></element>";
        assertEquals(List.of(), validate(all, "<r><a/><b/></r>"));
        assertEquals(List.of(), validate(all, "<r><b/><a/></r>"));
        assertEquals(List.of(), validate(all, "<r><a/></r>"));
        assertEquals(List.of("line 1: the content of element r is incomplete: an element is missing at the end"), validate(all, "<r><b/></r>"));
        assertEquals("line 1: element a appears more than once in the all group of r", validate(all, "<r><a/><a/></r>").get(0));
    }

    /** An element's ns reaches its own patterns only; a ref may give an attribute's value. */
    @Test
    void nsAndRefKeepToTheirPatterns() throws Exception {
        String r = "<grammar" + RNG + "><start><element name=\"r\" ns=\"urn:a\"><element name=\"x\" ns=\"urn:b\"><empty/></element>"
            + "<element name=\"y\"><attribute name=\"n\"><ref name=\"v\"/></attribute></element></element></start>"
            + "<define name=\"v\"><text/></define></grammar>";
        assertEquals(List.of(), validate(r, "<r xmlns=\"urn:a\"><x xmlns=\"urn:b\"/><y n=\"1\"/></r>"));
        // so may an empty
        String e = "<element name=\"r\"" + RNG + "><attribute name=\"a\"><empty/></attribute></element>";
        assertEquals(List.of(), validate(e, "<r a=\"\"/>"));
    }
}
