package com.drabenix.util;

/**
 * A movable window onto a character array that it does not own: the
 * characters are not copied, and the window may be moved
 * ({@link #reposition(int, int)}) or pointed at another array
 * ({@link #retarget(char[])}) so that one instance can be reused.
 */
public class CharArraySequence implements CharArrayReference {

    /** The array viewed; may be null while the window is empty. */
    private char[] m_array;

    /** The index in m_array of the first character. */
    private int m_offset;

    /** The number of characters in the window. */
    private int m_length;

    /**
     * Creates a window onto the whole of <CODE>array</CODE>.
     *
     * @param array the characters.
     */
    public CharArraySequence(char[] array) {
        this(array, 0, array.length);
    }

    /**
     * Creates a window onto <CODE>length</CODE> characters of
     * <CODE>array</CODE> from <CODE>offset</CODE>. The array may be null
     * with a window of 0, 0 until {@link #retarget(char[])} is called.
     *
     * @param array the characters.
     * @param offset the index of the first character in the array.
     * @param length the number of characters.
     */
    public CharArraySequence(char[] array, int offset, int length) {
        m_array = array;
        m_offset = offset;
        m_length = length;
    }

    /**
     * Points the window at another array; the offset and length are kept.
     *
     * @param array the new array.
     */
    public void retarget(char[] array) {
        m_array = array;
    }

    /**
     * Moves the window.
     *
     * @param offset the index in the array of the first character.
     * @param length the number of characters.
     */
    public void reposition(int offset, int length) {
        m_offset = offset;
        m_length = length;
    }

    /**
     * @return the array viewed.
     */
    public char[] getArray() {
        return m_array;
    }

    /**
     * @return the index in the array of the first character.
     */
    public int getOffset() {
        return m_offset;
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
     * @return the character at <CODE>index</CODE> (relative to the window).
     */
    public char charAt(int index) {
        assert index >= 0 && index < m_length : "CharArraySequence::charAt(): index out of bounds.";
        return m_array[m_offset + index];
    }

    /**
     * @return a window onto the characters from <CODE>start</CODE> to
     *         <CODE>finish</CODE> (exclusive).
     */
    public CharSequence subSequence(int start, int finish) {
        return getSubSequence(start, finish);
    }

    /**
     * @return a new window, on the same array, onto the characters from
     *         <CODE>start</CODE> to <CODE>finish</CODE> (exclusive),
     *         relative to this window.
     */
    public CharArrayReference getSubSequence(int start, int finish) {
        assert finish <= m_length : "CharArraySequence::getSubSequence(): end past end of sequence.";
        return new CharArraySequence(m_array, m_offset + start, finish - start);
    }

    /**
     * A shallow copy is a new window onto the same array, which later moves
     * of this window leave alone; a deep copy has its own array.
     *
     * @param deepCopy true for an independent copy of the characters.
     */
    public CharArrayReference copy(boolean deepCopy) {
        return deepCopy ? (CharArrayReference) new CharString(m_array, m_offset, m_length) :
            new CharArraySequence(m_array, m_offset, m_length);
    }

    /**
     * Nothing to give back: the window holds no share.
     */
    public void release() {
    }

    /**
     * @return the index of <CODE>c</CODE> relative to the window, or -1.
     */
    public int indexOf(char c) {
        return indexOf(c, 0);
    }

    /**
     * @return the index of <CODE>c</CODE> at or after <CODE>offset</CODE>
     *         (both relative to the window), or -1.
     */
    public int indexOf(char c, int offset) {
        int index = Strings.indexOf(m_array, c, m_offset + offset, m_offset + m_length);
        return index < 0 ? -1 : index - m_offset;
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
        return Strings.equals(m_array, m_offset, m_length, cs);
    }

    /**
     * @return the hash code that a <CODE>String</CODE> of these characters has.
     */
    public int hashCode() {
        return Strings.hashCode(m_array, m_offset, m_length);
    }

    /**
     * Compares the characters with those of another character sequence.
     *
     * @param o a character sequence.
     * @return a negative number, zero or a positive number as this window
     *         sorts before, with or after <CODE>o</CODE>.
     */
    public int compareTo(Object o) {
        return Strings.compare(this, (CharSequence) o);
    }

    /**
     * @return the characters as a <CODE>String</CODE>.
     */
    public String toString() {
        return m_length == 0 ? "" : new String(m_array, m_offset, m_length);
    }
}
