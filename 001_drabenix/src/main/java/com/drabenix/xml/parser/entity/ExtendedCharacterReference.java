package com.drabenix.xml.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.xml.parser.Entity;
import com.drabenix.xml.parser.io.CharacterIterator;

/**
 * A character reference that is outside the BMP.
 *
 */
public class ExtendedCharacterReference extends CharArraySequence implements Entity {
  /**
   * Maps hexadecimal digit characters to their values.
   */
  private static final byte[] HEX_LOOKUP = new byte[Math.max((int) '0',
                                                   Math.max((int) 'f',
                                                            (int) 'F')) + 1];
  static {
    HEX_LOOKUP[(int) '0'] = 0;
    HEX_LOOKUP[(int) '1'] = 1;
    HEX_LOOKUP[(int) '2'] = 2;
    HEX_LOOKUP[(int) '3'] = 3;
    HEX_LOOKUP[(int) '4'] = 4;
    HEX_LOOKUP[(int) '5'] = 5;
    HEX_LOOKUP[(int) '6'] = 6;
    HEX_LOOKUP[(int) '7'] = 7;
    HEX_LOOKUP[(int) '8'] = 8;
    HEX_LOOKUP[(int) '9'] = 9;
    HEX_LOOKUP[(int) 'a'] = 10;
    HEX_LOOKUP[(int) 'b'] = 11;
    HEX_LOOKUP[(int) 'c'] = 12;
    HEX_LOOKUP[(int) 'd'] = 13;
    HEX_LOOKUP[(int) 'e'] = 14;
    HEX_LOOKUP[(int) 'f'] = 15;
    HEX_LOOKUP[(int) 'A'] = 10;
    HEX_LOOKUP[(int) 'B'] = 11;
    HEX_LOOKUP[(int) 'C'] = 12;
    HEX_LOOKUP[(int) 'D'] = 13;
    HEX_LOOKUP[(int) 'E'] = 14;
    HEX_LOOKUP[(int) 'F'] = 15;
  }

  /**
   * Constructor.
   *
   * @param character The character being referenced.
   */
  public ExtendedCharacterReference(int character) {
    // Splits the value less 0x10000 into two UTF-16 code units. For 0x1F600: 0xF600 >> 10 = 0x3D
    // gives 0xD83D, and 0xF600 & 0x3FF = 0x200 gives 0xDE00.
    super(new char[] { (char) (((character - 0x10000) >> 10) + 0xd800),
                       (char) ((character & 0x3ff) + 0xdc00) });
  }

  /**
   * Gets whether this is derived from an external subset.
   *
   * @return false as this is not from an external subset.
   */

  public final boolean isFromExternalSubset() { return false; }

  /**
   * Gets whether this is a general entity reference.
   *
   * @return false as this is not a general entity reference.
   */
  public final boolean isGeneral() { return false; }

  /**
   * Gets whether this is a parameter entity.
   *
   * @return false as this is not a parameter entity.
   */
  public final boolean isParameter() { return false; }

  /**
   * Gets whether this is a final entity.
   *
   * @return false as this is not a final entity.
   */
  public final boolean isFinal() { return false; }

  /**
   * Gets whether this is an external entity.
   *
   * @return false as this is not an external entity.
   */
  public final boolean isExternal() { return false; }

  /**
   * Gets whether this is a parsed entity.
   *
   * @return true as this is a parsed entity.
   */
  public final boolean isParsed() { return true; }

  /**
   * Gets the name of the entity.
   *
   * @return null as this entity is not named.
   */
  public final CharArrayReference getName() { return null; }

  /**
   * Gets the referenced characters, or the requested part of them.
   *
   * @return This reference or a sub-sequence of it.
   */
  public CharArrayReference getValue(ErrorListener errorListener, ParserContext parserContext, int offset, int length, boolean includeWhitespace) throws TLException {
    // Character references never carry surrounding whitespace padding.
    assert(!includeWhitespace) : "ExtendedCharacterReference::getValue(): whitespace should not be included around character references.";
    // When the request covers both code units this object is returned as is; otherwise a
    // sub-sequence is returned.
    return (offset <= 0 && length >= 2) ? this : getSubSequence(offset, offset + length);
  }

  /**
   * Gets an iterator over the referenced characters.
   *
   * @return The iterator over the two surrogate characters.
   */
  public final CharacterIterator getValue(ParserContext parserContext, boolean includeWhitespace) {
    return new CharacterIterator() {
      /**
       * The offset of the next character.
       */
      int m_offset = 0;

      /**
       * Returns true if there is another character.
       *
       * @return true if there is another character.
       */
      public boolean hasNext() {
        // The value is always exactly the two surrogate code units.
        return m_offset < 2;
      }

      /**
       * Returns the next character.
       *
       * @return The next character.
       */
      public char next() {
        return ExtendedCharacterReference.this.charAt(m_offset++);
      }

      /**
       * Gets the next character that would be returned offset by the
       * passed parameter.  This might not be the next character if
       * there is lookahead involved in parsing the iterator.
       *
       * @return The next character or -1 if there is no character.
       */
      public int peek(int offset) {
        int index = offset + m_offset;
        // The result is returned as an int, so -1 past the end cannot be mistaken for a char.
        return (index < 2) ? ExtendedCharacterReference.this.charAt(index) : -1;
      }

      /**
       * Causes the last character to be returned again on the next
       * call to next().  Only one character may be backed up.
       */
      public void backup() {
        // Steps back one unit so the last surrogate is returned again.
        --m_offset;
      }
    };
  }

  /**
   * Gets whether this is a built-in entity.
   *
   * @return false as this is not a built-in entity.
   */
  public final boolean isBuiltIn() { return false; }

  /**
   * Gets whether this is a resolved entity.
   *
   * @return true as this is a resolved entity.
   */
  public final boolean isResolved() { return true; }

  /**
   * Gets whether this could be included as markup.
   *
   * @return false as this not included as markup.
   */
  public final boolean isIncludedAsMarkup() { return false; }

}

/* vim: set ts=2 sw=2: */
