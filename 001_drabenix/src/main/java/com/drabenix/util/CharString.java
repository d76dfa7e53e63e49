package com.drabenix.util;

/**
 * A string of characters held in its own array. Every constructor copies
 * the characters, so later writes to the caller's array or buffer do not
 * show through; the array returned by {@link #getArray()} is this string's
 * own, live array (a subclass may write into it).
 */
public class CharString implements CharArrayReference {

    /** The characters; this string owns the array. */
    private final char[] m_array;

    /**
     * Creates a string holding the characters of <CODE>string</CODE>.
     *
     * @param string the text.
     */
    public CharString(String string) {
        assert string != null : "CharString::CharString(): string is null.";
        m_array = string.toCharArray();
    }

    /**
     * Creates a string holding <CODE>length</CODE> characters of
     * <CODE>string</CODE> from <CODE>offset</CODE>.
     *
     * @param string the text.
     * @param offset the index of the first character.
     * @param length the number of characters.
     */
    public CharString(String string, int offset, int length) {
        assert string != null : "CharString::CharString(): string is null.";
        m_array = new char[length];
        string.getChars(offset, offset + length, m_array, 0);
    }

    /**
     * Creates a string holding a copy of <CODE>array</CODE>.
     *
     * @param array the characters.
     */
    public CharString(char[] array) {
        this(array, 0, array.length);
    }

    /**
     * Creates a string holding a copy of <CODE>length</CODE> characters of
     * <CODE>array</CODE> from <CODE>offset</CODE>.
     *
     * @param array the characters.
     * @param offset the index of the first character.
     * @param length the number of characters.
     */
    public CharString(char[] array, int offset, int length) {
        assert array != null : "CharString::CharString(): array is null.";
        m_array = new char[length];
        System.arraycopy(array, offset, m_array, 0, length);
    }

    /**
     * @return the backing array, whose characters are all this string's.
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
        return m_array.length;
    }

    /**
     * @return the number of characters.
     */
    public int length() {
        return m_array.length;
    }

    /**
     * @return the character at <CODE>index</CODE>.
     */
    public char charAt(int index) {
        return m_array[index];
    }

    /**
     * @return the characters from <CODE>start</CODE> to <CODE>finish</CODE>
     *         (exclusive).
     */
    public CharSequence subSequence(int start, int finish) {
        return getSubSequence(start, finish);
    }

    /**
     * @return the characters from <CODE>start</CODE> to <CODE>finish</CODE>
     *         (exclusive), as a new string.
     */
    public CharArrayReference getSubSequence(int start, int finish) {
        assert finish <= m_array.length : "CharString::getSubSequence(): end past end of string.";
        return new CharString(m_array, start, finish - start);
    }

    /**
     * A shallow copy is this string itself; a deep copy has its own array.
     *
     * @param deepCopy true for an independent copy.
     */
    public CharArrayReference copy(boolean deepCopy) {
        return deepCopy ? new CharString(m_array) : this;
    }

    /**
     * Nothing to give back: the string owns its array.
     */
    public void release() {
    }

    /**
     * @return the index of <CODE>c</CODE>, or -1.
     */
    public int indexOf(char c) {
        return Strings.indexOf(m_array, c, 0, m_array.length);
    }

    /**
     * @return the index of <CODE>c</CODE> at or after <CODE>offset</CODE>, or -1.
     */
    public int indexOf(char c, int offset) {
        return Strings.indexOf(m_array, c, offset, m_array.length);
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
        return Strings.equals(m_array, 0, m_array.length, cs);
    }

    /**
     * @return the hash code that a <CODE>String</CODE> of these characters has.
     */
    public int hashCode() {
        return Strings.hashCode(m_array, 0, m_array.length);
    }

    /**
     * Compares the characters with those of another character sequence.
     *
     * @param o a character sequence.
     * @return a negative number, zero or a positive number as this string
     *         sorts before, with or after <CODE>o</CODE>.
     */
    public int compareTo(Object o) {
        return Strings.compare(this, (CharSequence) o);
    }

    /**
     * @return the characters as a <CODE>String</CODE>.
     */
    public String toString() {
        return new String(m_array);
    }
}
