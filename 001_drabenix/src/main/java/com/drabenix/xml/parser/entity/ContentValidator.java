package com.drabenix.xml.parser.entity;

import com.drabenix.util.CharacterClasses;
import com.drabenix.util.MutableBoolean;

/**
 * This class is used to validate the content of an external
 * parsed entity to ensure it will be well-formed.  It should only
 * be needed if the content of the entity is actually used.
 *
 */
public class ContentValidator {
  /**
   * Examines the content of the parsed entity to verify that it is
   * well-formed.  It does not test for validity.
   *
   * @param value The raw value being validated.  This is the literal
   * value from the resource and does not include any management
   * characters.  Text declarations should have already been removed.
   * This value must not be null.
   * @return true if the parsed entity contains well-formed content.
   */
  public static boolean validate(CharSequence value) {
    return validate(value, null);
  }

  /**
   * Examines the content of the parsed entity to verify that it is
   * well-formed.  It does not test for validity.
   *
   * @param value The raw value being validated.  This is the literal
   * value from the resource and does not include any management
   * characters.  Text declarations should have already been removed.
   * This value must not be null.
   * @param isMarkup This returns true if the code that was verified
   * appeared to be markup.
   * @return true if the parsed entity contains well-formed content.
   */
  public static boolean validate(CharSequence value, MutableBoolean isMarkup) {
    assert(value != null);

    // Reset first so a caller's flag never keeps a value from an earlier call; it only becomes
    // true once a '<' is read.
    if (isMarkup != null) {
      isMarkup.setBooleanValue(false);
    }

    // Validation is one forward pass with single-character pushback; the token also counts the
    // elements that are still open.
    ContentToken contentToken = new ContentToken(value);
    char character;

    for (;;) {
      switch (character = contentToken.next()) {
      case '<':
        if (isMarkup != null) {
          isMarkup.setBooleanValue(true);
        }

        // The character after '<' decides the kind of markup; the matchers below assume this
        // prefix has already been consumed.
        character = contentToken.next();
        if (character == '!') {
          character = contentToken.next();
          if (character == '[') {
            if (!matchCDATASection(contentToken)) {
              return false;
            }
          } else if (character == '-') {
            if (!matchComment(contentToken)) {
              return false;
            }
          } else {
            return false;
          }
        } else if (character == '?') {
          if (!matchProcessingInstruction(contentToken)) {
            return false;
          }
        } else if (character == '/' && contentToken.m_elementDepth > 0) {
          if (!matchEndElement(contentToken)) {
            return false;
          }
        } else if (CharacterClasses.isLegalNameStart(character)) {
          // The first name character is already consumed here, so matchElement starts on the
          // second one.
          if (!matchElement(contentToken)) {
            return false;
          }
        } else {
          // This break leaves the switch, and the break after the switch then ends the loop.
          break;
        }
        // Skips the loop-ending break so scanning goes on after the markup.
        continue;
      // 0xffff is the end-of-value marker from next(); content only counts as well-formed if every
      // opened element was closed.
      case (char) 0xffff:
        return contentToken.m_elementDepth == 0;
      default:
        // Character data up to the next markup.
        contentToken.push();
        for (character = contentToken.next(); character != '<' && character != 0xffff; character = contentToken.next()) {
          if (!CharacterClasses.isSimpleStringCharacter(character)) {
            return false;
          }
        }

        if (character == 0xffff) {
          return contentToken.m_elementDepth == 0;
        }

        // Put the '<' back so the next pass of the switch dispatches on it as markup.
        contentToken.push();
        continue;
      }

      break;
    }

    return false;
  }

  /**
   * Tests an element.
   *
   * @param contentToken The content token to be tested.
   */
  private static boolean matchElement(ContentToken contentToken) {
    // The loop reads one character past the name, which the push below returns.
    while (CharacterClasses.isNameCharacter(contentToken.next())) {
      // Nothing...
    }

    contentToken.push();

    char character = contentToken.next();

    // A '/' right after the name is an empty-element tag such as "<a/>", which leaves the depth
    // unchanged.
    if (character != '/') {
      // The depth is raised before the attributes are read; a later "/>" lowers it again.
      ++contentToken.m_elementDepth;

      while (character != '>') {
        contentToken.push();

        boolean hasWhiteSpace = false;

        for (;;) {
          character = contentToken.next();
          if (CharacterClasses.isWhitespace(character)) {
            hasWhiteSpace = true;
          } else {
            break;
          }
        }

        if (character == '>') {
          break;
        } else if (character == '/') {
          if (contentToken.next() == '>') {
            --contentToken.m_elementDepth;
            return true;
          }
          return false;
        } else if (CharacterClasses.isLegalNameStart(character)) {
          // An attribute must be preceded by whitespace, so "<a b='1'c='2'>" is rejected at 'c'.
          if (!hasWhiteSpace || !matchAttribute(contentToken)) {
            return false;
          }
        } else {
          return false;
        }

        // Reading the character after an attribute value lets "<a b='1'>" close without another
        // pass.
        character = contentToken.next();
      }
    } else if (contentToken.next() == '>') {
      return true;
    }

    return character == '>';
  }

  /**
   * Tests an attribute.
   *
   * @param contentToken The content token to be tested.
   */
  private static boolean matchAttribute(ContentToken contentToken) {
    // matchElement has already consumed the first character of the name.
    while (CharacterClasses.isNameCharacter(contentToken.next())) {
      // Nothing...
    }

    // Whitespace is allowed on both sides of the '='.
    contentToken.push();
    while (CharacterClasses.isWhitespace(contentToken.next())) {
    }

    contentToken.push();
    if (contentToken.next() != '=') {
      return false;
    }

    while (CharacterClasses.isWhitespace(contentToken.next())) {
    }

    contentToken.push();

    // Valid quote character?

    char quote = contentToken.next();

    if (quote == '"' || quote == '\'') {
      char character = contentToken.next();

      // The value ends only at the same quote that opened it, so the other quote may appear
      // inside; an unterminated value fails.
      while (character != 0xffff && character != quote) {
        character = contentToken.next();
      }

      if (character != 0xffff) {
        return true;
      }
    }

    return false;
  }

  /**
   * Tests a CDATA section.  The '<![' should already have been
   * scanned.
   *
   * @param contentToken The content token to be tested.
   */
  private static boolean matchCDATASection(ContentToken contentToken) {
    // Checks "CDATA[" after "<![" one character at a time; && stops reading at the first mismatch.
    boolean result = (contentToken.next() == 'C');

    result = result && (contentToken.next() == 'D');
    result = result && (contentToken.next() == 'A');
    result = result && (contentToken.next() == 'T');
    result = result && (contentToken.next() == 'A');
    result = result && (contentToken.next() == '[');

    for (char character; result;) {
      for (character = contentToken.next(); character != 0xffff && character != ']'; character = contentToken.next()) {
      }

      if (character != ']') {
        result = false;
        break;
      }

      character = contentToken.next();
      if (character == ']') {
        if (contentToken.next() == '>') {
          break;
        }

        // Back up to the second ']' so that it can begin the terminator; for example "]]]>" still
        // ends the section.
        contentToken.push();
        contentToken.push();
      }
    }

    return result;
  }

  /**
   * Tests a comment.  The '<!-' should already have been scanned.
   *
   * @param contentToken The content token to be tested.
   */
  private static boolean matchComment(ContentToken contentToken) {
    // The first '-' was read by validate; a comment must open with "<!--".
    for (boolean result = (contentToken.next() == '-'); result;) {
      char character = contentToken.next();

      while (character != 0xffff && character != '-') {
        character = contentToken.next();
      }

      if (character == '-') {
        // The first "--" inside a comment must be followed by '>', so "a--b" inside a comment
        // fails.
        if (contentToken.next() == '-') {
          return contentToken.next() == '>';
        }
      } else {
        return false;
      }
    }

    return false;
  }

  /**
   * Tests a processing instruction.  The '<?' should already have
   * been scanned.
   *
   * @param contentToken The content token to be tested.
   */
  private static boolean matchProcessingInstruction(ContentToken contentToken) {
    // This is the offset of the target's first character, because '<?' has already been read.
    int offset = contentToken.m_offset;

    if (CharacterClasses.isLegalNameStart(contentToken.next())) {
      while (CharacterClasses.isNameCharacter(contentToken.next())) {
      }

      // Subtract one because the loop read one character past the name; for "<?pi x?>" this gives
      // "pi".
      String str = contentToken.m_value.subSequence(offset, contentToken.m_offset - 1).toString();

      // A target of "xml" in any letter case is reserved for the XML declaration.
      if (str.equalsIgnoreCase("xml")) {
        // Reserved.
        return false;
      }

      contentToken.push();
      char character = contentToken.next();

      if (character == '?') {
        return contentToken.next() == '>';
      }

      // Data must be separated from the target by whitespace; "<?pi?>" is handled above.
      if (CharacterClasses.isWhitespace(character)) {
        while (CharacterClasses.isWhitespace(contentToken.next())) {
        }

        contentToken.push();

        for (;;) {
          character = contentToken.next();

          while (character != 0xffff && character != '?') {
            character = contentToken.next();
          }

          if (contentToken.next() == '>') {
            return true;
          }

          if (character == 0xffff) {
            return false;
          }

          // Put back the character after '?' so it is checked again; for example "??>" still ends
          // the instruction.
          contentToken.push();
        }
      }
    }

    return false;
  }

  /**
   * Tests an end element.
   *
   * @param contentToken The content token to be tested.
   */
  private static boolean matchEndElement(ContentToken contentToken) {
    if (CharacterClasses.isLegalNameStart(contentToken.next())) {
      while (CharacterClasses.isNameCharacter(contentToken.next())) {
      }

      contentToken.push();
      while (CharacterClasses.isWhitespace(contentToken.next())) {
      }

      contentToken.push();
      // The depth is lowered before '>' is checked; on failure the whole validation returns false,
      // so the count is no longer used.
      --contentToken.m_elementDepth;
      return contentToken.next() == '>';
    }

    return false;
  }

  /**
   * This object is used to keep track of the token being parsed
   * during the content validation.
   *
   */
  private final static class ContentToken {
    /**
     * The value as a character sequence.
     */
    private final CharSequence m_value;

    /**
     * Iterator offset for the character sequence.
     */
    private int m_offset;

    /**
     * Length of the character sequence.
     */
    private final int m_length;

    /**
     * The current element depth.
     */
    private int m_elementDepth;

    /**
     * Constructor.
     *
     * @param value The value being tested.
     */
    public ContentToken(CharSequence value) {
      assert(value != null) : "ContentToken(): value is null.";
      m_value = value;
      m_length = value.length();
    }

    /**
     * Gets the next character.
     *
     * @return The next character or 0xffff if at the end of the
     * value.
     */
    public final char next() {
      char retval;

      if (m_offset < m_length) {
        retval = m_value.charAt(m_offset);
      } else {
        // 0xffff is not a legal XML character, so it can act as the end marker.
        retval = (char) 0xffff;
      }

      // The offset advances even at the end, so a push after reading the end marker lands on the
      // length and the marker repeats.
      ++m_offset;
      return retval;
    }

    /**
     * Pushes back the last character returned from next().
     */
    public final void push() {
      // Only valid after a next(); it returns the last character that was read.
      assert(m_offset > 0) : "ContentValidator::push(): no characters to push.";
      --m_offset;
    }
  }

}

/* vim: set ts=2 sw=2: */
