package com.drabenix.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * A declared entity: general or parameter, internal or external, parsed or
 * not.
 */
public interface Entity {

    /**
     * @return the entity's name, its key in the entity map.
     */
    public CharArrayReference getName();

    /**
     * Returns a part of the replacement text; an external entity is loaded
     * through the parser context.
     *
     * @param errorListener receives the problems found.
     * @param parserContext the context of the parse.
     * @param offset the first character wanted.
     * @param length the number of characters wanted.
     * @param flag true where a parameter entity's value is padded with white space.
     * @return the characters, empty past the end.
     */
    public CharArrayReference getValue(ErrorListener errorListener, ParserContext parserContext, int offset, int length, boolean flag)
        throws TLException;

    /** @return true for a general entity. */
    public boolean isGeneral();

    /** @return true for a parameter entity. */
    public boolean isParameter();

    /** @return true for an external entity. */
    public boolean isExternal();

    /** @return true for a parsed entity. */
    public boolean isParsed();

    /** @return true for one of the five predefined entities. */
    public boolean isBuiltIn();

    /** @return true if the entity was declared. */
    public boolean isResolved();

    /** @return true if the replacement text is final, with no further expansion. */
    public boolean isFinal();

    /** @return true if the replacement text is read as markup. */
    public boolean isIncludedAsMarkup();
}
