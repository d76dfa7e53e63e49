package com.drabenix.validation.compiler.relaxng;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.parser.DefaultParserContext;
import com.drabenix.xml.parser.ParserOptions;
import com.drabenix.xml.parser.XMLParser;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 1 of issue 8: a RELAX NG grammar, read by the parser into RelaxNGCompiler, validates
 * documents on their way from the parser to the serializer.
 */
public class RelaxNGValidationTest {

    static final String GRAMMAR =
        "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>\n"
        + "  <start><ref name='memo'/></start>\n"
        + "  <define name='memo'>\n"
        + "    <element name='memo'>\n"
        + "      <attribute name='id'><text/></attribute>\n"
        + "      <ref name='to'/>\n"
        + "      <group><ref name='subject'/><ref name='body'/></group>\n"
        + "    </element>\n"
        + "  </define>\n"
        + "  <define name='to'><element name='to'><text/></element></define>\n"
        + "  <define name='subject'><element name='subject'><text/></element></define>\n"
        + "  <define name='body'><element name='body'><empty/></element></define>\n"
        + "</grammar>\n";

    /** Keeps each message with the line the serializer has reached, and lets the parse go on. */
    static final class Context extends DefaultParserContext {
        final List<String> m_messages = new ArrayList<>();
        StringWriter m_written;

        public boolean addMessage(int type, TLMessageEnabled message) {
            int line = 1;
            if (m_written != null) {
                line += (int) m_written.toString().chars().filter(c -> c == '\n').count();
            }
            m_messages.add("line " + line + ": " + ((Exception) message).getMessage());
            return true;
        }

        public CharArrayReference getOption(QName option) {
            return m_written != null && option == ParserOptions.XMLSPACE ? ParserOptions.XMLSPACE_PRESERVE : super.getOption(option);
        }
    }

    static List<String> validate(String document) throws Exception {
        Context context = new Context();
        RelaxNGCompiler compiler = new RelaxNGCompiler(context);
        new XMLParser(compiler, new StringReader(GRAMMAR), context).parse();
        ValidationDocument grammar = compiler.compile();
        assertEquals(List.of(), context.m_messages);

        StringWriter written = new StringWriter();
        context.m_written = written;
        OutputSequenceSerializer serializer = new OutputSequenceSerializer(new ByteArrayOutputStream(), written);
        new XMLParser(new ValidatingOutputSequence(context, grammar, serializer, 0), new StringReader(document), context).parse();
        System.out.println(written);
        return context.m_messages;
    }

    @Test
    void validatesAgainstTheGrammar() throws Exception {
        System.out.println(validate("<memo id='m1'>\n<to>Ann</to>\n<subject>Hi</subject>\n<body/>\n</memo>"));
        System.out.println(validate("<memo id='m1'>\n<to>Ann</to>\n<cc>Bob</cc>\n<subject>Hi</subject>\n<body/>\n</memo>"));
        System.out.println(validate("<memo id='m1'>\n<to>Ann</to>\n<subject>Hi</subject>\n</memo>"));
        System.out.println(validate("<memo>\n<to>Ann</to>\n<subject>Hi</subject>\n<body/>\n</memo>"));
    }
}
