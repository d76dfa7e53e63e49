package com.drabenix.util;

/**
 * A growable, unsynchronised byte buffer. The buffer is reused: a caller
 * that keeps the bytes past the next {@link #clear()} takes a
 * {@link #copy(boolean)} first.
 */
public class UnsyncByteBuffer implements ByteArrayReference {

    /** The capacity of a buffer built without one. */
    private static final int DEFAULT_CAPACITY = 64;

    /** The bytes; the first m_length are in use. */
    private byte[] m_array;

    /** The number of bytes in the buffer. */
    private int m_length;

    /**
     * Creates an empty buffer.
     */
    public UnsyncByteBuffer() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Creates an empty buffer with room for <CODE>capacity</CODE> bytes.
     *
     * @param capacity the initial capacity.
     */
    public UnsyncByteBuffer(int capacity) {
        m_array = new byte[Math.max(capacity, 1)];
    }

    /**
     * Makes room for <CODE>extra</CODE> more bytes.
     */
    private void ensureCapacity(int extra) {
        int needed = m_length + extra;
        if (needed > m_array.length) {
            byte[] array = new byte[Math.max(needed, m_array.length * 2)];
            System.arraycopy(m_array, 0, array, 0, m_length);
            m_array = array;
        }
    }

    /**
     * Appends a byte.
     */
    public void append(byte b) {
        ensureCapacity(1);
        m_array[m_length++] = b;
    }

    /**
     * Appends all the bytes of an array.
     */
    public void append(byte[] array) {
        append(array, 0, array.length);
    }

    /**
     * Appends <CODE>length</CODE> bytes of an array from <CODE>offset</CODE>.
     */
    public void append(byte[] array, int offset, int length) {
        assert array != null : "UnsyncByteBuffer::append(): array is null.";
        ensureCapacity(length);
        System.arraycopy(array, offset, m_array, m_length, length);
        m_length += length;
    }

    /**
     * Appends the bytes of a reference.
     */
    public void append(ByteArrayReference ref) {
        assert ref != null : "UnsyncByteBuffer::append(): ref is null.";
        append(ref.getArray(), ref.getOffset(), ref.getLength());
    }

    /**
     * Appends <CODE>length</CODE> bytes of a reference from
     * <CODE>offset</CODE> (relative to the reference).
     */
    public void append(ByteArrayReference ref, int offset, int length) {
        assert ref != null : "UnsyncByteBuffer::append(): ref is null.";
        append(ref.getArray(), ref.getOffset() + offset, length);
    }

    /**
     * @return the byte at <CODE>index</CODE>.
     */
    public byte byteAt(int index) {
        assert index >= 0 && index < m_length : "UnsyncByteBuffer::byteAt(): index out of bounds.";
        return m_array[index];
    }

    /**
     * Empties the buffer; the array is kept for reuse.
     */
    public void clear() {
        m_length = 0;
    }

    /**
     * Copies the bytes. The buffer is reused after a copy, so both a
     * shallow and a deep copy are snapshots with their own array.
     *
     * @param deepCopy ignored.
     */
    public ByteArrayReference copy(boolean deepCopy) {
        byte[] array = new byte[m_length];
        System.arraycopy(m_array, 0, array, 0, m_length);
        return new ByteArraySequence(array);
    }

    /**
     * @return the backing array; only the first {@link #getLength()} bytes
     *         are in use.
     */
    public byte[] getArray() {
        return m_array;
    }

    /**
     * @return 0: the bytes start the array.
     */
    public int getOffset() {
        return 0;
    }

    /**
     * @return the number of bytes.
     */
    public int getLength() {
        return m_length;
    }
}
