/*
 * Reads characters from a Reader into a 16K char buffer and hands them out one at a time through
 * next, with lookahead through peekImpl and tracking of line number and line offset. m_index and
 * m_end bound the unread part of the buffer. m_lineOffset holds the buffer index where the current
 * line began and is rebased on every refill, so getLineOffset stays m_index minus it. begin must
 * be called first so that the buffer is filled.
 */
package com.drabenix.xml.parser.io;

import java.io.IOException;
import java.io.Reader;

class CharXMLReader extends XMLReader {
    

    private final Reader m_reader;

    private final char[] m_read;

    private int m_index;

    private int m_end;

    private int m_lineNumber;

    /**
     * Can go negative once the current line began in an earlier fill.
     */
    private int m_lineOffset;

    private static final int STREAM_BUFFER_SIZE = 1 << 14;


    CharXMLReader(Reader reader, int allowableBufferSize) {

        super(allowableBufferSize);

        m_reader = reader;
        m_read = new char[STREAM_BUFFER_SIZE];
        m_lineNumber = 1;

    }

    public void begin() throws IOException {
        read();
    }

    /**
     * When the Reader returns -1, m_end becomes -1 and -1 is returned; for '\n' the line is bumped
     * after m_index has passed it, so the new line starts after the newline.
     */
    public int next() throws IOException {
        if (m_index >= m_end) {
            read();
            if (m_index >= m_end) {
                return -1;
            }
        }

        char c = m_read[m_index++];
        if (c == '\n') {
            bumpLineNumber();
        }
        return c;

    }

    public void backup() {
        m_index--;
    }

    protected int peekImpl(int offset) throws IOException {

        // Example: m_index 16380, m_end 16384 and offset 5 give keep 4, so those 4 chars move to
        // the front and the fill continues after them.
        while (m_index + offset >= m_end) {

            int keep = Math.max(m_end - m_index, 0);
            read(keep);

            // Nothing new arrived, so the requested position lies past the end of input.
            if (m_end == keep) {
                return -1;
            }
        }

        return (int)m_read[m_index+offset];

    }

    public void skip(int n) throws IOException {

        if (m_index + n > m_end) {
            n -= m_end - m_index;
            while (n > 0) {
                read();
                if (m_end < 0) {
                    break;
                }
                m_index += n;
                n        = m_index - m_end;
            }
        }

        else {
            m_index += n;
        }

    }


    public void bumpLineNumber() {
        m_lineNumber++;
        m_lineOffset = m_index;
    }

    public final int getLineNumber() {
        return m_lineNumber;
    }

    public final int getLineOffset() {
        return m_index - m_lineOffset;
    }

    public void end() {
        try {
            m_reader.close();
        }
        catch (IOException ex) {
        }
    }

    final void read() throws IOException {
        // m_index becomes 0, so the line start shifts by the same amount and getLineOffset is
        // unchanged.
        m_lineOffset -= m_index;
        m_end = m_reader.read(m_read);
        m_index = 0;
    }

    final void read(int keep) throws IOException {
        if (m_end + keep > 0) {
            System.arraycopy(m_read, m_end - keep, m_read, 0, keep);
        }
        // Same rebasing, except that the kept characters now occupy the first keep slots.
        m_lineOffset = m_lineOffset - m_index + keep;
        m_end = Math.max(m_reader.read(m_read, keep, m_read.length - keep), 0) + keep;
        m_index = 0;
    }

}
