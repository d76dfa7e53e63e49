package com.drabenix.xml.parser.entity;

import com.drabenix.xml.parser.Entity;

/**
 * Base of the declared entities. It records whether the declaration came
 * from the external DTD subset; the subclasses give the rest of the
 * Entity methods.
 */
public abstract class AbstractEntity implements Entity
{
    /** true if the entity was declared in the external subset. */
    private boolean m_isFromExternalSubset;

    /**
     * Constructor.
     */
    protected AbstractEntity()
    {
    }

    /**
     * @return true if the entity was declared in the external DTD subset.
     */
    public boolean isFromExternalSubset()
    {
        return m_isFromExternalSubset;
    }

    /**
     * Marks the entity as declared in the external DTD subset.
     */
    public final void markAsExternalSubset()
    {
        m_isFromExternalSubset = true;
    }
}
