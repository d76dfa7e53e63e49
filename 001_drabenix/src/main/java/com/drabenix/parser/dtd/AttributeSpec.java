package com.drabenix.parser.dtd;

/**
 * The attribute definitions of an attribute-list declaration; the class of
 * <CODE>com.drabenix.xml.parser.dtd</CODE> under the name the DTD parsers of
 * this package and their users import.
 */
public class AttributeSpec extends com.drabenix.xml.parser.dtd.AttributeSpec {
}
