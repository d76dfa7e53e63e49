/*
 * Reads XML text character by character, from the underlying input or from entity replacement
 * text, and collects matched runs into one fixed-size char buffer that the match methods return
 * views over. Subclasses supply the raw input through next, peekImpl, skip and backup, and the
 * match methods build on them. Each match writes from m_base upward and then resets m_offset, so
 * the next match overwrites the same region unless saveReference first moves m_base past it.
 * Entity references open nested readers: the current entity and its iterator are pushed as a pair,
 * and unwindEntity pops them once the inner text runs out. initialize sets the parser context
 * handed to every entity's getValue and the provider used for lookups and error reports.
 */
package com.drabenix.xml.parser.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.parser.AbstractXMLParser;
import com.drabenix.xml.parser.Entity;
import com.drabenix.xml.parser.common.QNameMatch;
import com.drabenix.xml.parser.entity.BuiltInEntityProvider;
import com.drabenix.xml.parser.entity.EntityProvider;
import com.drabenix.xml.parser.entity.ExtendedCharacterReference;
import com.drabenix.xml.parser.entity.UnresolvedEntity;

import java.io.IOException;

/**
 * A returned reference stays valid only until the next match writes over the buffer from m_base,
 * unless saveReference is called in between.
 */
public abstract class XMLReader {

  /**
   * Passed to Entity.getValue whenever an entity's replacement text is opened; set by initialize.
   */
  private ParserContext m_parserContext;

  public static final int SURROGATE_HIGH_BASE = 0xD800;
  public static final int SURROGATE_LOW_BASE = 0xDC00;

  /**
   * Backing store for every match. Its length caps how long a single match can get, and saved
   * references below m_base shrink the room left.
   */
  private final char[] m_buffer;
  /**
   * Start of the current match in m_buffer; saveReference moves it forward and releaseReference
   * moves it back.
   */
  private int m_base;
  /**
   * Scratch space for the names of entity and character references.
   */
  private UnsyncStringBuffer m_name;
  /**
   * Index of the last character written, so writes use ++m_offset. Each match resets it to m_base
   * - 1, which is -1 at construction because m_base starts at 0.
   */
  private int m_offset;
  /**
   * View returned by the match methods. The initial view is its own object; after saveReference or
   * releaseReference it is the slot at m_savePoint.
   */
  private CharArraySequence m_matched;
  /**
   * Eight views over m_buffer, indexed by m_savePoint, so at most seven saveReference calls can be
   * outstanding at once.
   */
  private final CharArraySequence[] m_savedMatched;
  private int m_savePoint;
  /**
   * Holds entity and iterator pairs with the entity pushed first, so unwindEntity pops the
   * iterator and then the entity.
   */
  protected Stack m_entityStack;
  protected Entity m_entity;
  /**
   * Source of characters while m_isInEntity is true; peek and nextInEntity read from it instead of
   * the input.
   */
  protected CharacterIterator m_entityIterator;
  protected boolean m_isInEntity;
  private EntityProvider m_entityProvider;
  /**
   * When false, an end delimiter read from entity text does not end a match and is stored as data.
   */
  private boolean m_isIncludedAsMarkup;
  /**
   * Views for the prefix and local name of the last matchQName. They are reused, so the next call
   * overwrites them.
   */
  private final CharArraySequence m_savedPrefix;
  private final CharArraySequence m_savedLocalName;
  // a surrogate pair or kept reference in an entity value that the buffer's end split, for its next piece
  private boolean m_isInPair;
  // the surrogate that an entity value's open pair began with, for its message
  private char m_highSurrogate;
  /**
   * Unwritten tail of a reference that copyReference could not fit before the buffer filled; the
   * next matchEntityValue writes it first.
   */
  private String m_referenceRest = "";

  // entity stack size above which nested entity references
  // are checked for recursive declarations
  private static final int RECURSIVE_ENTITY_CHECK_THRESHOLD = 10;

  // substitution character for illegal character references
  private static final char UNKNOWN_CHARACTER = '\uFFFD';

  // range of character references that lie outside the basic multilingual plane
  private static final int CHARACTER_HIGH_LOWER = 0x10000;
  private static final int CHARACTER_HIGH_UPPER = 0x10FFFF;

  /**
   * The views are created before any reading. The entity provider defaults to the built-in one
   * until initialize replaces it.
   */
  protected XMLReader(int allowableBufferSize) {
    m_buffer = new char[allowableBufferSize];
    m_name = new UnsyncStringBuffer(64);
    m_offset = -1;
    m_entityProvider = BuiltInEntityProvider.getInstance();
    m_entityStack = new Stack();
    m_matched = new CharArraySequence(m_buffer);
    m_savedPrefix = new CharArraySequence(m_buffer);
    m_savedLocalName = new CharArraySequence(m_buffer);
    m_savedMatched = new CharArraySequence[8];
    m_isIncludedAsMarkup = true;
    for (int i = 0; i < m_savedMatched.length; i++) {
      m_savedMatched[i] = new CharArraySequence(m_buffer);
    }
  }

  public abstract void begin() throws IOException;

  public abstract int next() throws IOException, TLException;

  public int peek(int offset) throws IOException, TLException {
    // Lookahead reads the entity while inside one, and the underlying input otherwise.
    if (m_isInEntity) {
      return m_entityIterator.peek(offset);
    }
    return peekImpl(offset);
  }

  protected abstract int peekImpl(int offset) throws IOException, TLException;

  public abstract void skip(int amount) throws IOException, TLException;

  /**
   * Consumes characters of the given class and stops at the first other character or at end of
   * input. It returns how many it skipped and writes nothing to the buffer.
   */
  public int skip(final short characterClass) throws IOException, TLException {
    int amount = 0;
    int nextChar = next();
    while (nextChar >= 0 && CharacterClasses.isOfType((char) nextChar, characterClass)) {
      ++amount;
      nextChar = next();
    }
    // The character that ended the run is handed back to the input.
    backup();
    return amount;
  }

  public abstract void backup();

  public abstract void bumpLineNumber();

  public abstract int getLineNumber();

  public abstract int getLineOffset();

  public abstract void end();

  public XMLReader getReader() {
    return this;
  }

  /**
   * Makes the entity's replacement text the current source. If the reader is already inside an
   * entity, it saves that entity first, so unwindEntity can return to it once the new text is used
   * up.
   */
  public final void replace(final Entity entity, final boolean isDTD)
      throws TLException {
    if (m_isInEntity) {
      m_entityStack.push(m_entity);
      m_entityStack.push(m_entityIterator);
    }
    m_entity = entity;
    m_entityIterator = m_entity.getValue(m_parserContext, isDTD);
    m_isInEntity = true;
    // The markup flag now follows the entity being read; unwindEntity later restores the enclosing
    // entity's flag.
    m_isIncludedAsMarkup = m_entity.isIncludedAsMarkup();
  }

  public void initialize(ParserContext parserContext, EntityProvider entityProvider) {
    m_parserContext = parserContext;
    m_entityProvider = entityProvider;
  }

  /**
   * Keeps the current match alive by moving m_base just past it and switching m_matched to the
   * next slot. For example, after a 3-character match at offset 0, m_base becomes 3 and the next
   * match writes from index 3.
   */
  public final void saveReference() {
    m_base = m_matched.getOffset() + m_matched.length();
    m_offset = m_base - 1;
    m_matched = m_savedMatched[++m_savePoint];
  }

  /**
   * Undoes one saveReference. The previous slot becomes m_matched again, and the next match writes
   * from its offset over the released region.
   */
  public final void releaseReference() {
    assert m_savePoint > 0 : "XMLReader::releaseReference(): no outstanding references.";
    m_matched = m_savedMatched[--m_savePoint];
    m_base = m_matched.getOffset();
    m_offset = m_base - 1;
  }

  /**
   * Returns null, with the character pushed back, when the first character cannot start a name.
   * Otherwise it collects name characters into the buffer and returns m_matched over them.
   */
  public final CharArrayReference matchNCName() throws IOException, TLException {
    // we know that we're starting on a valid character -- however, it could be a number
    // so we test in order to not throw an exception
    final char nameStart = (char) next();
    if (!CharacterClasses.isLegalNameStart(nameStart)) {
      backup();
      return null;
    }
    m_buffer[++m_offset] = nameStart;
    // scan right on til the end of the NCName
    char nonNameStart = (char) next();
    while (CharacterClasses.isNameCharacter(nonNameStart)) {
      m_buffer[++m_offset] = nonNameStart;
      nonNameStart = (char) next();
    }
    // The character that ended the name is read again by the next call.
    backup();

    // use the name to preserve buffer locations
    m_matched.reposition(m_base, m_offset - m_base + 1);
    // Resetting m_offset lets the next match reuse the same area, so the caller must use or save
    // the result first.
    m_offset = m_base - 1;
    return m_matched;
  }

  /**
   * Collects a prefix up to a colon, then a local name, and fills the caller's QNameMatch with
   * views into the buffer. The prefix stays null when no colon follows the first part.
   */
  public final QNameMatch matchQName(final QNameMatch nameMatch)
      throws IOException, TLException {
    int column = 0;
    CharArrayReference prefix = null;
    CharArrayReference localName = m_savedLocalName;
    // we know that we're starting on a valid character -- however, it could be a number
    // so we test in order to not throw an exception
    final char nameStart = (char) next();
    if (!CharacterClasses.isLegalNameStart(nameStart)) {
      backup();
      return null;
    }
    m_buffer[++m_offset] = nameStart;
    // scan right on til the end of the NCName
    char nonNameStart = (char) next();
    while (nonNameStart != ':' && CharacterClasses.isNameCharacter(nonNameStart)) {
      m_buffer[++m_offset] = nonNameStart;
      nonNameStart = (char) next();
    }

    // Example: for "xs:int" at m_base 0, the prefix covers indexes 0 and 1, the colon goes to
    // index 2, column is 3, and the local name starts at 3 with length 6 - 3 = 3.
    if (nonNameStart == ':') {
      // have prefix
      m_savedPrefix.reposition(m_base, m_offset - m_base + 1);
      prefix = m_savedPrefix;
      m_buffer[++m_offset] = ':';
      column = prefix.length() + 1;
      nonNameStart = (char) next();
      // A second colon ends the local name and is left unread.
      while (nonNameStart != ':' && CharacterClasses.isNameCharacter(nonNameStart)) {
        m_buffer[++m_offset] = nonNameStart;
        nonNameStart = (char) next();
      }
      m_savedLocalName.reposition(m_base + column, m_offset - m_base + 1 - column);
    } else {
      m_savedLocalName.reposition(m_base, m_offset - m_base + 1);
    }

    backup();

    // use the name to preserve buffer locations
    m_matched.reposition(m_base, m_offset - m_base + 1);
    m_offset = m_base - 1;
    // m_matched spans the whole name: prefix, colon and local part.
    nameMatch.associate(prefix, localName, m_matched);
    return nameMatch;
  }

  /**
   * Collects the longest run of the class into the buffer. An empty run gives a zero-length view
   * at m_base.
   */
  public final CharArrayReference match(final short characterClass)
      throws IOException, TLException {
    int nextChar = next();
    while (nextChar >= 0 && CharacterClasses.isOfType((char) nextChar, characterClass)) {
      m_buffer[++m_offset] = (char) nextChar;
      nextChar = next();
    }
    backup();

    m_matched.reposition(m_base, m_offset - m_base + 1);
    m_offset = m_base - 1;
    return m_matched;
  }

  /**
   * Works like the single-argument match, but also stops at matchCharacter even when that
   * character belongs to the class.
   */
  public final CharArrayReference match(final short characterClass, final int matchCharacter)
      throws IOException, TLException {
    int nextChar = next();
    while (nextChar >= 0 && nextChar != matchCharacter && CharacterClasses.isOfType((char) nextChar, characterClass)) {
      m_buffer[++m_offset] = (char) nextChar;
      nextChar = next();
    }
    backup();

    m_matched.reposition(m_base, m_offset - m_base + 1);
    m_offset = m_base - 1;
    return m_matched;
  }

  /**
   * Compares by lookahead only, so the input position is unchanged whether or not the text
   * matches. It stops at the first differing character.
   */
  public final boolean matchNoConsume(final CharSequence charSequence) throws IOException, TLException {
    final int length = charSequence.length();
    boolean isMatch = true;
    for (int i = 0; isMatch && i < length; i++) {
      isMatch = charSequence.charAt(i) == peek(i);
    }
    return isMatch;
  }

  /**
   * Reads and compares one character at a time and stops at the first mismatch, then calls backup
   * once for the character that differed.
   */
  public final boolean matchConsume(final CharSequence charSequence) throws IOException, TLException {
    final int length = charSequence.length();
    boolean isMatch = true;
    for (int i = 0; isMatch && i < length; i++) {
      isMatch = charSequence.charAt(i) == next();
    }
    if (!isMatch) {
      backup();
    }
    return isMatch;
  }

  public final CharArrayReference matchUpTo(final int matchCharacter)
      throws IOException, TLException {
    return matchUpTo(matchCharacter, false);
  }

  /**
   * Collects everything up to matchCharacter or end of input, turning CR LF and a lone CR into LF.
   * A full buffer also ends the match, in which case the delimiter is not included.
   */
  public final CharArrayReference matchUpTo(final int matchCharacter, boolean consumeMatch)
      throws IOException, TLException {
    int nextChar = next();
    while (nextChar >= 0 && nextChar != matchCharacter) {
      // For CR LF the CR is dropped: the LF is read and the loop repeats, so the LF passes the
      // same checks.
      if (nextChar == '\r') {
        final int peekRet = peek(0);
        if (peekRet == '\n') {
          nextChar = next();
          continue;
        } else {
          nextChar = '\n';
        }
      }
      m_buffer[++m_offset] = (char) nextChar;
      // The last slot has been written, so the caller gets a result that ends short of the
      // delimiter.
      if (m_offset + 1 == m_buffer.length) {
        break;
      }
      nextChar = next();
    }
    // With consumeMatch the delimiter becomes part of the result; otherwise it is pushed back for
    // the caller.
    if (nextChar == matchCharacter) {
      if (consumeMatch) {
        m_buffer[++m_offset] = (char) matchCharacter;
      } else {
        backup();
      }
    }

    m_matched.reposition(m_base, m_offset - m_base + 1);
    m_offset = m_base - 1;
    return m_matched;
  }

  /**
   * Collects character data up to endDelimiter, resolving references as it goes. Named general
   * entities are either handed to the parser or read in place, and character references become
   * their character. Line ends are normalized, and every stored character passes through
   * characterValidator when one is given. The match ends at the delimiter, at end of input, at a
   * full buffer, or at an entity the parser takes over.
   */
  public final CharArrayReference matchText(final int endDelimiter,
                                            final CharacterValidator characterValidator,
                                            final AbstractXMLParser xmlParser)
      throws IOException, TLException {
    // Reading continues in any entity left open by an earlier call.
    int nextChar = m_isInEntity ? nextInEntity() : next();
    // A delimiter inside entity text that is not included as markup counts as data and is stored.
    while (nextChar != endDelimiter || !m_isIncludedAsMarkup) {
      boolean isReferenceValidated = false;
      if (nextChar == '\r') {
        final int peekRet = peek(0);
        if (peekRet == '\n') {
          nextChar = m_isInEntity ? nextInEntity() : next();
        } else {
          nextChar = '\n';
        }
      } else if (nextChar == '&') {
        // Only "&" followed by "#" is a character reference; any other "&" begins a name.
        final int peekRet = peek(0);
        if (peekRet != '#') {
          boolean isNewEntity = true;
          if (m_isInEntity) {
            if (!m_entity.isBuiltIn()) {
              // a named reference inside an entity opens a nested entity
              m_entity = matchNestedEntity(true);
            } else {
              // built-in entities are simply left
              isNewEntity = false;
              // After the built-in entity is left, nextChar is still "&", and the code below
              // stores it as data.
              unwindEntity();
            }
          } else {
            // retrieve the entity that we found; replace it's content if necessary
            m_entity = matchEntity(true);
          }

          // Each check reports through the provider. A general entity from the external subset is
          // not expanded when the document is standalone.
          if (isNewEntity && m_entity != null) {
            if (!m_entity.isResolved()) {
              m_entityProvider.error(WellFormedException.entityReferencedBeforeDeclared(m_entity.getName().toString(), getLineNumber(), getLineOffset()));
            } else if (!m_entity.isParsed()) {
              m_entityProvider.error(WellFormedException.illegalUnparsedEntity(m_entity.getName().toString(), "content"));
            } else if (m_entity.isGeneral()) {
              if (!m_entity.isFromExternalSubset() || !m_entityProvider.isStandalone()) {
                if (m_entity.isIncludedAsMarkup()) {
                  // entities that are included as markup are handed to the parser
                  xmlParser.escape(m_entity, false);
                  m_entity = null;
                  // The text collected before the reference is returned as this match.
                  break;
                } else {
                  // otherwise the entity's text is read in place
                  m_isInEntity = true;
                  m_entityIterator = m_entity.getValue(m_parserContext, false);
                  m_isIncludedAsMarkup = false;
                  if (m_isIncludedAsMarkup && m_entityIterator.peek(0) == endDelimiter) {
                    // do not allow an entity to complete an expression
                    break;
                  } else if (m_entityIterator.hasNext()) {
                    // The entity's first character restarts the loop, so line-end and reference
                    // handling apply to it too.
                    nextChar = m_entityIterator.next();
                    continue;
                  } else {
                    // the entity had no content: unwind and continue
                    unwindEntity();
                    nextChar = m_isInEntity ? nextInEntity() : next();
                    continue;
                  }
                }
              } else {
                m_entityProvider.error(WellFormedException.entityDeclared(m_entity.getName().toString()));
              }
            }
          }
        } else {
          // characterReference consumes "#", the digits and ";" and returns the character. For a
          // supplementary code point it returns the first character read from a pushed entity.
          nextChar = characterReference();
          if (characterValidator != null && CharacterClasses.isWhitespace((char) nextChar)) {
            // whitespace given as a character reference is validated as
            // coming from an entity rather than as literal whitespace
            characterValidator.validate((char) nextChar, true, true);
            isReferenceValidated = true;
          }
        }
      }

      // A negative value from the reader ends the match without a delimiter.
      if (nextChar < 0) {
        break;
      }

      // A whitespace character reference has already been validated as entity input, so it is not
      // validated a second time.
      if (characterValidator != null && !isReferenceValidated) {
        characterValidator.validate((char) nextChar, m_isInEntity, true);
      }
      m_buffer[++m_offset] = (char) nextChar;
      // The buffer's last slot is now used; the caller must collect this piece before more text
      // can be stored.
      if (m_offset + 1 == m_buffer.length) {
        // an entity whose last character fills the buffer is left, so that the caller reads on after it
        while (m_isInEntity && !m_entityIterator.hasNext()) {
          unwindEntity();
        }
        break;
      }
      nextChar = m_isInEntity ? nextInEntity() : next();
    }
    // Only a real delimiter, not a full buffer, ends the validator's run; the delimiter is pushed
    // back for the caller to consume.
    if (nextChar == endDelimiter && m_isIncludedAsMarkup && m_offset + 1 < m_buffer.length) {
      if (characterValidator != null) {
        characterValidator.end();
      }
      backup();
    }

    m_matched.reposition(m_base, m_offset - m_base + 1);
    m_offset = m_base - 1;
    return m_matched;
  }

  /**
   * Collects an attribute value up to the closing quote. Internal parsed entities are expanded in
   * place, character references become their characters, and CR LF and lone CR become LF. External
   * entities are reported instead of expanded, as are entities from the external subset when the
   * document is standalone and the value is outside the DTD. Every stored character except line
   * ends goes through characterValidator.
   */
  public final CharArrayReference matchAttributeValue(final int endDelimiter,
                                                      final CharacterValidator characterValidator,
                                                      final boolean isInDTD)
      throws IOException, TLException {
    int nextChar = m_isInEntity ? nextInEntity() : next();
    while (nextChar != endDelimiter || !m_isIncludedAsMarkup) {
      if (nextChar < 0) {
        // the input ends before the closing quote
        break;
      }
      if (nextChar == '\r') {
        final int peekRet = peek(0);
        if (peekRet == '\n') {
          nextChar = m_isInEntity ? nextInEntity() : next();
        } else {
          nextChar = '\n';
        }
        // Line ends are stored directly, without validation.
        m_buffer[++m_offset] = (char) nextChar;
      } else if (nextChar == '&' && !(m_isInEntity && m_entity.isFinal())) {
        // the '&' of a final entity such as amp is data
        final int peekRet = peek(0);
        if (peekRet != '#') {
          // keep track of the line number where the entity started
          final int lineNumber = getLineNumber();
          final int lineOffset = getLineOffset();
          if (m_isInEntity) {
            // Inside an entity, the nested lookup pushes the enclosing entity, which nextInEntity
            // later restores.
            m_entity = matchNestedEntity(true);
          } else {
            // retrieve the entity that we found; replace it's content if necessary
            m_entity = matchEntity(true);
          }

          if (m_entity != null) {
            if (m_entity.isExternal()) {
              m_entityProvider.error(WellFormedException.externalEntityInAttribute(m_entity.getName().toString(),
                  lineNumber,
                  lineOffset));
            } else if (!isInDTD && m_entity.isFromExternalSubset() && m_entityProvider.isStandalone()) {
              m_entityProvider.error(WellFormedException.externalEntityInAttribute(m_entity.getName().toString(),
                  lineNumber,
                  lineOffset));
            } else {
              if (m_entity.isParsed()) {
                // replace the entity, a nested one too (its enclosing one waits on the stack)
                assert m_entity.isGeneral() : "XMLReader::matchAttributeValue(): entity MUST be general.";
                m_isInEntity = true;
                // The "&" itself is not stored; the next pass reads the entity's first character
                // through nextInEntity.
                m_entityIterator = m_entity.getValue(m_parserContext, true);
                m_isIncludedAsMarkup = m_entity.isIncludedAsMarkup();
              } else if (!m_entity.isResolved()) {
                // referenced before declared
                m_entityProvider.error(WellFormedException.entityReferencedBeforeDeclared(m_entity.getName().toString(),
                    lineNumber,
                    lineOffset));
              }
            }
          }
        } else {
          nextChar = characterReference();
          // validated too, so that a high surrogate pairs with the low one that follows
          characterValidator.validate((char) nextChar, true, true);
          m_buffer[++m_offset] = (char) nextChar;
        }
      } else {
        // Characters from entity text that is not included as markup are validated as entity
        // input.
        characterValidator.validate((char) nextChar, m_isInEntity && !m_isIncludedAsMarkup, true);
        m_buffer[++m_offset] = (char) nextChar;
      }
      if (m_offset + 1 == m_buffer.length) {
        break;
      }
      nextChar = m_isInEntity ? nextInEntity() : next();
    }
    // The closing quote ends validation and is pushed back for the caller.
    if (nextChar == endDelimiter) {
      characterValidator.end();
      backup();
    }

    m_matched.reposition(m_base, m_offset - m_base + 1);
    m_offset = m_base - 1;
    return m_matched;
  }

  /**
   * Collects an entity value literal up to the closing quote. General entity references and
   * undeclared references are written out as they stand, parameter entities are expanded in place,
   * and character references become their character. A piece can end on a full buffer, so a split
   * reference and an open surrogate pair are carried over in m_referenceRest and m_isInPair for
   * the next call.
   */
  public CharArrayReference matchEntityValue(final CharArrayReference alias,
                                             final int endDelimiter,
                                             final boolean isEntity,
                                             final boolean isInternalSubset)
      throws IOException, TLException {
    // A reference split by the previous full buffer is finished first; its last character is
    // written here.
    if (!m_referenceRest.isEmpty()) {
      final int last = copyReference(m_referenceRest);
      m_buffer[++m_offset] = (char) last;
    }
    int nextChar = m_isInEntity ? nextInEntity() : next();
    // inPair carries over a surrogate pair left open by the previous piece.
    boolean inPair = m_isInPair;
    m_isInPair = false;
    while (nextChar != endDelimiter || !m_isIncludedAsMarkup) {
      if (nextChar < 0) {
        // the input ends before the closing quote
        break;
      }
      if (nextChar == '\r') {
        final int peekRet = peek(0);
        if (peekRet == '\n') {
          nextChar = m_isInEntity ? nextInEntity() : next();
        } else {
          nextChar = '\n';
        }
      } else if (nextChar == '&' || nextChar == '%') {
        final int peekRet = peek(0);
        // Every "%", and every "&" not followed by "#", starts a reference name; only "&#" is a
        // character reference.
        if (peekRet != '#' || nextChar != '&') {
          // keep track of the line number where the entity started
          final int lineNumber = getLineNumber();
          final int lineOffset = getLineOffset();
          final char type = (char) nextChar;
          nextChar = m_isInEntity ? nextInEntity() : next();
          boolean isValidName = false;
          final boolean isParameterEntity = (type == '%');
          m_name.clear();
          // The name runs until ";", end of input, or the first character that cannot belong to
          // it. The first character may not be ":".
          while (nextChar >= 0 && nextChar != ';') {
            if (isValidName) {
              isValidName = CharacterClasses.isNameCharacter((char) nextChar);
            } else {
              isValidName = CharacterClasses.isLegalNameStart((char) nextChar) && nextChar != ':';
            }
            if (!isValidName) {
              m_entityProvider.error(WellFormedException.illegalEntity(type + m_name.toString(),
                  lineNumber,
                  lineOffset));
              break;
            }
            m_name.append((char) nextChar);
            nextChar = m_isInEntity ? nextInEntity() : next();
          }

          // The reference type decides the lookup: "%" searches parameter entities.
          final Entity entity = (Entity) m_entityProvider.retrieve(m_name, isParameterEntity);
          if (entity != null) {
            if (entity.isGeneral()) {
              if (entity.isParsed()) {
                // A parsed general entity reference is copied as written: the type character, the
                // name, and the character that ended the name.
                nextChar = copyReference(type + m_name.toString() + (char) nextChar);
              } else {
                m_entityProvider.error(WellFormedException.illegalUnparsedEntity(entity.getName().toString(),
                    "entity " + alias.toString()));
              }
            } else {
              // A parameter reference inside the internal subset is reported, but it is still
              // expanded.
              if (isInternalSubset) {
                m_entityProvider.error(WellFormedException.parameterEntityInInternalSubset(entity.getName().toString(),
                    getLineNumber(),
                    getLineOffset()));
              }
              // replace pushes the current entity, if any. The first character of the parameter
              // entity's text then takes the place of the reference.
              replace(entity, false);
              nextChar = nextInEntity();
            }
          } else {
            // An undeclared reference is also written out as it stands.
            nextChar = copyReference(type + m_name.toString() + (char) nextChar);
          }
          m_name.clear();
        } else {
          nextChar = characterReference();
        }
      }
      // a high surrogate, as it stands, from a character reference or first in a parameter entity's
      // text, must not be followed by another high surrogate
      if (nextChar >= SURROGATE_HIGH_BASE && nextChar <= 0xDFFF) {
        if (inPair && nextChar < SURROGATE_LOW_BASE) {
          m_entityProvider.error(WellFormedException.illegalCharacter(m_highSurrogate, getLineNumber(), getLineOffset()));
        }
        // Each surrogate flips inPair, so a high surrogate followed by a low one closes the pair.
        // A high surrogate that arrives while a pair is open is reported using the earlier
        // surrogate.
        inPair = !inPair;
        m_highSurrogate = (char) nextChar;
      }
      m_buffer[++m_offset] = (char) nextChar;
      if (m_offset + 1 == m_buffer.length) {
        // Only a high surrogate in the last slot leaves a pair open for the next piece.
        m_isInPair = nextChar >= SURROGATE_HIGH_BASE && nextChar < SURROGATE_LOW_BASE;
        break;
      }
      nextChar = m_isInEntity ? nextInEntity() : next();
    }
    if (nextChar == endDelimiter) {
      // The closing quote is pushed back for the caller.
      backup();
      // A surrogate pair still open at the delimiter is an error; its unpaired surrogate is reported.
      if (inPair) {
        m_entityProvider.error(WellFormedException.illegalCharacter(m_highSurrogate, getLineNumber(), getLineOffset()));
      }
    }

    m_matched.reposition(m_base, m_offset - m_base + 1);
    m_offset = m_base - 1;
    return m_matched;
  }

  /**
   * Copies a reference kept as it stands in an entity value, all but its last character, as far as
   * the buffer holds it with one slot left; what is not copied waits in m_referenceRest for the
   * next piece.
   *
   * @return the character for the caller to write next
   */
  private int copyReference(final String reference) {
    int i = 0;
    // Stopping at m_offset + 2 keeps one slot free for the returned character. For example, with a
    // buffer of 10, m_offset 6 and reference "&lt;", "&" and "l" go to slots 7 and 8, "t" is
    // returned for slot 9, and ";" waits in m_referenceRest.
    while (i < reference.length() - 1 && m_offset + 2 < m_buffer.length) {
      m_buffer[++m_offset] = reference.charAt(i++);
    }
    // When every character but the last is copied, i is length - 1 and the rest is empty.
    m_referenceRest = reference.substring(i + 1);
    return reference.charAt(i);
  }

  /**
   * Copies up to amount raw characters into the buffer from m_base, with no line-end or reference
   * handling, and returns them as m_matched.
   */
  public final CharArrayReference next(int amount) throws IOException, TLException {
    assert amount < m_buffer.length : "XMLReader::next(): count is larger than allowable buffer size -- must allocate more buffer space.";
    // The input may end first: only the characters read are matched.
    int nextChar;
    int i = 0;
    for (; i < amount && (nextChar = next()) >= 0; i++) {
      m_buffer[m_base + i] = (char) nextChar;
    }

    m_matched.reposition(m_base, i);
    m_offset = m_base - 1;
    return m_matched;
  }

  /**
   * Reads the current entity's next character. An exhausted entity is unwound and the read is
   * retried, through as many exhausted enclosing entities as needed, ending at the input when none
   * is left.
   */
  private int nextInEntity() throws IOException, TLException {
    int nextChar;
    if (!m_entityIterator.hasNext()) {
      unwindEntity();
      nextChar = m_isInEntity ? nextInEntity() : next();
    } else {
      nextChar = m_entityIterator.next();
    }
    return nextChar;
  }

  /**
   * Reads the name after "&" by lookahead and reports a bad start character or bad name character.
   * It then consumes the name and ";" together. Unknown names yield an UnresolvedEntity rather
   * than null.
   */
  private Entity matchEntity(final boolean allowExternal) throws IOException, TLException {
    int peekChar = 0;
    int peekRet = peek(peekChar);
    Entity retVal;
    m_name.clear();
    // called once the leading '&' has been consumed
    char nameChar = (char) peekRet;
    if (!CharacterClasses.isLegalNameStart(nameChar)) {
      m_entityProvider.error(WellFormedException.illegalEntity(nameChar + "",
          getLineNumber(),
          getLineOffset() - 1));
    }
    m_name.append(nameChar);
    peekChar++;
    peekRet = peek(peekChar);
    while (peekRet != ';') {
      nameChar = (char) peekRet;
      m_name.append(nameChar);
      if (!CharacterClasses.isNameCharacter(nameChar)) {
        m_entityProvider.error(WellFormedException.illegalEntity(m_name.toString(),
            getLineNumber(),
            getLineOffset() - 1));
        m_name.clear();
        break;
      }
      peekChar++;
      peekRet = peek(peekChar);
    }

    // consume the name and the terminal ';'
    skip(peekChar + 1);

    // The second argument is !allowExternal. matchEntityValue passes its parameter-entity flag in
    // this position, so true here means a general-entity lookup.
    retVal = (Entity) m_entityProvider.retrieve(m_name, !allowExternal);
    if (retVal == null) {
      retVal = new UnresolvedEntity(m_entityProvider, m_name.copy(true), !allowExternal);
    }
    m_name.clear();
    return retVal;
  }

  /**
   * Works like matchEntity, but reads the name from the entity text and consumes it from the
   * iterator. It pushes the current entity and iterator before the lookup, so the returned entity
   * can be read while the enclosing one waits on the stack.
   */
  private Entity matchNestedEntity(final boolean allowExternal) throws TLException {
    int peekChar = 0;
    int peekRet = m_entityIterator.peek(peekChar);
    Entity retVal;
    m_name.clear();
    // called once the leading '&' has been consumed
    char nameChar = (char) peekRet;
    if (!CharacterClasses.isLegalNameStart(nameChar)) {
      m_entityProvider.error(WellFormedException.illegalEntity(nameChar + "",
          getLineNumber(),
          getLineOffset() - 1));
    }
    m_name.append(nameChar);
    peekRet = m_entityIterator.peek(++peekChar);
    while (peekRet != ';') {
      nameChar = (char) peekRet;
      m_name.append(nameChar);
      if (!CharacterClasses.isNameCharacter(nameChar)) {
        m_entityProvider.error(WellFormedException.illegalEntity(m_name.toString(),
            getLineNumber(),
            getLineOffset() - 1));
        m_name.clear();
        break;
      }
      peekRet = m_entityIterator.peek(++peekChar);
    }
    // consume the name and the terminal ';'
    for (int i = 0; i <= peekChar && m_entityIterator.hasNext(); i++) {
      m_entityIterator.next();
    }

    m_entityStack.push(m_entity);
    m_entityStack.push(m_entityIterator);
    retVal = (Entity) m_entityProvider.retrieve(m_name, !allowExternal);

    // A recursion search runs when the entity refers to itself, or when the stack holds more than
    // ten entries, that is, more than five stacked entities. A recursive entity is replaced by an
    // UnresolvedEntity.
    if (retVal == null) {
      retVal = new UnresolvedEntity(m_entityProvider, m_name.copy(true), !allowExternal);
    } else if ((retVal == m_entity || m_entityStack.getSize() > RECURSIVE_ENTITY_CHECK_THRESHOLD) &&
        checkForRecursiveEntityDefinition(retVal)) {
      retVal = new UnresolvedEntity(m_entityProvider, m_name.copy(true), !allowExternal);
    }
    m_name.clear();
    return retVal;
  }

  /**
   * Builds the value from the last digit leftward, shifting each digit four more bits than the one
   * before; for example, "3E" gives 14 + (3 << 4) = 62. Leading zeros are accepted at any length
   * because zero digits skip the range check.
   */
  private int parseHex(final CharArrayReference string) {
    int result = 0;
    final int length = string.length();
    int exponent = 0;
    for (int i = length - 1; i >= 0; i--) {
      final char character = string.charAt(i);
      int base = character - '0';
      // Letters map to 10 through 15: upper case when the character is at most "F", lower case
      // otherwise.
      if (base >= 10) {
        base = character <= 'F'
            ? character - 'A' + 10
            : character - 'a' + 10;
      }
      if (base != 0 && exponent > 20) {
        // a nonzero seventh digit lies beyond CHARACTER_HIGH_UPPER; the shift would wrap
        return CHARACTER_HIGH_UPPER + 1;
      }
      result += (base << exponent);
      exponent += 4;
    }
    return result;
  }

  /**
   * Sums the digits from the right with place values 1, 10, 100 and so on; for example, "65" gives
   * 5 + 6 * 10 = 65.
   */
  private int parseInt(final CharArrayReference string) {
    int result = 0;
    final int length = string.length();
    int exponent = 1;
    for (int i = length - 1; i >= 0; --i) {
      final char character = string.charAt(i);
      if (character != '0' && exponent > CHARACTER_HIGH_UPPER) {
        // a nonzero eighth digit lies beyond CHARACTER_HIGH_UPPER; the product would wrap
        return CHARACTER_HIGH_UPPER + 1;
      }
      result += (character - '0') * exponent;
      // Once the place value passes CHARACTER_HIGH_UPPER it stops growing, so it cannot overflow;
      // later zero digits add nothing.
      exponent = exponent > CHARACTER_HIGH_UPPER ? exponent : exponent * 10;
    }
    return result;
  }

  /**
   * Called with the "&" consumed and "#" next. It collects the digits up to ";" into m_name, then
   * consumes them together with "#", any "x" and ";", and returns the character. For example, in
   * "#x41;" the ";" is at lookahead 4, so 5 characters are consumed.
   */
  private char characterReference() throws IOException, TLException {
    int peekChar = 0;
    ++peekChar;
    int peekRet = peek(peekChar);
    final boolean isHexadecimal = peekRet == 'x';
    short characterClass = -32768;
    if (isHexadecimal) {
      ++peekChar;
      peekRet = peek(peekChar);
      characterClass = 2048;
    }
    // Characters outside the chosen class are reported, but they are still collected.
    while (peekRet >= 0 && peekRet != ';') {
      final char next = (char) peekRet;
      if (!CharacterClasses.isOfType(next, characterClass)) {
        m_entityProvider.error(WellFormedException.illegalEntity(m_name.toString(),
            getLineNumber(),
            getLineOffset() - m_name.length()));
      }
      m_name.append(next);
      ++peekChar;
      peekRet = peek(peekChar);
    }
    // consume the semicolon, from the entity being read if inside one
    ++peekChar;
    // Inside an entity, lookahead came from the entity iterator, so the characters are consumed
    // from it as well.
    if (m_isInEntity) {
      for (int i = 0; i < peekChar; i++) {
        m_entityIterator.next();
      }
    } else {
      skip(peekChar);
    }

    int codePoint = isHexadecimal
        ? parseHex(m_name)
        : parseInt(m_name);

    char insertChar;
    // A code point up to 0xFFFF that the class check allows is returned as is.
    if (codePoint <= 0xFFFF && CharacterClasses.isSimpleStringCharacter((char) codePoint)) {
      insertChar = (char) codePoint;
    } else if (codePoint >= CHARACTER_HIGH_LOWER && codePoint <= CHARACTER_HIGH_UPPER) {
      // A supplementary code point is pushed as an entity; its first character is returned now and
      // the rest is read by later calls.
      replace(new ExtendedCharacterReference(codePoint), false);
      insertChar = (char) nextInEntity();
    } else {
      // Parse results past CHARACTER_HIGH_UPPER end up here, as do BMP values the class check
      // rejects.
      insertChar = UNKNOWN_CHARACTER;
      m_entityProvider.error(WellFormedException.illegalCharacterEntity("&#" +
          (isHexadecimal ? "x" : "") +
          m_name.toString() +
          ';'));
    }
    m_name.clear();

    return insertChar;
  }

  // leave the current entity and restore the enclosing one, if any
  protected boolean unwindEntity() {
    assert m_entity != null && m_isInEntity : "XMLReader::unwindEntity(): no entity in scope.";
    // With nothing stacked, the reader is back on the underlying input, where delimiters end
    // matches again.
    if (m_entityStack.isEmpty()) {
      m_entity = null;
      m_isInEntity = false;
      m_isIncludedAsMarkup = true;
    } else {
      // Pops in the reverse order of the pushes in replace and matchNestedEntity: the iterator
      // first, then its entity.
      m_entityIterator = (CharacterIterator) m_entityStack.pop();
      m_entity = (Entity) m_entityStack.pop();
      m_isIncludedAsMarkup = m_entity.isIncludedAsMarkup();
    }
    return m_isInEntity;
  }

  /**
   * Returns true when the entity is the current one or appears among the stacked entities; only
   * the stacked case is reported here. The loop steps by two because entries are pushed in entity
   * and iterator pairs.
   */
  private boolean checkForRecursiveEntityDefinition(final Entity entity) throws TLException {
    boolean retVal = m_entity == entity;
    final int size = m_entityStack.getSize() - 1;
    for (int i = 1; !retVal && i < size; i += 2) {
      if (entity == m_entityStack.peek(i)) {
        m_entityProvider.error(WellFormedException.recursiveEntity(entity.getName().toString()));
        retVal = true;
        break;
      }
    }
    return retVal;
  }

  protected boolean isInEntity() {
    return m_isInEntity;
  }
}
