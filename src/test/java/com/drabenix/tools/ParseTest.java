/*
 * Runs Parse.main on XML files written into a temporary folder, capturing what it writes by
 * swapping System.out and System.err for UTF-8 byte buffers. It checks the documents written to
 * the first stream and the priority-labelled messages written to the second. Every swap is undone
 * in a finally block before any assertion runs, so a failing main still leaves the real streams in
 * place. The run helper passes main paths relative to the working folder, which is not the files'
 * folder, so files a document names must be found beside the document.
 */
package com.drabenix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start: Parse.main writes each document named to System.out and each
 * message, labelled by its priority, to System.err.
 */
class ParseTest {

    @Test
    void parsesEachFileAndReportsItsMessages(@TempDir Path dir) throws Exception {
        // This file has no doctype and no schema, so it must produce no message, and its escaped
        // ampersand must be written back still escaped.
        write(dir, "plain.xml", "<a x=\"1\"><b>hi &amp; bye</b></a>");
        // The DTD allows only b inside a, but the document holds c, which gives a validation error
        // rather than a parse error.
        write(dir, "dtd.xml", "<!DOCTYPE a [<!ELEMENT a (b)><!ELEMENT b (#PCDATA)>]>\n<a><c/></a>");
        // The schema allows only a positive integer in n, so the 0 in schema.xml is reported;
        // n.xsd is found through noNamespaceSchemaLocation, relative to the document.
        write(dir, "n.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='n' type='xs:positiveInteger'/></xs:schema>");
        write(dir, "schema.xml", "<n xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='n.xsd'>0</n>");
        write(dir, "broken.xml", "<a>\n<b></a>");
        // The document stops inside an unclosed comment, so the parser reaches the end of the
        // file.
        write(dir, "cut.xml", "<r><!-- abc --");
        write(dir, "good.xml", "<r a=\"1\"/>");
        // The entity value holds a character reference to a lone high surrogate, and the reference
        // to g at the end of the document brings it into content.
        write(dir, "lone.xml", "<!DOCTYPE r [<!ELEMENT r ANY><!ENTITY g \"a&#xD83D;b\">]><r>&g;</r>");
        // The bytes are written in ISO-8859-1, so é is a single byte, and the output must use the
        // same encoding.
        Files.write(dir.resolve("latin1.xml"),
            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>caf\u00e9</r>".getBytes(StandardCharsets.ISO_8859_1));

        // The original streams are kept so the finally block can put them back.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is in the buffer before it is decoded.
        System.setOut(new PrintStream(outBytes, true, "UTF-8"));
        System.setErr(new PrintStream(errBytes, true, "UTF-8"));
        try {
            // This file runs alone, so the empty message check applies to plain.xml only.
            Parse.main(new String[] {dir.resolve("plain.xml").toString()});
            assertEquals("", errBytes.toString(StandardCharsets.UTF_8));
            // Several files go in one call; the output follows the order of the arguments, which
            // is checked later through the positions of the two documents.
            Parse.main(new String[] {dir.resolve("dtd.xml").toString(), dir.resolve("schema.xml").toString(),
                dir.resolve("broken.xml").toString()});
            // missing.xml is never written, so it gives a fatal message that carries its path, and
            // the other two files are still parsed.
            Parse.main(new String[] {dir.resolve("missing.xml").toString(), dir.resolve("lone.xml").toString(),
                dir.resolve("latin1.xml").toString()});
            // cut.xml comes first to show that a fatal end-of-file error does not stop good.xml,
            // whose output must then end the whole text.
            Parse.main(new String[] {dir.resolve("cut.xml").toString(), dir.resolve("good.xml").toString()});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Both buffers are decoded only after the streams are restored, so nothing more can be
        // added to them.
        String text = outBytes.toString(StandardCharsets.UTF_8);
        String messages = errBytes.toString(StandardCharsets.UTF_8);
        assertTrue(text.startsWith("<a x=\"1\"><b>hi &amp; bye</b></a>"), text);
        assertTrue(text.indexOf("<a><c/></a>") < text.indexOf("<n "), text);
        // Validation messages carry no line; the parser's own do.
        assertTrue(messages.contains("[error]: element c is not declared" + System.lineSeparator()), messages);
        assertTrue(messages.contains("[error]: the value 0 of simpleType"), messages);
        assertTrue(messages.contains("[fatal]: ") && messages.contains("line 2"), messages);
        assertTrue(messages.contains("[fatal]: " + dir.resolve("missing.xml")), messages);
        // a lone high surrogate in an entity value is reported, as in an attribute value
        assertTrue(messages.contains("[error]: illegal character '?' (#xd83d) (line 1, column 51)"), messages);
        // A file cut short ends with the end-of-file message, and the next file is parsed.
        assertTrue(messages.substring(messages.lastIndexOf("[")).startsWith("[fatal]: unexpected end of file (line "), messages);
        // good.xml ran last, so its document followed by one line break ends the captured output.
        assertTrue(text.endsWith("<r a=\"1\"/>" + System.lineSeparator()), text);
        // A file not read writes no empty line: each line break ends a document.
        assertFalse(text.contains(System.lineSeparator() + System.lineSeparator()), text);
        // No exception name appears, so failures such as the missing file are reported only as
        // messages.
        assertFalse(messages.contains("Exception"), messages);
        // The bytes are in the encoding that the written declaration names.
        assertTrue(outBytes.toString(StandardCharsets.ISO_8859_1).contains("encoding=\"ISO-8859-1\"?><r>caf\u00e9</r>"), text);
    }

    @Test
    void readsWhatADocTypeNamesFromBesideTheDocument(@TempDir Path dir) throws Exception {
        // The DTD declares a text-only n, an optional by attribute and an internal entity, so the
        // reference to plain can be expanded both in content and in an attribute value.
        write(dir, "ents.dtd", "<!ELEMENT n (#PCDATA)><!ATTLIST n by CDATA #IMPLIED><!ENTITY plain \"Corner Shop\">");
        write(dir, "ext.txt", "hello <b>there</b>");
        write(dir, "b.ent", "<!ELEMENT b (#PCDATA)>");
        // v.xml is never written; the documents only declare v and never refer to it, so the
        // declaration alone must not cause a read or a message.
        write(dir, "pub.dtd", "<!ELEMENT r ANY><!ENTITY v PUBLIC \"p\" \"v.xml\">");
        // The external subset may nest conditional sections.
        write(dir, "deep.dtd", "<!ENTITY % on \"INCLUDE\"><!ELEMENT r (a, b?)><![%on;[ <!ELEMENT a EMPTY>"
            + " <![%on;[ <![INCLUDE[ <!ELEMENT b EMPTY> ]]> ]]> <![IGNORE[ <!ELEMENT c EMPTY> ]]> ]]>");
        // Each document reaches a different file beside itself: an external DTD, an external
        // parsed entity, an external parameter entity, an unread public entity, and a DTD with
        // nested conditional sections.
        List<String> docs = List.of("<!DOCTYPE n SYSTEM \"ents.dtd\"><n>&plain;</n>",
            "<!DOCTYPE n SYSTEM \"ents.dtd\"><n by=\"&plain;\">x</n>",
            "<!DOCTYPE r [<!ELEMENT r (#PCDATA|b)*><!ELEMENT b (#PCDATA)><!ENTITY e SYSTEM 'ext.txt'>]><r>&e;</r>",
            "<!DOCTYPE r [<!ENTITY % p SYSTEM 'b.ent'>%p;<!ELEMENT r (b)>]><r><b>x</b></r>",
            "<!DOCTYPE r [<!ELEMENT r ANY><!ENTITY v PUBLIC \"p\" \"v.xml\">]><r/>",
            "<!DOCTYPE r SYSTEM \"pub.dtd\"><r/>", "<!DOCTYPE r SYSTEM \"deep.dtd\"><r><a/><b/></r>");
        StringBuilder expected = new StringBuilder();
        String[] names = new String[docs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = "d" + i + ".xml";
            write(dir, names[i], docs.get(i));
            // Each document is expected back unchanged, doctype included, except that references
            // to plain and e are replaced by their text, each followed by one line break.
            expected.append(docs.get(i).replace("&plain;", "Corner Shop").replace("&e;", "hello <b>there</b>")).append(System.lineSeparator());
        }
        // run gives main paths relative to the working folder, so a relative system id must
        // resolve against each document's own folder.
        String[] run = run(dir, names);
        // The nested INCLUDE sections declare a and b, and the IGNORE section is skipped, so no
        // document produces a message.
        assertEquals("", run[1]);
        assertEquals(expected.toString(), run[0]);
    }

    @Test
    void goesOnAfterAMisspelledDeclarationKeyword(@TempDir Path dir) throws Exception {
        // EX is not a declaration keyword, and ATTLST in the next file is a misspelling of
        // ATTLIST; both must be reported without stopping the run.
        write(dir, "ex.xml", "<!DOCTYPE r [<!EX>]><r/>");
        write(dir, "attlst.xml", "<!DOCTYPE r [<!ELEMENT r ANY><!ATTLST r a CDATA \"1\">]><r/>");
        write(dir, "good.xml", "<r a=\"1\"/>");
        // The timeout fails the test if the parser loops on an unknown keyword instead of moving
        // past it.
        String[] run = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> run(dir, "ex.xml", "attlst.xml", "good.xml"));
        // The first message quotes the bad text as it was read, with its line and column.
        assertTrue(run[1].startsWith("[error]: illegal sequence \"<!EX>\" (line 1, column 13)"), run[1]);
        assertTrue(run[1].contains("[error]: illegal sequence \"<!ATTLST \" (line 1, column 29)"), run[1]);
        // Both doctype files are still written out, and good.xml, given after them, is parsed and
        // written last.
        assertTrue(run[0].endsWith("]><r/>" + System.lineSeparator() + "<r a=\"1\"/>" + System.lineSeparator()), run[0]);
    }

    @Test
    void validatesEachFileAgainstItsInternalSubset(@TempDir Path dir) throws Exception {
        // ANY lets r hold text mixed with b, and lets b hold another b, so this file gives no
        // message.
        write(dir, "any.xml", "<!DOCTYPE r [<!ELEMENT r ANY><!ELEMENT b ANY>]><r><b>x<b>y</b></b>z</r>");
        String enumerated = "<!DOCTYPE d [<!ELEMENT d EMPTY><!ATTLIST d s (on|off) #IMPLIED>]>";
        // The attribute value with spaces around on is accepted, so the spaces are stripped before
        // it is compared with the enumeration.
        write(dir, "on.xml", enumerated + "<d s=\" on \"/>");
        // A standalone document with an ID attribute on d must give no message.
        write(dir, "standalone.xml", "<?xml version=\"1.0\" standalone=\"yes\"?>"
            + "<!DOCTYPE d [<!ELEMENT d EMPTY><!ATTLIST d i ID #IMPLIED>]><d i=\"x1\"/>");
        // The DTD requires html to hold head and head to hold title, but head is empty, which
        // gives the one content error expected below.
        write(dir, "xhtml.xml", "<!DOCTYPE html [<!ELEMENT html (head)>"
            + "<!ATTLIST html xmlns CDATA #FIXED \"http://www.w3.org/1999/xhtml\"><!ELEMENT head (title)>"
            + "<!ELEMENT title (#PCDATA)>]><html><head/></html>");
        // pink is not one of on and off, which gives the second and last expected message.
        write(dir, "pink.xml", enumerated + "<d s=\"pink\"/>");
        write(dir, "good.xml", "<r a=\"1\"/>");
        // Exact equality shows that any.xml, on.xml, standalone.xml and good.xml produce no
        // message at all.
        String[] run = run(dir, "any.xml", "on.xml", "standalone.xml", "xhtml.xml", "pink.xml", "good.xml");
        // The fixed xmlns puts html and what it holds in its namespace, and only in its own file.
        assertEquals("[error]: the content of element {http://www.w3.org/1999/xhtml}head is incomplete: an element"
            + " is missing at the end" + System.lineSeparator()
            + "[error]: the value pink in element d is not one of the enumerated values on|off" + System.lineSeparator(),
            run[1]);
        // Every file, even those with errors, is still written out, and the order of the arguments
        // is kept.
        assertTrue(run[0].endsWith("<d s=\"pink\"/>" + System.lineSeparator() + "<r a=\"1\"/>" + System.lineSeparator()), run[0]);
    }

    /**
     * Runs the start on the files named, given by paths relative to the folder the run starts
     * in, which is not theirs; returns what it writes to System.out and to System.err.
     */
    private static String[] run(Path dir, String... names) throws Exception {
        // Making the path relative to the absolute working folder gives main a relative path, so
        // it cannot find a document's neighbours just by using its absolute name.
        String[] args = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            args[i] = Path.of("").toAbsolutePath().relativize(dir.resolve(names[i])).toString();
        }
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true, "UTF-8"));
        System.setErr(new PrintStream(errBytes, true, "UTF-8"));
        try {
            // Every file named goes into a single call, the same way that Parse.main receives a
            // command line.
            Parse.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Element 0 holds the documents written and element 1 the messages, both decoded as UTF-8.
        return new String[] {outBytes.toString(StandardCharsets.UTF_8), errBytes.toString(StandardCharsets.UTF_8)};
    }

    private static void write(Path dir, String name, String text) throws Exception {
        // Files.writeString writes UTF-8, so a document with no encoding declaration is read with
        // the XML default.
        Files.writeString(dir.resolve(name), text);
    }
}
