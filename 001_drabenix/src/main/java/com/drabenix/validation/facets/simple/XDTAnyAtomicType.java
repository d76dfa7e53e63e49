package com.drabenix.validation.facets.simple;

import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * <code>XDTAnyAtomicType</code>
 * <p>This class represents the type <code>xdt:anyAtomicType</code>, the base
 * of all the atomic built-in types.
 */
public class XDTAnyAtomicType
    extends XSDAnySimpleType
{

    /**
     * The unique identifier for this class.
     */
    public static final int CLASS = 57;

    /**
     * Creates a type attached to the given schema component.
     */
    public XDTAnyAtomicType( SchemaComponent pct )
    {
        super( pct );
    }

    /**
     * <code>XDTAnyAtomicType</code> copy constructor.
     */
    protected XDTAnyAtomicType( 
        SchemaComponent pct, XDTAnyAtomicType facet ) 
    {
        super( pct, facet );
    }

    /**
     * Returns the class id of this facet.
     */
    public int getClassId() 
    {
        return CLASS;
    }

    /**
     * Returns a copy of this <code>XDTAnyAtomicType</code>.
     */
    public ValidationFacet copy( SchemaComponent pct )
    {
        return new XDTAnyAtomicType( pct, this );
    }

    /**
     * Returns the data type id, the index of the type name in DataTypes.NAMES.
     */
    public int getDataType()
    {
        // The index of anyAtomicType in DataTypes.NAMES.
        return 3;
    }
}
