package com.drabenix.xml.parser.entity;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;

import java.util.Iterator;

/**
 * This object is used to find references within a character sequence.
 * It finds entity references; character references are skipped.
 *
 */
public class EntityIterator implements Iterator {
  /**
   * The string being iterated over.
   */
  private CharArrayReference m_string;

  /**
   * The entity sequence.
   */
  private final CharArraySequence m_sequence = new CharArraySequence(null, 0, 0);

  /**
   * Set to true if the iterator has been iterated.
   */
  private boolean m_isIterated;

  /**
   * The current position in the "m_string".
   */
  private int m_position;

  /**
   * The length of the "m_string".
   */
  private int m_length;

  /**
   * The character that starts an entity reference.
   */
  private char m_entityEscape = '&';

  /**
   * Whether there are any more entity references.
   *
   * @return true if there are more entity references.
   */
  public boolean hasNext() {
    // A reference found here is held until next() hands it out, so repeated hasNext() calls do not
    // skip references.
    if (!m_isIterated) {
      m_isIterated = findNext();
    }

    return m_isIterated;
  }

  /**
   * Gets the next reference.
   *
   * @return The next character sequence representing the reference
   * without the surrounding escape and ';' or null if there are no more
   * references.
   */
  public Object next() {
    if (m_isIterated) {
      m_isIterated = false;
      return m_sequence;
    }

    // When called without hasNext(), next() searches directly and returns null, rather than
    // throwing, once no references are left.
    return findNext() ? m_sequence : null;
  }

  /**
   * Removes an item.  This is unsupported.
   */
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * Targets the iterator at the passed string.
   *
   * @param string The string to iterate over.
   */
  public final void target(CharArrayReference string) {
    assert(string != null) : "EntityIterator::target(): string is null.";
    m_string = string;
    m_length = string.length();
    m_position = 0;
    // m_sequence is one shared object that is repositioned for every reference, so a returned
    // value changes when the iterator advances.
    m_sequence.retarget(string.getArray());
  }

  /**
   * Sets the entity escape character.
   *
   * @param entityEscape The escape character, '&' or '%'.
   */
  public final void setEscape(char entityEscape) {
    assert(entityEscape == '&' || entityEscape == '%') : "EntityIterator::setEscape(): invalid escape character.";
    m_entityEscape = entityEscape;
  }

  /**
   * Finds the next reference.
   *
   * @return true if a reference was found.
   */
  private boolean findNext() {
    assert(m_string != null) : "EntityIterator::findNext(): no string targeted.";

    for (; m_position < m_length; ++m_position) {
      if (m_string.charAt(m_position) == m_entityEscape) {
        int offset = m_position + 1;

        // This leaves m_position on the ';', or at the end if there is none; the outer ++ then
        // steps past it.
        for (++m_position; m_position < m_length && m_string.charAt(m_position) != ';'; ++m_position) {
        }

        // Character references such as "&#60;" are skipped, and so is an escape in the last
        // position.
        if (m_string.getLength() <= offset || m_string.charAt(offset) == '#') {
          continue;
        }

        // The offset is relative to the backing array; for "a&lt;b" this gives offset 2 and length
        // 2, which covers "lt".
        m_sequence.reposition(m_string.getOffset() + offset, m_position - offset);
        return true;
      }
    }

    return false;
  }

}

/* vim: set ts=2 sw=2: */
