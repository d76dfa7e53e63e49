package com.drabenix.util;

import java.util.HashMap;

/**
 * Interns character sequences: equal text gives the same, stable
 * reference, which a parser may keep and compare by identity.
 */
public class StringPool {

    /** The pooled references, each mapped to itself. */
    private final HashMap m_pool = new HashMap();

    /**
     * Creates an empty pool.
     */
    public StringPool() {
    }

    /**
     * Returns the pooled reference for the characters of <CODE>s</CODE>,
     * adding a deep copy of them when they are new.
     *
     * @param s the characters.
     * @return the pooled reference.
     */
    public CharArrayReference get(CharArrayReference s) {
        assert s != null : "StringPool::get(): s is null.";
        CharArrayReference pooled = (CharArrayReference) m_pool.get(s);
        if (pooled == null) {
            pooled = s.copy(true);
            m_pool.put(pooled, pooled);
        }
        return pooled;
    }

    /**
     * Returns the pooled reference for <CODE>length</CODE> characters of
     * <CODE>s</CODE> from <CODE>offset</CODE> (relative to <CODE>s</CODE>).
     *
     * @param s the characters.
     * @param offset the index of the first character.
     * @param length the number of characters.
     * @return the pooled reference.
     */
    public CharArrayReference get(CharArrayReference s, int offset, int length) {
        assert s != null : "StringPool::get(): s is null.";
        return get(new CharArraySequence(s.getArray(), s.getOffset() + offset, length));
    }
}
