package com.drabenix.xml.parser.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Makes the XMLReader for a source.
 */
public interface XMLReaderFactory {

    /**
     * @param reader the characters to read.
     * @param allowableBufferSize the size of the reader's match buffer.
     * @return a reader over the characters.
     */
    public XMLReader newInstance(Reader reader, int allowableBufferSize);

    /**
     * @param inputStream the bytes to read.
     * @param encoding the name of their encoding.
     * @param allowableBufferSize the size of the reader's match buffer.
     * @return a reader that decodes the bytes.
     */
    public XMLReader newInstance(InputStream inputStream, String encoding, int allowableBufferSize)
        throws IOException;
}
