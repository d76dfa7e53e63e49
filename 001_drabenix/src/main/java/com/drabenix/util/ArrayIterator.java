package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over the first entries of an array. The array is not copied.
 */
public class ArrayIterator implements Iterator {

    private final Object[] m_array;
    private final int m_count;
    private int m_index;

    /**
     * Iterates over the whole array.
     *
     * @param array the array.
     */
    public ArrayIterator(Object[] array) {
        this(array, array.length);
    }

    /**
     * Iterates over <CODE>array[0]</CODE> to <CODE>array[count - 1]</CODE>.
     *
     * @param array the array.
     * @param count the number of entries.
     */
    public ArrayIterator(Object[] array, int count) {
        assert array != null : "ArrayIterator::ArrayIterator(): array is null.";
        assert count >= 0 && count <= array.length : "ArrayIterator::ArrayIterator(): count is out of range.";
        m_array = array;
        m_count = count;
    }

    /**
     * @return true if an entry is left.
     */
    public boolean hasNext() {
        return m_index < m_count;
    }

    /**
     * @return the next entry.
     */
    public Object next() {
        if (m_index >= m_count) {
            throw new NoSuchElementException();
        }
        return m_array[m_index++];
    }
}
