package com.drabenix.tools;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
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
                XMLParser parser = new XMLParser(new ImplicitValidationSequence(context, serializer, 0), in, context);
                parser.setDocumentURI(new CharString(file.getAbsoluteFile().toURI().toString()));
                parser.parse();
            } catch (TLException e) {
                // Already reported through the context; the next file is parsed.
            }
            System.out.println();
            System.out.flush();
        }
    }
}
