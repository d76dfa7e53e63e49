/*
 * Tests the round-tripping parser against a recording sink and a serializer. A document with odd
 * spacing and mixed quotes must give the same logical events as the plain parser, while the sink
 * also receives the white space and quote character as written for the DOCTYPE and for each
 * attribute. Serializing must reproduce a DOCTYPE without internal subset exactly. One case checks
 * that both parsers report the same error, and two more rerun the buffer-edge helpers from
 * XMLParserTest with round-tripping on.
 */
package com.drabenix.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabenix.RecordingSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.List;

/**
 * The round-tripping parser hands on attribute and DOCTYPE markup that
 * keeps the source's quotes and white space.
 */
public class RoundTrippingXMLParserTest {

    @Test
    void keepsQuotesAndWhiteSpace() throws Exception {
        // Spaces, tabs and newlines sit around each DOCTYPE part and around each '=', and both
        // quote kinds are used, so every kept markup differs from the canonical form.
        String doc = "<!DOCTYPE  doc \tSYSTEM  'd.dtd'\n[<!ENTITY e 'v'>] \n>\n"
            + "<doc  a = \"1\"\tb='2' xmlns:p =  'urn:p'><p:x\n c=\"&e;\"/></doc>";
        RecordingSequence sink = new RecordingSequence();
        // Each attribute's markup has four parts: white space before the name, before '=', after
        // '=', and the quote. For a = "1" that gives two spaces, one space, one space and a double
        // quote.
        new RoundTrippingXMLParser(sink, new StringReader(doc)).parse();
        // The events are the ordinary ones: &e; in c is already resolved to v, and p is bound for
        // the child. The doctype event still keeps the two spaces and single quotes of the
        // external id.
        assertEquals(List.of(
            "document",
            "doctype doc SYSTEM  'd.dtd'",
            "ws \\n @0",
            "element doc @0",
            "attribute a=1 @1",
            "attribute b=2 @1",
            "xmlns p=urn:p @1",
            "element p:{urn:p}x @1 empty",
            "attribute c=v @2",
            "complete"), sink.events);
        // white space before the name, the external id, the subset and the '>'
        assertEquals(List.of(
            "doctype [  | \t|\n| \n]",
            "a [  | | |\"]",
            "b [\t|||']",
            "xmlns:p [ | |  |']",
            "c [\n |||\"]"), sink.markups);
    }

    @Test
    void writesBackADocTypeWithoutInternalSubset() throws Exception {
        // The documents cover a bare name, a SYSTEM id with extra spaces before '>', and PUBLIC
        // ids in both quote styles with a newline before '>'. Every character must be written back
        // as read.
        for (String doc : List.of("<!DOCTYPE r><r/>", "<!DOCTYPE  r  SYSTEM \"r.dtd\" ><r/>",
                                  "<!DOCTYPE r PUBLIC \"-//X//Y\" 'r.dtd'\n><r/>", "<!DOCTYPE r PUBLIC '-//X//Y' 'r.dtd'><r/>")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new RoundTrippingXMLParser(new OutputSequenceSerializer(out, "UTF-8"), new StringReader(doc)).parse();
            assertEquals(doc, out.toString("UTF-8"));
        }
    }

    @Test
    void reportsLessThanInAttributeValueAsXMLParserDoes() throws Exception {
        // A fresh context and sink are used for each parser, so both must give the identical
        // message and position.
        for (boolean roundTripping : new boolean[] {false, true}) {
            XMLParserTest.RecordingContext context = new XMLParserTest.RecordingContext();
            OutputSequenceSerializer sink = new OutputSequenceSerializer(new ByteArrayOutputStream(), "UTF-8");
            assertThrows(WellFormedException.class, () -> XMLParserTest.parser(roundTripping, sink, "<r a='1<2'/>", context).parse());
            assertEquals(List.of("2 the value of attribute a may not hold '<' (line 1, column 7)"), context.messages);
        }
    }

    @Test
    void readsParameterEntitiesAtAndPastTheBuffer() throws Exception {
        // Runs the shared helper with round-tripping on, so both parsers face the same buffer-edge
        // documents.
        XMLParserTest.readsParameterEntitiesAtAndPastTheBuffer(true);
    }

    @Test
    void readsGeneralReferencesInEntityValuesAcrossTheBuffer() throws Exception {
        XMLParserTest.readsGeneralReferencesInEntityValuesAcrossTheBuffer(true);
    }
}
