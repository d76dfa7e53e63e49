/*
 * Runs the DTD parsers over small DTDs and compares what they hand on with expected lists of
 * strings. Recorder receives the callbacks of a DTDParser through its delegate, and
 * RecordingDTDParser overrides the protected hooks of BaseDTDParser. Both turn content models into
 * text with content() and particle(), and attribute lists with attributes(), so their output can
 * be checked against the same strings. The tests read the DTD from characters, from bytes and in
 * small chunks, and they check how references inside entity text are handled, how groups keep
 * their occurrences, how redeclared entities are treated and how conditional sections are read.
 */
package com.drabenix.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.parser.dtd.AttributeSpec;
import com.drabenix.parser.dtd.BaseDTDParser;
import com.drabenix.parser.dtd.ContentSpec;
import com.drabenix.parser.dtd.DTDParser;
import com.drabenix.parser.dtd.DTDParserDelegate;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.ContainerParticle;
import com.drabenix.validation.model.particle.Particle;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The DTD parsers hand on each declaration of a small DTD.
 */
public class DTDParserTest {

    /**
     * One declaration of each kind, plus a comment and a PI; the XML declaration has no
     * standalone, which is why the expected list has "null" there.
     */
    static final String DTD =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!-- the model -->\n"
        + "<!ELEMENT doc (head, body*)>\n"
        + "<!ELEMENT head (#PCDATA)>\n"
        + "<!ELEMENT body EMPTY>\n"
        + "<!ATTLIST body id ID #REQUIRED kind (a|b) \"a\" note CDATA #IMPLIED>\n"
        + "<!ENTITY co \"Drabenix\">\n"
        + "<!ENTITY % pe \"x\">\n"
        + "<!ENTITY pic SYSTEM \"pic.png\" NDATA png>\n"
        + "<!NOTATION png PUBLIC \"image/png\">\n"
        + "<?note text?>\n";

    static String content(ContentSpec spec) {
        // EMPTY and ANY are matched by identity against the shared constants; any other spec
        // prints an optional "mixed " and then its root, which adds nothing when the root is null,
        // as for head's (#PCDATA).
        if (spec == ContentSpec.EMPTY) {
            return "EMPTY";
        }
        if (spec == ContentSpec.ANY) {
            return "ANY";
        }
        return (spec.isMixed() ? "mixed " : "") + (spec.getRoot() == null ? "" : particle(spec.getRoot()));
    }

    static String particle(Particle particle) {
        // The occurrence is written as {min,max}, with Integer.MAX_VALUE shown as '*': body* gives
        // {0,*}.
        String occurs = "{" + particle.getMinimum() + "," + (particle.getMaximum() == Integer.MAX_VALUE ? "*" : particle.getMaximum()) + "}";
        if (particle instanceof ContainerParticle) {
            ContainerParticle container = (ContainerParticle) particle;
            StringBuilder result = new StringBuilder("(");
            for (int i = 0; i < container.getCount(); i++) {
                // Only the first getCount() entries of the particle array are read, and they are
                // joined with single spaces.
                result.append(i > 0 ? " " : "").append(particle(container.getParticles()[i]));
            }
            return result + ")" + occurs;
        }
        // Any particle that is not a container is cast to AtomicParticle, and only the local name
        // of its name is printed.
        return ((AtomicParticle) particle).getName().getLocalName() + occurs;
    }

    static String attributes(AttributeSpec spec) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < spec.getNumberOfAttributes(); i++) {
            // Each attribute becomes " name:type(info):declaration=default"; the type and
            // declaration are printed as the numbers the spec returns, so kind shows as
            // "kind:-1(a|b):4=a".
            result.append(" ").append(spec.getName(i)).append(":").append(spec.getType(i))
                .append(spec.getTypeInformation(i) != null ? "(" + spec.getTypeInformation(i) + ")" : "")
                .append(":").append(spec.getDeclaration(i))
                .append(spec.getDeclarationInfo(i) != null ? "=" + spec.getDeclarationInfo(i) : "");
        }
        return result.toString();
    }

    /** Writes each declaration down. */
    static final class Recorder implements DTDParserDelegate {
        final List<String> events = new ArrayList<>();

        public void startDocument() { events.add("start"); }
        public void endDocument() { events.add("end"); }
        public void xmlDeclaration(CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone) {
            events.add("xml " + version + " " + encoding + " " + standalone);
        }
        /**
         * No space is inserted after "comment": the spaces in "comment the model " come from the
         * comment's own text.
         */
        public void comment(CharArrayReference comment) { events.add("comment" + comment); }
        public void processingInstruction(CharArrayReference target, CharArrayReference data) {
            events.add("pi " + target + " " + data);
        }
        public void elementDeclaration(CharArrayReference name, ContentSpec contentSpec) {
            events.add("element " + name + " " + content(contentSpec));
        }
        public void attributeList(CharArrayReference elementName, AttributeSpec attributeSpec) {
            events.add("attlist " + elementName + attributes(attributeSpec));
        }
        public void generalEntityDeclaration(CharArrayReference name, CharArrayReference value) {
            events.add("entity " + name + "=" + value);
        }
        public void generalEntityDeclaration(CharArrayReference name, CharArrayReference publicId,
                                             CharArrayReference systemId, CharArrayReference notation) {
            events.add("entity " + name + " " + publicId + " " + systemId + " " + notation);
        }
        public void parameterEntityDeclaration(CharArrayReference name, CharArrayReference value) {
            events.add("entity %" + name + "=" + value);
        }
        public void parameterEntityDeclaration(CharArrayReference name, CharArrayReference publicId,
                                               CharArrayReference systemId) {
            events.add("entity %" + name + " " + publicId + " " + systemId);
        }
        public void notationDeclaration(CharArrayReference name, boolean isPublic, CharArrayReference publicId,
                                        CharArrayReference systemId) {
            events.add("notation " + name + " " + isPublic + " " + publicId + " " + systemId);
        }
    }

    /**
     * In the order of the DTD's lines, between start and end.
     */
    static final List<String> DECLARATIONS = List.of(
        "start",
        "xml 1.0 UTF-8 null",
        "comment the model ",
        "element doc (head{1,1} body{0,*}){1,1}",
        "element head mixed ",
        "element body EMPTY",
        "attlist body id:30:2 kind:-1(a|b):4=a note:49:3",
        "entity co=Drabenix",
        "entity %pe=x",
        "entity pic null pic.png png",
        "notation png true image/png null",
        "pi note text",
        "end");

    @Test
    void delegateReceivesEachDeclarationFromReader() throws Exception {
        Recorder recorder = new Recorder();
        DTDParser parser = new DTDParser(new StringReader(DTD));
        parser.setDelegate(recorder);
        parser.parse();
        assertEquals(DECLARATIONS, recorder.events);
    }

    @Test
    void delegateReceivesEachDeclarationFromStream() throws Exception {
        Recorder recorder = new Recorder();
        // Bytes rather than characters; the parser has to work out the encoding itself, and the
        // expected list is the same.
        DTDParser parser = new DTDParser(new ByteArrayInputStream(DTD.getBytes(StandardCharsets.UTF_8)));
        parser.setDelegate(recorder);
        parser.parse();
        assertEquals(DECLARATIONS, recorder.events);
    }

    @Test
    void oneMemberGroupKeepsBothOccurrences() throws Exception {
        // Each declaration wraps one particle in a group, and both occurrence marks must survive:
        // (p+)? becomes a p{1,*} inside a group {0,1}, not a single merged particle.
        String dtd = "<!ELEMENT box (p+)?><!ELEMENT bag (p?)+><!ELEMENT p EMPTY>";
        Recorder recorder = new Recorder();
        DTDParser parser = new DTDParser(new StringReader(dtd));
        parser.setDelegate(recorder);
        parser.parse();
        RecordingDTDParser base = new RecordingDTDParser(dtd);
        base.parse();
        List<String> expected = List.of("element box (p{1,*}){0,1}", "element bag (p{0,1}){1,*}", "element p EMPTY");
        // subList(1, 4) skips "start" and leaves out "end", while the subclass records no start or
        // end, so the same list fits both.
        assertEquals(expected, recorder.events.subList(1, 4));
        assertEquals(expected, base.events);
    }

    static List<String> parse(Reader reader) throws Exception {
        Recorder recorder = new Recorder();
        DTDParser parser = new DTDParser(reader);
        parser.setDelegate(recorder);
        parser.parse();
        return recorder.events;
    }

    @Test
    void readsAcrossRefillsOfTheBuffer() throws Exception {
        // a reader that fills only part of the buffer, so characters are pushed back across refills
        Reader few = new FilterReader(new StringReader(DTD)) {
            public int read(char[] buffer, int offset, int length) throws IOException {
                // Each read call returns at most 7 characters.
                return super.read(buffer, offset, Math.min(length, 7));
            }
        };
        assertEquals(DECLARATIONS, parse(few));
        // the '\r' of a line break is the 2048th character, the last of the first read
        String comment = "<!--" + "c".repeat(2029) + "-->";
        for (String lineBreak : List.of("\r\n", "\r")) {
            // Index 2 comes after "start" and the comment's line.
            assertEquals("element a EMPTY", parse(new StringReader(comment + "<!ELEMENT a" + lineBreak + "EMPTY>")).get(2));
        }
    }

    @Test
    void referencesInsideEntityText() throws Exception {
        // a character reference beyond U+FFFF gives its surrogate pair
        assertEquals("entity s=\uD83D\uDE00|\uD83D\uDE00", parse(new StringReader("<!ENTITY s \"&#x1F600;|&#128512;\">")).get(1));
        // a parameter entity whose text refers back to it, directly or through another, is reported
        for (String dtd : List.of("<!ENTITY % a \"&#37;a;\">%a;", "<!ENTITY % a \"&#37;b;\"><!ENTITY % b \"&#37;a;\">%a;")) {
            WellFormedException error = assertThrows(WellFormedException.class, () -> parse(new StringReader(dtd)));
            // The DTD is passed as the failure message, so a failing case shows which input it
            // was.
            assertEquals("entity a refers to itself", error.getMessage(), dtd);
        }
        // references of references, each level ten times the last, stop past the limit
        StringBuilder levels = new StringBuilder("<!ENTITY % l0 \"ha\">");
        for (int i = 1; i < 10; i++) {
            // l0's text is 2 characters, so l_i expands to 2·10^i characters: l1 to 20, l7 to
            // 20,000,000. No entity is referenced outside a declaration, so the limit has to be
            // hit while the declarations are read.
            levels.append("<!ENTITY % l").append(i).append(" \"").append(("%l" + (i - 1) + ";").repeat(10)).append("\">");
        }
        WellFormedException error = assertThrows(WellFormedException.class, () -> parse(new StringReader(levels.toString())));
        // Only the start of the message is fixed, so the rest of it may vary.
        assertTrue(error.getMessage().startsWith("entity l7 brings the text that entity references give to more than 50000000 characters"),
            error.getMessage());
    }

    /** A subclass of BaseDTDParser, as a DTD compiler is. */
    static final class RecordingDTDParser extends BaseDTDParser {
        final List<String> events = new ArrayList<>();

        RecordingDTDParser(String dtd) {
            super(new StringReader(dtd), new DefaultParserContext());
        }

        protected void elementDeclaration(CharArrayReference name, ContentSpec contentSpec) {
            events.add("element " + name + " " + content(contentSpec));
        }

        protected void attributeList(CharArrayReference name, AttributeSpec spec) {
            events.add("attlist " + name + attributes(spec));
        }

        /**
         * The base hook runs first, then the entity it was handed is recorded by name, with flags
         * for parameter, external and unparsed.
         */
        protected void entityDeclaredInternal(Entity entity) throws TLException {
            super.entityDeclaredInternal(entity);
            events.add("entity " + (entity.isParameter() ? "%" : "") + entity.getName()
                       + (entity.isExternal() ? " external" : "") + (entity.isParsed() ? "" : " unparsed"));
        }

        protected void notationDeclaration(CharArrayReference name, boolean isPublic, CharArrayReference publicId,
                                           CharArrayReference systemId) {
            events.add("notation " + name + " " + isPublic + " " + publicId + " " + systemId);
        }
    }

    @Test
    void subclassOfBaseDTDParserReceivesEachDeclaration() throws Exception {
        RecordingDTDParser parser = new RecordingDTDParser(DTD);
        parser.parse();
        // Only four hooks are overridden, so the XML declaration, the comment and the PI leave no
        // line, and an entity shows only its name and flags, not its value.
        assertEquals(List.of(
            "element doc (head{1,1} body{0,*}){1,1}",
            "element head mixed ",
            "element body EMPTY",
            "attlist body id:30:2 kind:-1(a|b):4=a note:49:3",
            "entity co",
            "entity %pe",
            "entity pic external unparsed",
            "notation png true image/png null"), parser.events);
    }

    @Test
    void subclassOfBaseDTDParserKeepsTheFirstDeclarationOfAGeneralEntity() throws Exception {
        RecordingDTDParser parser = new RecordingDTDParser(
            "<!NOTATION png PUBLIC \"image/png\"><!ENTITY pic SYSTEM \"pic.png\" NDATA png><!ENTITY pic \"text\">");
        parser.parse();
        // The second pic is internal text, yet the second line shows the flags of the first
        // declaration: the hook receives the entity that was declared first.
        assertEquals(List.of("notation png true image/png null", "entity pic external unparsed", "entity pic external unparsed"),
            parser.events);
    }

    @Test
    void subclassOfBaseDTDParserAcceptsATextDeclarationWithoutVersion() throws Exception {
        // A text declaration may leave out version; it records nothing, and the element after it
        // is still read.
        RecordingDTDParser parser = new RecordingDTDParser("<?xml encoding='UTF-8'?><!ELEMENT a EMPTY>");
        parser.parse();
        assertEquals(List.of("element a EMPTY"), parser.events);
    }

    @Test
    void readsConditionalSectionsOfTheExternalSubset() throws Exception {
        // a parameter entity reference and an unparsed entity in INCLUDE, whose notation comes after it;
        // an IGNORE section ending in ']'
        String dtd = "<!ENTITY % t 'CDATA'><![INCLUDE[<!ATTLIST r a %t; #IMPLIED><!ENTITY pic SYSTEM 'p.png' NDATA png>]]>"
            + "<!NOTATION png SYSTEM 'png'><![IGNORE[x]]]><!ELEMENT a EMPTY>";
        assertEquals(List.of("start", "entity %t=CDATA", "attlist r a:49:3", "entity pic null p.png png",
            "notation png false null png", "element a EMPTY", "end"), parse(new StringReader(dtd)));
        RecordingDTDParser base = new RecordingDTDParser(dtd);
        base.parse();
        assertEquals(List.of("entity %t", "attlist r a:49:3", "entity pic external unparsed",
            "notation png false null png", "element a EMPTY"), base.events);
    }
}
