package com.drabenix.parser.io;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.BufferAllocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A buffering stream over bytes whose encoding it finds itself, from the
 * byte order mark or from the XML declaration (XML 1.0, appendix F), when
 * <CODE>begin()</CODE> is called.
 */
public class AutoDetectionStream extends BufferingStream {

    /**
     * Constructor; nothing is read before <CODE>begin()</CODE>.
     *
     * @param bufferAllocator the source of the buffer.
     * @param inputStream the bytes to read.
     * @param trackLineNumbers true to count lines.
     */
    public AutoDetectionStream(BufferAllocator bufferAllocator, InputStream inputStream, boolean trackLineNumbers) {
        super(bufferAllocator, null, trackLineNumbers);
        assert inputStream != null : "AutoDetectionStream(): inputStream is null.";
        m_inputStream = inputStream;
    }

    /**
     * Finds the encoding, then begins buffering characters.
     */
    public void begin() throws TLException, IOException {
        m_reader = createReader(m_inputStream);
        super.begin();
    }

    /**
     * Moves every character not read yet into the buffer.
     *
     * @param buffer the buffer to append to.
     */
    public void drain(final UnsyncStringBuffer buffer) throws IOException, TLException {
        assert buffer != null : "AutoDetectionStream::drain(): buffer is null.";
        drain(new Writer() {
            public void write(char[] array, int offset, int length) {
                buffer.append(array, offset, length);
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    /**
     * Finds the encoding of XML bytes and gives a reader that decodes them,
     * without a byte order mark.
     *
     * @param inputStream the bytes.
     * @return the characters.
     * @throws UnsupportedEncodingException if the declared encoding is not known.
     */
    public static Reader createReader(InputStream inputStream) throws IOException {
        assert inputStream != null : "AutoDetectionStream::createReader(): inputStream is null.";
        PushbackInputStream stream = new PushbackInputStream(inputStream, SCAN_SIZE);
        byte[] head = new byte[SCAN_SIZE];
        int count = 0;
        for (int read = 0; read >= 0 && count < SCAN_SIZE; count += Math.max(read, 0)) {
            read = stream.read(head, count, SCAN_SIZE - count);
        }

        int b0 = count > 0 ? head[0] & 0xFF : -1;
        int b1 = count > 1 ? head[1] & 0xFF : -1;
        int b2 = count > 2 ? head[2] & 0xFF : -1;
        int b3 = count > 3 ? head[3] & 0xFF : -1;
        String encoding;
        int skip = 0;
        if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
            encoding = "UTF-8";
            skip = 3;
        } else if (b0 == 0xFE && b1 == 0xFF) {
            encoding = "UTF-16BE";
            skip = 2;
        } else if (b0 == 0xFF && b1 == 0xFE) {
            encoding = "UTF-16LE";
            skip = 2;
        } else if (b0 == 0x00 && b1 == 0x3C && b2 == 0x00 && b3 == 0x3F) {
            encoding = "UTF-16BE";
        } else if (b0 == 0x3C && b1 == 0x00 && b2 == 0x3F && b3 == 0x00) {
            encoding = "UTF-16LE";
        } else {
            encoding = declaredEncoding(new String(head, 0, count, StandardCharsets.ISO_8859_1));
        }

        if (count > skip) {
            stream.unread(head, skip, count - skip);
        }
        try {
            return new InputStreamReader(stream, Charset.forName(encoding));
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    /**
     * @param head the first bytes, one character a byte.
     * @return the encoding named by an XML declaration there, else UTF-8.
     */
    private static String declaredEncoding(String head) {
        int end = head.indexOf("?>");
        if (head.startsWith("<?xml") && end > 0) {
            Matcher matcher = ENCODING.matcher(head.substring(0, end));
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "UTF-8";
    }

    /** The number of bytes looked at before decoding. */
    private static final int SCAN_SIZE = 128;

    /** The encoding pseudo-attribute of an XML declaration. */
    private static final Pattern ENCODING = Pattern.compile("\\sencoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._-]*)[\"']");

    /** The bytes, until <CODE>begin()</CODE> wraps them in a reader. */
    private final InputStream m_inputStream;
}
