package com.drabenix.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * The <code>CompositeReader</code> class reads one reader to its end and
 * then a second one, as if they were one text.
 */
public class CompositeReader
        extends Reader
{
    /** The reader read first. */
    private final Reader m_first;

    /** The reader read once the first has ended. */
    private final Reader m_second;

    /** True once the first reader has ended. */
    private boolean m_firstDone;

    /**
     * @param first  The reader read first.
     * @param second The reader read once the first has ended.
     */
    public CompositeReader(final Reader first, final Reader second)
    {
        assert first != null : "CompositeReader::CompositeReader(): first is null.";
        assert second != null : "CompositeReader::CompositeReader(): second is null.";

        m_first = first;
        m_second = second;
    }

    /**
     * Reads characters into part of an array, from the first reader while
     * it lasts and then from the second.
     *
     * @param buffer The array to fill.
     * @param offset Where to put the first character.
     * @param length The most characters to read.
     *
     * @return the number of characters read, or -1 when both readers have ended.
     *
     * @exception IOException if a reader fails.
     */
    public int read(final char[] buffer, final int offset, final int length)
            throws IOException
    {
        if (!m_firstDone) {
            final int count = m_first.read(buffer, offset, length);
            if (count != -1) {
                return count;
            }
            m_firstDone = true;
        }
        return m_second.read(buffer, offset, length);
    }

    /**
     * Closes both readers.
     *
     * @exception IOException if a reader fails to close.
     */
    public void close()
            throws IOException
    {
        try {
            m_first.close();
        } finally {
            m_second.close();
        }
    }
}
