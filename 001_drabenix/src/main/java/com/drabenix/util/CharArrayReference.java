package com.drabenix.util;

/**
 * A window onto a character array: the character type that the parsers,
 * the validators and the typed values hand to each other.
 * <P>
 * Every implementation compares by content, as a <CODE>String</CODE> does,
 * and hashes as a <CODE>String</CODE> does, so that references of different
 * classes may be mixed as keys.
 */
public interface CharArrayReference extends CharSequence, Comparable {

    /**
     * The shared empty reference: returned where there is no text, never null.
     */
    public static final CharArrayReference NULL_REFERENCE = new CharString("");

    /**
     * @return the backing array.
     */
    public char[] getArray();

    /**
     * @return the index of the first character in the backing array.
     */
    public int getOffset();

    /**
     * @return the number of characters in this reference.
     */
    public int getLength();

    /**
     * Copies this reference.
     *
     * @param deepCopy true for an independent copy of the characters,
     *        false for a copy that shares the backing array.
     */
    public CharArrayReference copy(boolean deepCopy);

    /**
     * Gives back this reference's share of its backing array.
     */
    public void release();

    /**
     * @return the characters from <CODE>start</CODE> (inclusive)
     *         to <CODE>finish</CODE> (exclusive), relative to this reference.
     */
    public CharArrayReference getSubSequence(int start, int finish);

    /**
     * @return the index of <CODE>c</CODE> relative to this reference, or -1.
     */
    public int indexOf(char c);

    /**
     * @return the index of <CODE>c</CODE> at or after <CODE>offset</CODE>, or -1.
     */
    public int indexOf(char c, int offset);

    /**
     * @return true if <CODE>cs</CODE> holds the same characters.
     */
    public boolean equals(CharSequence cs);
}
