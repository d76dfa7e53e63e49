package com.drabenix.validation.compiler.schema;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharString;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.parser.DefaultParserContext;
import com.drabenix.xml.parser.XMLParser;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A schema given by the caller (order.xsd, which includes order-types.xsd and
 * imports address.xsd) is compiled by SchemaCompiler, and the ValidationDocument drives a
 * ValidatingOutputSequence between the parser and the serializer.
 */
public class SchemaValidationTest {

    /**
     * A parser context that keeps the messages, each with the line the document's parser is on
     * (-1 before a document is parsed), and lets the parse go on.
     */
    static final class Context extends DefaultParserContext {
        final List<String> messages = new ArrayList<>();
        final List<Integer> lines = new ArrayList<>();
        XMLParser parser;

        public boolean addMessage(int priority, TLMessageEnabled message) {
            lines.add(parser != null ? parser.getStream().getLineNumber() : -1);
            messages.add(((Exception) message).getMessage());
            return true;
        }
    }

    static Path resource(String name) throws Exception {
        return Path.of(SchemaValidationTest.class.getResource("/schema/" + name).toURI());
    }

    /** Compiles a schema through SchemaCompiler, as a caller does. */
    static ValidationDocument compile(Context context, String schema) throws Exception {
        SchemaCompiler compiler = new SchemaCompiler();
        compiler.initialize(context);
        compiler.include(context, new CharString(resource(schema).toUri().toString()));
        return compiler.compileAll();
    }

    /** Validates a document against a compiled schema and returns what was serialized. */
    static String validate(Context context, ValidationDocument document, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputSequenceSerializer serializer = new OutputSequenceSerializer(out, "UTF-8");
        context.parser = new XMLParser(new ValidatingOutputSequence(context, document, serializer, 0), new StringReader(text), context);
        context.parser.parse();
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Validates order.xml, with one piece replaced, and returns the context with the messages. */
    static Context order(String from, String to) throws Exception {
        Context context = new Context();
        ValidationDocument document = compile(context, "order.xsd");
        assertEquals(List.of(), context.messages);
        String text = Files.readString(resource("order.xml"));
        assertTrue(text.contains(from), from);
        validate(context, document, text.replace(from, to));
        return context;
    }

    static void assertReported(Context context, String expected, int line) {
        boolean found = false;
        for (int i = 0; i < context.messages.size(); i++) {
            found |= context.messages.get(i).contains(expected) && context.lines.get(i) == line;
        }
        assertTrue(found, context.messages + " on lines " + context.lines + " lacks " + expected + " on line " + line);
    }

    @Test
    void validDocumentPassesAndGetsDefaults() throws Exception {
        Context context = new Context();
        SchemaCompiler compiler = new SchemaCompiler();
        compiler.initialize(context);
        assertEquals("urn:order", String.valueOf(compiler.include(context, new CharString(resource("order.xsd").toUri().toString()))));
        ValidationDocument document = compiler.compileAll();
        String output = validate(context, document, Files.readString(resource("order.xml")));
        assertEquals(List.of(), context.messages);
        assertTrue(output.contains("date=\"2024-05-01\" status=\"open\""), output);
        // The empty note gets its default, which only the union's second member accepts; that
        // leaves no fatal error behind, so the pending last element is still written at the end.
        assertTrue(output.contains("<note>none</note>"), output);
        assertTrue(output.contains("<comment xsi:nil=\"true\"/>"), output);
        // A start and an end tag with nothing between are no content either.
        output = validate(context, document, Files.readString(resource("order.xml")).replace("<note/>", "<note></note>"));
        assertEquals(List.of(), context.messages);
        assertTrue(output.contains("<note>none</note>"), output);
    }

    @Test
    void faultsAreReportedWithTheElement() throws Exception {
        String last = "<comment xsi:nil=\"true\"/>";
        // Faults found at the end of the document are reported there, after the last line break of
        // order.xml; a start tag is checked at the next event, the text before the next line's tag.
        assertReported(order(last, last + "<note/>"), "element {urn:order}note is not allowed here in the content of {urn:order}order", 16);
        assertReported(order(last, ""), "the content of element {urn:order}order is incomplete", 16);
        assertReported(order("<id>AB123</id>", "<id>ab123</id>"), "the value ab123 in element {urn:order}id does not match the pattern [A-Z]{2}[0-9]{3}", 4);
        assertEquals(List.of(), order("<id>AB123</id>", "<id> AB123\n</id>").messages);
        assertReported(order("<size>M</size>", "<size>XL</size>"), "the value XL in element {urn:order}size is not one of the enumerated values S|M|L", 6);
        assertReported(order("<quantity>5</quantity>", "<quantity>100</quantity>"), "the value 100 of simpleType {urn:order}quantity in element {urn:order}quantity is greater than the maximum 99", 5);
        assertReported(order(">ABCD<", ">ABC<"), "the value ABC of complexType {urn:order}item in element {urn:order}item has length 3", 12);
        assertReported(order(" date=\"2024-05-01\"", ""), "the required attribute date of element [{urn:order}order/anonymous] is missing", 4);
        assertReported(order("xsi:type=\"special\"", "xsi:type=\"code\""), "simpleType {urn:order}code is not validly derived from the type of element {urn:order}item", 13);
        assertReported(order(last, "<comment xsi:nil=\"true\">text</comment>"), "element {urn:order}comment is nil but has content", 14);
        // After a nilled child, the parent's own text is checked as the parent's.
        assertEquals(List.of("element {urn:order}order does not allow the text 'x\n'"), order(last, last + "x").messages);

        Context context = new Context();
        validate(context, compile(context, "order.xsd"), "<colour xmlns=\"urn:order\"/>");
        assertEquals(List.of("element {urn:order}colour is not declared"), context.messages);
        assertEquals(List.of(1), context.lines);

        // An element the content model rejects and nothing declares is reported; its text is then
        // taken laxly.
        context = new Context();
        String output = validate(context, compile(context, "order.xsd"), "<order xmlns=\"urn:order\" date=\"2024-05-01\"><bogus>x</bogus></order>");
        assertReported(context, "element {urn:order}bogus is not declared", 1);
        assertTrue(output.contains("<bogus>x</bogus>"), output);
        // After an accepted sibling too: the rejected element is not checked as that sibling.
        assertReported(order("<size>M</size>", "<size>M</size><bogus>zz</bogus>"), "element {urn:order}bogus is not declared", 6);
        // So too in a model with too many states for an automaton, matched on its particles.
        context = new Context();
        validate(context, compile(context, "large-model.xsd"), "<big><n>1</n><bogus>x</bogus><n>2</n></big>");
        assertEquals(List.of("element bogus is not allowed here in the content of big", "element bogus is not declared"), context.messages);
        // and content that stops before a required particle is incomplete there too
        context = new Context();
        validate(context, compile(context, "large-model.xsd"), "<big/>");
        assertEquals(List.of("the content of element big is incomplete: an element is missing at the end"), context.messages);
        // An empty element of a simple type with no default is checked as the empty value, and text
        // in a nilled element that nothing declares is reported too.
        context = order("<quantity>5</quantity>", "<quantity></quantity><bogus xsi:nil=\"true\">x</bogus>");
        assertReported(context, "the value '' of simpleType {urn:order}quantity is not a valid integer", 5);
        assertReported(context, "element {urn:order}bogus is nil but has content", 5);
    }

    @Test
    void derivedAndAnyTypesTakeTheirContent() throws Exception {
        // A simpleContent restriction checks its text with the base's simple type and its own
        // facets, and keeps the base's attributes.
        Context context = new Context();
        ValidationDocument document = compile(context, "content.xsd");
        validate(context, document, "<small cur=\"EUR\">5</small>");
        validate(context, document, "<small cur=\"EUR\">1000.01</small>");
        assertEquals(List.of("the value 1000.01 of complexType small in element small is greater than the maximum 1000"), context.messages);
        // xs:anyType, also the type of a declaration with none, takes any attribute laxly: a global
        // declaration still checks its value.
        context = new Context();
        validate(context, document, "<any><any1 a=\"1\">t<x b=\"2\"/></any1><any2 c=\"3\" n=\"x\">u<y d=\"4\">v</y></any2></any>");
        assertEquals(List.of("the value 'x' of simpleType {http://www.w3.org/2001/XMLSchema}int is not a valid int"), context.messages);
        // An undeclared element there may name an unknown xsi:type: that is reported, and the rest goes on.
        context = new Context();
        validate(context, document, "<any xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><any1><u xsi:type=\"nope\"/></any1><any2/></any>");
        assertEquals(List.of("the type nope named by xsi:type of element u is not defined"), context.messages);
    }
}
