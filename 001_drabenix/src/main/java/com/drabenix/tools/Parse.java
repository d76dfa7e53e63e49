package com.drabenix.tools;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.validation.implicit.ImplicitValidationSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.parser.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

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
        for (int i = 0; i < args.length; i++) {
            File file = new File(args[i]);
            String uri = file.getAbsoluteFile().toURI().toString();
            // A context of its own for each file: the files that a document names are read from
            // beside it, and the namespaces a DTD binds stay with it.
            CommandLineParserContext context = new CommandLineParserContext(uri.substring(0, uri.lastIndexOf('/')));
            DeclaredEncodingSerializer serializer = new DeclaredEncodingSerializer();
            try (InputStream in = new FileInputStream(file)) {
                XMLParser parser = new XMLParser(new ImplicitValidationSequence(context, serializer, 0), in, context);
                parser.setDocumentURI(new CharString(uri));
                parser.setIsExternalSubsetResolved(true);
                try {
                    parser.parse();
                } finally {
                    // The line break ends what was written; a file not opened gets none.
                    serializer.endLine();
                }
            } catch (TLException e) {
                // Already reported through the context; the next file is parsed.
            } catch (IOException e) {
                context.addMessage(1, e::getMessage);
            }
        }
    }

    /**
     * Writes a document in the encoding that its XML declaration names, so
     * that the bytes and the declaration agree; UTF-8 where it names none.
     */
    private static final class DeclaredEncodingSerializer extends OutputSequenceSerializer {

        DeclaredEncodingSerializer() throws UnsupportedEncodingException {
            super(System.out, "UTF-8");
        }

        public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
                                        CharArrayReference standalone, CharArrayReference markup) throws TLException {
            if (encoding != null) {
                try {
                    retarget(System.out, encoding.toString());
                } catch (UnsupportedEncodingException e) {
                    handleIOException(e);
                }
            }
            super.storeXMLDeclaration(nodeId, version, encoding, standalone, markup);
        }

        /** Ends the document's output with a line break in its encoding. */
        void endLine() throws IOException {
            m_writer.write(System.lineSeparator());
            m_writer.flush();
        }
    }
}
