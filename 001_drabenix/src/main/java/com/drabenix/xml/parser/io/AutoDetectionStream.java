package com.drabenix.xml.parser.io;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.BufferAllocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * A BufferingStream over bytes whose encoding it finds itself, the way
 * com.drabenix.parser.io.AutoDetectionStream does: from a byte order mark,
 * from the layout of a leading "&lt;?", or from the encoding named in the
 * XML or text declaration; UTF-8 otherwise.
 */
public class AutoDetectionStream extends BufferingStream
{
    /**
     * Creates an instance; the start of the bytes is read at once to find
     * their encoding.
     *
     * @param bufferAllocator the buffer allocator to use.
     * @param inputStream the bytes to read.
     * @param trackLineNumbers <code>true</code> to track line numbers.
     */
    public AutoDetectionStream(BufferAllocator bufferAllocator, InputStream inputStream,
                               boolean trackLineNumbers) throws IOException
    {
        super(bufferAllocator,
              com.drabenix.parser.io.AutoDetectionStream.createReader(inputStream),
              trackLineNumbers);
    }

    /**
     * Moves all the characters left in the stream into the buffer.
     *
     * @param buffer the buffer to append to.
     */
    public void drain(final UnsyncStringBuffer buffer) throws IOException, TLException
    {
        assert buffer != null : "AutoDetectionStream::drain(): buffer is null.";
        drain(new Writer()
        {
            public void write(char[] array, int offset, int length)
            {
                buffer.append(array, offset, length);
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        });
    }
}
