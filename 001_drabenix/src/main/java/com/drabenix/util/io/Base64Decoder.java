package com.drabenix.util.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;

import java.io.IOException;

/**
 * The <code>Base64Decoder</code> class decodes Base64 text to bytes, one
 * piece at a time: a group of four characters may be split over calls.
 * White space is skipped; '=' may pad only the last group.
 */
public class Base64Decoder
{
    /** The bits of the group read so far. */
    private int m_group;

    /** The characters of the group read so far, padding included. */
    private int m_inGroup;

    /** The '=' characters in the group so far. */
    private int m_padding;

    /** True once a padded group has ended the data. */
    private boolean m_ended;

    /** The bytes written by the last call. */
    private byte[] m_output = new byte[0];

    /** The number of bytes in <code>m_output</code>. */
    private int m_outputLength;

    /**
     * Decodes characters. A group that is not complete waits for the next call.
     *
     * @param chars  The characters to decode.
     * @param offset The index of the first character.
     * @param length The number of characters.
     *
     * @return the number of characters consumed: all of them.
     *
     * @exception IOException on a character that is not Base64, or on data
     *            after the padding.
     */
    public int decode(final char[] chars, final int offset, final int length)
            throws IOException
    {
        assert chars != null : "Base64Decoder::decode(): chars is null.";

        m_output = new byte[((m_inGroup + length) / 4) * 3];
        m_outputLength = 0;

        for (int i = offset; i < offset + length; ++i) {
            final char c = chars[i];
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                continue;
            }

            int value = 0;
            if (c == '=') {
                if (m_inGroup < 2) {
                    throw new IOException("misplaced '=' in Base64 text");
                }
                ++m_padding;
            } else {
                value = valueOf(c);
                if (value < 0) {
                    throw new IOException("'" + c + "' is not a Base64 character");
                }
                if (m_padding > 0 || m_ended) {
                    throw new IOException("Base64 data after the '=' padding");
                }
            }

            m_group = (m_group << 6) | value;
            if (++m_inGroup == 4) {
                m_output[m_outputLength++] = (byte) (m_group >> 16);
                if (m_padding < 2) {
                    m_output[m_outputLength++] = (byte) (m_group >> 8);
                }
                if (m_padding < 1) {
                    m_output[m_outputLength++] = (byte) m_group;
                }
                m_ended = m_padding > 0;
                m_group = 0;
                m_inGroup = 0;
                m_padding = 0;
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

    /**
     * @return the six-bit value of a Base64 character, or -1.
     */
    private static int valueOf(final char c)
    {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+') {
            return 62;
        }
        return (c == '/') ? 63 : -1;
    }
}
