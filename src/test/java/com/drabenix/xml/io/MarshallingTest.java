package com.drabenix.xml.io;

import com.drabenix.util.CharString;
import com.drabenix.xml.parser.XMLParser;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * OutputSequenceMarshaller writes the binary event stream,
 * OutputSequenceUnmarshaller replays it and UnmarshallingSerializer reads it as XML text.
 */
public class MarshallingTest {

    static final String DOCUMENT =
        "<?xml version=\"1.0\" encoding=\"ENC\"?>"
        + "<!--head--><?app go?>"
        + "<p:root xmlns:p=\"urn:p\" xmlns=\"urn:d\" a=\"1\" p:b=\"caf\u00e9 &amp; &lt;\">"
        + "<item>a &lt; b &amp; c \u00e9</item>"
        + "<![CDATA[<raw>]]><?pi some data?><!--inner--><empty/>"
        + "</p:root>";

    /** Parses the document, declared and encoded in the given encoding, into a sink. */
    static void parse(String encoding, OutputSequence sink) throws Exception {
        String source = DOCUMENT.replace("ENC", encoding);
        new XMLParser(sink, new ByteArrayInputStream(source.getBytes(Charset.forName(encoding)))).parse();
    }

    /** Marshals the parsed document. */
    static byte[] marshal(String encoding) throws Exception {
        return marshal(DOCUMENT.replace("ENC", encoding), encoding);
    }

    /** Marshals a document, encoded in the given encoding. */
    static byte[] marshal(String source, String encoding) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLParser(new OutputSequenceMarshaller(out, false), new ByteArrayInputStream(source.getBytes(encoding))).parse();
        return out.toByteArray();
    }

    @Test
    public void unmarshallerReplaysIntoSerializer() throws Exception {
        ByteArrayOutputStream direct = new ByteArrayOutputStream();
        parse("UTF-8", new OutputSequenceSerializer(direct, "UTF-8"));

        ByteArrayOutputStream replayed = new ByteArrayOutputStream();
        new OutputSequenceUnmarshaller(new OutputSequenceSerializer(replayed, "UTF-8"),
            new ByteArrayInputStream(marshal("UTF-8"))).process();

        assertEquals(direct.toString("UTF-8"), replayed.toString("UTF-8"));

        // a stream that hands over one byte a read, as a pipe may, replays the same
        ByteArrayOutputStream trickled = new ByteArrayOutputStream();
        new OutputSequenceUnmarshaller(new OutputSequenceSerializer(trickled, "UTF-8"), trickle(marshal("UTF-8"))).process();
        assertEquals(direct.toString("UTF-8"), trickled.toString("UTF-8"));
    }

    /** The bytes of a stream, handed over one a read. */
    static InputStream trickle(byte[] stream) {
        return new ByteArrayInputStream(stream) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    /** Long pieces, prefixes kept over many strings and a character beyond U+FFFF replay as they serialize. */
    @Test
    public void unmarshallerReplaysLongContentPrefixesAndSupplementaryCharacters() throws Exception {
        String x = "1234567890".repeat(500);
        String items = ("<p:item>" + x.substring(0, 100) + "</p:item>").repeat(60);
        for (String source : new String[] {"<r>" + x + "</r>", "<r><!--" + x + "--></r>", "<r><![CDATA[" + x + "]]></r>",
                "<r><?pi " + x + "?></r>", "<p:root xmlns:p=\"urn:p\">" + items + "</p:root>", "<r>\uD83D\uDE00</r>"}) {
            ByteArrayOutputStream direct = new ByteArrayOutputStream();
            new XMLParser(new OutputSequenceSerializer(direct, "UTF-8"), new ByteArrayInputStream(source.getBytes("UTF-8"))).parse();
            ByteArrayOutputStream replayed = new ByteArrayOutputStream();
            new OutputSequenceUnmarshaller(new OutputSequenceSerializer(replayed, "UTF-8"),
                new ByteArrayInputStream(marshal(source, "UTF-8"))).process();
            assertEquals(direct.toString("UTF-8"), replayed.toString("UTF-8"));
        }
    }

    /** Reads all the text of an UnmarshallingSerializer. */
    static String read(InputStream in, String encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[7];
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), encoding);
    }

    @Test
    public void unmarshallingSerializerWritesUtf8() throws Exception {
        String text = read(new UnmarshallingSerializer(new ByteArrayInputStream(marshal("UTF-8"))), "UTF-8");
        assertEquals(DOCUMENT.replace("ENC", "UTF-8"), text);
        assertEquals(text, read(new UnmarshallingSerializer(trickle(marshal("UTF-8"))), "UTF-8"));
    }

    /** Tab, line feed and carriage return in an attribute value, and a carriage return in text, are written as references. */
    @Test
    public void unmarshallingSerializerWritesWhiteSpaceReferences() throws Exception {
        byte[] stream = marshal("<r a='x&#9;y&#10;z&#13;'>p&#13;q</r>", "UTF-8");
        assertEquals("<r a=\"x&#9;y&#10;z&#13;\">p&#13;q</r>", read(new UnmarshallingSerializer(new ByteArrayInputStream(stream), "UTF-8"), "UTF-8"));
    }

    @Test
    public void unmarshallingSerializerWritesUtf16() throws Exception {
        String text = read(new UnmarshallingSerializer(new ByteArrayInputStream(marshal("UTF-16")), "UTF-16"), "UTF-16");
        assertEquals(DOCUMENT.replace("ENC", "UTF-16"), text);
    }

    @Test
    public void unmarshallingSerializerWritesIso88591() throws Exception {
        String text = read(new UnmarshallingSerializer(new ByteArrayInputStream(marshal("ISO-8859-1")), "ISO-8859-1"), "ISO-8859-1");
        assertEquals(DOCUMENT.replace("ENC", "ISO-8859-1"), text);
    }

    /**
     * Characters split across a refill of the stream buffer, a character beyond U+FFFF, and the
     * declaration of a document read without an encoding of its own.
     */
    @Test
    public void unmarshallingSerializerWritesWholeCharactersUnderItsOwnEncoding() throws Exception {
        String source = "<r>" + "\u00e9".repeat(2040) + "</r>";
        // UTF-32 goes through the general encoder, whose bytes outgrow its characters
        for (String encoding : new String[] {"UTF-8", "UTF-16", "UTF-32"}) {
            assertEquals(source, read(new UnmarshallingSerializer(new ByteArrayInputStream(marshal(source, "UTF-8")), encoding), encoding));
        }
        assertEquals("<r>\uD83D\uDE00</r>",
            read(new UnmarshallingSerializer(new ByteArrayInputStream(marshal("<r>\uD83D\uDE00</r>", "UTF-8"))), "UTF-8"));
        String latin = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>Stra\u00dfe</r>";
        assertEquals(latin.replace("ISO-8859-1", "UTF-8"),
            read(new UnmarshallingSerializer(new ByteArrayInputStream(marshal(latin, "ISO-8859-1"))), "UTF-8"));
    }

    /** A byte read alone is never negative, so 0xFF does not end the stream. */
    @Test
    public void unmarshallingSerializerReadsHighBytesOneByOne() throws Exception {
        String source = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>\u00ff!</r>";
        InputStream in = new UnmarshallingSerializer(new ByteArrayInputStream(marshal(source, "ISO-8859-1")), "ISO-8859-1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        assertEquals(source, out.toString("ISO-8859-1"));
    }

    /** Each "]]>" in CDATA data is escaped, after a third bracket and twice in a row. */
    @Test
    public void unmarshallingSerializerEscapesEachCDataTerminator() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        OutputSequenceMarshaller marshaller = new OutputSequenceMarshaller(stream, false);
        marshaller.storeCData(0, new CharString("a]]]>b]]>]]>c"), 0, true);
        marshaller.setComplete();
        assertEquals("<![CDATA[a]]]&gt;b]]&gt;]]&gt;c]]>",
            read(new UnmarshallingSerializer(new ByteArrayInputStream(stream.toByteArray()), "UTF-8"), "UTF-8"));
    }

    @Test
    public void wrongProtocolHeaderIsRefused() throws Exception {
        byte[] stream = marshal("UTF-8");
        stream[1] ^= 0x20;
        assertThrows(IOException.class, () -> new UnmarshallingSerializer(new ByteArrayInputStream(stream)));
        assertThrows(IOException.class, () -> new OutputSequenceUnmarshaller(new OutputSequenceSerializer(
            new ByteArrayOutputStream(), "UTF-8"), new ByteArrayInputStream(stream)).process());
    }
}
