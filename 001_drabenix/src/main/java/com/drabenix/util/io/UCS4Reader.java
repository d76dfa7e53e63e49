package com.drabenix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The <code>UCS4Reader</code> class decodes UCS-4: four bytes a character,
 * in the byte order its subclass names. Characters above the Basic
 * Multilingual Plane come out as surrogate pairs.
 */
abstract class UCS4Reader
        extends Reader
{
    /** The stream of encoded bytes. */
    private final InputStream m_stream;

    /**
     * For each byte of a character in stream order, the shift that places
     * it in the value.
     */
    private final int[] m_shifts;

    /** One character's bytes. */
    private final byte[] m_bytes = new byte[4];

    /** The low surrogate still to be read, or 0. */
    private char m_pendingLow;

    /**
     * @param stream The stream of encoded bytes.
     * @param shifts For each byte of a character in stream order, the shift
     *               that places it in the value (24 for the most significant).
     */
    protected UCS4Reader(final InputStream stream, final int[] shifts)
    {
        assert stream != null : "UCS4Reader::UCS4Reader(): stream is null.";

        m_stream = stream;
        m_shifts = shifts;
    }

    /**
     * Reads characters into part of an array.
     *
     * @param buffer The array to fill.
     * @param offset Where to put the first character.
     * @param length The most characters to read.
     *
     * @return the number of characters read, or -1 at the end of the stream.
     *
     * @exception IOException if the stream fails, ends inside a character
     *            or holds a value that is no Unicode character.
     */
    public int read(final char[] buffer, final int offset, final int length)
            throws IOException
    {
        assert buffer != null : "UCS4Reader::read(): buffer is null.";

        if (length == 0) {
            return 0;
        }

        int count = 0;
        if (m_pendingLow != 0) {
            buffer[offset + count++] = m_pendingLow;
            m_pendingLow = 0;
        }

        while (count < length) {
            int read = 0;
            while (read < 4) {
                final int n = m_stream.read(m_bytes, read, 4 - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            if (read == 0) {
                break;
            }
            if (read < 4) {
                throw new IOException("UCS-4 stream ends inside a character");
            }

            int value = 0;
            for (int i = 0; i < 4; ++i) {
                value |= (m_bytes[i] & 0xFF) << m_shifts[i];
            }
            if (!Character.isValidCodePoint(value)) {
                throw new IOException("UCS-4 value 0x"
                        + Integer.toHexString(value) + " is no Unicode character");
            }

            if (Character.isBmpCodePoint(value)) {
                buffer[offset + count++] = (char) value;
            } else {
                buffer[offset + count++] = Character.highSurrogate(value);
                if (count < length) {
                    buffer[offset + count++] = Character.lowSurrogate(value);
                } else {
                    m_pendingLow = Character.lowSurrogate(value);
                }
            }
        }
        return (count == 0) ? -1 : count;
    }

    /**
     * Closes the stream.
     *
     * @exception IOException if the stream fails to close.
     */
    public void close()
            throws IOException
    {
        m_stream.close();
    }
}
