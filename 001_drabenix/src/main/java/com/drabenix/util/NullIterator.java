package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The iterator over nothing.
 */
public final class NullIterator implements Iterator {

    private static final NullIterator INSTANCE = new NullIterator();

    private NullIterator() {
    }

    /**
     * @return the shared empty iterator.
     */
    public static Iterator getInstance() {
        return INSTANCE;
    }

    /**
     * @return false.
     */
    public boolean hasNext() {
        return false;
    }

    /**
     * @throws NoSuchElementException always.
     */
    public Object next() {
        throw new NoSuchElementException();
    }
}
