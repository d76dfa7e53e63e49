package com.drabenix.xml.parser.io;

import com.drabenix.util.io.UCS4BEReader;
import com.drabenix.util.io.UCS4LEReader;
import com.drabenix.util.io.UCS4Unusual2143Reader;
import com.drabenix.util.io.UCS4Unusual3412Reader;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Makes readers for the four UCS-4 byte orders, under the names AutoDetect
 * gives them: "UCS-4LE" (4321), "UCS4-BE" (1234), "UCS4-2143" and
 * "UCS4-3412".
 */
public final class UCS4Factory implements XMLReaderFactory {

    private static final UCS4Factory INSTANCE = new UCS4Factory();

    private UCS4Factory() {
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
        assert reader != null : "UCS4Factory::newInstance(): reader is null.";
        return new CharXMLReader(reader, allowableBufferSize);
    }

    /**
     * @param inputStream the bytes to read, after the byte order mark.
     * @param encoding one of the four names above.
     * @param allowableBufferSize the size of the reader's match buffer.
     * @return a reader that decodes the bytes.
     */
    public XMLReader newInstance(InputStream inputStream, String encoding, int allowableBufferSize) {
        assert inputStream != null : "UCS4Factory::newInstance(): inputStream is null.";
        assert encoding != null : "UCS4Factory::newInstance(): encoding is null.";
        Reader reader;
        if (encoding.equals("UCS-4LE")) {
            reader = new UCS4LEReader(inputStream);
        } else if (encoding.equals("UCS4-BE")) {
            reader = new UCS4BEReader(inputStream);
        } else if (encoding.equals("UCS4-2143")) {
            reader = new UCS4Unusual2143Reader(inputStream);
        } else if (encoding.equals("UCS4-3412")) {
            reader = new UCS4Unusual3412Reader(inputStream);
        } else {
            throw new UnsupportedCharsetException(encoding);
        }
        return new CharXMLReader(reader, allowableBufferSize);
    }
}
