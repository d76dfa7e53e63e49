package com.drabenix.util.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;

/**
 * The <code>Base64Encoder</code> class encodes bytes as Base64 text, one
 * piece at a time: each call to {@link #encode(byte[], int, int)} writes
 * the characters of the whole three-byte groups it can make, keeps the one
 * or two bytes left over for the next call, and {@link #end()} writes them
 * with their '=' padding.
 */
public class Base64Encoder
{
    /** The Base64 alphabet, indexed by six-bit value. */
    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    /** Bytes left over from the last call, waiting for a full group. */
    private final byte[] m_pending = new byte[2];

    /** The number of bytes in <code>m_pending</code>. */
    private int m_pendingCount;

    /** The characters written by the last call. */
    private char[] m_output = new char[0];

    /**
     * Encodes bytes. Bytes that do not fill a three-byte group wait for the
     * next call or for {@link #end()}.
     *
     * @param bytes  The bytes to encode.
     * @param offset The index of the first byte.
     * @param length The number of bytes.
     *
     * @return the number of bytes consumed: all of them.
     */
    public int encode(final byte[] bytes, final int offset, final int length)
    {
        assert bytes != null : "Base64Encoder::encode(): bytes is null.";

        final int total = m_pendingCount + length;
        final int full = total - total % 3;
        m_output = new char[(full / 3) * 4];

        int group = 0;
        int out = 0;
        for (int i = 0; i < total; ++i) {
            final byte b = (i < m_pendingCount) ? m_pending[i] : bytes[offset + i - m_pendingCount];
            if (i >= full) {
                // too few bytes left for a group: keep them for later
                m_pending[i - full] = b;
                continue;
            }
            group = (group << 8) | (b & 0xFF);
            if (i % 3 == 2) {
                m_output[out++] = ALPHABET[(group >> 18) & 0x3F];
                m_output[out++] = ALPHABET[(group >> 12) & 0x3F];
                m_output[out++] = ALPHABET[(group >> 6) & 0x3F];
                m_output[out++] = ALPHABET[group & 0x3F];
                group = 0;
            }
        }
        m_pendingCount = total % 3;
        return length;
    }

    /**
     * Encodes the bytes still waiting, padded with '='.
     */
    public void end()
    {
        if (m_pendingCount == 0) {
            m_output = new char[0];
            return;
        }

        final int group = ((m_pending[0] & 0xFF) << 16)
            | ((m_pendingCount == 2) ? (m_pending[1] & 0xFF) << 8 : 0);
        m_output = new char[4];
        m_output[0] = ALPHABET[(group >> 18) & 0x3F];
        m_output[1] = ALPHABET[(group >> 12) & 0x3F];
        m_output[2] = (m_pendingCount == 2) ? ALPHABET[(group >> 6) & 0x3F] : '=';
        m_output[3] = '=';
        m_pendingCount = 0;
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
