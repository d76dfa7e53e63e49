package com.drabenix.validation.compiler.dtd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.DefaultParserContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.parser.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A DTD compiled by DTDCompiler, checked by a ValidatingOutputSequence that sits
 * between the XML parser and the serializer.
 */
class DTDValidationTest {

    /** The project's parser context, keeping each message with the line the parser is on. */
    static final class RecordingContext extends DefaultParserContext {
        final List<String> messages = new ArrayList<>();
        XMLParser parser;

        @Override
        public boolean addMessage(int priority, TLMessageEnabled message) {
            int line = parser != null ? parser.getStream().getLineNumber() : -1;
            messages.add("[" + priority + "] line " + line + ": " + message.getMessage());
            return priority != 1;
        }
    }

    /** Parses the document through the validator into the serializer; returns the text written. */
    private static String validate(String document, RecordingContext context) throws Exception {
        ValidationDocument dtd;
        try (Reader reader = new InputStreamReader(
                DTDValidationTest.class.getResourceAsStream("/dtd/items.dtd"), StandardCharsets.UTF_8)) {
            DTDCompiler compiler = new DTDCompiler(reader, context);
            compiler.parse();
            dtd = compiler.compileAll();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputSequenceSerializer serializer = new OutputSequenceSerializer(out, "UTF-8");
        ValidatingOutputSequence validator = new ValidatingOutputSequence(context, dtd, serializer, 0);
        XMLParser parser = new XMLParser(validator, new StringReader(document), context);
        context.parser = parser;
        parser.parse();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void validDocumentPassesWithDefaults() throws Exception {
        RecordingContext context = new RecordingContext();
        String out = validate(
            "<doc><seq><a>x</a><b/></seq><choice><b>y</b></choice><opt><b/></opt><star/>"
            + "<plus><a/><a/></plus><mixed>t<a/>u</mixed><empty/>"
            + "<item id=\"i1\" req=\"r\"/><item req=\"s\" ref=\"i1\" color=\"blue\" version=\"1.0\"/></doc>",
            context);
        assertEquals(List.of(), context.messages);
        assertEquals(
            "<doc><seq><a>x</a><b/></seq><choice><b>y</b></choice><opt><b/></opt><star/>"
            + "<plus><a/><a/></plus><mixed>t<a/>u</mixed><empty/>"
            + "<item id=\"i1\" req=\"r\" color=\"red\" version=\"1.0\"/>"
            + "<item req=\"s\" ref=\"i1\" color=\"blue\" version=\"1.0\"/></doc>",
            out);
    }

    /**
     * Asserts that validating the body inside doc reports an error that names what, while the
     * parser is on the given line. The comment after the body is the next event, which makes the
     * validator check the pending element and close the finished ones on the body's last line.
     */
    private static void assertReported(String body, String what, int line) throws Exception {
        RecordingContext context = new RecordingContext();
        validate("<doc>\n" + body + "<!---->\n</doc>\n", context);
        boolean found = false;
        for (String message : context.messages) {
            found |= message.startsWith("[2] line " + line + ":") && message.contains(what);
        }
        assertTrue(found, body + " -> " + context.messages);
    }

    @Test
    void reportsEachViolationWithElementAndLine() throws Exception {
        assertReported("<undeclared/>", "element undeclared is not declared", 2);
        assertReported("<seq><b/><a/></seq>", "element b is not allowed here in the content of seq", 2);
        assertReported("<choice><a/><b/></choice>", "element b is not allowed here in the content of choice", 2);
        assertReported("<opt><a/><a/><b/></opt>", "element a is not allowed here in the content of opt", 2);
        assertReported("<star><b/></star>", "element b is not allowed here in the content of star", 2);
        assertReported("<star><a>x</a><c/><a>y</a></star>", "element c is not declared", 2);
        assertReported("<plus></plus>", "content of element plus is incomplete", 2);
        assertReported("<mixed>text<b/></mixed>", "element b is not allowed here in the content of mixed", 2);
        assertReported("<empty><a/></empty>", "element a is not allowed here in the content of empty", 2);
        assertReported("<item/>", "required attribute req of element item is missing", 2);
        assertReported("<item req=\"r\" color=\"pink\"/>", "value pink in element item is not one of the enumerated values", 2);
        assertReported("<item req=\"r\" version=\"2.0\"/>", "value 2.0 of attribute version in element item differs from its fixed value", 2);
        assertReported("<item id=\"d\" req=\"r\"/>\n<item id=\"d\" req=\"r\"/>", "ID d in element item appears more than once", 3);
        // IDREFs are checked when the document is complete, on its last line.
        assertReported("<item req=\"r\" ref=\"nowhere\"/>", "IDREF nowhere in element item names no ID", 4);
        // Each missing item of an IDREFS is reported once, by itself.
        RecordingContext context = new RecordingContext();
        validate("<doc><item id=\"b1\" req=\"r\" cites=\"b1 b9\"/></doc>", context);
        assertEquals(List.of("[2] line 1: the IDREF b9 in element item names no ID in the document"), context.messages);
    }
}
