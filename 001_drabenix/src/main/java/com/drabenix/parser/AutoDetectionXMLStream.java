package com.drabenix.parser;

import com.drabenix.parser.io.AutoDetectionStream;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * An <CODE>XMLStream</CODE> over bytes whose encoding it finds from the byte
 * order mark or the XML declaration.
 */
public class AutoDetectionXMLStream extends XMLStream {

    /**
     * Constructor.
     *
     * @param inputStream the bytes to read.
     * @param parameterReplacement true to replace parameter-entity references.
     * @param generalReplacement true to replace general-entity references.
     */
    public AutoDetectionXMLStream(InputStream inputStream, boolean parameterReplacement, boolean generalReplacement)
        throws IOException {
        super(AutoDetectionStream.createReader(inputStream), parameterReplacement, generalReplacement);
    }

    /**
     * Moves every character not read yet, as it is, into the buffer.
     *
     * @param buffer the buffer to append to.
     */
    public void flushAll(final UnsyncStringBuffer buffer) throws IOException {
        assert buffer != null : "AutoDetectionXMLStream::flushAll(): buffer is null.";
        flushAll(new Writer() {
            public void write(char[] array, int offset, int length) {
                buffer.append(array, offset, length);
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }
}
