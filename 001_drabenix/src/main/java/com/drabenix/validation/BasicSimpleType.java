package com.drabenix.validation;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.facets.ValidationFacet;

/**
    An XML Schema built-in datatype.
*/
class BasicSimpleType
extends SimpleType
{
    //{{ MEMBERS

    private int m_basicType;

    //}}

    //{{ CONSTRUCTION

    /**
        Protected constructor.
        @param name the name of the datatype.
        @param basicType the unique identifier of this type.
        @param parent the ancestor of this datatype.
    */
    protected BasicSimpleType (final QName name, final int basicType, final SchemaComponent parent)
    {
        // Built-in types receive their base here, so resolve() has nothing left to look up and
        // returns this object.
        super(name);
        m_basicType = basicType;
        m_base = parent;
    }

    /**
        Protected constructor.
        @param name the name of the type.
        @param basicType the unique identifier of this type.
        @param parent the ancestor of this type.
        @param validationFacet the constraint that defines this type.
    */
    protected BasicSimpleType (final QName name, final int basicType, final SchemaComponent parent, final ValidationFacet validationFacet)
    {
        super(name);
        m_basicType = basicType;
        m_base = parent;
        m_facet = (validationFacet != null) ? validationFacet.copy(this) : null;
    }

    public boolean isUserDefined ()
    {
        return false;
    }

    //}}

    public final int getUniqueId ()
    {
        return m_basicType;
    }

    /**
     * The id given to the constructor is fixed. This method ignores its argument and fails when
     * assertions are enabled.
     */
    public final void setUniqueId (final int uniqueId)
    {
        assert false: "BasicSimpleType::setInstanceNumber(): unique id of built-in types cannot be overridden.";
    }

    public final int getBasicType ()
    {
        return m_basicType;
    }

    public final SchemaComponent resolve (final ValidationContext validationContext)
    {
        return this; // base type was assigned by constructor
    }

    public BasicSimpleType copy (final QName name)
    {
        // The copy keeps the built-in id, base and facet under the new name, so it still reports
        // the same basic type.
        return new BasicSimpleType(name, m_basicType, m_base, m_facet);
    }
}
