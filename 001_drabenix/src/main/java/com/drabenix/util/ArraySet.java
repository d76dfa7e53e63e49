package com.drabenix.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A read-only set over the entries of an array, which must be distinct.
 * The array is not copied.
 */
public class ArraySet extends AbstractSet {

    private final Object[] m_array;

    /**
     * @param array the entries.
     */
    public ArraySet(Object[] array) {
        assert array != null : "ArraySet::ArraySet(): array is null.";
        m_array = array;
    }

    /**
     * @return an iterator over the entries, in array order.
     */
    public Iterator iterator() {
        return new ArrayIterator(m_array);
    }

    /**
     * @return the number of entries.
     */
    public int size() {
        return m_array.length;
    }
}
