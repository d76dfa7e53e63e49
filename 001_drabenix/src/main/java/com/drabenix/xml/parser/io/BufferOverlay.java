/*
 * Fills a caller's char array first from an entity's value, which Entity.getValue returns in
 * chunks from an advancing offset. Once the entity yields fewer characters than requested, the
 * rest comes from a shared character buffer. m_inEntity and m_offset carry the position between
 * calls: m_offset indexes the entity while m_inEntity is true and the buffer afterwards, and it is
 * reset to 0 at the switch. Overlays can be chained through a parent link, and release drops the
 * buffer reference.
 */
package com.drabenix.xml.parser.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;

public class BufferOverlay {

    private final ErrorListener m_errorListener;
    
    protected ParserContext m_parserContext;

    protected Entity m_entity;

    protected CharArrayReference m_buffer;

    protected int m_offset;

    /**
     * True while characters still come from the entity; once false, m_offset indexes m_buffer
     * instead.
     */
    protected boolean m_inEntity;

    protected int m_length;

    private final boolean m_isIncludedDirect;

    /**
     * Enclosing overlay, null when the shorter constructor is used.
     */
    private BufferOverlay m_parent;


    public BufferOverlay(ErrorListener errorListener, 
                         ParserContext parserContext,
            CharArrayReference buffer, Entity entity, 
            boolean isIncludedDirect) {
    	this(errorListener, parserContext, null, buffer, entity, isIncludedDirect);
    }

    public BufferOverlay(ErrorListener errorListener, 
                         ParserContext parserContext, 
                         BufferOverlay parent, 
                         CharArrayReference buffer, Entity entity, 
                         boolean isIncludedDirect) {

        assert(buffer != null): "BufferOverlay(): buffer is null.";
        assert(entity != null): "BufferOverlay(): entity is null.";

        m_errorListener = errorListener;
        m_parserContext = parserContext;
        m_entity = entity;
        m_buffer = buffer;
        m_offset = 0;
        m_inEntity = true;
        m_isIncludedDirect = isIncludedDirect;
        m_parent = parent;

    }

    public final BufferOverlay getParent() {
    	return m_parent;
    }
    
    /**
     * Writes into array starting at offset, requesting up to length characters, and returns the
     * count that was written.
     */
    public int overlay(char[] array, int offset, int length) 
        throws TLException {

        assert(array != null): "BufferOverlay::overlay(): array is null.";
        assert(offset >= 0): "BufferOverlay::overlay(): offset < 0.";
        assert(offset + length <= array.length): "BufferOverlay::overlay(): out of bounds.";
        assert(m_buffer != null): "BufferOverlay::overlay(): m_buffer is null.";
        assert(m_entity != null): "BufferOverlay::overlay(): m_entity is null.";
        
        int count = 0;
        if (m_inEntity) {
            // Asks for up to length characters of the entity value starting at m_offset.
            CharArrayReference reference = m_entity.getValue(m_errorListener, m_parserContext, m_offset, length, m_isIncludedDirect);
            assert(reference != null): "BufferOverlay::overlay(): entity is null.";
            m_length = reference.length();
            count = m_length;
            // Example: length 10 and the entity returns 4, so all 4 are copied, the overlay leaves
            // the entity, and the buffer step below supplies the rest. When the entity returns at
            // least length, exactly length characters are copied, m_offset advances, and count is
            // not below length, so the buffer step is skipped.
            if (count < length) {
                System.arraycopy(reference.getArray(), 
                                 reference.getOffset(), 
                                 array, offset, count);
                m_inEntity = false;
                m_offset = 0;
            }
            else {
                System.arraycopy(reference.getArray(), 
                                 reference.getOffset(), 
                                 array, offset, length);
                m_offset += length;
            }
            // The entity's reference is released once its characters have been copied.
            reference.release();
            reference = null;
        }

        if (count < length) {
            int free = m_buffer.length();
            free -= m_offset;

            int needed = count + free;
            // Copies the smaller of what the buffer still holds past m_offset and what the array
            // still needs. With count 4 and length 10, 3 free characters give copy 3 and a result
            // of 7, while 20 free give copy 6 and a result of 10.
            int copy = needed < length ? free : length - count;

            System.arraycopy(m_buffer.getArray(), 
                    m_buffer.getOffset()+m_offset, 
                    array, offset+count, copy);

            count += copy;
            m_offset += copy;
        }

        return count;

    }
    
    /**
     * After this m_buffer is null, so overlay must not be called again.
     */
    public void release() {
        m_buffer.release();
        m_buffer = null;
    }

    public final boolean isIncludedDirect() {
        return m_isIncludedDirect;
    }
    
}
