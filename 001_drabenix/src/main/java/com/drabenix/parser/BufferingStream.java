package com.drabenix.parser;

import com.drabenix.util.io.CompositeReader;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * The buffering stream is a class that handles I/O and buffering
 * preformance for the parsing system of TL.
 */
public class BufferingStream {
    //
    // Member variables
    //
    private Reader m_reader;
    private int m_lineNumber;
    private int m_lineOffset;
    private final char[] m_buffer;
    private final int m_overrun;
    private int m_offset;
    private int m_length;
    private boolean m_complete;
    private boolean m_droppedCR;

    /**
     * The default number of characters of overrun allowed in buffering streams.
     */
    private static final int OVERRUN = 16;

    /**
     * The default size of buffering streams.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * Creates a buffering stream with the default overrun.
     * @param reader The reader from which to draw characters.
     */
    public BufferingStream( final Reader reader ) {
        this( reader, OVERRUN );
    }

    /**
     * Creates a buffering stream that buffers characters, to account for lack
     * of push-back capabilites in readers.  For example, a "</" must all be
     * buffered before knowing its eating "</" then indicating a token of "<".
     * @param reader The reader from which to pull characters.
     * @param overrun The number of characters over the buffer size that are
     * supported.  Think of this as the lookahead factor, so for "</" then the
     * overrun would need to be 2.
     */
    public BufferingStream( final Reader reader, final int overrun ) {
        m_reader = reader;
        m_overrun = overrun;
        m_buffer = new char[BUFFER_SIZE + m_overrun];
        m_offset = 0;
        m_length = 0;
        m_complete = false;

        //
        // We will always start the buffering at line 1, offset 0,
        // and we increment after each line feed.
        //
        m_lineNumber = 1;
        m_lineOffset = 0;
    }

    /**
     * This returns a stream that references this buffer by starting at the
     * current offset and then reads out by starting at the end of the
     * buffer and continuing the original reader.
     * @return A reader that represents everything that has not been read from
     * this buffer yet.
     */
    public final Reader getDocument() {
        return new CompositeReader( new CharArrayReader( m_buffer, m_offset, 
                                                         m_length - m_offset ),
                                    m_reader );
    }

    /**
     * Returns the next character in the buffer, causing a new buffer read if
     * necessary.
     * @return The next character.
     */
    public char getNextChar()   throws IOException, WellFormedException {
        checkBuffer();
        if ( m_complete ) {
            return (char) -1;
        } else {
            m_lineOffset++;
            char c = m_buffer[m_offset++];
            if ( c == '\n' ) {
                m_lineNumber++;
                m_lineOffset = 0;
            }
            return c;
        }
    }

    /**
     * Pushes back a character when efficient.  To add an additional
     * character, simply call it twice.
     */
    public void pushBackChar() {
        if ( m_offset == 0 ) {
            throw new RuntimeException( "Overrun all used up!" );
        }
        m_offset--;
        m_lineOffset--;

        if ( m_buffer[m_offset] == '\n' ) {
            m_lineNumber--;
        }
    }

    /**
     * Pushes back a certain number of characters.
     * @param count A value less than or equal to the number of overrun
     * characters.
     */
    public final void pushBackChar( final int count ) {
        if ( count > m_overrun ) {
            throw new IllegalArgumentException();
        }
        for ( int i=0; i<count; ++i ) {
            pushBackChar();
        }
    }

    /**
     * Returns the line number of the buffer stream.
     * @return Line number.
     */
    public final int getLineNumber() {
        return m_lineNumber;
    }

    /**
     * Returns the line offset.
     * @return Line offset.
     */
    public final int getLineOffset() {
        return m_lineOffset;
    }

    /**
     * Returns the offset for debugging. :)
     * @return The current offset within the buffer.
     */
    public final int getCurrentOffset() {
        return m_offset;
    }

    /**
     * Returns the buffer for errors.  Don't mess with this unless you know what
     * you are doing.
     * @return The underling buffer array.
     */
    public final char[] getBuffer() {
        return m_buffer;
    }

    /**
     * The length of the buffer of the buffering stream, used in debugging
     * errors to make sure line offsets are being detected properly.
     * @return The length of the buffer.
     */
    public final int getLength() {
        return m_length;
    }

    /**
     * A more efficient find that just uses basic lexical elements, not full
     * strings.  This works by parsing over the buffered characters until a
     * given character is found.
     * @param character The character to find.
     * @return The offset just before the character if found, the end of the
     * buffered data if not found, or 65535 at the end of the stream.
     */
    public int find( final char character ) throws IOException {
        checkBuffer();
        if ( m_complete ) {
            return (char) -1;
        } else {
            while ( m_offset < m_length ) {
                if ( m_buffer[m_offset] == character ) {
                    return m_offset - 1;
                }
                m_lineOffset++;
                if ( m_buffer[m_offset] == '\n' ) {
                    m_lineNumber++;
                    m_lineOffset = 0;
                }
                m_offset++;
            }
            return m_offset;
        }
    }

    /**
     * Remaps a location in the main buffer to the overrun buffer.
     * This converts a location in one buffer to a location in another buffer
     * by stripping off any leading characters and adding in the stuff that
     * has been pushed off the end of the buffer.
     * @param loc The location to convert
     * @return The location in the overrun
     */
    public final int remap( final int loc ) {
        return m_overrun + (loc - m_buffer.length);
    }

    /**
     * Very similar to getDocument()
     */
    public void flushAll( final Writer w ) throws IOException {
        while(true) {
            checkBuffer();
            if ( m_complete ) {
                return;
            } else {
                w.write( m_buffer, m_offset, m_length - m_offset );
                m_offset = m_length;
            }
        }
    }

    /**
     * Resets the stream to a different reader.  This lets one buffering reader
     * be used over multiple reading sources.
     */
    protected void setReader( final Reader reader ) {
        m_reader = reader;
    }

    /**
     * Checks the current buffer, and if at the end, then requests another buffer
     * from the stream.
     */
    private void checkBuffer() throws IOException {
        if ( m_offset >= m_length ) {
            int end = m_droppedCR ? m_length + 1 : m_length;
            if ( end >= m_overrun ) {
                System.arraycopy( m_buffer, end - m_overrun, m_buffer, 0, m_overrun );
            }
            int start = m_droppedCR ? m_overrun - 1 : m_overrun;
            m_droppedCR = false;
            m_length = m_reader.read( m_buffer, m_overrun, BUFFER_SIZE );

            //
            // Performing the end of line fixups.
            //
            int LL = m_length + m_overrun;
            for ( int i=start; i<LL; ++i ) {
                if ( m_buffer[i]=='\r' ) {
                    if ( (i+1<LL) && (m_buffer[i+1]=='\n') ) {
                        //
                        // replace R,N -> N
                        //
                        System.arraycopy( m_buffer, i+1, m_buffer, i, LL-i-1 );
                        m_length--;
                        LL--;
                    } else if ( i+1==LL ) {
                        //
                        // The carriage return is the last character of this
                        // block; drop it.
                        //
                        m_length--;
                        m_droppedCR = true;
                    } else {
                        //
                        // A lone carriage return becomes a line feed.
                        //
                        m_buffer[i] = '\n';
                    }
                }
            }

            if ( m_length == -1 ) {
                m_complete = true;
            }
            m_length += m_overrun;
            m_offset = start;
        }
    }
}
