package com.drabenix.validation.implicit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.parser.DefaultParserContext;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.parser.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An ImplicitValidationSequence as the parser's sink validates a document against
 * the DTD its DOCTYPE names: the internal subset, an external DTD relative to the document's base
 * URI, or both.
 */
class ImplicitDTDValidationTest {

    /** The project's parser context, keeping the messages of errors. */
    static final class Context extends DefaultParserContext {
        final List<String> messages = new ArrayList<>();

        @Override
        public boolean addMessage(int priority, TLMessageEnabled message) {
            if (priority <= 2) {
                messages.add(message.getMessage());
            }
            return priority != 1;
        }
    }

    /**
     * Parses the document, as if it were the file doc.xml next to items.dtd, through an
     * ImplicitValidationSequence into a serializer; returns the text written.
     */
    private static String parse(String document, Context context) throws Exception {
        Path dtd = Path.of(ImplicitDTDValidationTest.class.getResource("/dtd/items.dtd").toURI());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImplicitValidationSequence sequence =
            new ImplicitValidationSequence(context, new OutputSequenceSerializer(out, "UTF-8"), 0);
        XMLParser parser = new XMLParser(sequence, new StringReader(document), context);
        parser.setDocumentURI(new CharString(dtd.resolveSibling("doc.xml").toUri().toString()));
        parser.parse();
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Asserts what the document turns into and which errors it brings. */
    private static void assertParsed(String document, String expected, String... messages) throws Exception {
        Context context = new Context();
        assertEquals(expected, parse(document, context));
        assertEquals(List.of(messages), context.messages);
    }

    @Test
    void internalSubset() throws Exception {
        String doctype = "<!DOCTYPE doc [<!ELEMENT doc (a)*><!ELEMENT a (#PCDATA)><!ATTLIST a n CDATA \"1\">]>";
        assertParsed(doctype + "<doc><a>x</a></doc>", doctype + "<doc><a n=\"1\">x</a></doc>");
        assertParsed(doctype + "<doc><b/></doc>", doctype + "<doc><b/></doc>",
            "element b is not allowed here in the content of doc", "element b is not declared");
        // ANY allows text as well as any declared element.
        String any = "<!DOCTYPE r [<!ELEMENT r ANY><!ELEMENT b ANY>]>";
        assertParsed(any + "<r><b>x<b>y</b></b>z</r>", any + "<r><b>x<b>y</b></b>z</r>");
        // The first declaration of an entity is binding, in a default value and for an ENTITY value.
        String twice = "<!DOCTYPE d [<!ELEMENT d EMPTY><!NOTATION gif SYSTEM \"g\"><!ENTITY p SYSTEM \"p.gif\" NDATA gif>"
            + "<!ENTITY p \"text\"><!ENTITY e \"first\"><!ENTITY e \"second\"><!ATTLIST d a CDATA \"&e;\" s ENTITY #REQUIRED>]>";
        assertParsed(twice + "<d s=\"p\"/>", twice + "<d s=\"p\" a=\"first\"/>");
    }

    @Test
    void attributeValuesLoseTheirSpacesUnlessCDATA() throws Exception {
        // Enumerated and NOTATION values are checked without their leading and trailing spaces.
        String doctype = "<!DOCTYPE d [<!ELEMENT d EMPTY><!NOTATION gif SYSTEM \"g\">"
            + "<!ATTLIST d s (on|off) #IMPLIED k NOTATION (gif) #IMPLIED>]>";
        assertParsed(doctype + "<d s=\" on \" k=\" gif\"/>", doctype + "<d s=\" on \" k=\" gif\"/>");
        assertParsed(doctype + "<d s=\" pink \"/>", doctype + "<d s=\" pink \"/>",
            "the value pink in element d is not one of the enumerated values on|off");
        // A standalone document may hold such values when the internal subset declares them, and
        // values that normalization leaves as they are when the external subset does.
        String standalone = "<?xml version=\"1.0\" standalone=\"yes\"?><!DOCTYPE d [<!ELEMENT d EMPTY>"
            + "<!ATTLIST d i ID #IMPLIED lang NMTOKEN #IMPLIED>]>";
        assertParsed(standalone + "<d i=\" x1\" lang=\"en\"/>", standalone + "<d i=\" x1\" lang=\"en\"/>");
        String external = "<?xml version=\"1.0\" standalone=\"yes\"?><!DOCTYPE doc SYSTEM \"items.dtd\">";
        assertParsed(external + "<doc><item id=\"i1\" ref=\" i1\" req=\"r\" color=\"red\" version=\"1.0\"/></doc>",
            external + "<doc><item id=\"i1\" ref=\" i1\" req=\"r\" color=\"red\" version=\"1.0\"/></doc>",
            "attribute ref of type simpleType [ref/anonymous] is declared in the external subset, and normalization"
            + " changes its value 'i1' in a standalone document");
    }

    @Test
    void externalDTDRelativeToBaseURI() throws Exception {
        String doctype = "<!DOCTYPE doc SYSTEM \"items.dtd\">";
        assertParsed(doctype + "<doc><item req=\"r\"/></doc>",
            doctype + "<doc><item req=\"r\" color=\"red\" version=\"1.0\"/></doc>");
        assertParsed(doctype + "<doc><item/></doc>",
            doctype + "<doc><item color=\"red\" version=\"1.0\"/></doc>",
            "the required attribute req of element item is missing");
    }

    @Test
    void internalSubsetAndExternalDTD() throws Exception {
        // The internal subset adds an attribute to an element of the external DTD.
        String doctype = "<!DOCTYPE doc SYSTEM \"items.dtd\" [<!ATTLIST item extra CDATA \"e\">]>";
        assertParsed(doctype + "<doc><item req=\"r\"/></doc>",
            doctype + "<doc><item req=\"r\" extra=\"e\" color=\"red\" version=\"1.0\"/></doc>");
        assertParsed(doctype + "<doc><item color=\"pink\"/></doc>",
            doctype + "<doc><item color=\"pink\" extra=\"e\" version=\"1.0\"/></doc>",
            "the value pink in element item is not one of the enumerated values red|green|blue",
            "the required attribute req of element item is missing");
    }

    @Test
    void fixedXmlnsPutsElementsInItsNamespace() throws Exception {
        String doctype = "<!DOCTYPE html [<!ELEMENT html (head)><!ATTLIST html xmlns CDATA #FIXED \"urn:x\">"
            + "<!ELEMENT head (title)><!ELEMENT title (#PCDATA)>]>";
        assertParsed(doctype + "<html><head><title>T</title></head></html>",
            doctype + "<html><head><title>T</title></head></html>");
        assertParsed(doctype + "<html><head/></html>", doctype + "<html><head/></html>",
            "the content of element {urn:x}head is incomplete: an element is missing at the end");
        // The same for a prefix, bound by a plain default.
        String prefixed = "<!DOCTYPE p:a [<!ELEMENT p:a EMPTY><!ATTLIST p:a xmlns:p CDATA \"urn:p\" n CDATA \"1\">]>";
        assertParsed(prefixed + "<p:a/>", prefixed + "<p:a n=\"1\"/>");
    }

    @Test
    void noDocTypePassesUnvalidated() throws Exception {
        assertParsed("<doc><anything at=\"all\"/></doc>", "<doc><anything at=\"all\"/></doc>");
    }
}
