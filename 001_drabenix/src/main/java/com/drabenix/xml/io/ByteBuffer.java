package com.drabenix.xml.io;

import com.drabenix.util.ByteArrayReference;

/**
 * A window onto a caller's byte array that the encoders fill from its start;
 * each write moves the window past the bytes written.
 */
class ByteBuffer implements ByteArrayReference {

    /**
     * The byte array written into.
     */
    private byte[] m_array;

    /**
     * The index of the first free byte.
     */
    private int m_offset;

    /**
     * The number of free bytes.
     */
    private int m_length;

    /**
     * Creates an empty window; call <code>attach</code> before use.
     */
    ByteBuffer() {
    }

    /**
     * Points the window at a part of an array.
     *
     * @param array the array to write into.
     * @param offset the index of the first free byte.
     * @param length the number of free bytes.
     */
    public void attach(byte[] array, int offset, int length) {
        assert array != null : "ByteBuffer::attach(): array is null.";
        assert offset >= 0 && length >= 0 && offset + length <= array.length
            : "ByteBuffer::attach(): offset and length out of bounds.";
        m_array = array;
        m_offset = offset;
        m_length = length;
    }

    /**
     * @return the array written into.
     */
    public byte[] getArray() {
        return m_array;
    }

    /**
     * @return the index of the first free byte.
     */
    public int getOffset() {
        return m_offset;
    }

    /**
     * @return the number of free bytes.
     */
    public int getLength() {
        return m_length;
    }

    /**
     * Moves the window past bytes just written.
     *
     * @param count the number of bytes written at the offset.
     * @return count.
     */
    public int advance(int count) {
        assert count >= 0 && count <= m_length : "ByteBuffer::advance(): count out of bounds.";
        m_offset += count;
        m_length -= count;
        return count;
    }

    /**
     * @return true if no free byte is left.
     */
    public boolean isFull() {
        return m_length == 0;
    }
}
