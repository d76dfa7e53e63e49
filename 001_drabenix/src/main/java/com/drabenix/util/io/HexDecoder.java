package com.drabenix.util.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;

import java.io.IOException;

/**
 * The <code>HexDecoder</code> class decodes hexadecimal text to bytes, one
 * piece at a time: the two digits of a byte may be split over calls.
 * White space is skipped; either case of letter is read.
 */
public class HexDecoder
{
    /** The first digit of a byte whose second digit is still to come, or -1. */
    private int m_high = -1;

    /** The bytes written by the last call. */
    private byte[] m_output = new byte[0];

    /** The number of bytes in <code>m_output</code>. */
    private int m_outputLength;

    /**
     * Decodes characters.
     *
     * @param chars  The characters to decode.
     * @param offset The index of the first character.
     * @param length The number of characters.
     *
     * @return the number of characters consumed: all of them.
     *
     * @exception IOException on a character that is not a hexadecimal digit.
     */
    public int decode(final char[] chars, final int offset, final int length)
            throws IOException
    {
        assert chars != null : "HexDecoder::decode(): chars is null.";

        m_output = new byte[(length + 1) >> 1];
        m_outputLength = 0;

        for (int i = offset; i < offset + length; ++i) {
            final char c = chars[i];
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                continue;
            }
            final int digit = Character.digit(c, 16);
            if (digit < 0 || c > 'f') {
                throw new IOException("'" + c + "' is not a hexadecimal digit");
            }
            if (m_high < 0) {
                m_high = digit;
            } else {
                m_output[m_outputLength++] = (byte) ((m_high << 4) | digit);
                m_high = -1;
            }
        }
        return length;
    }

    /**
     * @return the bytes written by the last call to <code>decode</code>.
     */
    public ByteArrayReference getEncodedCharacters()
    {
        return new ByteArraySequence(m_output, 0, m_outputLength);
    }
}
