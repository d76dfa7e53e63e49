/*
 * Checks that XMLParser events fed into OutputSequenceSerializer come back as the same XML text,
 * and that direct calls to the serializer's store methods give the expected markup. roundTrip puts
 * one encoding name into the declaration. It uses that name to encode the input, to set the
 * serializer's output and to decode the result, so comparisons are made on strings. The last two
 * tests call the store methods themselves and finish with setComplete. In the retarget test, the
 * still-open element's end tag appears only after that call.
 */
package com.drabenix.xml.io;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.XMLParser;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A document parsed by XMLParser is written back as XML text by
 * OutputSequenceSerializer, in UTF-8 and in UTF-16.
 */
public class SerializerTest {

    /**
     * The expected output is this same text, so the serializer must keep these exact forms: &amp;,
     * &lt; and &gt; in text, &amp; with a bare > in attribute a, both namespace declarations in
     * order, é and € unescaped, CDATA, comments, PIs and the empty-element tag. No white space
     * separates the constructs, so none can appear in the output either.
     */
    static final String DOCUMENT =
        "<?xml version=\"1.0\" encoding=\"ENC\"?>"
        + "<!--head--><?app go?>"
        + "<p:root xmlns:p=\"urn:p\" xmlns=\"urn:d\" a=\"x &amp; y>\" p:b=\"&lt;q \u00e9\">"
        + "<item>a &lt; b &amp; c &gt; d \u20ac</item>"
        + "<![CDATA[<raw> & ]]>"
        + "<?pi some data?>"
        + "<!--inner-->"
        + "<empty/>"
        + "</p:root>";

    /**
     * The encoding name must match in all three places: declaration, input charset and serializer
     * output. If any differs, the decoded output no longer equals the expected string.
     */
    static String roundTrip(String encoding) throws Exception {
        Charset charset = Charset.forName(encoding);
        String source = DOCUMENT.replace("ENC", encoding);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputSequenceSerializer serializer = new OutputSequenceSerializer(out, encoding);
        // parse() drives the serializer to completion, and nothing else writes to out.
        new XMLParser(serializer, new ByteArrayInputStream(source.getBytes(charset))).parse();
        return new String(out.toByteArray(), charset);
    }

    @Test
    public void serializesInUtf8() throws Exception {
        assertEquals(DOCUMENT.replace("ENC", "UTF-8"), roundTrip("UTF-8"));
    }

    @Test
    public void serializesInUtf16() throws Exception {
        // Java's UTF-16 charset writes a byte order mark when encoding and consumes it when
        // decoding. The parser therefore reads a marked stream, while both compared strings
        // contain none.
        assertEquals(DOCUMENT.replace("ENC", "UTF-16"), roundTrip("UTF-16"));
    }

    /** Tab, line feed and carriage return in attribute values and a carriage return in text read back unchanged. */
    @Test
    public void keepsWhiteSpaceCharacters() throws Exception {
        // The references must come back as references. By the XML standard, a literal tab or line
        // feed in an attribute is normalized to a space when read again, and a literal carriage
        // return becomes a line feed.
        String document = "<a x=\"x&#10;y&#9;z&#13;\">p&#13;q</a>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLParser(new OutputSequenceSerializer(out, "UTF-8"),
            new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8))).parse();
        assertEquals(document, new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    /** An internal subset stored in parts is written as one declaration. */
    @Test
    public void writesASubsetStoredInPartsAsOneDeclaration() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputSequenceSerializer serializer = new OutputSequenceSerializer(out, "UTF-8");
        // Both calls carry the same id and name. Only the second passes isComplete true, and the
        // output joins "<!ELEMENT r " and "ANY>" inside one pair of brackets. With a null
        // externalId, no SYSTEM or PUBLIC part is written.
        serializer.storeDocTypeDeclaration(0, new CharString("r"), null, new CharString("<!ELEMENT r "), null, false);
        serializer.storeDocTypeDeclaration(0, new CharString("r"), null, new CharString("ANY>"), null, true);
        serializer.setComplete();
        assertEquals("<!DOCTYPE r [<!ELEMENT r ANY>]>", new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    /** White space after a start tag closes the tag first; retarget hands on what was written before it. */
    @Test
    public void writesWhiteSpaceAfterTagsAndKeepsOutputOnRetarget() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputSequenceSerializer serializer = new OutputSequenceSerializer(out, "UTF-8");
        serializer.storeElement(1, null, new QName("", "a"), 0, null, false);
        serializer.storeWhiteSpace(2, new CharString(" "), 1, true);
        // The white space at level 1 after b's start closes b first, so "</b>" comes before the
        // newline. Element a stays open.
        serializer.storeElement(3, null, new QName("", "b"), 1, null, false);
        serializer.storeWhiteSpace(4, new CharString("\n"), 1, true);
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // Text already written stays in out. Only a's end tag, produced later by setComplete, goes
        // to rest.
        serializer.retarget(rest, "UTF-8");
        serializer.setComplete();
        assertEquals("<a> <b></b>\n", out.toString("UTF-8"));
        assertEquals("</a>", rest.toString("UTF-8"));
    }
}
