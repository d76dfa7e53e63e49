package com.drabenix.xml.parser;

import com.drabenix.parser.ErrorListener;

/**
 * The parser context of the current parser: the older context, which also
 * receives the problems found, one method a severity.
 */
public interface ParserContext extends com.drabenix.parser.ParserContext, ErrorListener {
}
