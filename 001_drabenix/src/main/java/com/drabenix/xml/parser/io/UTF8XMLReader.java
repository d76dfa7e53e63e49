/*
 * Decodes UTF-8 bytes from an InputStream, read in 4K chunks, into chars, handling one-, two- and
 * three-byte sequences by their lead byte: below 0x80, below 0xE0, otherwise. For each decoded
 * char, next and skip(short) record its byte length in m_characterOffsets at index
 * m_currentLineOffset, so backup can move m_index back by exactly that many bytes.
 * m_currentLineOffset is reset on each refill and is also what getLineOffset returns. peekImpl
 * decodes ahead without moving the position, and skip(short) consumes chars while they match a
 * CharacterClasses mask.
 */
package com.drabenix.xml.parser.io;

import com.drabenix.util.CharacterClasses;

import java.io.IOException;
import java.io.InputStream;

public final class UTF8XMLReader
extends XMLReader {
    

    private InputStream m_inputStream;

    private final byte[] m_read;

    /**
     * Byte length of each char decoded since the last refill.
     */
    private int[] m_characterOffsets;

    private int m_index;

    private int m_end;

    private int m_peek;

    private int m_currentLineNumber;

    private int m_currentLineOffset;

    private static final int STREAM_BUFFER_SIZE = 1 << 12;


    UTF8XMLReader(InputStream inputStream, int allowableBufferSize) {

        super(allowableBufferSize);

        m_inputStream         = inputStream;
        m_read                = new byte[STREAM_BUFFER_SIZE];
        m_characterOffsets    = new int[STREAM_BUFFER_SIZE];
    }

    public void begin() throws IOException {
        read();
    }

    public int next() throws IOException {

        if( m_index >= m_end) {
            read();
            // read sets m_end to -1 at end of stream.
            if (m_end==-1) return -1;
        }
        // Masks the signed byte to 0..255 before the lead-byte tests.
        int c = m_read[m_index++] & 0xFF;

        if (c < 0x80) {
            m_characterOffsets[m_currentLineOffset] = 1;
            m_currentLineOffset++;
            if (c == '\n') {
                this.bumpLineNumber();
            }
            return c;
        } else if (c < 0xE0) {
            m_characterOffsets[m_currentLineOffset] = 2;
            m_currentLineOffset++;
            // The continuation byte is in the next chunk, so the buffer is refilled first; read
            // resets m_index to 0.
            if (m_index == m_end) {
                read();
            }
            // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
            return ((int)(c & 0x1F) << 6) | ((int)(m_read[m_index++] & 0x3F));
        } else {
            m_characterOffsets[m_currentLineOffset] = 3;
            m_currentLineOffset++;
            byte c1;
            byte c2;
            // Either both continuation bytes are in the next chunk, or only the second one is.
            if (m_index == m_end) {
                read();
                c1 = m_read[0];
                m_index++;
                c2 = m_read[1];
                m_index++;
            } else if ((m_index + 1) == m_end) {
                c1 = m_read[m_index];
                read();
                c2 = m_read[0];
                m_index++;
            } else {
                c1 = m_read[m_index];m_index++;
                c2 = m_read[m_index];m_index++;
            }
            // Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
            return ((int)(c & 0x0F) << 12) | ((int)(c1 & 0x3F) << 6) | (int)(c2 & 0x3F);
        }
    }

    public void backup() {
        // Pops the last recorded length and moves m_index back by that many bytes.
        m_index -= m_characterOffsets[--m_currentLineOffset];
    }

    public int peekImpl(int offset) throws IOException {

        // This condition counts bytes, so it only ensures that offset+1 bytes from m_index are
        // buffered.
        while (m_index + offset >= m_end) {

            int keep = Math.max(m_end - m_index, 0);
            read(keep);

            if (m_end <= keep) {
                return -1;
            }
        }

        int index = m_index;
        int c;
        byte c1;
        byte c2;
        int returnChar = 0;
        // Decodes offset+1 chars from m_index without moving it and returns the last one; offset 0
        // yields the char next would return.
        for (int i = (offset + 1); i > 0; i--) {
            c = m_read[index] & 0xFF;
            index++;
            if (c < 0x80) {
                returnChar = c;
            } else if (c < 0xE0) {
                returnChar = ((int)(c & 0x1F) << 6) | ((int)(m_read[index++] & 0x3F));
            } else {
                c1 = m_read[index];index++;
                c2 = m_read[index];index++;
                returnChar = ((int)(c & 0x0F) << 12) | ((int)(c1 & 0x3F) << 6) | (int)(c2 & 0x3F);
            }
        }

        return returnChar;

    }

    /**
     * Consumes chars while they match mask, recording their lengths as next does. The first char
     * that fails is also decoded and counted, then backup unreads it: for "  a" with a mask that '
     * ' matches and 'a' does not, it returns 3 and leaves 'a' next. At end of stream it returns
     * the count so far without backing up.
     */
    public int skip(short mask) throws IOException {
        int index = 0;

        while(true) {
            if ( m_index == m_end) {
                this.read();
                if (m_end==-1) {
                    return index;
                }
            }
            int c = m_read[m_index++] & 0xFF;
            char returnChar;

            if (c < 0x80) {
                returnChar = (char)c;
                m_characterOffsets[m_currentLineOffset] = 1;
            } else if (c < 0xE0) {
                if (m_index == m_end) {
                    read();
                }
                returnChar = (char)(((int)(c & 0x1F) << 6) | ((int)(m_read[m_index++] & 0x3F)));
                m_characterOffsets[m_currentLineOffset] = 2;
            } else {
                byte c1;
                byte c2;
                if ((m_index + 1) < m_end) {
                    c1 = m_read[m_index++];
                    c2 = m_read[m_index++];
                } else if ((m_index + 1) == m_end) {
                    c1 = m_read[m_index];
                    read();
                    c2 = m_read[m_index++];
                } else {
                    read();
                    c1 = m_read[m_index++];
                    c2 = m_read[m_index++];
                }
                returnChar = (char)(((int)(c & 0x0F) << 12) | ((int)(c1 & 0x3F) << 6) | (int)(c2 & 0x3F));
                m_characterOffsets[m_currentLineOffset] = 3;
            }

            m_currentLineOffset++;
            index++;

            if (!CharacterClasses.isOfType(returnChar, mask)) {
                break;
            }
        }

        this.backup();
        return index;
    }

    /**
     * Steps over n chars by lead-byte length alone, without decoding them or recording their
     * lengths, and stops early at end of stream.
     */
    public void skip(int n) throws IOException {
        int c;
        for (int i = n; i > 0; i--) {

            if( m_index == m_end) {
                read();
                if (m_end == -1) {
                    return;
                }
            }
            c = m_read[m_index] & 0xFF;
            m_index++;

            if (c < 0x80) {
            } else if (c < 0xE0) {
                if (m_index == m_end) {
                    read();
                }
                m_index++;
            } else {
                if ((m_index + 1) < m_end) {
                    m_index += 2;
                } else if ((m_index + 1) == m_end) {
                    read();
                    m_index++;
                } else {
                    read();
                    m_index += 2;
                }
            }

            m_currentLineOffset++;
        }
    }

    public void bumpLineNumber() {
        m_currentLineNumber++;
    }

    public final int getLineNumber() {
        return m_currentLineNumber;
    }

    public final int getLineOffset() {
        return m_currentLineOffset;
    }

    public void end() {
        try {
            m_inputStream.close();
        }
        catch (IOException ex) {
        }
    }

    /**
     * m_end becomes -1 at end of stream, which next and both skip methods check; recorded lengths
     * start over from index 0.
     */
    final void read() throws IOException {
        m_end           = m_inputStream.read(m_read);
        m_index         = 0;

        m_currentLineOffset = 0;
    }

    /**
     * Moves the keep unconsumed bytes to the front, then fills the rest of the buffer after them,
     * as peekImpl needs.
     */
    final void read(int keep) throws IOException {
        if (m_end + keep > 0) {
            System.arraycopy(m_read, m_end - keep, m_read, 0, keep);
        }
        int count       = m_inputStream.read(m_read, keep, m_read.length - keep);
        // A -1 from the stream counts as 0, so m_end never drops below keep.
        m_end           = (count > 0 ? count : 0) + keep;

        m_currentLineOffset = keep;

        m_index = 0;
    }

}
