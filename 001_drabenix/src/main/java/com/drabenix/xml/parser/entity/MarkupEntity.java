package com.drabenix.xml.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.io.CharacterIterator;

/**
 * Wraps a parameter entity referenced between the declarations of a DTD, so
 * that the reader takes its replacement text as markup. Everything but
 * isIncludedAsMarkup() is the wrapped entity's.
 */
public final class MarkupEntity extends AbstractEntity
{
    /** The wrapped entity. */
    private final ParameterEntity m_entity;

    /**
     * Constructor.
     *
     * @param entity the parameter entity to read as markup.
     */
    public MarkupEntity(final ParameterEntity entity)
    {
        assert entity != null : "MarkupEntity::MarkupEntity(): entity is null.";
        m_entity = entity;
    }

    /** The wrapped entity's. */
    public CharArrayReference getName()
    {
        return m_entity.getName();
    }

    /** The wrapped entity's. */
    public CharArrayReference getValue(final ErrorListener errorListener, final ParserContext parserContext, final int offset, final int length, final boolean flag)
        throws TLException
    {
        return m_entity.getValue(errorListener, parserContext, offset, length, flag);
    }

    /** The wrapped entity's. */
    public CharacterIterator getValue(final ParserContext parserContext, final boolean isWhitespace)
        throws TLException
    {
        return m_entity.getValue(parserContext, isWhitespace);
    }

    /** The wrapped entity's. */
    public boolean isFromExternalSubset()
    {
        return m_entity.isFromExternalSubset();
    }

    /** The wrapped entity's. */
    public boolean isGeneral()
    {
        return m_entity.isGeneral();
    }

    /** The wrapped entity's. */
    public boolean isParameter()
    {
        return m_entity.isParameter();
    }

    /** The wrapped entity's. */
    public boolean isExternal()
    {
        return m_entity.isExternal();
    }

    /** The wrapped entity's. */
    public boolean isParsed()
    {
        return m_entity.isParsed();
    }

    /** The wrapped entity's. */
    public boolean isBuiltIn()
    {
        return m_entity.isBuiltIn();
    }

    /** The wrapped entity's. */
    public boolean isResolved()
    {
        return m_entity.isResolved();
    }

    /** The wrapped entity's. */
    public boolean isFinal()
    {
        return m_entity.isFinal();
    }

    /**
     * @return true: the replacement text is read as markup.
     */
    public boolean isIncludedAsMarkup()
    {
        return true;
    }
}
