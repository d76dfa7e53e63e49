package com.drabenix.xml.parser.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.WellFormedException;
import com.drabenix.parser.entity.EntityProvider;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.IntStack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.xml.parser.entity.CharacterReference;
import com.drabenix.xml.parser.entity.GeneralEntity;
import com.drabenix.xml.parser.entity.UnresolvedEntity;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * This class buffers data read from a Reader into a fixed size char array. It
 * uses a BufferAllocator to obtain the buffers it reads into.
 */
public class BufferingStream
{

    /** The buffer allocator. */
    protected BufferAllocator m_bufferAllocator;

    /** The buffer storing characters. */
    protected Buffer m_buffer;

    /** The characters read in from the source. */
    protected char[] m_array;

    /** The reader. */
    protected Reader m_reader;

    /** The value of m_offset where the mark is set. */
    protected int m_mark;

    /** The offset from which data is reported to the observer. */
    protected int m_baseOffset;

    /** The current position in the buffer. */
    protected int m_offset;

    /** The end offset of the buffered character data. */
    protected int m_end;

    /** The string buffer to use for multistream matches. */
    protected UnsyncStringBuffer m_unsyncStringBuffer;

    /** <code>true</code> to track line numbers. */
    protected boolean m_trackLineNumbers;

    /** Tracks the offsets of lines to provide line and column numbers. */
    protected IntStack m_lineNumberOffsets;

    /** Tracks the total number of lines consumed through previous buffer fills. */
    protected int m_baseLineNumber;

    /** Observer notified of the character data read from the source. */
    protected Observer m_observer;

    /** The current set of buffer overlays. */
    protected BufferOverlay m_bufferOverlay;

    /**
     * <code>true</code> when the underlying reader has returned a value of -1.
     * This signifies the end of the source stream. Its not advisable to attempt
     * another read in this case.
     */
    protected boolean m_isDone;

    /** <code>true</code> when maintaining a buffered match. */
    protected boolean m_isBuffered;

    /** The CharacterReference used to resolve character references. */
    protected final CharacterReference m_characterReference;

    /**
     * The end offset in the buffer of the entity replacement text currently
     * overlaid on the stream. Outside of that text this value is -1.
     */
    protected int m_replacementTextEnd;

    /**
     * <code>true</code> when an entity is included as its final replacement
     * text (this includes replacement text included as literal).
     */
    private boolean m_isFinalReplacement;

    /**
     * <code>true</code> to include the current entity in a literal as
     * replacement text. This essentially means that it can't be escaped.
     */
    private boolean m_isIncludedInLiteral;

    /** The mark value indicating that no mark has been set. */
    private static final int UNSET_MARK = -1;

    /** The number of characters to overrun the boundaries of the buffer by. */
    private static final int OVERRUN = 16;

    /** The default buffer size. */
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    /** The entity to use when an entity resolution failure occurs. */
    private static final Entity FALLBACK =
        new GeneralEntity(CharArrayReference.NULL_REFERENCE,
            CharArrayReference.NULL_REFERENCE);

    /**
     * Creates an instance.
     * 
     * @param bufferAllocator the buffer allocator to use.
     * @param reader the Reader to read from.
     * @param trackLineNumbers <code>true</code> to track line numbers.
     */
    public BufferingStream(BufferAllocator bufferAllocator, Reader reader,
                           boolean trackLineNumbers)
    {
        assert bufferAllocator != null : "BufferingStream(): bufferAllocator is null.";
        m_bufferAllocator = bufferAllocator;
        m_reader = reader;
        m_buffer = null;
        m_mark = UNSET_MARK;
        m_unsyncStringBuffer = null;
        m_trackLineNumbers = trackLineNumbers;
        // The table exists only when tracking; every use is guarded by m_trackLineNumbers.
        m_lineNumberOffsets = trackLineNumbers ? new IntStack() : null;
        m_baseLineNumber = 0;
        m_observer = null;
        m_bufferOverlay = null;
        m_characterReference = new CharacterReference();
    }

    /**
     * Begin reading from the source.
     */
    public void begin() throws TLException, IOException
    {
        // begin() is called once; a second call trips this assertion.
        assert m_buffer == null : "BufferingStream::begin(): m_buffer is not null.";
        assert m_bufferAllocator != null : "BufferingStream::begin(): m_bufferAllocator is null.";
        assert m_reader != null : "BufferingStream::begin(): m_reader is null.";
        m_buffer = m_bufferAllocator.acquire(DEFAULT_BUFFER_SIZE);
        m_array = m_buffer.getArray();
        // The first OVERRUN slots stay free for pushback.
        m_offset = OVERRUN;
        m_baseOffset = OVERRUN;
        m_end = m_reader.read(m_array, OVERRUN,
          DEFAULT_BUFFER_SIZE - OVERRUN);
        // normalize() runs on the raw count and OVERRUN is added afterwards. If the reader returns
        // -1 at once, m_end ends up 15, below OVERRUN, which getLineNumber() treats as end of
        // stream.
        normalize(0);
        m_end += OVERRUN;
        if (m_trackLineNumbers)
        {
            for (int i = m_offset; i < m_end; i++)
            {
                if (m_array[i] == '\n')
                {
                    m_lineNumberOffsets.push(i);
                }
            }
        }
    }

    /**
     * Sets the observer that is notified of the character data read from the
     * source.
     * 
     * @param observer the Observer.
     */
    public final void setObserver(Observer observer)
    {
        m_observer = observer;
    }

    /**
     * Returns the character at a given look-ahead offset without consuming
     * input.
     * 
     * @param lookAhead the look-ahead offset to use; this value is zero based
     *        meaning a value of 0 would return the same character as
     *        {@link #next()} would.
     * @return the character at the given look-ahead offset without actually
     *         consuming input.
     * @exception IOException if an error occurs while reading from the source.
     */
    public char lookahead(int lookAhead) throws IOException, TLException
    {
        // '\uffff' marks the end of the stream.
        if (m_offset + lookAhead >= m_end
            && (m_offset < 0 || m_offset >= m_array.length || m_array[m_offset] != '\uffff'))
        {
            // The unread remainder m_end - m_offset is carried into the refill, so it must stay
            // below OVERRUN. The refill is skipped while sitting on the end marker, so repeated
            // look-ahead at end of stream does not read again.
            read(m_end - m_offset, false);
        }
        return m_array[m_offset + lookAhead];
    }

    /**
     * Returns the next character and consumes input.
     * 
     * @return the next character.
     * @exception IOException if an error occurs while reading from the source.
     */
    public char next() throws IOException, TLException
    {
        if (m_offset >= m_end)
        {
            read(0, false);
        }
        return m_array[m_offset++];
    }

    /**
     * Returns the next String of length "count" without consuming input.
     * 
     * @param count the length of the string to read.
     * @return the next count characters as a string.
     */
    public CharArrayReference next(int count)
    {
        assert m_end - m_offset >= count : "BufferingStream::next(): "
            + "count out of bounds.";
        return m_buffer.getSubSequence(m_offset, m_offset + count);
    }

    /**
     * Sets a mark at m_offset.
     */
    public final void mark()
    {
        m_mark = m_offset;
    }

    /**
     * Resets the mark to 0.
     */
    public final void unmark()
    {
        // 0 rather than UNSET_MARK: the match methods still accept it, and read() then reports
        // data up to m_end.
        m_mark = 0;
    }

    /**
     * Returns a CharString starting from the mark that matches the given
     * character when skipped if isInclusive is true or up until the character
     * when skipped if isInclusive is false.
     * <p>
     * An <code>allowableBufferSize</code> of zero returns the data available in
     * the current buffer without reading further from the source.
     * 
     * @param character the character to skipUntil.
     * @param isInclusive <code>true</code> to include the character in the
     *        string buffer.
     * @param allowableBufferSize the maximum size string to buffer.
     * @return the CharString read up until the specified character or the
     *         character if isInclusive is true.
     */
    public CharArrayReference match(char character, boolean isInclusive,
                                    int allowableBufferSize)
        throws IOException, TLException
    {
        assert m_mark != UNSET_MARK : "BufferingStream::match(): mark not set.";
        assert m_buffer != null : "BufferingStream::match(): m_buffer is null.";
        assert m_array != null : "BufferingStream::match(): m_array is null.";
        // isBuffered turns true after the first refill; from then on the result is built in
        // m_unsyncStringBuffer, because the earlier part is no longer in the array.
        boolean isBuffered = false;
        while (true)
        {
            if (m_offset < m_end)
            {
                if (m_array[m_offset] == character)
                {
                    if (isInclusive)
                    {
                        m_offset++;
                    }
                    if (isBuffered)
                    {
                        checkBufferSize(m_unsyncStringBuffer.length()
                            + m_offset - OVERRUN, allowableBufferSize);
                        // After a refill the part not yet buffered starts at OVERRUN, where
                        // buffer() left m_mark.
                        m_unsyncStringBuffer.append(m_array, OVERRUN, m_offset
                            - OVERRUN);
                        return m_unsyncStringBuffer.copy(true);
                    }
                    return m_buffer.getSubSequence(m_mark, m_offset);
                }
                m_offset++;
            }
            else
            {
                // A size of zero returns the current buffer contents, which may stop short of the
                // character.
                if (allowableBufferSize == 0)
                {
                    return m_buffer.getSubSequence(m_mark, m_offset);
                }
                // Clearing before the first refill drops whatever an earlier match left behind;
                // later refills keep appending.
                if (!isBuffered && m_unsyncStringBuffer != null)
                {
                    m_unsyncStringBuffer.clear();
                }
                read(0, true);
                // The string buffer exists by now, since buffer() creates it during read(0, true).
                // A length equal to allowableBufferSize is still accepted.
                checkBufferSize(m_unsyncStringBuffer.length(),
                    allowableBufferSize);
                // At end of stream the collected data is returned without the character; null is
                // returned only when nothing was marked.
                if (m_array[OVERRUN] == '\uffff')
                {
                    if (isBuffered || m_unsyncStringBuffer.length() > 0)
                    {
                        return m_unsyncStringBuffer.copy(true);
                    }
                    else if (m_mark != m_offset)
                    {
                        return m_buffer.getSubSequence(m_mark, m_offset);
                    }
                    return null;
                }
                isBuffered = true;
            }
        }
    }

    /**
     * Returns a CharString starting from the mark that matches the given
     * character when skipped if isInclusive is true or up until the character
     * when skipped if isInclusive is false. Entity references are resolved to
     * their replacement text where applicable, although validation is
     * enforced. Entities not resolved to their replacement text are copied
     * into the CharString and parsing continues.
     * <p>
     * An <code>allowableBufferSize</code> of zero returns the data available in
     * the current buffer without reading further from the source.
     * 
     * @param parserContext the parser context.
     * @param entityProvider the entity provider to resolve entities against.
     * @param character the character to skipUntil.
     * @param isInclusive <code>true</code> to include the character in the
     *        string buffer.
     * @param allowableBufferSize the maximum size string to buffer.
     * @param characterValidator the CharacterValidator to run characters
     *        through.
     * @return the CharString read up until the specified character or the
     *         character if isInclusive is true.
     */
    public CharArrayReference matchCheckEntity(ParserContext parserContext,
                                               EntityProvider entityProvider,
                                               char character,
                                               boolean isInclusive,
                                               int allowableBufferSize,
                                               CharacterValidator characterValidator)
        throws IOException, TLException
    {
        assert m_mark != UNSET_MARK : "BufferingStream::match(): mark not set.";
        assert m_buffer != null : "BufferingStream::match(): m_buffer is null.";
        assert m_array != null : "BufferingStream::match(): m_array is null.";
        assert characterValidator != null : "BufferingStream::match(): characterValidator is null.";
        m_isBuffered = false;
        while (true)
        {
            if (m_offset < m_end)
            {
                char ch = m_array[m_offset];
                // Characters inside overlaid replacement text are not checked for further
                // references; m_replacementTextEnd is -1 outside such text and for directly
                // included text.
                boolean inEntity = m_offset < m_replacementTextEnd;
                if (!inEntity && characterValidator.isEntityEscape(ch))
                {
                    assert entityProvider != null : "BufferingStream::matchCheckEntity(): entityProvider is null.";
                    boolean hasData = m_mark != m_offset;
                    // With no buffering allowed, the text before the reference is returned first
                    // and m_offset stays on the escape character, so the next call starts with the
                    // reference.
                    if (hasData && allowableBufferSize == 0)
                    {
                        return m_buffer.getSubSequence(m_mark, m_offset);
                    }
                    // initialOffset is the position of the escape character; m_offset moves past
                    // it onto the name.
                    int initialOffset = m_offset++;

                    // Flush the data.
                    int mark = m_mark;
                    if (hasData)
                    {
                        if (!m_isBuffered)
                        {
                            m_isBuffered = true;
                            if (m_unsyncStringBuffer == null)
                            {
                                m_unsyncStringBuffer = new UnsyncStringBuffer(
                                    initialOffset - mark);
                            }
                            m_unsyncStringBuffer.clear();
                        }
                        // Text before the reference goes to the string buffer now, since the
                        // reference itself will not appear in the result; the escape character is
                        // not copied.
                        m_unsyncStringBuffer.append(m_array, mark,
                            initialOffset - mark);
                        m_mark = initialOffset;
                    }
                    CharArrayReference entityName = getEntityName(entityProvider);
                    assert entityName != null : "BufferingStream::matchCheckEntity(): entityName is null.";
                    Entity entity = retrieveEntity(entityProvider, entityName,
                        '%' == ch);
                    assert entity != null : "BufferingStream::matchCheckEntity(): entity is null.";
                    m_isIncludedInLiteral = characterValidator.includeInLiteral(entity);
                    m_isFinalReplacement = entity.isFinal();
                    // An entity that is not escaped is rescanned from just after the escape
                    // character as ordinary text.
                    if (!characterValidator.escapeEntity(entity, inEntity))
                    {
                        m_offset = initialOffset + 1;
                        continue;
                    }
                    CharArrayReference entityValue = entity.getValue(
                        entityProvider, parserContext, 0, Integer.MAX_VALUE,
                        false);
                    assert entityValue != null : "BufferingStream::matchCheckEntity(): entityValue is null.";
                    if (entityValue.length() < 0)
                    {
                        continue;
                    }
                    // With earlier text already in the string buffer, the whole value is appended
                    // and validated; a terminator inside the value does not end the match here.
                    if (hasData)
                    {
                        assert m_isBuffered : "BufferingStream::matchCheckEntity(): not buffered.";
                        m_unsyncStringBuffer.append(entityValue);
                        checkBufferSize(m_unsyncStringBuffer.length(),
                            allowableBufferSize);
                        m_mark = m_offset;
                        int length = entityValue.length();
                        for (int i = 0; i < length; i++)
                        {
                            characterValidator.validate(entityValue.charAt(i),
                                true, m_isFinalReplacement);
                        }
                    }
                    else
                    {
                        // A value that holds no terminator can be returned as it is; otherwise it
                        // is overlaid so its characters pass through the loop one at a time.
                        if (allowableBufferSize == 0)
                        {
                            int length = entityValue.length();
                            boolean match = true;
                            for (int i = 0; match && i < length; i++)
                            {
                                char nextChar = entityValue.charAt(i);
                                characterValidator.validate(nextChar, true,
                                    m_isFinalReplacement);
                                match = nextChar != character;
                            }
                            if (match)
                            {
                                return entityValue;
                            }
                        }
                        // The overlay refills the buffer with the replacement text, so the mark
                        // restarts at OVERRUN.
                        overlay(entityProvider, parserContext, entity, false);
                        m_mark = OVERRUN;
                    }
                }
                else if (ch != character || (inEntity && (m_isFinalReplacement || m_isIncludedInLiteral)))
                {
                    // Inside replacement text that is final or included in a literal, the
                    // terminator counts as ordinary data and does not end the match.
                    characterValidator.validate(m_array[m_offset], inEntity,
                        m_isFinalReplacement);
                    m_offset++;
                }
                else if (isInclusive)
                {
                    m_offset++;
                    if (m_isBuffered)
                    {
                        checkBufferSize(m_unsyncStringBuffer.length()
                            + m_offset - m_mark, allowableBufferSize);
                        m_unsyncStringBuffer.append(m_array, m_mark, m_offset
                            - m_mark);
                        return m_unsyncStringBuffer.copy(true);
                    }
                    return m_buffer.getSubSequence(m_mark, m_offset);
                }
                else
                {
                    if (m_isBuffered)
                    {
                        checkBufferSize(m_unsyncStringBuffer.length()
                            + m_offset - m_mark, allowableBufferSize);
                        m_unsyncStringBuffer.append(m_array, m_mark, m_offset
                            - m_mark);
                        return m_unsyncStringBuffer.copy(true);
                    }
                    return m_buffer.getSubSequence(m_mark, m_offset);
                }
            }
            else
            {
                if (allowableBufferSize == 0)
                {
                    return m_buffer.getSubSequence(m_mark, m_offset);
                }
                if (!m_isBuffered && m_unsyncStringBuffer != null)
                {
                    m_unsyncStringBuffer.clear();
                }
                read(0, true);
                checkBufferSize(m_unsyncStringBuffer.length(),
                    allowableBufferSize);
                if (m_array[OVERRUN] == '\uffff')
                {
                    if (m_isBuffered || m_unsyncStringBuffer.length() > 0)
                    {
                        return m_unsyncStringBuffer.copy(true);
                    }
                    else if (m_mark != m_offset)
                    {
                        return m_buffer.getSubSequence(m_mark, m_offset);
                    }
                    return null;
                }
                // After a refill the marked data is already in the string buffer, so the mark
                // restarts at the new data. Unlike match(), appends here start from m_mark, since
                // an overlay can also move it.
                m_mark = m_offset;
                m_isBuffered = true;
            }
        }
    }

    /**
     * Returns a CharString starting from the mark that matches the given
     * character class when skipped if isInclusive is true or up until the
     * character class when skipped if isInclusive is false.
     * 
     * @param classMask the CharacterClasses class mask.
     * @param isInclusive <code>true</code> to include the character in the
     *        string buffer.
     * @param isInSet <code>true</code> if the value returned by
     *        CharacterClasses.isOfType() indicates a match; this allows for
     *        universal matches that force presence of a character or absence
     *        of a character.
     * @param allowableBufferSize the maximum size string to buffer.
     * @return the CharString read up until the specified character or the
     *         character if isInclusive is true.
     */
    public CharArrayReference matchByClass(short classMask, boolean isInclusive,
                                           boolean isInSet,
                                           int allowableBufferSize)
        throws IOException, TLException
    {
        assert m_mark != UNSET_MARK : "BufferingStream::matchByClass(): mark not set.";
        assert m_buffer != null : "BufferingStream::matchByClass(): m_buffer is null.";
        assert m_array != null : "BufferingStream::matchByClass(): m_array is null.";
        boolean isBuffered = false;
        while (true)
        {
            if (m_offset < m_end)
            {
                // isInSet chooses the stop condition: true stops at the first character in the
                // class, false at the first one outside it, so a run of that class is skipped.
                if (CharacterClasses.isOfType(m_array[m_offset], classMask) == isInSet)
                {
                    if (isInclusive)
                    {
                        m_offset++;
                    }
                    if (isBuffered)
                    {
                        m_unsyncStringBuffer.append(m_array, OVERRUN, m_offset
                            - OVERRUN);
                        return m_unsyncStringBuffer.copy(true);
                    }
                    return m_buffer.getSubSequence(m_mark, m_offset);
                }
                m_offset++;
            }
            else
            {
                if (allowableBufferSize == 0)
                {
                    return m_buffer.getSubSequence(m_mark, m_offset);
                }
                if (!isBuffered && m_unsyncStringBuffer != null)
                {
                    m_unsyncStringBuffer.clear();
                }
                read(0, true);
                checkBufferSize(m_unsyncStringBuffer.length(),
                    allowableBufferSize);
                if (m_array[OVERRUN] == '\uffff')
                {
                    if (m_unsyncStringBuffer.length() > 0)
                    {
                        return m_unsyncStringBuffer.copy(true);
                    }
                    return null;
                }
                isBuffered = true;
            }
        }
    }

    /**
     * Matches a QName token.
     * 
     * @return a CharArrayReference QName; <code>null</code> is returned if
     *         the end of the stream is reached.
     */
    public CharArrayReference matchQName() throws IOException, TLException
    {
        assert m_mark != UNSET_MARK : "BufferingStream::matchQName(): mark not set.";
        assert m_buffer != null : "BufferingStream::matchQName(): m_buffer is null.";
        assert m_array != null : "BufferingStream::matchQName(): m_array is null.";
        boolean isBuffered = false;
        // Class mask for the first character of the prefix or local part.
        short classMask = 64;
        for (boolean isPrefix = false;;)
        {
            if (m_offset < m_end)
            {
                char next = m_array[m_offset];
                if (!CharacterClasses.isOfType(next, classMask))
                {
                    // Only the first ':' is taken as the prefix separator; a second one ends the
                    // name.
                    if (!isPrefix && next == ':')
                    {
                        isPrefix = true;
                        classMask = 64;
                        m_offset++;
                        continue;
                    }
                    if (isBuffered)
                    {
                        m_unsyncStringBuffer.append(m_array, OVERRUN, m_offset
                            - OVERRUN);
                        return m_unsyncStringBuffer.copy(true);
                    }
                    return m_buffer.getSubSequence(m_mark, m_offset);
                }
                // Class mask for the remaining characters.
                classMask = 128;
                m_offset++;
            }
            else
            {
                if (!isBuffered && m_unsyncStringBuffer != null)
                {
                    m_unsyncStringBuffer.clear();
                }
                read(0, true);
                if (m_array[OVERRUN] == '\uffff')
                {
                    return null;
                }
                isBuffered = true;
            }
        }
    }

    /**
     * Skips characters that are part of the character class represented by
     * classMask.
     * 
     * @param classMask a class mask from CharacterClasses.
     * @return <code>true</code> if at least one character was skipped.
     */
    public boolean skipByClass(short classMask) throws IOException,
        TLException
    {
        int initOffset = m_offset;
        boolean skipped = false;
        while (true)
        {
            if (m_offset < m_end)
            {
                if (!CharacterClasses.isOfType(m_array[m_offset], classMask))
                {
                    break;
                }
                // skipped also covers characters skipped before a refill, after which m_offset
                // restarts and can't be compared with initOffset.
                skipped = true;
                m_offset++;
            }
            else
            {
                read(0, false);
                if (m_array[m_offset] == '\uffff')
                {
                    return skipped || initOffset < m_offset;
                }
            }
        }
        return skipped || initOffset < m_offset;
    }

    /**
     * Push back character.
     */
    public final void pushBackChar()
    {
        assert m_offset != 0 : "BufferingStream::pushBackChar(): buffer underflow.";
        // Only characters still in the array can be pushed back; after a refill that is the
        // carried-over area before m_offset.
        m_offset--;
    }

    /**
     * Push back the given number of characters.
     */
    public final void pushBackChars(int chars)
    {
        assert m_offset - chars >= 0 : "BufferingStream::pushBackChars(): buffer underflow.";
        m_offset -= chars;
    }

    /**
     * Advances the character buffer the given number of characters.
     * 
     * @param chars the number of characters to advance.
     */
    public final void advance(int chars) throws IOException, TLException
    {
        if (m_offset + chars >= m_end)
        {
            // A negative carry-over skips characters of the new data: with m_end 4096, m_offset
            // 4094 and chars 3, offset is -1 and the first newly read character is passed over.
            read(m_end - m_offset - chars, false);
        }
        else
        {
            m_offset += chars;
        }
    }

    /**
     * Tests whether the characters starting from the current m_offset match
     * the given sequence, consuming them on a match if consume is true. It is
     * assumed that the sequence can be matched in at most one refresh of the
     * source.
     * 
     * @param charSequence the String to match; matching on this basis goes from
     *        left to right.
     * @param consume <code>true</code> to consume the matched characters.
     * @return <code>true</code> if the match was successful.
     */
    public boolean match(CharSequence charSequence, boolean consume)
        throws IOException, TLException
    {
        assert charSequence != null : "BufferingStream::match(): charSequence is null.";
        // Keeping the length below OVERRUN keeps the carried-over remainder within what read()
        // accepts.
        assert charSequence.length() < OVERRUN : "BufferingStream::match(): match size too large.";
        int end = charSequence.length();
        if (end > m_end - m_offset)
        {
            read(m_end - m_offset, false);
        }
        for (int i = 0; i < end; i++)
        {
            if (m_array[i + m_offset] != charSequence.charAt(i))
            {
                return false;
            }
        }
        if (consume)
        {
            m_offset += end;
        }
        return true;
    }

    /**
     * Returns the current line number. This implementation does not use a line
     * table but instead relies on a linear search.
     * 
     * @return the current line number (1 based); 0 is returned if line tracking
     *         is turned off.
     */
    public int getLineNumber()
    {
        if (m_trackLineNumbers)
        {

            // An end of m_offset of less than the minimum (OVERRUN) means
            // EOF.
            if (m_end < OVERRUN)
            {
                return m_baseLineNumber - 1;
            }

            // Here's the linear search (we want to return a line number at
            // the current source stream m_offset).
            int length = m_lineNumberOffsets.getSize();
            // The result is m_baseLineNumber plus one more than the newlines before m_offset; with
            // a base of 10 and 3 newlines all before m_offset the result is 14.
            for (int i = length - 1; i >= 0; i--)
            {
                if (m_lineNumberOffsets.peek(i) > m_offset)
                {
                    return m_baseLineNumber + length - i;
                }
            }

            // Typical case (near end of buffer).
            return m_baseLineNumber + length + 1;
        }
        return 0;
    }

    /**
     * Returns the current line offset.
     * 
     * @return the current line offset (0 is the first charater of the line);
     *         0 is returned if line tracking is turned off.
     */
    public int getLineOffset()
    {
        if (m_trackLineNumbers)
        {

            // An end of m_offset of less than the minimum (OVERRUN) means
            // EOF.
            if (m_end < OVERRUN)
            {
                return m_end - 1;
            }

            // First find the line.
            int length = m_lineNumberOffsets.getSize();
            if (length == 0)
            {
                // With no newline in this buffer the column counts from OVERRUN, the first data
                // position.
                return m_offset - OVERRUN;
            }
            for (int i = length - 1; i >= 0; i--)
            {
                if (m_lineNumberOffsets.peek(i) > m_offset)
                {
                    return (i == length - 1) ? m_offset - OVERRUN : m_offset
                        - m_lineNumberOffsets.peek(i + 1);
                }
            }

            // Typical case (near end of buffer).
            return m_offset - m_lineNumberOffsets.peek();
        }
        return 0;
    }

    /**
     * Closes the stream.
     */
    public void close()
    {
        if (m_buffer != null)
        {
            m_buffer.release();
            m_buffer = null;
        }
        // Resetting m_isDone lets read() consult the reader again.
        m_isDone = false;
    }

    /**
     * Makes a final call to the observer to handle the final stretch of text.
     */
    public void notifyObserver()
    {
        if (m_observer != null)
        {
            // The final call reports from m_baseOffset to m_offset with overwrite set to true.
            m_observer.onStream(m_array, m_baseOffset, m_offset - m_baseOffset,
                true);
        }
    }

    /**
     * This method overlays the replacement text of the given entity against
     * the buffered stream.
     */
    public void overlay(ErrorListener errorListener,
                        ParserContext parserContext, Entity entity,
                        boolean includedDirect) throws IOException, TLException
    {
        if (entity.getName() != null)
        {
            // Moves the mark back over the delimiters around the name: for "&amp;" with m_offset
            // past the ';', 3 + 2 moves it 5 back to the '&'.
            m_mark = m_offset - entity.getName().length() - 2;
        }
        // A new overlay keeps the previous one as its parent, so nested references unwind in
        // order.
        if (m_bufferOverlay != null)
        {
            m_bufferOverlay = new BufferOverlay(
                errorListener, parserContext, m_bufferOverlay,
                m_buffer.getSubSequence(m_offset, m_end), entity,
                includedDirect);
        }
        else
        {
            m_bufferOverlay = new BufferOverlay(
                errorListener, parserContext, m_buffer.getSubSequence(m_offset,
                    m_end), entity, includedDirect);
        }
        // The unread rest of the buffer is held by the overlay, and this refill reads from the
        // overlay instead of the reader.
        read(0, false);
    }

    /**
     * Sets the base offset to the current offset.
     */
    public final void markBase()
    {
        m_baseOffset = m_offset;
    }

    /**
     * This method continuously reads characters from the stream and writes them
     * into the Writer until the source is depleted.
     * 
     * @param writer the Writer to write to.
     */
    public void drain(Writer writer) throws IOException, TLException
    {
        if (m_offset < m_end)
        {
            writer.write(m_array, m_offset, m_end - m_offset);
        }
        read(0, false);
        while (m_array[OVERRUN] != '\uffff')
        {
            writer.write(m_array, m_offset, m_end - m_offset);
            read(0, false);
        }
        // Both offsets drop to 0 so no further data appears to be available.
        m_offset = 0;
        m_end = 0;
    }

    /**
     * This method fills the buffer with some data.
     * 
     * @param offset an offset back that the buffer should be filled; this is
     *        intended to leave behind as much pushback data as possible.
     * @param buffer <code>true</code> to append the marked data to the string
     *        buffer before the buffer is refilled.
     */
    protected void read(int offset, boolean buffer) throws IOException,
        TLException
    {
        // offset is the count of unconsumed characters carried into the refill and must stay below
        // OVERRUN; a negative value skips that many characters of the new data instead. With m_end
        // 4096 and m_offset 4090, offset 6 copies the 22 characters from 4074 to the start of the
        // array, so the 6 unread ones land at index OVERRUN and new data is read in after them.
        assert offset < OVERRUN : "BufferingStream::read(): offset is excessive.";
        assert m_bufferAllocator != null : "BufferingStream::read(): m_bufferAllocator is null.";
        assert m_buffer != null : "BufferingStream::read(): m_buffer is null.";
        assert m_array != null : "BufferingStream::read(): m_array is null.";
        assert m_array[0] != '\uffff' : "BufferingStream::read(): stream at EOF.";

        // Newlines recorded for the part of the buffer not carried over are added to
        // m_baseLineNumber before the table is cleared and rebuilt for the new contents.
        if (m_trackLineNumbers)
        {

            // The line number is tracked for the skipped characters.
            for (int i = m_lineNumberOffsets.getSize() - 1; i >= 0; i--)
            {
                if (m_lineNumberOffsets.peek(i) < m_end - offset)
                {
                    m_baseLineNumber++;
                }
            }
            m_lineNumberOffsets.clear();
        }

        // Report the data read so far to the observer.
        if (m_observer != null)
        {
            // The observer must see the data before it is shifted or overwritten. With a mark set,
            // reporting stops at the mark; a mark of 0 (from unmark()) or UNSET_MARK reports
            // through m_end.
            m_observer.onStream(m_array, m_baseOffset,
                Math.max(0, (m_mark > 0 ? Math.min(m_mark, m_end) : m_end)
                    - m_baseOffset), false);
        }

        // If the buffer is shared then we must obtain a new buffer.
        if (m_buffer.getNumberOfUsers() > 1)
        {

            // Buffer unmarked data.
            if (buffer)
            {
                // buffer() reads [m_mark, m_offset) from the current array, so it has to run
                // before the array is replaced or shifted.
                buffer();
            }

            // Another user still holds this buffer, so the retained characters are copied into a
            // fresh one instead of being shifted in place, leaving the old contents intact for
            // that holder.
            Buffer acquired = m_bufferAllocator
                .acquire(DEFAULT_BUFFER_SIZE);

            // Make the backshift into the new buffer.
            if (m_end > OVERRUN)
            {
                // With m_end at or below OVERRUN, as in the end-of-stream states, the source index
                // would go negative, so nothing is copied.
                System.arraycopy(m_array, m_end - OVERRUN - offset, acquired
                    .getArray(), 0, OVERRUN + offset);
            }

            // Reassign variables.
            m_array = acquired.getArray();
            m_buffer.release();
            m_buffer = acquired;
        }
        else
        {

            // buffer unmarked data.
            if (buffer)
            {
                buffer();
            }

            // Here we retain the same buffer and shift the trailing
            // characters to its start.
            if (m_end > OVERRUN)
            {
                System.arraycopy(m_array, m_end - OVERRUN - offset, m_array, 0,
                    OVERRUN + offset);
            }
        }

        // Now with the arraycopy() done (if any), we set the appropriate
        // offsets (buffer offset plus preserved character state) and read
        // in a new refresh of characters and reset the state variables.
        m_offset = m_buffer.getOffset() + OVERRUN;
        m_baseOffset = m_offset;
        // Reader data is not replacement text; the value is set again below only when an overlay
        // supplies the data.
        m_replacementTextEnd = -1;
        if (m_bufferOverlay != null)
        {
            Entity entity = m_bufferOverlay.m_entity;
            int maxLength = m_buffer.getLength() - m_offset - offset;
            // The overlay returns a character count, not an end offset; the offsets are added
            // further down as for a reader count.
            m_end = m_bufferOverlay.overlay(m_array, offset + OVERRUN,
                maxLength);
            // Directly included text keeps -1, so matchCheckEntity() still looks for references
            // inside it.
            m_replacementTextEnd = m_bufferOverlay.isIncludedDirect() ? -1 :
                m_offset + m_bufferOverlay.m_length;

            // We unset the overlay at the end of its replacement text.
            if (m_end < maxLength)
            {
                // Fewer characters than requested means this overlay's text is used up, so the
                // chain falls back to the enclosing overlay.
                m_bufferOverlay.release();
                m_bufferOverlay = m_bufferOverlay.getParent();
            }
            // Once set, m_isFinalReplacement stays true for nested replacement text.
            m_isFinalReplacement = entity.isFinal() || m_isFinalReplacement;
        }
        else
        {
            // Once the reader has returned -1 it is not called again; -1 is reused to take the
            // end-of-stream branch below.
            m_end = m_isDone ? -1 : m_reader.read(m_array, m_offset + offset,
                m_buffer.getLength() - m_offset - offset);

            // Normalize carriage returns only when we have received data.
            if (m_end > 0)
            {
                // normalize() expects m_end to hold the raw count, so the offsets are added only
                // afterwards.
                normalize(offset);
            }
        }

        // We can legitimately hit end of stream multiple times. If we receive
        // a response of -1 then we record that the stream is finished and,
        // unless pushback data is preserved, we put the '\uffff' end marker
        // into the buffer.
        if (m_end == -1)
        {
            m_isDone = true;
            // Carried-over characters still count as data, so the end marker is written only when
            // nothing was carried over.
            if (offset > 0)
            {
                m_end = m_offset + offset;
            }
            else
            {
                m_array[m_offset] = (char)-1;
                m_end = 1;
            }
        }
        else
        {
            m_end += m_offset + offset;

            // Null terminate the data.
            if (m_end < DEFAULT_BUFFER_SIZE)
            {
                // A 0 follows the data only when there is room before DEFAULT_BUFFER_SIZE; a full
                // buffer gets no terminator.
                m_array[m_end] = 0;
            }
        }

        // Now track line numbers.
        if (m_trackLineNumbers)
        {
            for (int i = m_offset; i < m_end; i++)
            {
                if (m_array[i] == '\n')
                {
                    m_lineNumberOffsets.push(i);
                }
            }
        }
    }

    /**
     * Appends the characters from the mark offset to the current offset in the
     * character data buffer to the unsynchronized string buffer.
     */
    protected void buffer()
    {
        if (m_unsyncStringBuffer == null)
        {
            m_unsyncStringBuffer = new UnsyncStringBuffer(DEFAULT_BUFFER_SIZE);
        }
        m_unsyncStringBuffer.append(m_array, m_mark, m_offset - m_mark);
        // The next refill puts new data at OVERRUN, so the mark restarts there.
        m_mark = OVERRUN;
    }

    /**
     * Ensures that the buffered string does not exceed the allowable size.
     * 
     * @param length the length of the buffered string.
     * @param allowableBufferSize the maximum size string to buffer.
     */
    private static void checkBufferSize(int length, int allowableBufferSize)
        throws IOException
    {
        // A length equal to the limit is allowed.
        if (length > allowableBufferSize)
        {
            throw new IOException("Buffered data of " + length
                + " characters exceeds the allowable size of "
                + allowableBufferSize + ".");
        }
    }

    /**
     * Checks for carriage returns within the buffer from the current position
     * to the end.
     */
    private boolean containsCR()
    {
        for (int i = m_offset; i < m_end; i++)
        {
            if (m_array[i] == '\r')
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Normalizes line endings in the buffer: a carriage return followed by a
     * line feed is removed, a carriage return at the end of the data is
     * dropped and any other carriage return is replaced with a line feed.
     * 
     * @param offset the offset in the buffer to be normalized.
     */
    protected void normalize(int offset)
    {
        // m_end still holds the raw reader count here, not an end offset.
        int readLength = m_end + OVERRUN + offset;
        for (int i = OVERRUN + offset - 1; i < readLength; i++)
        {
            assert i < m_array.length : "BufferingStream::read(): array index i "
                + i
                + " out "
                + "of range "
                + m_array.length
                + ".";
            // For "a\r\nb" the carriage return is removed by shifting the rest left and m_end
            // drops from 4 to 3; a lone carriage return becomes a line feed.
            if (m_array[i] == '\r')
            {

                // Is there a line feed?
                if (i + 1 < readLength && m_array[i + 1] == '\n')
                {

                    // Just eliminate the carriage return.
                    System.arraycopy(m_array, i + 1, m_array, i, readLength - i
                        - 1);
                    --m_end;
                    --readLength;
                }
                else if (i + 1 == readLength)
                {

                    // Remove the carriage return and dont replace it with a
                    // linefeed.
                    --m_end;
                }
                else
                {
                    m_array[i] = '\n';
                }
            }
        }
        assert !containsCR() : "BufferingStream::read(): normalized buffer still"
            + " contains carriage returns.";
    }

    /**
     * Returns the name of the entity represented by the characters beginning at
     * the current offset in m_array. The name may span buffer refills. It
     * advances the offset past the trailing semicolon.
     * 
     * @return the CharArrayReference entity name.
     */
    private CharArrayReference getEntityName(EntityProvider entityProvider)
        throws IOException, TLException
    {
        int startOffset = m_offset;
        boolean foundSemiColon = false;
        // Only '#', hexadecimal and name characters may come before the ';'; m_offset stops on the
        // first other character.
        while (m_offset < m_end)
        {
            char ch = m_array[m_offset];
            if (ch == ';')
            {
                foundSemiColon = true;
                break;
            }
            else if (ch == '#' || CharacterClasses.isHexidecimalCharacter(ch)
                || CharacterClasses.isNameCharacter(ch))
            {
                m_offset++;
            }
            else
            {
                // The offending character is left unconsumed and the partial name is returned, so
                // parsing goes on with an unresolvable name after the report.
                entityProvider.error(WellFormedException.illegalEntity(new String(
                    m_array, startOffset, m_offset - startOffset),
                    getLineNumber(), getLineOffset()));
                return new CharArraySequence(m_array, startOffset, m_offset
                    - startOffset);
            }
        }

        // The end of the buffer was reached without a semicolon, so buffer
        // the name and keep reading.
        if (!foundSemiColon)
        {
            // The caller's string buffer must be active, because the refill runs buffer() and the
            // match result is then taken from the string buffer.
            if (!m_isBuffered)
            {
                if (m_unsyncStringBuffer != null)
                {
                    m_unsyncStringBuffer.clear();
                }
                else
                {
                    m_unsyncStringBuffer = new UnsyncStringBuffer();
                }
                m_isBuffered = true;
            }
            // The pieces of the name collect here, apart from m_unsyncStringBuffer.
            UnsyncStringBuffer entityName = new UnsyncStringBuffer().append(
                m_array, startOffset, m_end - startOffset);
            while (!foundSemiColon)
            {
                // Marking at m_offset makes the refill's buffer() step append nothing, so no part
                // of the name reaches the match result.
                m_mark = m_offset;
                read(0, true);
                // End of stream inside a name is fatal rather than returning the partial name.
                if (m_isDone)
                {
                    throw WellFormedException.unexpectedEndOfFile(getLineNumber(),
                        getLineOffset());
                }
                int readStart = m_offset;
                while (m_offset < m_end)
                {
                    char ch = m_array[m_offset];
                    if (ch == ';')
                    {
                        foundSemiColon = true;
                        entityName.append(m_array, readStart, m_offset
                            - readStart);
                        break;
                    }
                    else if (ch == '#'
                        || CharacterClasses.isHexidecimalCharacter(ch)
                        || CharacterClasses.isNameCharacter(ch))
                    {
                        m_offset++;
                    }
                    else
                    {
                        entityName.append(m_array, readStart, m_offset
                            - readStart);
                        entityProvider.error(WellFormedException
                            .illegalEntity(entityName.toString(), getLineNumber(),
                                getLineOffset()));
                        return entityName;
                    }
                }

            }
            // Steps past the ';', which is not part of the returned name.
            m_offset++;
            return entityName;
        }
        else
        {
            m_offset++;
            // The length leaves out the ';' that m_offset has just passed; for "amp;" the name has
            // length 3.
            return new CharString(m_array, startOffset, m_offset - startOffset
                - 1);
        }
    }

    /**
     * This method retrieves the specified entity. If an entity is found it is
     * returned; otherwise an UnresolvedEntity is returned containing the
     * supplied name. Character references and illegal names are handled
     * separately.
     * 
     * @param entityProvider the entity provider to resolve a general entity
     *        with.
     * @param entityName the entity name; used to create UnresolvedEntity's when
     *        the specified entity is unfound.
     * @param isParameterEntity <code>true</code> for a parameter entity
     *        and <code>false</code> for a general entity.
     * @return the retrieved Entity.
     */
    private Entity retrieveEntity(EntityProvider entityProvider,
                                  CharArrayReference entityName,
                                  boolean isParameterEntity) throws TLException
    {
        assert entityProvider != null : "BufferingStream::retrieveEntity(): entityProvider is null.";
        assert entityName != null : "BufferingStream::retrieveEntity(): entityName is null.";
        Entity entity = null;
        int length = entityName.length();
        if (length > 0)
        {
            // A lone "#" is not a character reference; it falls through to name validation, which
            // rejects it.
            if (length > 1 && entityName.charAt(0) == '#')
            {
                if (!m_characterReference.interpret(entityName))
                {
                    entityProvider.error(WellFormedException
                        .illegalCharacterEntity(entityName.toString()));
                    // FALLBACK is one shared entity with null references; every failed reference
                    // resolves to it.
                    return FALLBACK;
                }
                // The same CharacterReference instance is reinterpreted on every call, so a
                // returned character reference stays valid only until the next one is read.
                return m_characterReference;
            }
            boolean isValid = CharacterClasses.isLegalNameStart(entityName
                .charAt(0));
            for (int i = 1; isValid && i < length; i++)
            {
                isValid = CharacterClasses.isNameCharacter(entityName.charAt(i));
            }
            if (isValid)
            {
                entity = entityProvider.retrieve(entityName, isParameterEntity);
                if (entity == null)
                {
                    // Well-formed names the provider does not know become an UnresolvedEntity
                    // rather than an error.
                    entity = new UnresolvedEntity(null, entityName,
                        isParameterEntity);
                }
                return entity;
            }
        }
        // Reached for an empty name and for names with illegal characters.
        entityProvider.error(WellFormedException.illegalEntity(
            entityName.toString(), getLineNumber(), getLineOffset()));
        return FALLBACK;
    }

    /**
     * The Observer interface allows a class to receive the character data read
     * from the source. The interface consists of one method, {@link #onStream}.
     */
    public interface Observer
    {

        /**
         * This method is called before the buffer is refilled from the source
         * and by {@link BufferingStream#notifyObserver()}.
         * 
         * @param characters the character buffer containing the data.
         * @param off the first character offset in the buffer.
         * @param length the length of the data.
         * @param overwrite <code>true</code> for the final call made by
         *        notifyObserver().
         */
        void onStream(char[] characters, int off, int length, boolean overwrite);
    }
}
