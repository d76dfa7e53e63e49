package com.drabenix.util;

import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An unsynchronised stack of objects.
 */
public class Stack {

    private static final int DEFAULT_SIZE = 16;

    private Object[] m_elements = new Object[DEFAULT_SIZE];
    private int m_size;

    /**
     * Creates an empty stack.
     */
    public Stack() {
    }

    /**
     * Puts an object on top of the stack.
     *
     * @param o the object.
     */
    public void push(Object o) {
        if (m_size == m_elements.length) {
            Object[] temp = new Object[m_size << 1];
            System.arraycopy(m_elements, 0, temp, 0, m_size);
            m_elements = temp;
        }
        m_elements[m_size++] = o;
    }

    /**
     * Takes the object on top of the stack off.
     *
     * @return the object.
     * @throws EmptyStackException if the stack is empty.
     */
    public Object pop() {
        if (m_size == 0) {
            throw new EmptyStackException();
        }
        Object o = m_elements[--m_size];
        m_elements[m_size] = null;
        return o;
    }

    /**
     * @return the object on top of the stack, or null if the stack is empty.
     */
    public Object peek() {
        return peek(0);
    }

    /**
     * @param depth 0 for the top of the stack, 1 for the object below it, and so on.
     * @return the object at that depth, or null if the stack is not that deep.
     */
    public Object peek(int depth) {
        int index = m_size - 1 - depth;
        return (index >= 0 && index < m_size) ? m_elements[index] : null;
    }

    /**
     * @return the number of objects on the stack.
     */
    public int getSize() {
        return m_size;
    }

    /**
     * @return true if the stack holds no object.
     */
    public boolean isEmpty() {
        return m_size == 0;
    }

    /**
     * Takes every object off the stack.
     */
    public void clear() {
        java.util.Arrays.fill(m_elements, 0, m_size, null);
        m_size = 0;
    }

    /**
     * @return an iterator over the objects, from the bottom of the stack to its top.
     */
    public Iterator iterator() {
        return new Iterator() {
            private int m_index;

            public boolean hasNext() {
                return m_index < m_size;
            }

            public Object next() {
                if (m_index >= m_size) {
                    throw new NoSuchElementException();
                }
                return m_elements[m_index++];
            }
        };
    }
}
