package com.drabenix.xml.parser;

/**
 * The keywords of XML markup, as character arrays; they are those of
 * com.drabenix.parser.XMLParserConstants.
 */
public class XMLParserConstants extends com.drabenix.parser.XMLParserConstants {

  /**
   * Only the constants are used.
   */
  protected XMLParserConstants() {
  }
}
