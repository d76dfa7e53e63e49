package com.drabenix.util;

/**
 * A window onto a byte array.
 */
public interface ByteArrayReference {

    /**
     * @return the backing array.
     */
    public byte[] getArray();

    /**
     * @return the index of the first byte in the backing array.
     */
    public int getOffset();

    /**
     * @return the number of bytes in this reference.
     */
    public int getLength();
}
