/*
 * Feeds parser events to OutputSequencePrettyPrinter and compares the text with expectations built
 * on the platform line separator. The whitespace of the input between tags is dropped and replaced
 * by indentation, and no line break follows the root's end tag. Content such as CDATA stays on the
 * line of its element, a long comment is written as one, and a DOCTYPE is reproduced unchanged by
 * both XMLParser and RoundTrippingXMLParser.
 */
package com.drabenix.xml.io;

import com.drabenix.parser.RoundTrippingXMLParser;
import com.drabenix.xml.parser.XMLParser;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * OutputSequencePrettyPrinter writes a parsed document indented
 * one level (four spaces) per depth.
 */
public class PrettyPrinterTest {

    /**
     * The input is indented with two spaces and ends with a newline; the expected output shows
     * neither survives.
     */
    static final String DOCUMENT =
        "<doc xmlns=\"urn:d\" a=\"1\">\n"
        + "  <list>\n"
        + "    <!--note-->\n"
        + "    <item>one</item>\n"
        + "    <item>two &amp; three</item>\n"
        + "  </list>\n"
        + "  <empty/>\n"
        + "</doc>\n";

    @Test
    public void indentsOneLevelPerDepth() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputSequencePrettyPrinter printer = new OutputSequencePrettyPrinter(out, "UTF-8");
        new XMLParser(printer, new ByteArrayInputStream(DOCUMENT.getBytes(StandardCharsets.UTF_8))).parse();

        // The separator comes from the platform, so the expected text matches the printer's output
        // on any system.
        String nl = System.lineSeparator();
        // Four spaces per depth replace the input's two, the reference &amp; stays escaped, empty
        // stays self-closing, and nothing follows the final end tag.
        assertEquals("<doc xmlns=\"urn:d\" a=\"1\">" + nl
            + "    <list>" + nl
            + "        <!--note-->" + nl
            + "        <item>one</item>" + nl
            + "        <item>two &amp; three</item>" + nl
            + "    </list>" + nl
            + "    <empty/>" + nl
            + "</doc>", new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    /** A comment is written unchanged, and an end tag is indented only after a line break. */
    @Test
    public void keepsCommentsAndContentBeforeEndTags() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A "]]>" is legal inside a comment and must not be escaped there.
        String document = "<r><c><![CDATA[x<y]]></c><!-- a ]]> b --></r>";
        new XMLParser(new OutputSequencePrettyPrinter(out, "UTF-8"),
            new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8))).parse();

        String nl = System.lineSeparator();
        // The end tag of c follows its CDATA section on the same line, and the end tag of r
        // follows the comment with no break before it.
        assertEquals("<r>" + nl + "    <c><![CDATA[x<y]]></c>" + nl + "    <!-- a ]]> b --></r>",
            new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    /** A comment that the parser hands over in pieces is written as one comment, laid out as a short one. */
    @Test
    public void writesLongCommentAsOne() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each comment holds 1200 times eight characters, 9600 in all.
        String comment = "<!--" + "comment ".repeat(1200) + "-->";
        new XMLParser(new OutputSequencePrettyPrinter(out, "UTF-8"),
            new ByteArrayInputStream((comment + "<r>" + comment + "<e/></r>").getBytes(StandardCharsets.UTF_8))).parse();

        String nl = System.lineSeparator();
        // The comment before the root sits at depth zero, and the one inside r is indented four
        // spaces as at depth one.
        assertEquals(comment + nl + "<r>" + nl + "    " + comment + nl + "    <e/>" + nl + "</r>",
            new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    /** A DOCTYPE without an external id is written as the serializer writes it, with markup (round-tripped) or without. */
    @Test
    public void writesDocTypeWithoutExternalId() throws Exception {
        // One DOCTYPE has an internal subset, the other none; both lack an external id.
        for (String document : List.of("<!DOCTYPE r [<!ELEMENT r ANY>]><r/>", "<!DOCTYPE r><r/>")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new XMLParser(new OutputSequencePrettyPrinter(out, "UTF-8"), new StringReader(document)).parse();
            assertEquals(document, out.toString("UTF-8"));
            // Resetting empties the buffer, so the second parser's output is compared on its own.
            out.reset();
            new RoundTrippingXMLParser(new OutputSequencePrettyPrinter(out, "UTF-8"), new StringReader(document)).parse();
            assertEquals(document, out.toString("UTF-8"));
        }
    }
}
