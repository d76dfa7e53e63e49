package com.drabenix.util;

/**
 * A window onto a byte array that it does not own: the bytes are not copied.
 */
public class ByteArraySequence implements ByteArrayReference {

    /** The array viewed. */
    private final byte[] m_array;

    /** The index in m_array of the first byte. */
    private final int m_offset;

    /** The number of bytes in the window. */
    private final int m_length;

    /**
     * Creates a window onto the whole of <CODE>array</CODE>.
     *
     * @param array the bytes.
     */
    public ByteArraySequence(byte[] array) {
        this(array, 0, array.length);
    }

    /**
     * Creates a window onto <CODE>length</CODE> bytes of <CODE>array</CODE>
     * from <CODE>offset</CODE>.
     *
     * @param array the bytes.
     * @param offset the index of the first byte in the array.
     * @param length the number of bytes.
     */
    public ByteArraySequence(byte[] array, int offset, int length) {
        m_array = array;
        m_offset = offset;
        m_length = length;
    }

    /**
     * @return the array viewed.
     */
    public byte[] getArray() {
        return m_array;
    }

    /**
     * @return the index in the array of the first byte.
     */
    public int getOffset() {
        return m_offset;
    }

    /**
     * @return the number of bytes.
     */
    public int getLength() {
        return m_length;
    }
}
