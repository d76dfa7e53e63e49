package com.drabenix.xml.parser;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;

/**
 * The names of the options a parser asks its context for through
 * <CODE>ParserContext.getOption(QName)</CODE>, and their known values.
 */
public class ParserOptions {

  /** Option: "true" makes the parser track line numbers and offsets. */
  public static final QName TRACK_LINE_NUMBERS = new QName((String) null, "trackLineNumbers");

  /** Option: the default handling of white space, as xml:space would give it. */
  public static final QName XMLSPACE = new QName((String) null, "xmlSpace");

  /** The value of the XMLSPACE option that preserves white space. */
  public static final CharArrayReference XMLSPACE_PRESERVE = new CharString("preserve");

  /**
   * Only the constants are used; subclasses add none.
   */
  protected ParserOptions() {
  }
}
