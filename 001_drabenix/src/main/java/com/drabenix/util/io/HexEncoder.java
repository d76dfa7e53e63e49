package com.drabenix.util.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;

/**
 * The <code>HexEncoder</code> class encodes bytes as hexadecimal text,
 * two upper-case digits a byte.
 */
public class HexEncoder
{
    /** The hexadecimal digits, indexed by value. */
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** The characters written by the last call. */
    private char[] m_output = new char[0];

    /**
     * Encodes bytes.
     *
     * @param bytes  The bytes to encode.
     * @param offset The index of the first byte.
     * @param length The number of bytes.
     *
     * @return the number of bytes consumed: all of them.
     */
    public int encode(final byte[] bytes, final int offset, final int length)
    {
        assert bytes != null : "HexEncoder::encode(): bytes is null.";

        m_output = new char[length << 1];
        for (int i = 0; i < length; ++i) {
            final int b = bytes[offset + i] & 0xFF;
            m_output[i << 1] = DIGITS[b >> 4];
            m_output[(i << 1) + 1] = DIGITS[b & 0xF];
        }
        return length;
    }

    /**
     * Ends the text. Hexadecimal holds nothing back, so this writes nothing.
     */
    public void end()
    {
        m_output = new char[0];
    }

    /**
     * @return the characters written by the last call to <code>encode</code>
     *         or <code>end</code>.
     */
    public CharArrayReference getEncodedBytes()
    {
        return new CharArraySequence(m_output, 0, m_output.length);
    }
}
