package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * Constants of the XML syntax. The references are shared: do not write
 * into their arrays.
 */
public final class XML {

    /** Opens a CDATA section. */
    public static final CharArrayReference CDATA_OPENER = new CharString("<![CDATA[");

    /** Closes a CDATA section. */
    public static final CharArrayReference CDATA_CLOSER = new CharString("]]>");

    /** Opens a comment. */
    public static final CharArrayReference COMMENT_OPENER = new CharString("<!--");

    /** Closes a comment. */
    public static final CharArrayReference COMMENT_CLOSER = new CharString("-->");

    /** Opens a processing instruction. */
    public static final CharArrayReference PI_OPENER = new CharString("<?");

    /** Closes a processing instruction. */
    public static final CharArrayReference PI_CLOSER = new CharString("?>");

    /** The namespace bound to the prefix xml. */
    public static final CharArrayReference XML_URI = new CharString("http://www.w3.org/XML/1998/namespace");

    /**
     * No instances.
     */
    private XML() {
    }
}
