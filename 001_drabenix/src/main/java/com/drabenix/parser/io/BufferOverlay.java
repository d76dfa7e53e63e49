package com.drabenix.parser.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.MutableBoolean;

/**
 * A buffer overlay, used to represent buffers that may be overlaid by
 * other buffers.  Replacements are typically entities or character
 * references.
 */
public class BufferOverlay
{
    /**
     * Constructs a buffer overlay.
     *
     * @param errorListener the thing to receive error notifications
     * @param parserContext an instance of ParserContext
     * @param buffer the non-entity data in this <code>BufferOverlay</code>.
     * @param entity a named entity or character reference
     * @param isIncludedDirect true if using includeDirect() for this entity
     */
    public BufferOverlay(
        ErrorListener    errorListener,
        ParserContext    parserContext,
        CharArrayReference buffer, Entity entity,
        boolean              isIncludedDirect)
    {
        // This overlay has no parent, so getParent() returns null for it.
        this(errorListener, parserContext, null, buffer, entity,
             isIncludedDirect);
    }

    /**
     * Constructs a buffer overlay.
     *
     * @param errorListener the thing to receive error notifications
     * @param parserContext an instance of ParserContext
     * @param parent the parent <code>BufferOverlay</code>
     * @param buffer the non-entity data in this <code>BufferOverlay</code>.
     * @param entity a named entity or character reference
     * @param isIncludedDirect true if using includeDirect() for this entity
     */
    public BufferOverlay(
        ErrorListener    errorListener,
        ParserContext    parserContext,
        BufferOverlay      parent,
        CharArrayReference buffer,
        Entity           entity,
        boolean          isIncludedDirect)
    {
        // These checks run only when assertions are enabled. Without them, a null buffer or entity
        // is stored unchecked.
        assert buffer != null
               : "BufferOverlay(): buffer is null.";
        assert entity != null
               : "BufferOverlay(): entity is null.";

        m_errorListener = errorListener;
        m_parserContext = parserContext;

        m_entity        = entity;
        m_buffer        = buffer;
        m_offset        = 0;
        // A new overlay always starts in the entity. m_buffer is read only once the entity value
        // runs short of a request.
        m_inEntity      = true;

        m_isIncludedDirect = isIncludedDirect;

        m_parent = parent;
    }

    /**
     *  Returns the parent (where parent is the BufferOverlay that this
     *  BufferOverlay overlays, or <code>null</code> if this BufferOverlay isn't
     *  overlaying another) of this <code>BufferOverlay</code>.
     *
     *  @return the parent <code>BufferOverlay</code>
     */
    public final BufferOverlay getParent()
    {
        return m_parent;
    }

    /**
     * Overlays the argument array with characters from this readable entity.
     *
     * @param array the array
     * @param offset the offset to overlay with the first value
     * @param length the number of characters to overlay
     * @param status set to <code>true</code> if the rest of the underlying
     * buffer was copied, otherwise <code>false</code>
     *
     * @return the number of characters put into <code>array</code>.  If
     * less than <code>length</code>, then <code>status</code> is <code>true</code>
     */
    public int overlay(char array[], int offset, int length,
                       MutableBoolean status)
        throws TLException
    {
        assert array != null
               : "BufferOverlay::overlay(): array is null.";
        assert offset >= 0
               : "BufferOverlay::overlay(): offset < 0.";
        assert offset + length <= array.length
               : "BufferOverlay::overlay(): out of bounds.";
        assert m_buffer != null
               : "BufferOverlay::overlay(): m_buffer is null.";
        assert m_entity != null
               : "BufferOverlay::overlay(): m_entity is null.";

        int copyLength = 0;

        //
        // If we're still in the entity, process what we're still supposed to
        // from it.
        //

        if (m_inEntity == true)
        {
            CharArrayReference entity = null;

            try
            {
                entity =
                    m_entity.getValue(m_errorListener, m_parserContext,
                                      m_offset, length, m_isIncludedDirect);

                assert entity != null
                       : "BufferOverlay::overlay(): entity is null.";

                m_length = entity.length();
                copyLength = m_length;

                // If the entity has fewer than length characters left, copy all of them, leave the
                // entity for good and fill the rest from m_buffer below.
                if (copyLength < length)
                {
                    System.arraycopy(entity.getArray(), entity.getOffset(),
                                     array, offset, copyLength);

                    m_inEntity = false;
                    // m_offset indexes the entity value while m_inEntity is true and m_buffer
                    // afterwards, so it restarts at 0 here.
                    m_offset   = 0;
                }
                else
                {
                    System.arraycopy(entity.getArray(), entity.getOffset(),
                                     array, offset, length);

                    // The entity filled the request, so the overlay stays in the entity and the
                    // next call asks for the value from this point on. An entity with exactly
                    // length characters left also lands here, so the buffer is reached only on a
                    // later call.
                    m_offset += length;
                }
            }
            finally
            {
                // Runs even if a copy throws. The value must not be used after it is released.
                if(entity!=null)
                {
                    entity.release();
                }
            }
        }

        //
        // Now process the underlying data.
        //

        boolean isComplete = false;

        if (copyLength < length)
        {
            int backingLength = m_buffer.length() - m_offset;
            int totalLength   = copyLength + backingLength;

            // Copies whatever is left of m_buffer, or just enough to fill length. Example: 3
            // entity characters, length 10, 20 buffer characters and m_offset 0 give count 7 and
            // m_offset 7. Further calls with length 10 take 10 characters, then the last 3 with
            // status true.
            int count = (totalLength < length
                         ? backingLength
                         : length - copyLength);

            isComplete = (count == backingLength);

            System.arraycopy(m_buffer.getArray(), m_buffer.getOffset() + m_offset,
                             array, offset + copyLength, count);

            copyLength += count;
            m_offset   += count;
        }

        // Set on every call. It is false whenever m_buffer was not drained, including when the
        // entity alone filled the request.
        status.setBooleanValue(isComplete);

        return copyLength;
    }

    /**
     * Release any buffers found in this object.
     */
    public void release()
    {
        // After this m_buffer is null, so a later overlay() or a second release() fails.
        m_buffer.release();
        m_buffer = null;
    }



    /**
     * Returns if this entity was included directly.
     *
     * @return if this entity was included directly.
     */
    public final boolean isIncludedDirect()
    {
        return m_isIncludedDirect;
    }

    /** The error listener */
    private final ErrorListener     m_errorListener;

    /** The parser context */
    protected ParserContext    m_parserContext;

    /** The current entity */
    protected Entity           m_entity;

    /** The current buffer */
    protected CharArrayReference m_buffer;

    /** The current offset */
    protected int m_offset;

    /** Whether we are in the entity */
    protected boolean          m_inEntity;

    /** The length of the entity */
    protected int m_length;

    /** Whether this entity was included directly */
    private final boolean          m_isIncludedDirect;

    /** The BufferOverlay which this BufferOverlay overlays */
    private BufferOverlay     m_parent;

}
