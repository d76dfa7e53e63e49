package com.drabenix.validation.compiler.schema;

import com.drabenix.util.CharString;
import com.drabenix.validation.implicit.ImplicitValidationSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.parser.XMLParser;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ImplicitValidationSequence compiles the schema a document names by
 * xsi:schemaLocation or xsi:noNamespaceSchemaLocation, relative to the document's base URI, and
 * validates the document with it.
 */
public class ImplicitSchemaValidationTest {

    /** Parses a document of the schema folder, with one piece replaced, through an ImplicitValidationSequence. */
    static List<String> parse(String name, String from, String to) throws Exception {
        Path path = SchemaValidationTest.resource(name);
        String text = Files.readString(path);
        assertTrue(text.contains(from), from);
        SchemaValidationTest.Context context = new SchemaValidationTest.Context();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImplicitValidationSequence sequence = new ImplicitValidationSequence(context, new OutputSequenceSerializer(out, "UTF-8"), 0);
        XMLParser parser = new XMLParser(sequence, new StringReader(text.replace(from, to)), context);
        parser.setDocumentURI(new CharString(path.toUri().toString()));
        parser.parse();
        // The document goes on to the serializer whatever the validation finds.
        String root = name.substring(0, name.indexOf(name.contains("-") ? '-' : '.'));
        assertTrue(out.toString(StandardCharsets.UTF_8).endsWith("</" + root + ">"));
        return context.messages;
    }

    @Test
    void schemaLocationIsFollowed() throws Exception {
        assertEquals(List.of(), parse("order-located.xml", "", ""));
        List<String> messages = parse("order-located.xml", "<size>S</size>", "<size>XS</size>");
        assertEquals(List.of("the value XS in element {urn:order}size is not one of the enumerated values S|M|L"), messages);
    }

    @Test
    void noNamespaceSchemaLocationIsFollowed() throws Exception {
        assertEquals(List.of(), parse("note.xml", "", ""));
        List<String> messages = parse("note.xml", "<priority>2</priority>", "<priority>0</priority>");
        assertEquals(List.of("the value 0 of simpleType {http://www.w3.org/2001/XMLSchema}positiveInteger in element priority is not greater than the minimum 0"), messages);
    }

    @Test
    void restrictionOfAnExtensionIsAccepted() throws Exception {
        // restr-ext.xsd: Restr's (a,b,c) restricts Ext, Base's (a) extended by (b,c), once the
        // extension's inner 1..1 sequences drop out.
        assertEquals(List.of(), parse("r-restr-ext.xml", "", ""));
        assertEquals(List.of("the content of element r is incomplete: an element is missing at the end"), parse("r-restr-ext.xml", "<c>2</c>", ""));
    }
}
