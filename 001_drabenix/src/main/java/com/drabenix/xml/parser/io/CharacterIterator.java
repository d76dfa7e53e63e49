package com.drabenix.xml.parser.io;

/**
 * Steps through the replacement text of an entity.
 */
public interface CharacterIterator {

    /**
     * @return true if a character is left.
     */
    public boolean hasNext();

    /**
     * @return the next character; the iterator moves past it.
     */
    public char next();

    /**
     * Looks ahead without moving.
     *
     * @param offset 0 for the character next() would return.
     * @return the character, or -1 past the end.
     */
    public int peek(int offset);

    /**
     * Moves back over the last character returned by next().
     */
    public void backup();
}
