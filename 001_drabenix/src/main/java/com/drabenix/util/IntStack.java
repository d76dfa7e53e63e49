package com.drabenix.util;

/**
 * An unsynchronised stack of ints.
 */
public class IntStack {

    private static final int DEFAULT_SIZE = 16;

    private int[] m_elements = new int[DEFAULT_SIZE];
    private int m_size;

    /**
     * Creates an empty stack.
     */
    public IntStack() {
    }

    /**
     * Puts a value on top of the stack.
     *
     * @param value the value.
     */
    public void push(int value) {
        if (m_size == m_elements.length) {
            int[] temp = new int[m_size << 1];
            System.arraycopy(m_elements, 0, temp, 0, m_size);
            m_elements = temp;
        }
        m_elements[m_size++] = value;
    }

    /**
     * Takes the value on top of the stack off.
     *
     * @return the value.
     */
    public int pop() {
        assert m_size > 0 : "IntStack::pop(): the stack is empty.";
        return m_elements[--m_size];
    }

    /**
     * Takes values off the top of the stack.
     *
     * @param count the number of values to discard.
     */
    public void pop(int count) {
        assert count >= 0 && count <= m_size : "IntStack::pop(): count is out of range.";
        m_size -= count;
    }

    /**
     * @return the value on top of the stack.
     */
    public int peek() {
        return peek(0);
    }

    /**
     * @param depth 0 for the top of the stack, 1 for the value below it, and so on.
     * @return the value at that depth.
     */
    public int peek(int depth) {
        assert depth >= 0 && depth < m_size : "IntStack::peek(): depth is out of range.";
        return m_elements[m_size - 1 - depth];
    }

    /**
     * @return the number of values on the stack.
     */
    public int getSize() {
        return m_size;
    }

    /**
     * Takes every value off the stack.
     */
    public void clear() {
        m_size = 0;
    }
}
