/*
 * Represents an entity known only by its name and kind: it reports itself as unparsed and
 * unresolved, and reading its value raises an error instead of yielding text.
 */
package com.drabenix.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.Entity;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;

public class UnresolvedEntity implements Entity
{

    /**
     * The flag alone decides whether the entity counts as general or parameter.
     */
    public UnresolvedEntity(CharArrayReference name, boolean isParameterEntity)
    {
        m_name = name;
        m_isParameterEntity = isParameterEntity;
    }

    public final boolean isGeneral()
    {
        return !m_isParameterEntity;
    }

    public final boolean isParameter()
    {
        return m_isParameterEntity;
    }

    public final boolean isExternal()
    {
        return false;
    }

    public final boolean isFinal()
    {
        return false;
    }

    public final boolean isParsed()
    {
        return false;
    }

    public final CharArrayReference getName()
    {
        return m_name;
    }

    /**
     * Reports the entity as undeclared and returns NULL_REFERENCE, whatever offset, length or
     * forParameter are passed.
     */
    public CharArrayReference getValue(ErrorListener errorListener, ParserContext parserContext, int offset, int length, boolean forParameter)
            throws TLException
    {
        errorListener.error(WellFormedException.entityDeclared(m_name.toString()));
        return CharArrayReference.NULL_REFERENCE;
    }

    public final boolean isBuiltIn()
    {
        return false;
    }

    public final boolean isResolved()
    {
        return false;
    }

    public final boolean isIncludedAsMarkup()
    {
        return false;
    }

    private final CharArrayReference m_name;

    private final boolean m_isParameterEntity;
}
