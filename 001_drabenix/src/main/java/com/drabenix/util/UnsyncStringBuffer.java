package com.drabenix.util;

/**
 * A growable, unsynchronised character buffer. The buffer is reused: a
 * caller that keeps the text past the next {@link #clear()} takes a
 * {@link #copy(boolean)} first.
 */
public class UnsyncStringBuffer implements CharArrayReference {

    /** The capacity of a buffer built without one. */
    private static final int DEFAULT_CAPACITY = 16;

    /** The characters; the first m_length are in use. */
    private char[] m_array;

    /** The number of characters in the buffer. */
    private int m_length;

    /**
     * Creates an empty buffer.
     */
    public UnsyncStringBuffer() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Creates an empty buffer with room for <CODE>capacity</CODE> characters.
     *
     * @param capacity the initial capacity.
     */
    public UnsyncStringBuffer(int capacity) {
        m_array = new char[Math.max(capacity, 1)];
    }

    /**
     * Makes room for <CODE>extra</CODE> more characters.
     */
    private void ensureCapacity(int extra) {
        int needed = m_length + extra;
        if (needed > m_array.length) {
            char[] array = new char[Math.max(needed, m_array.length * 2)];
            System.arraycopy(m_array, 0, array, 0, m_length);
            m_array = array;
        }
    }

    /**
     * Appends a character.
     *
     * @return this buffer.
     */
    public UnsyncStringBuffer append(char c) {
        ensureCapacity(1);
        m_array[m_length++] = c;
        return this;
    }

    /**
     * Appends all the characters of an array.
     *
     * @return this buffer.
     */
    public UnsyncStringBuffer append(char[] array) {
        return append(array, 0, array.length);
    }

    /**
     * Appends <CODE>length</CODE> characters of an array from <CODE>offset</CODE>.
     *
     * @return this buffer.
     */
    public UnsyncStringBuffer append(char[] array, int offset, int length) {
        assert array != null : "UnsyncStringBuffer::append(): array is null.";
        ensureCapacity(length);
        System.arraycopy(array, offset, m_array, m_length, length);
        m_length += length;
        return this;
    }

    /**
     * Appends the characters of a reference.
     *
     * @return this buffer.
     */
    public UnsyncStringBuffer append(CharArrayReference ref) {
        assert ref != null : "UnsyncStringBuffer::append(): ref is null.";
        return append(ref.getArray(), ref.getOffset(), ref.getLength());
    }

    /**
     * Appends <CODE>length</CODE> characters of a reference from
     * <CODE>offset</CODE> (relative to the reference).
     *
     * @return this buffer.
     */
    public UnsyncStringBuffer append(CharArrayReference ref, int offset, int length) {
        assert ref != null : "UnsyncStringBuffer::append(): ref is null.";
        return append(ref.getArray(), ref.getOffset() + offset, length);
    }

    /**
     * Appends the characters of a string.
     *
     * @return this buffer.
     */
    public UnsyncStringBuffer append(String string) {
        return append(string, 0, string.length());
    }

    /**
     * Appends <CODE>length</CODE> characters of a string from <CODE>offset</CODE>.
     *
     * @return this buffer.
     */
    public UnsyncStringBuffer append(String string, int offset, int length) {
        assert string != null : "UnsyncStringBuffer::append(): string is null.";
        ensureCapacity(length);
        string.getChars(offset, offset + length, m_array, m_length);
        m_length += length;
        return this;
    }

    /**
     * Appends the decimal form of an int.
     *
     * @return this buffer.
     */
    public UnsyncStringBuffer append(int i) {
        return append(Integer.toString(i));
    }

    /**
     * Appends the decimal form of a long.
     *
     * @return this buffer.
     */
    public UnsyncStringBuffer append(long l) {
        return append(Long.toString(l));
    }

    /**
     * Appends the text of an object (its <CODE>toString()</CODE>).
     *
     * @return this buffer.
     */
    public UnsyncStringBuffer append(Object o) {
        return append(String.valueOf(o));
    }

    /**
     * Appends <CODE>length</CODE> characters of an array from <CODE>offset</CODE>.
     */
    public void write(char[] array, int offset, int length) {
        append(array, offset, length);
    }

    /**
     * Empties the buffer; the array is kept for reuse.
     */
    public void clear() {
        m_length = 0;
    }

    /**
     * Removes the last character, if any.
     */
    public void deleteLastChar() {
        if (m_length > 0) {
            m_length--;
        }
    }

    /**
     * @return the backing array; only the first {@link #getLength()}
     *         characters are in use.
     */
    public char[] getArray() {
        return m_array;
    }

    /**
     * @return 0: the characters start the array.
     */
    public int getOffset() {
        return 0;
    }

    /**
     * @return the number of characters.
     */
    public int getLength() {
        return m_length;
    }

    /**
     * @return the number of characters.
     */
    public int length() {
        return m_length;
    }

    /**
     * @return the character at <CODE>index</CODE>.
     */
    public char charAt(int index) {
        assert index >= 0 && index < m_length : "UnsyncStringBuffer::charAt(): index out of bounds.";
        return m_array[index];
    }

    /**
     * @return a copy of the characters from <CODE>start</CODE> to
     *         <CODE>finish</CODE> (exclusive).
     */
    public CharSequence subSequence(int start, int finish) {
        return getSubSequence(start, finish);
    }

    /**
     * @return a copy of the characters from <CODE>start</CODE> to
     *         <CODE>finish</CODE> (exclusive), which the next change to the
     *         buffer leaves alone.
     */
    public CharArrayReference getSubSequence(int start, int finish) {
        assert finish <= m_length : "UnsyncStringBuffer::getSubSequence(): end past end of buffer.";
        return new CharString(m_array, start, finish - start);
    }

    /**
     * Copies the characters. The buffer is reused after a copy, so both a
     * shallow and a deep copy are snapshots with their own array.
     *
     * @param deepCopy ignored.
     */
    public CharArrayReference copy(boolean deepCopy) {
        return new CharString(m_array, 0, m_length);
    }

    /**
     * Nothing to give back: the buffer owns its array.
     */
    public void release() {
    }

    /**
     * @return the index of <CODE>c</CODE>, or -1.
     */
    public int indexOf(char c) {
        return Strings.indexOf(m_array, c, 0, m_length);
    }

    /**
     * @return the index of <CODE>c</CODE> at or after <CODE>offset</CODE>, or -1.
     */
    public int indexOf(char c, int offset) {
        return Strings.indexOf(m_array, c, offset, m_length);
    }

    /**
     * @return true if <CODE>o</CODE> is a character sequence with the same characters.
     */
    public boolean equals(Object o) {
        return o instanceof CharSequence && equals((CharSequence) o);
    }

    /**
     * @return true if <CODE>cs</CODE> holds the same characters.
     */
    public boolean equals(CharSequence cs) {
        return Strings.equals(m_array, 0, m_length, cs);
    }

    /**
     * @return the hash code that a <CODE>String</CODE> of these characters has.
     */
    public int hashCode() {
        return Strings.hashCode(m_array, 0, m_length);
    }

    /**
     * Compares the characters with those of another character sequence.
     *
     * @param o a character sequence.
     * @return a negative number, zero or a positive number as this buffer
     *         sorts before, with or after <CODE>o</CODE>.
     */
    public int compareTo(Object o) {
        return Strings.compare(this, (CharSequence) o);
    }

    /**
     * @return the characters as a <CODE>String</CODE>.
     */
    public String toString() {
        return new String(m_array, 0, m_length);
    }
}
