/*
 * Holds the pieces of a parsed XML declaration: the version, encoding and standalone values, each
 * with its quote character, and the whitespace around each pseudo-attribute, around its equals
 * sign and before the closing tag, so the declaration can be rebuilt as written. Every shorter
 * constructor calls the full one. The shorter ones put one space before each pseudo-attribute, use
 * a double quote for each value and leave the equals and closing-tag whitespace null. After
 * construction, each piece is read or replaced on its own through its getter and setter.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The setters store whatever reference they are given, with no check that it is whitespace or
 * valid declaration text and no check that it is non-null.
 */
public class XMLDeclarationMetaNode extends BaseMetaNode {

  /**
   * Whitespace written before the version pseudo-attribute; the shorter constructors set it to a
   * single space.
   */
  private CharArrayReference m_whiteSpaceBeforeVersionData;
  /**
   * Value of the version pseudo-attribute, without its quotes; null when the declaration has none.
   */
  private CharArrayReference m_versionData;
  private CharArrayReference m_whiteSpaceBeforeEncodingData;
  private CharArrayReference m_encodingData;
  private CharArrayReference m_whiteSpaceBeforeStandAloneData;
  private CharArrayReference m_standAloneData;
  /**
   * Whitespace just before the closing tag; null from every constructor except the full one.
   */
  private CharArrayReference m_whiteSpaceBeforeClosingTag;
  /**
   * These six fields hold the whitespace either side of each pseudo-attribute's equals sign; each
   * is null unless the full constructor or a setter supplies it.
   */
  private CharArrayReference m_whiteSpaceBeforeVersionEquals;
  private CharArrayReference m_whiteSpaceAfterVersionEquals;
  private CharArrayReference m_whiteSpaceBeforeEncodingEquals;
  private CharArrayReference m_whiteSpaceAfterEncodingEquals;
  private CharArrayReference m_whiteSpaceBeforeStandAloneEquals;
  private CharArrayReference m_whiteSpaceAfterStandAloneEquals;
  /**
   * These three fields hold the quote character used around each value, stored as given; the
   * shorter constructors without quote arguments set '"'.
   */
  private char m_versionQuoteType;
  private char m_encodingQuoteType;
  private char m_standAloneQuoteType;

  /**
   * Builds a declaration with no values: a space before each of the three pseudo-attributes,
   * double quotes, and null for every other piece.
   */
  public XMLDeclarationMetaNode() {
    this(new CharString(" "), null, null, null, '"', new CharString(" "), null, null, null, '"', new CharString(" "), null, null, null, '"', null);
  }


  /**
   * Same defaults as the no-argument constructor, but with the three values supplied; any of them
   * may be null.
   */
  public XMLDeclarationMetaNode(final CharArrayReference a_versionData, final CharArrayReference a_encodingData, final CharArrayReference a_standAloneData) {
    this(new CharString(" "), a_versionData, null, null, '"', new CharString(" "), a_encodingData, null, null, '"', new CharString(" "), a_standAloneData, null, null, '"', null);
  }

  /**
   * Like the value-only constructor, but each quote character is chosen by the caller instead of
   * defaulting to '"'.
   */
  public XMLDeclarationMetaNode(final CharArrayReference a_versionData, final char a_versionQuoteType, final CharArrayReference a_encodingData, final char a_encodingQuoteType, final CharArrayReference a_standAloneData, final char a_standAloneQuoteType) {
    this(new CharString(" "), a_versionData, null, null, a_versionQuoteType, new CharString(" "), a_encodingData, null, null, a_encodingQuoteType, new CharString(" "), a_standAloneData, null, null, a_standAloneQuoteType, null);
  }

  /**
   * Assigns each argument straight to its field, so the node shares the caller's references.
   * Argument order is grouped per pseudo-attribute: leading whitespace, value, whitespace before
   * and after the equals sign, quote character, then the closing-tag whitespace last.
   */
  public XMLDeclarationMetaNode(final CharArrayReference a_whiteSpaceBeforeVersionData, final CharArrayReference a_versionData, final CharArrayReference a_whiteSpaceBeforeVersionEquals, final CharArrayReference a_whiteSpaceAfterVersionEquals, final char a_versionQuoteType, final CharArrayReference a_whiteSpaceBeforeEncodingData, final CharArrayReference a_encodingData, final CharArrayReference a_whiteSpaceBeforeEncodingEquals, final CharArrayReference a_whiteSpaceAfterEncodingEquals, final char a_encodingQuoteType, final CharArrayReference a_whiteSpaceBeforeStandAloneData, final CharArrayReference a_standAloneData, final CharArrayReference a_whiteSpaceBeforeStandAloneEquals, final CharArrayReference a_whiteSpaceAfterStandAloneEquals, final char a_standAloneQuoteType, final CharArrayReference a_whiteSpaceBeforeClosingTag) {
    m_whiteSpaceBeforeVersionData = a_whiteSpaceBeforeVersionData;
    m_versionData = a_versionData;
    m_whiteSpaceBeforeVersionEquals = a_whiteSpaceBeforeVersionEquals;
    m_whiteSpaceAfterVersionEquals = a_whiteSpaceAfterVersionEquals;
    m_versionQuoteType = a_versionQuoteType;
    m_whiteSpaceBeforeEncodingData = a_whiteSpaceBeforeEncodingData;
    m_encodingData = a_encodingData;
    m_whiteSpaceBeforeEncodingEquals = a_whiteSpaceBeforeEncodingEquals;
    m_whiteSpaceAfterEncodingEquals = a_whiteSpaceAfterEncodingEquals;
    m_encodingQuoteType = a_encodingQuoteType;
    m_whiteSpaceBeforeStandAloneData = a_whiteSpaceBeforeStandAloneData;
    m_standAloneData = a_standAloneData;
    m_whiteSpaceBeforeStandAloneEquals = a_whiteSpaceBeforeStandAloneEquals;
    m_whiteSpaceAfterStandAloneEquals = a_whiteSpaceAfterStandAloneEquals;
    m_standAloneQuoteType = a_standAloneQuoteType;
    m_whiteSpaceBeforeClosingTag = a_whiteSpaceBeforeClosingTag;
  }

  public CharArrayReference getVersionData() {
    return m_versionData;
  }

  /**
   * Replaces only the value; its leading whitespace, equals whitespace and quote character stay as
   * they were.
   */
  public void setVersionData(final CharArrayReference a_versionData) {
    m_versionData = a_versionData;
  }

  public CharArrayReference getEncodingData() {
    return m_encodingData;
  }

  public void setEncodingData(final CharArrayReference a_encodingData) {
    m_encodingData = a_encodingData;
  }

  public CharArrayReference getStandAloneData() {
    return m_standAloneData;
  }

  public void setStandAloneData(final CharArrayReference a_standAloneData) {
    m_standAloneData = a_standAloneData;
  }

  public char getVersionQuoteType() {
    return m_versionQuoteType;
  }

  /**
   * Any char is accepted; nothing checks that it is a quote character.
   */
  public void setVersionQuoteType(final char a_versionQuoteType) {
    m_versionQuoteType = a_versionQuoteType;
  }

  public char getEncodingQuoteType() {
    return m_encodingQuoteType;
  }

  public void setEncodingQuoteType(final char a_encodingQuoteType) {
    m_encodingQuoteType = a_encodingQuoteType;
  }

  public char getStandAloneQuoteType() {
    return m_standAloneQuoteType;
  }

  public void setStandAloneQuoteType(final char a_standAloneQuoteType) {
    m_standAloneQuoteType = a_standAloneQuoteType;
  }

  /**
   * Returns the field for whitespace before the version pseudo-attribute, even though the getter
   * name drops the word "Data".
   */
  public CharArrayReference getWhiteSpaceBeforeVersion() {
    return m_whiteSpaceBeforeVersionData;
  }

  public void setWhiteSpaceBeforeVersion(final CharArrayReference a_whiteSpaceBeforeVersion) {
    m_whiteSpaceBeforeVersionData = a_whiteSpaceBeforeVersion;
  }

  public CharArrayReference getWhiteSpaceBeforeEncoding() {
    return m_whiteSpaceBeforeEncodingData;
  }

  public void setWhiteSpaceBeforeEncoding(final CharArrayReference a_whiteSpaceBeforeEncoding) {
    m_whiteSpaceBeforeEncodingData = a_whiteSpaceBeforeEncoding;
  }

  public CharArrayReference getWhiteSpaceBeforeStandAlone() {
    return m_whiteSpaceBeforeStandAloneData;
  }

  public void setWhiteSpaceBeforeStandAlone(final CharArrayReference a_whiteSpaceBeforeStandAlone) {
    m_whiteSpaceBeforeStandAloneData = a_whiteSpaceBeforeStandAlone;
  }

  public CharArrayReference getWhiteSpaceBeforeClosingTag() {
    return m_whiteSpaceBeforeClosingTag;
  }

  public void setWhiteSpaceBeforeClosingTag(final CharArrayReference a_whiteSpaceBeforeClosingTag) {
    m_whiteSpaceBeforeClosingTag = a_whiteSpaceBeforeClosingTag;
  }

  public CharArrayReference getWhiteSpaceBeforeVersionEquals() {
    return m_whiteSpaceBeforeVersionEquals;
  }

  public void setWhiteSpaceBeforeVersionEquals(final CharArrayReference a_whiteSpaceBeforeVersionEquals) {
    m_whiteSpaceBeforeVersionEquals = a_whiteSpaceBeforeVersionEquals;
  }

  public CharArrayReference getWhiteSpaceAfterVersionEquals() {
    return m_whiteSpaceAfterVersionEquals;
  }

  public void setWhiteSpaceAfterVersionEquals(final CharArrayReference a_whiteSpaceAfterVersionEquals) {
    m_whiteSpaceAfterVersionEquals = a_whiteSpaceAfterVersionEquals;
  }

  public CharArrayReference getWhiteSpaceBeforeEncodingEquals() {
    return m_whiteSpaceBeforeEncodingEquals;
  }

  public void setWhiteSpaceBeforeEncodingEquals(final CharArrayReference a_whiteSpaceBeforeEncodingEquals) {
    m_whiteSpaceBeforeEncodingEquals = a_whiteSpaceBeforeEncodingEquals;
  }

  public CharArrayReference getWhiteSpaceAfterEncodingEquals() {
    return m_whiteSpaceAfterEncodingEquals;
  }

  public void setWhiteSpaceAfterEncodingEquals(final CharArrayReference a_whiteSpaceAfterEncodingEquals) {
    m_whiteSpaceAfterEncodingEquals = a_whiteSpaceAfterEncodingEquals;
  }

  public CharArrayReference getWhiteSpaceBeforeStandAloneEquals() {
    return m_whiteSpaceBeforeStandAloneEquals;
  }

  public void setWhiteSpaceBeforeStandAloneEquals(final CharArrayReference a_whiteSpaceBeforeStandAloneEquals) {
    m_whiteSpaceBeforeStandAloneEquals = a_whiteSpaceBeforeStandAloneEquals;
  }

  public CharArrayReference getWhiteSpaceAfterStandAloneEquals() {
    return m_whiteSpaceAfterStandAloneEquals;
  }

  public void setWhiteSpaceAfterStandAloneEquals(final CharArrayReference a_whiteSpaceAfterStandAloneEquals) {
    m_whiteSpaceAfterStandAloneEquals = a_whiteSpaceAfterStandAloneEquals;
  }

  /**
   * Stores nothing. With assertions enabled, any call fails with the message below; with
   * assertions disabled, the call does nothing.
   */
  public void setDepth(final int a_depth) {
    assert false : "Unable to set the depth for XMLDeclarations as they are always -1";
  }
}
