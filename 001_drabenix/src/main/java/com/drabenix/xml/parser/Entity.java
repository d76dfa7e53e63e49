package com.drabenix.xml.parser;

import com.drabenix.error.TLException;
import com.drabenix.xml.parser.io.CharacterIterator;

/**
 * An entity of the current parser, which reads the replacement text as an
 * iterator.
 */
public interface Entity extends com.drabenix.parser.Entity {

    /**
     * @param parserContext the context of the parse.
     * @param isWhitespace true where a parameter entity's value is padded with white space.
     * @return an iterator over the replacement text.
     */
    public CharacterIterator getValue(com.drabenix.parser.ParserContext parserContext, boolean isWhitespace) throws TLException;

    /**
     * @return true if the entity was declared in the external subset.
     */
    public boolean isFromExternalSubset();
}
