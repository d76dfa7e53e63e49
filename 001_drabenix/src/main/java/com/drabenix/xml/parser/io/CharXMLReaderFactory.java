package com.drabenix.xml.parser.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Makes readers over characters; bytes are decoded with the named charset
 * of the JDK.
 */
public final class CharXMLReaderFactory implements XMLReaderFactory {

    private static final CharXMLReaderFactory INSTANCE = new CharXMLReaderFactory();

    private CharXMLReaderFactory() {
    }

    /**
     * @return the single instance.
     */
    public static XMLReaderFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param reader the characters to read.
     * @param allowableBufferSize the size of the reader's match buffer.
     * @return a reader over the characters.
     */
    public XMLReader newInstance(Reader reader, int allowableBufferSize) {
        assert reader != null : "CharXMLReaderFactory::newInstance(): reader is null.";
        return new CharXMLReader(reader, allowableBufferSize);
    }

    /**
     * The charset is looked up by name, so an unknown name throws
     * UnsupportedCharsetException or IllegalCharsetNameException.
     *
     * @param inputStream the bytes to read.
     * @param encoding the name of their encoding.
     * @param allowableBufferSize the size of the reader's match buffer.
     * @return a reader that decodes the bytes.
     */
    public XMLReader newInstance(InputStream inputStream, String encoding, int allowableBufferSize) {
        assert inputStream != null : "CharXMLReaderFactory::newInstance(): inputStream is null.";
        assert encoding != null : "CharXMLReaderFactory::newInstance(): encoding is null.";
        return new CharXMLReader(new InputStreamReader(inputStream, Charset.forName(encoding)), allowableBufferSize);
    }
}
