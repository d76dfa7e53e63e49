package com.drabenix.xml.parser.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;

import java.io.IOException;

/**
 * Reads the internal DTD subset out of the document's reader, for the DTD
 * parser. The constructor takes the text after '[' up to the ']' that closes
 * the subset (a ']' inside a literal, comment or processing instruction does
 * not count) and leaves that ']' in the document's reader. This reader then
 * gives that text and ends there. end() stores the document type
 * declaration with the subset as its declarations. Errors met while reading
 * (the input ending inside the subset, or one thrown by the output
 * sequence) are kept for getException().
 */
public class InternalSubsetReader extends XMLReader {

    // where the subset is read from: outside markup, inside a markup declaration, inside a quoted
    // literal of a declaration, inside a comment, inside a processing instruction
    private static final int TOP = 0;
    private static final int MARKUP = 1;
    private static final int LITERAL = 2;
    private static final int COMMENT = 3;
    private static final int PI = 4;

    private final OutputSequence m_outputSequence;

    private final CharArrayReference m_name;

    private final CharArrayReference m_externalId;

    private final UnsyncStringBuffer m_subset;

    private int m_index;

    private int m_lineNumber;

    // index in m_subset where the current line starts; before the first newline it is the negated
    // offset of the subset's start in its line
    private int m_lineStart;

    private final int m_firstLineStart;

    private TLException m_exception;

    private boolean m_isStored;

    /**
     * Reads the subset from the document's reader.
     *
     * @param source the document's reader, just after the '['.
     * @param outputSequence the sink of the document type declaration.
     * @param name the name in the DOCTYPE.
     * @param externalId the external id as written, or null.
     */
    public InternalSubsetReader(XMLReader source, OutputSequence outputSequence,
                                CharArrayReference name, CharArrayReference externalId)
            throws IOException {
        super(4096);
        assert source != null : "InternalSubsetReader::InternalSubsetReader(): source is null.";
        assert outputSequence != null : "InternalSubsetReader::InternalSubsetReader(): outputSequence is null.";
        m_outputSequence = outputSequence;
        m_name = name;
        m_externalId = externalId;
        m_subset = new UnsyncStringBuffer();
        m_lineNumber = source.getLineNumber();
        m_firstLineStart = -source.getLineOffset();
        m_lineStart = m_firstLineStart;
        try {
            read(source);
        } catch (TLException e) {
            m_exception = e;
        }
    }

    /**
     * The subset was read by the constructor.
     */
    public void begin() {
    }

    /**
     * @return the next character of the subset, -1 at its end.
     */
    public int next() {
        if (m_index >= m_subset.length()) {
            // past the end too, so that backup() steps back over the -1
            m_index++;
            return -1;
        }
        char c = m_subset.charAt(m_index++);
        if (c == '\n') {
            bumpLineNumber();
        }
        return c;
    }

    protected int peekImpl(int offset) {
        int index = m_index + offset;
        return index < m_subset.length() ? m_subset.charAt(index) : -1;
    }

    /**
     * @param amount the number of characters to move past.
     */
    public void skip(int amount) {
        for (int i = 0; i < amount; i++) {
            next();
        }
    }

    /**
     * Steps back over the last character read.
     */
    public void backup() {
        m_index--;
        if (m_index < m_subset.length() && m_subset.charAt(m_index) == '\n') {
            m_lineNumber--;
            m_lineStart = m_firstLineStart;
            for (int i = m_index - 1; i >= 0; i--) {
                if (m_subset.charAt(i) == '\n') {
                    m_lineStart = i + 1;
                    break;
                }
            }
        }
    }

    /**
     * Starts a new line at the current position.
     */
    public void bumpLineNumber() {
        m_lineNumber++;
        m_lineStart = m_index;
    }

    /**
     * @return the line number in the document.
     */
    public int getLineNumber() {
        return m_lineNumber;
    }

    /**
     * @return the offset in the line of the document.
     */
    public int getLineOffset() {
        return m_index - m_lineStart;
    }

    /**
     * Stores the document type declaration, once; the document's reader stays open.
     */
    public void end() {
        if (!m_isStored) {
            m_isStored = true;
            try {
                m_outputSequence.storeDocTypeDeclaration(0, m_name, m_externalId, m_subset, null, true);
            } catch (TLException e) {
                if (m_exception == null) {
                    m_exception = e;
                }
            }
        }
    }

    /**
     * @return the error kept while the subset was read or stored, or null.
     */
    public TLException getException() {
        return m_exception;
    }

    private void read(XMLReader source) throws IOException, TLException {
        int state = TOP;
        // the start of the markup being read, and the quote of the literal being read
        int start = 0;
        int quote = 0;
        int c = source.next();
        while (c >= 0) {
            if (state == TOP && c == ']') {
                source.backup();
                return;
            }
            int index = m_subset.length();
            m_subset.append((char) c);
            switch (state) {
                case TOP:
                    if (c == '<') {
                        state = MARKUP;
                        start = index;
                    }
                    break;
                case MARKUP:
                    if (index == start + 1 && c == '?') {
                        state = PI;
                    } else if (index == start + 3 && c == '-' && m_subset.charAt(start + 1) == '!'
                            && m_subset.charAt(start + 2) == '-') {
                        state = COMMENT;
                    } else if (c == '"' || c == '\'') {
                        state = LITERAL;
                        quote = c;
                    } else if (c == '>') {
                        state = TOP;
                    }
                    break;
                case LITERAL:
                    if (c == quote) {
                        state = MARKUP;
                    }
                    break;
                case COMMENT:
                    // "<!---->" is the shortest comment
                    if (c == '>' && index >= start + 6 && m_subset.charAt(index - 1) == '-'
                            && m_subset.charAt(index - 2) == '-') {
                        state = TOP;
                    }
                    break;
                default:
                    // "<?x?>": a '?' right after "<?" does not close the instruction
                    if (c == '>' && index >= start + 3 && m_subset.charAt(index - 1) == '?') {
                        state = TOP;
                    }
                    break;
            }
            c = source.next();
        }
        throw WellFormedException.unexpectedEndOfFile(source.getLineNumber(), source.getLineOffset());
    }
}
