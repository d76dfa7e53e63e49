// Stand-in for the JDK's sun.io.CharToByteConverter (removed since Java 8), over java.nio.charset.
package sun.io;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * A small stand-in for the JDK class of the same name, removed since Java 8:
 * it keeps only the members that com.drabenix.xml.io.GeneralEncoder calls,
 * <code>getConverter(String)</code>, <code>convert(...)</code> and the next
 * indexes, done with java.nio.charset. As in the JDK class, a character the encoding cannot
 * represent is written as the encoding's replacement bytes.
 */
public class CharToByteConverter {

    /**
     * The encoder of the converter's encoding.
     */
    private final CharsetEncoder m_encoder;

    /**
     * The index after the last character that the last conversion read.
     */
    private int m_nextCharIndex;

    /**
     * The index after the last byte that the last conversion wrote.
     */
    private int m_nextByteIndex;

    /**
     * Creates a converter over an encoder.
     *
     * @param encoder the encoder of the encoding.
     */
    private CharToByteConverter(CharsetEncoder encoder) {
        m_encoder = encoder.onUnmappableCharacter(CodingErrorAction.REPLACE)
            .onMalformedInput(CodingErrorAction.REPORT);
    }

    /**
     * Returns a converter for the named encoding.
     *
     * @param encoding the encoding name.
     * @return a new converter.
     * @throws UnsupportedEncodingException if the encoding is not known.
     */
    public static CharToByteConverter getConverter(String encoding)
            throws UnsupportedEncodingException {
        assert encoding != null : "CharToByteConverter::getConverter(): encoding is null.";
        try {
            return new CharToByteConverter(Charset.forName(encoding).newEncoder());
        } catch (IllegalArgumentException exception) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    /**
     * Converts the characters from <code>inStart</code> up to <code>inEnd</code>
     * into bytes from <code>outStart</code> up to <code>outEnd</code>.
     *
     * @param input the characters.
     * @param inStart the index of the first character.
     * @param inEnd the index after the last character; nothing is converted
     *        when it is not above <code>inStart</code>.
     * @param output the array the bytes go to.
     * @param outStart the index of the first byte.
     * @param outEnd the index after the last byte that may be written.
     * @return the number of bytes written.
     * @throws ConversionBufferFullException if the bytes do not fit; what
     *         was converted stands, up to the next indexes.
     * @throws CharConversionException if the characters are malformed (a
     *         lone surrogate).
     */
    public int convert(char[] input, int inStart, int inEnd,
            byte[] output, int outStart, int outEnd) throws CharConversionException {
        assert input != null : "CharToByteConverter::convert(): input is null.";
        assert output != null : "CharToByteConverter::convert(): output is null.";
        if (inStart >= inEnd) {
            return 0;
        }
        CharBuffer in = CharBuffer.wrap(input, inStart, inEnd - inStart);
        ByteBuffer out = ByteBuffer.wrap(output, outStart, outEnd - outStart);
        m_encoder.reset();
        CoderResult result = m_encoder.encode(in, out, true);
        if (result.isUnderflow()) {
            result = m_encoder.flush(out);
        }
        m_nextCharIndex = in.position();
        m_nextByteIndex = out.position();
        if (result.isOverflow()) {
            throw new ConversionBufferFullException("output buffer full");
        }
        if (result.isError()) {
            throw new CharConversionException("malformed input at index " + in.position());
        }
        return out.position() - outStart;
    }

    /**
     * Returns the index after the last character that the last conversion read.
     *
     * @return the index of the next character to convert.
     */
    public int nextCharIndex() {
        return m_nextCharIndex;
    }

    /**
     * Returns the index after the last byte that the last conversion wrote.
     *
     * @return the index of the next byte to write.
     */
    public int nextByteIndex() {
        return m_nextByteIndex;
    }
}
