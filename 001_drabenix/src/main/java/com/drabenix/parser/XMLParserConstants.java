package com.drabenix.parser;

/**
 * The keywords of XML markup, as character arrays.
 */
public class XMLParserConstants {

    /** "ANY" */
    public static final char[] ANY = "ANY".toCharArray();
    /** "ATTLIST" */
    public static final char[] ATTLIST = "ATTLIST".toCharArray();
    /** "ELEMENT" */
    public static final char[] ELEMENT = "ELEMENT".toCharArray();
    /** "EMPTY" */
    public static final char[] EMPTY = "EMPTY".toCharArray();
    /** "ENTITY" */
    public static final char[] ENTITY = "ENTITY".toCharArray();
    /** "NOTATION" */
    public static final char[] NOTATION = "NOTATION".toCharArray();
    /** "PUBLIC" */
    public static final char[] PUBLIC = "PUBLIC".toCharArray();
    /** "SYSTEM" */
    public static final char[] SYSTEM = "SYSTEM".toCharArray();
    /** "FIXED", after the '#' */
    public static final char[] FIXED = "FIXED".toCharArray();
    /** "IMPLIED", after the '#' */
    public static final char[] IMPLIED = "IMPLIED".toCharArray();
    /** "REQUIRED", after the '#' */
    public static final char[] REQUIRED = "REQUIRED".toCharArray();
    /** "xml" */
    public static final char[] XML = "xml".toCharArray();
}
