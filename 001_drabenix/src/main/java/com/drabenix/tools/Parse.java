package com.drabenix.tools;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.error.ValidationException;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharString;
import com.drabenix.validation.compiler.BaseURIParserContextWrapper;
import com.drabenix.validation.implicit.ImplicitValidationSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.parser.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Parses each file named on the command line, validates it against the DTD
 * or schema that it names, and writes it back to System.out. Messages go to
 * System.err, each labelled by its priority.
 */
public final class Parse {

    private Parse() {
    }

    /**
     * Parses the files named.
     *
     * @param args The files to parse.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java -jar drabenix.jar FILE...");
            System.exit(1);
        }
        CommandLineParserContext context = new CommandLineParserContext();
        for (int i = 0; i < args.length; i++) {
            File file = new File(args[i]);
            try (InputStream in = new FileInputStream(file)) {
                OutputSequenceSerializer serializer = new OutputSequenceSerializer(System.out, "UTF-8");
                LineContext validationContext = new LineContext(context);
                XMLParser parser = new XMLParser(new ImplicitValidationSequence(validationContext, serializer, 0), in, context);
                validationContext.m_parser = parser;
                parser.setDocumentURI(new CharString(file.getAbsoluteFile().toURI().toString()));
                parser.parse();
            } catch (TLException e) {
                // Already reported through the context; the next file is parsed.
            }
            System.out.println();
            System.out.flush();
        }
    }

    /**
     * Adds the line that the parser has reached to each validation message,
     * which, unlike the parser's own messages, carries no position.
     */
    private static final class LineContext extends BaseURIParserContextWrapper {

        private XMLParser m_parser;

        LineContext(ParserContext parserContext) {
            super(parserContext);
        }

        public boolean addMessage(int priority, TLMessageEnabled message) {
            if (!(message instanceof ValidationException)) {
                return super.addMessage(priority, message);
            }
            String text = message.getMessage() + " (line " + m_parser.getStream().getLineNumber() + ")";
            return super.addMessage(priority, () -> text);
        }
    }
}
