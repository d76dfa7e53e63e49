package com.drabenix.parser.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.WellFormedException;
import com.drabenix.parser.entity.CharacterReference;
import com.drabenix.parser.entity.EntityProvider;
import com.drabenix.parser.entity.GeneralEntity;
import com.drabenix.parser.entity.UnresolvedEntity;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.IntStack;
import com.drabenix.util.MutableBoolean;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.buffer.BufferAllocator;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class BufferingStream {

  public static interface Observer {

    public void onStream(char[] array, int baseOffset, int length, boolean isFinal);
  }

  static int x = 0;

  // The buffer which provides buffered character input
  protected BufferAllocator m_bufferAllocator;
  protected Buffer m_buffer;
  protected char[] m_array;

  // A reference to the reader which provides the character stream
  protected Reader m_reader;

  // State associated with the region within the array.
  // Offset: the location within the array of the current character
  // Mark: the location within the array of a matching token
  protected int m_mark;
  protected int m_baseOffset;
  protected int m_offset;
  protected int m_end;

  // An Accumulator which accumulates a temporary string during a match
  protected UnsyncStringBuffer m_unsyncStringBuffer;

  // data for line counting
  protected boolean m_trackLineNumbers;
  protected IntStack m_lineNumberOffsets;
  protected int m_baseLineNumber;

  // a listener for stream notifications
  protected Observer m_observer;

  // the buffer overlay top of stack
  protected BufferOverlay m_bufferOverlay;

  // is the documen stream finished
  protected boolean m_isDone;

  // is the current match buffered
  protected boolean m_isBuffered;

  // character reference
  protected final CharacterReference m_characterReference;

  // fields for handling replacement texts
  protected int m_replacementTextEnd;
  private boolean m_isFinalReplacement;
  private boolean m_isIncludedInLiteral;

  // states
  private static final int UNSET_MARK = -1;

  // maximum number of characters to allow pushback over buffer refills
  private static final int OVERRUN = 16;

  // default size for BufferingStream buffers
  private static final int DEFAULT_BUFFER_SIZE = 4 * 1024;

  // fallback entity
  private static final Entity FALLBACK = new GeneralEntity(CharArrayReference.NULL_REFERENCE, CharArrayReference.NULL_REFERENCE);

  // constructor
  public BufferingStream(final BufferAllocator bufferAllocator, final Reader reader, final boolean trackLineNumbers) {

    // check the arguments
    assert(bufferAllocator != null) : "BufferingStream(): bufferAllocator is null.";

    // initialize the object
    m_bufferAllocator = bufferAllocator;
    m_reader = reader;
    m_buffer = null;
    m_mark = UNSET_MARK;
    m_unsyncStringBuffer = null;
    m_trackLineNumbers = trackLineNumbers;
    m_lineNumberOffsets = (trackLineNumbers) ? new IntStack() : null;
    m_baseLineNumber = 0;
    m_observer = null;
    m_bufferOverlay = null;

    // initialize the character reference
    m_characterReference = new CharacterReference();
  }

  // Begin buffering characters.
  // This method allocates a buffer whose readable range lies between m_offset and m_end.
  public void begin() throws TLException, IOException {

    // the buffer should be null
    assert(m_buffer == null) : "BufferingStream::begin(): m_buffer is not null.";

    // check the arguments
    assert(m_bufferAllocator != null) : "BufferingStream::begin(): m_bufferAllocator is null.";
    assert(m_reader != null) : "BufferingStream::begin(): m_reader is null.";

    // allocate the buffer and get the array
    m_buffer = m_bufferAllocator.acquire(DEFAULT_BUFFER_SIZE);
    m_array = m_buffer.getArray();

    // initialize the region parameters
    m_offset = OVERRUN;
    m_baseOffset = OVERRUN;
    m_end = m_reader.read(m_array, OVERRUN, DEFAULT_BUFFER_SIZE - OVERRUN);

    // if there are line terminators substitute '\n'
    normalize(0);

    // normalize may have changed the end
    m_end += OVERRUN;

    // end of line data
    if (m_trackLineNumbers) {
      for (int index = m_offset; index < m_end; ++index) {
        if (m_array[index] == '\n') {
          m_lineNumberOffsets.push(index);
        }
      }
    }
  }

  // Set the OnStream listener
  public final void setObserver(final Observer observer) {
    m_observer = observer;
  }

  // lookahead by specified number of characters
  public char lookahead(final int offset) throws IOException, TLException {

    // check whether read is neccessary
    if (m_offset + offset >= m_end) {
      if (m_offset < 0 || m_offset >= m_array.length || m_array[m_offset] != (char)-1) {
        read(m_end - m_offset, false);
      }
    }

    // return the character
    return m_array[m_offset + offset];
  }

  // Return the next character.
  public char next() throws IOException, TLException {

    // check whether read is neccessary
    if (m_offset >= m_end) {
      read(0, false);
    }

    // return the character
    return m_array[m_offset++];
  }

  // get the next characters, as many as there are up to the given count
  public CharArrayReference next(final int size) {

    final CharArrayReference reference = m_buffer.getSubSequence(m_offset, Math.min(m_offset + size, m_end));

    return reference;
  }

  // Mark the current point of a matching stream of characters.
  public final void mark() {
    m_mark = m_offset;
  }

  // Unmark a mark
  public final void unmark() {
    m_mark = 0;
  }

  // Match the next characters to [character].
  public CharArrayReference match(final char character, final boolean isInclusive, final int allowableBufferSize) throws IOException, TLException {

    assert(m_mark != UNSET_MARK) : "BufferingStream::match(): mark not set.";
    assert(m_buffer != null) : "BufferingStream::match(): m_buffer is null.";
    assert(m_array != null) : "BufferingStream::match(): m_array is null.";

    boolean isBuffered = false;
    for (;;) {
      if (m_offset < m_end) {
        while (m_offset < m_end && m_array[m_offset] != character) {
          m_offset++;
        }
        if (m_offset < m_end) {

          // set end offset
          if (isInclusive) {
            m_offset++;
          }

          // buffered vs. non-buffered
          if (isBuffered) {

            // check for overflow
            if (m_unsyncStringBuffer.length() + (m_offset - OVERRUN) > allowableBufferSize) {
            }

            // buffer the results
            m_unsyncStringBuffer.append(m_array, OVERRUN, m_offset - OVERRUN);
            return m_unsyncStringBuffer.copy(true);
          }
          else {
            return m_buffer.getSubSequence(m_mark, m_offset);
          }
        }
      }
      else if (allowableBufferSize == 0) {
        return m_buffer.getSubSequence(m_mark, m_offset);
      }
      else {

        // clear the accumulator buffer
        if (!isBuffered && m_unsyncStringBuffer != null) {
          m_unsyncStringBuffer.clear();
        }

        // read a new buffer
        read(0, true);

        // return the failure if at end of file
        if (m_array[OVERRUN] == (char)-1) {
          if (isBuffered || m_unsyncStringBuffer.length() > 0) {
            return m_unsyncStringBuffer.copy(true);
          }
          else if (m_mark != m_offset) {
            return m_buffer.getSubSequence(m_mark, m_offset);
          }
          else {
            return null;
          }
        }

        isBuffered = true;
      }
    }
  }

  // Match the next characters to [character], resolving entity references on the way.
  public CharArrayReference matchCheckEntity(final ParserContext context, final EntityProvider entityProvider, final char character, final boolean isInclusive, final int allowableBufferSize, final CharacterValidator characterValidator) throws IOException, TLException {

    assert(m_mark != UNSET_MARK) : "BufferingStream::match(): mark not set.";
    assert(m_buffer != null) : "BufferingStream::match(): m_buffer is null.";
    assert(m_array != null) : "BufferingStream::match(): m_array is null.";
    assert(characterValidator != null) : "BufferingStream::match(): characterValidator is null.";

    m_isBuffered = false;
    for (;;) {
      if (m_offset < m_end) {
        char c = m_array[m_offset];
        boolean inEntity = m_offset < m_replacementTextEnd;
        if (!inEntity && characterValidator.isEntityEscape(c)) {

          assert(entityProvider != null) : "BufferingStream::matchCheckEntity(): entityProvider is null.";

          boolean hasData = (m_mark != m_offset);
          if (!hasData || allowableBufferSize != 0) {

            final int offset = m_offset++;
            final int mark = m_mark;
            if (hasData) {
              if (!m_isBuffered) {
                m_isBuffered = true;
                if (m_unsyncStringBuffer == null) {
                  m_unsyncStringBuffer = new UnsyncStringBuffer(offset - mark);
                }
                m_unsyncStringBuffer.clear();
              }
              m_unsyncStringBuffer.append(m_array, mark, offset - mark);
              m_mark = m_offset;
            }

            // get the entity name or fall back; it may run on into the next buffer
            final char[] array = m_array;
            CharArrayReference entityName = getEntityName(entityProvider);
            assert(entityName != null) : "BufferingStream::matchCheckEntity(): entityName is null.";

            // retrieve the entity
            Entity entity = retrieveEntity(entityProvider, entityName, c == '%');

            assert(entity != null) : "BufferingStream::matchCheckEntity(): entity is null.";

            // check whether the entity is included in literal
            m_isIncludedInLiteral = characterValidator.includeInLiteral(entity);
            m_isFinalReplacement = entity.isFinal() || entity == m_characterReference;

            if (!characterValidator.escapeEntity(entity, inEntity)) {

              // continue to next character and accumulate characters
              if (m_isBuffered) {
                m_unsyncStringBuffer.append(c);
                m_mark = offset + 1;
              }
              if (m_array == array) {
                m_offset = offset + 1;
              }
              else {

                // the name ran on into a new buffer: keep it whole and go on from its end there, at the ';' if one was read
                m_unsyncStringBuffer.append(entityName);
                m_offset = (m_array[m_offset - 1] == ';') ? m_offset - 1 : m_offset;
                m_mark = m_offset;
              }
              continue;
            }

            // get the value of the entity
            CharArrayReference entityValue = entity.getValue(entityProvider, context, 0, Integer.MAX_VALUE, false);

            assert(entityValue != null) : "BufferingStream::matchCheckEntity(): entityValue is null.";

            if (entityValue.length() >= 0) {
              if (m_isIncludedInLiteral) {

                if (hasData) {

                  assert(m_isBuffered) : "BufferingStream::matchCheckEntity(): not buffered.";

                  m_unsyncStringBuffer.append(entityValue);
                  m_mark = m_offset;

                  // validate the entity text
                  final int entityTextLength = entityValue.length();
                  for (int valIndex = 0; valIndex < entityTextLength; valIndex++) {
                    characterValidator.validate(entityValue.charAt(valIndex), true, m_isFinalReplacement);
                  }
                }
                else {

                  // the manner of including the data depends on whether the
                  // terminal boundary is found
                  boolean isReplacementText = true;
                  final int entityTextLength = entityValue.length();
                  for (int valIndex = 0; isReplacementText && valIndex < entityTextLength; valIndex++) {
                    final char ent = entityValue.charAt(valIndex);
                    characterValidator.validate(ent, true, m_isFinalReplacement);
                    isReplacementText = !m_isFinalReplacement || ent != character;
                  }

                  // if the replacement text does not contain a terminus
                  // then return the replacement text as the match result
                  if (allowableBufferSize == 0 && isReplacementText) {
                    return entityValue;
                  }

                  // if there is no buffer then create one
                  if (m_unsyncStringBuffer == null) {
                    m_unsyncStringBuffer = new UnsyncStringBuffer(offset - mark);
                  }
                  else if (!m_isBuffered) {
                    m_unsyncStringBuffer.clear();
                  }

                  // buffer the preceding data and the replacement text
                  m_isBuffered = true;
                  m_mark = m_offset;
                  m_unsyncStringBuffer.append(m_array, mark, offset - mark);
                  m_unsyncStringBuffer.append(entityValue);
                }
              }
              else {
                overlay(entityProvider, context, entity, false);
                m_mark = OVERRUN;
              }
              if (entityValue != null) {
                entityValue.release();
              }
            }
            continue;
          }

          // data precedes the entity reference and nothing may be buffered
          return m_buffer.getSubSequence(m_mark, m_offset);
        }

        // check for terminal
        if (c == character && (!inEntity || (!m_isFinalReplacement && !m_isIncludedInLiteral))) {

          // set end offset
          if (isInclusive) {
            m_offset++;
          }

          // buffered vs. non-buffered
          if (m_isBuffered) {

            // check for overflow
            if (m_unsyncStringBuffer.length() + (m_offset - OVERRUN) > allowableBufferSize) {
            }

            // buffer the results
            m_unsyncStringBuffer.append(m_array, m_mark, m_offset - m_mark);
            return m_unsyncStringBuffer.copy(true);
          }
          else {
            return m_buffer.getSubSequence(m_mark, m_offset);
          }
        }

        // validate the next character and continue
        characterValidator.validate(m_array[m_offset], inEntity, m_isFinalReplacement);
        m_offset++;
        continue;
      }
      else if (allowableBufferSize == 0) {
        return m_buffer.getSubSequence(m_mark, m_offset);
      }
      else {

        // clear the accumulator buffer
        if (!m_isBuffered && m_unsyncStringBuffer != null) {
          m_unsyncStringBuffer.clear();
        }

        // read a new buffer
        read(0, true);

        // return the failure if at end of file
        if (m_array[OVERRUN] == (char)-1) {
          if (m_isBuffered || m_unsyncStringBuffer.length() > 0) {
            return m_unsyncStringBuffer.copy(true);
          }
          else if (m_mark != m_offset) {
            return m_buffer.getSubSequence(m_mark, m_offset);
          }
          else {
            return null;
          }
        }

        // reset the mark to the start of the new data
        m_mark = m_offset;

        // indicate that the data is a buffer
        m_isBuffered = true;
      }
    }
  }

  // Match the next sequence of characters by class.
  public CharArrayReference matchByClass(final short classMask, final boolean isInclusive, final boolean isInSet, final int allowableBufferSize) throws IOException, TLException {

    assert(m_mark != UNSET_MARK) : "BufferingStream::matchByClass(): mark not set.";
    assert(m_buffer != null) : "BufferingStream::matchByClass(): m_buffer is null.";
    assert(m_array != null) : "BufferingStream::matchByClass(): m_array is null.";

    boolean isBuffered = false;
    for (;;) {
      while (m_offset < m_end && CharacterClasses.isOfType(m_array[m_offset], classMask) != isInSet) {
        m_offset++;
      }

      if (m_offset < m_end) {

        // set end offset
        if (isInclusive) {
          ++m_offset;
        }

        // buffered vs. non-buffered
        if (isBuffered) {

          // buffer the results
          m_unsyncStringBuffer.append(m_array, OVERRUN, m_offset - OVERRUN);
          return m_unsyncStringBuffer.copy(true);
        }
        else {
          return m_buffer.getSubSequence(m_mark, m_offset);
        }
      }
      else if (allowableBufferSize == 0) {
        return m_buffer.getSubSequence(m_mark, m_offset);
      }
      else {

        // clear the accumulator buffer
        if (!isBuffered && m_unsyncStringBuffer != null) {
          m_unsyncStringBuffer.clear();
        }

        // read a new buffer
        read(0, true);

        // return the failure if at end of file
        if (m_array[OVERRUN] == (char)-1) {
          if (m_unsyncStringBuffer.length() > 0) {
            return m_unsyncStringBuffer.copy(true);
          }
          return null;
        }

        // indicate that the data will be buffered
        isBuffered = true;
      }
    }
  }

  // Match a QName.
  public CharArrayReference matchQName() throws IOException, TLException {

    assert(m_mark != UNSET_MARK) : "BufferingStream::matchQName(): mark not set.";
    assert(m_buffer != null) : "BufferingStream::matchQName(): m_buffer is null.";
    assert(m_array != null) : "BufferingStream::matchQName(): m_array is null.";

    boolean isBuffered = false;
    // 64 selects name start characters, 128 the remaining name characters
    short classMask = 64;
    boolean isPrefix = false;
    for (;;) {
      if (m_offset < m_end) {
        char c = m_array[m_offset];

        // check for end of name and for colon separator
        if (!CharacterClasses.isOfType(c, classMask)) {
          if (!isPrefix && c == ':') {
            isPrefix = true;
            classMask = 64;
            m_offset++;
            continue;
          }

          // buffered vs. non-buffered
          if (isBuffered) {

            // buffer the results
            m_unsyncStringBuffer.append(m_array, OVERRUN, m_offset - OVERRUN);
            return m_unsyncStringBuffer.copy(true);
          }
          else {
            return m_buffer.getSubSequence(m_mark, m_offset);
          }
        }

        classMask = 128;
        m_offset++;
      }
      else {

        // clear the accumulator buffer
        if (!isBuffered && m_unsyncStringBuffer != null) {
          m_unsyncStringBuffer.clear();
        }

        // read a new buffer
        read(0, true);

        // return the failure if at end of file
        if (m_array[OVERRUN] == (char)-1) {
          return null;
        }

        // indicate that the data will be buffered
        isBuffered = true;
      }
    }
  }

  // Skip a sequence of characters by class.
  public boolean skipByClass(final short classMask) throws IOException, TLException {

    int start = m_offset;

    boolean isAtLeastOne = false;
    for (;;) {
      while (m_offset < m_end && CharacterClasses.isOfType(m_array[m_offset], classMask)) {
        isAtLeastOne = true;
        m_offset++;
      }

      if (m_offset < m_end) {
        break;
      }

      // read the next characters
      read(0, false);

      // break if the stream is done
      if (m_array[m_offset] == (char)-1) {
        return isAtLeastOne;
      }
    }

    return isAtLeastOne || start < m_offset;
  }

  // Undo a read.
  public final void pushBackChar() {

    assert(m_offset != 0) : "BufferingStream::pushBackChar(): buffer underflow.";

    m_offset--;
  }

  // Undo some reads.
  public final void pushBackChars(final int count) {

    assert(m_offset - count >= 0) : "BufferingStream::pushBackChars(): buffer underflow.";

    m_offset -= count;
  }

  // Advances the offset ahead.
  public final void advance(final int count) throws IOException, TLException {

    if (m_offset + count >= m_end) {
      read(m_end - m_offset - count, false);
    }
    else {
      m_offset += count;
    }
  }

  // Match the given character sequence.
  // This is a convenience method to test equivalence to a character sequence, but
  // should not be called for large match strings, eg. comments. The [match] method
  // should be called with a terminating character if large strings are being
  // matched.
  public boolean match(final CharSequence charSequence, final boolean consume) throws IOException, TLException {

    // check the arguments
    assert(charSequence != null) : "BufferingStream::match(): charSequence is null.";
    assert(charSequence.length() < OVERRUN) : "BufferingStream::match(): match size too large.";

    // ensure that the characters are in the buffer
    final int charSequenceLength = charSequence.length();
    while (charSequenceLength > m_end - m_offset && !m_isDone) {
      read(m_end - m_offset, false);
    }

    // return false at the first character that differs
    int charSequenceOffset = 0;
    for (charSequenceOffset = 0; charSequenceOffset < charSequenceLength; ++charSequenceOffset) {

      // compare the individual characters
      if (m_array[charSequenceOffset + m_offset] != charSequence.charAt(charSequenceOffset)) {
        return false;
      }
    }

    if (consume) {
      m_offset += charSequenceLength;
    }

    return true;
  }

  // Returns the current line number.
  public int getLineNumber() {

    if (m_trackLineNumbers) {

      // check the obvious
      if (m_end < OVERRUN) {
        return m_baseLineNumber - 1;
      }

      final int size = m_lineNumberOffsets.getSize();
      int index;
      for (index = size - 1; index >= 0; --index) {
        if (m_lineNumberOffsets.peek(index) >= m_offset) {
          break;
        }
      }

      return (index >= 0) ? m_baseLineNumber + size - index : m_baseLineNumber + size + 1;
    }

    return 0;
  }

  // Returns the line offset.
  public int getLineOffset() {

    if (m_trackLineNumbers) {

      // check for obvious
      if (m_end < OVERRUN) {
        return m_end - 1;
      }
      final int size = m_lineNumberOffsets.getSize();

      if (size == 0) {
        return m_offset - OVERRUN;
      }

      int index;
      for (index = size - 1; index >= 0; --index) {
        if (m_lineNumberOffsets.peek(index) >= m_offset) {
          return (index == size - 1) ? m_offset - OVERRUN : m_offset - m_lineNumberOffsets.peek(index + 1);
        }
      }

      return m_offset - m_lineNumberOffsets.peek();
    }

    return 0;
  }

  // Close the reader
  public void close() {

    // release buffer
    if (m_buffer != null) {
      m_buffer.release();
      m_buffer = null;
    }

    // indicate that the reader is not done
    m_isDone = false;
  }

  // notify the observer
  public void notifyObserver() {
    if (m_observer != null) {
      m_observer.onStream(m_array, m_baseOffset, m_offset - m_baseOffset, true);
    }
  }

  public void overlay(final ErrorListener errorListener, final ParserContext context, final Entity entity, final boolean isIncludedDirect) throws IOException, TLException {

    CharArrayReference remainder = (m_end > m_offset) ? m_buffer.getSubSequence(m_offset, m_end) : CharArrayReference.NULL_REFERENCE;

    // the observer is handed the characters up to the end of the reference, as read; the remainder follows the replacement text
    m_end = m_offset;
    if (m_bufferOverlay != null) {
      m_bufferOverlay = new BufferOverlay(errorListener, context, m_bufferOverlay, remainder, entity, isIncludedDirect);
    }
    else {
      m_bufferOverlay = new BufferOverlay(errorListener, context, remainder, entity, isIncludedDirect);
    }
    read(0, false);
  }

  public final void markBase() {
    m_baseOffset = m_offset;
  }

  // Drain the stream to a given Writer.
  public void drain(final Writer writer) throws IOException, TLException {

    // write out the preamble
    if (m_offset < m_end) {
      writer.write(m_array, m_offset, m_end - m_offset);
    }

    // read the stream and write it to the Writer
    read(0, false);
    while (m_array[OVERRUN] != (char)-1) {
      writer.write(m_array, m_offset, m_end - m_offset);
      read(0, false);
    }

    // reset the region boundaries
    m_offset = 0;
    m_end = 0;
  }

  // Fill the buffer, keeping the overrun characters in front of the new data.
  protected void read(final int preambleCount, final boolean isFillingBuffer) throws IOException, TLException {

    assert(preambleCount < OVERRUN) : "BufferingStream::read(): offset is excessive.";
    assert(m_bufferAllocator != null) : "BufferingStream::read(): m_bufferAllocator is null.";
    assert(m_buffer != null) : "BufferingStream::read(): m_buffer is null.";
    assert(m_array != null) : "BufferingStream::read(): m_array is null.";
    assert(m_array[0] != (char)-1) : "BufferingStream::read(): stream at EOF.";

    // update the line count
    if (m_trackLineNumbers) {
      for (int index = m_lineNumberOffsets.getSize() - 1; index >= 0; --index) {
        if (m_lineNumberOffsets.peek(index) < m_end - preambleCount) {
          m_baseLineNumber++;
        }
      }
      m_lineNumberOffsets.clear();
    }

    // if there is an observer notify it
    if (m_observer != null) {
      m_observer.onStream(m_array, m_baseOffset, m_end - preambleCount - m_baseOffset, false);
    }

    // save the previous characters in a new buffer: the references handed out (text, names,
    // values, entity values) share the old array, so a refill must not write over it

    // check for mark
    if (isFillingBuffer) {
      buffer();
    }

    // acquire a new buffer
    final Buffer newBuffer = m_bufferAllocator.acquire(DEFAULT_BUFFER_SIZE);

    // copy the previous characters (including the overrun)
    if (m_end > OVERRUN) {
      System.arraycopy(m_array, m_end - OVERRUN - preambleCount, newBuffer.getArray(), 0, OVERRUN + preambleCount);
    }

    // update the array to reference the new buffer's array
    m_array = newBuffer.getArray();

    // release the old buffer
    m_buffer.release();
    m_buffer = newBuffer;

    // read characters
    final boolean isOverlay = m_bufferOverlay != null;
    m_offset = m_buffer.getOffset() + OVERRUN;
    m_baseOffset = m_offset;
    m_replacementTextEnd = -1;
    if (isOverlay) {
      final MutableBoolean status = new MutableBoolean(false);
      final Entity entity = m_bufferOverlay.m_entity;
      final boolean inEntity = m_bufferOverlay.m_inEntity;
      final int overlaySize = m_buffer.getLength() - m_offset - preambleCount;
      m_end = m_bufferOverlay.overlay(m_array, OVERRUN + preambleCount, overlaySize, status);
      if (!m_bufferOverlay.isIncludedDirect() && inEntity) {
        m_replacementTextEnd = m_offset + m_bufferOverlay.m_length;
      }

      // the observer is not handed the replacement text
      if (inEntity) {
        m_baseOffset = m_offset + preambleCount + m_bufferOverlay.m_length;
      }

      if (status.getBooleanValue()) {
        m_bufferOverlay.release();
        m_bufferOverlay = m_bufferOverlay.getParent();
      }
      m_isFinalReplacement = entity.isFinal() || m_isFinalReplacement;
    }
    else {

      // read the next values
      m_end = (m_isDone) ? -1 : m_reader.read(m_array, m_offset + preambleCount, m_buffer.getLength() - m_offset - preambleCount);

      // end of buffer normalization
      if (m_end > 0) {
        normalize(preambleCount);
      }
    }
    if (m_end == -1) {

      // handle the end of document
      m_isDone = true;

      // indicate end of document
      if (preambleCount > 0) {
        m_end = m_offset + preambleCount;
      }
      else {
        m_array[m_offset] = (char)-1;
        m_end = 1;
      }
    }
    else {

      // add the end of copied array
      m_end += m_offset + preambleCount;

      // null terminate the buffer
      if (m_end < DEFAULT_BUFFER_SIZE && !isOverlay) {
        m_array[m_end] = 0;
      }
    }

    // line counting for the buffer
    if (m_trackLineNumbers) {
      for (int index = m_offset; index < m_end; ++index) {
        if (m_array[index] == '\n') {
          m_lineNumberOffsets.push(index);
        }
      }
    }
  }

  // Generate a matching character sequence.
  protected void buffer() {

    // create the unsynchronized string if neccessary
    if (m_unsyncStringBuffer == null) {
      m_unsyncStringBuffer = new UnsyncStringBuffer(DEFAULT_BUFFER_SIZE);
    }

    m_unsyncStringBuffer.append(m_array, m_mark, m_offset - m_mark);
    m_mark = OVERRUN;
  }

  // Method for assertion that there are no carriage return left in the buffer.
  private boolean containsCR() {
    for (int index = m_offset; index < m_end; index++) {
      if (m_array[index] == '\r') {
        return true;
      }
    }

    return false;
  }

  // Replaces carriage return (\r) with newlines (\n) according to the XML specification.
  protected void normalize(final int offset) {

    int condition = m_end + OVERRUN + offset;
    for (int index = OVERRUN + offset - 1; index < condition; ++index) {
      assert(index < m_array.length): new StringBuffer().append("BufferingStream::read(): array index i ").append(index).append(" out of range ").append(m_array.length).append(".").toString();
      if (m_array[index] == '\r') {

        // replace cr-nl with nl
        if (index + 1 < condition && m_array[index + 1] == '\n') {

          // shift buffer left for carriage returns
          System.arraycopy(m_array, index + 1, m_array, index, condition - index - 1);
          --m_end;
          --condition;
        }

        // drop a trailing cr
        else if (index + 1 == condition) {
          --m_end;
        }

        // handle isolated carriage return
        else {
          m_array[index] = '\n';
        }
      }
    }

    // assertion that there are no carriage returns left in the buffer
    assert(!containsCR()) : "BufferingStream::read(): normalized buffer still contains carriage returns.";
  }

  // Get the entity name from the stream.
  private CharArrayReference getEntityName(final EntityProvider entityProvider) throws IOException, TLException {

    final int startOffset = m_offset;
    boolean entityMatched = false;
    while (m_offset < m_end) {
      final char character = m_array[m_offset];

      // return the entity if it has reached the terminal symbol
      if (character == ';') {
        entityMatched = true;
        break;
      }

      // check for an illegal name character
      if (character != '#' && !CharacterClasses.isHexidecimalCharacter(character) && !CharacterClasses.isNameCharacter(character)) {
        entityProvider.error(WellFormedException.illegalEntity(new String(m_array, startOffset, m_offset - startOffset), getLineNumber(), getLineOffset()));
        return new CharArraySequence(m_array, startOffset, m_offset - startOffset);
      }

      ++m_offset;
    }

    // buffer characters until the terminal symbol is found
    if (!entityMatched) {

      // clear the buffer if it has existing data
      if (!m_isBuffered) {
        if (m_unsyncStringBuffer != null) {
          m_unsyncStringBuffer.clear();
        }
        else {
          m_unsyncStringBuffer = new UnsyncStringBuffer();
        }
        m_isBuffered = true;
      }

      final UnsyncStringBuffer entityName = new UnsyncStringBuffer().append(m_array, startOffset, m_end - startOffset);
      while (!entityMatched) {

        // set the mark to the offset and read the next set of data
        m_mark = m_offset;
        read(0, true);

        // throw an exception if the document reaches the end
        if (m_isDone) {
          throw WellFormedException.unexpectedEndOfFile(getLineNumber(), getLineOffset());
        }
        int start = m_offset; // last read position
        while (m_offset < m_end) {
          final char character = m_array[m_offset];

          if (character == ';') {
            entityMatched = true;
            entityName.append(m_array, start, m_offset - start);
            start = m_offset;
            break;
          }

          // check for an illegal name character
          if (character != '#' && !CharacterClasses.isHexidecimalCharacter(character) && !CharacterClasses.isNameCharacter(character)) {
            entityName.append(m_array, start, m_offset - start);
            entityProvider.error(WellFormedException.illegalEntity(entityName.toString(), getLineNumber(), getLineOffset()));
            return entityName;
          }

          ++m_offset;
        }
        if (start < m_offset) {
          entityName.append(m_array, start, m_offset - start);
        }
      }

      ++m_offset;

      return entityName;
    }

    ++m_offset;

    return new CharString(m_array, startOffset, m_offset - startOffset - 1);
  }

  // Attempts to retrieve a general or parameter entity.
  private Entity retrieveEntity(final EntityProvider entityProvider, final CharArrayReference entityName, final boolean isParameterEntity) throws TLException {

    assert(entityProvider != null) : "BufferingStream::retrieveEntity(): entityProvider is null.";
    assert(entityName != null) : "BufferingStream::retrieveEntity(): entityName is null.";

    // check for general or character entity
    final int length = entityName.length();

    // an empty name is reported as illegal
    if (length > 0) {

      // check for character entity
      if (length > 1 && entityName.charAt(0) == '#') {

        if (!m_characterReference.interpret(entityName)) {
          entityProvider.error(WellFormedException.illegalCharacterEntity(entityName.toString()));

          // return dummy entity
          return BufferingStream.FALLBACK;
        }

        // return character reference
        return m_characterReference;
      }

      // check the first character for being a namestart
      boolean isValid = CharacterClasses.isLegalNameStart(entityName.charAt(0));

      // check that all subsequent characters are name characters
      for (int index = 1; isValid && index < length; ++index) {
        isValid = CharacterClasses.isNameCharacter(entityName.charAt(index));
      }

      // check any failed
      if (isValid) {

        // standard entity retrieval
        Entity entity = entityProvider.retrieve(entityName, isParameterEntity);
        if (entity == null) {
          entity = new UnresolvedEntity(entityName, isParameterEntity);
        }

        return entity;
      }
    }

    // report an error and fall back to the default entity
    entityProvider.error(WellFormedException.illegalEntity(entityName.toString(), getLineNumber(), getLineOffset()));

    return BufferingStream.FALLBACK;
  }
}
