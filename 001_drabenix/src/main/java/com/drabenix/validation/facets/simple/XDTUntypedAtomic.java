package com.drabenix.validation.facets.simple;

import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.WhiteSpaceFacet;

/**
 * <code>XDTUntypedAtomic</code>
 * <p>This class represents the type <code>xdt:untypedAtomic</code>: any
 * string, kept as it is.
 */
public class XDTUntypedAtomic
    extends XDTAnyAtomicType
{

    /**
     * The unique identifier for this class.
     */
    public static final int CLASS = 58;

    /**
     * Creates a type attached to the given schema component.
     */
    public XDTUntypedAtomic( SchemaComponent pct )
    {
        super( pct );
    }

    /**
     * <code>XDTUntypedAtomic</code> copy constructor.
     */
    protected XDTUntypedAtomic( 
        SchemaComponent pct, XDTUntypedAtomic facet ) 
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
     * Returns a copy of this <code>XDTUntypedAtomic</code>.
     */
    public ValidationFacet copy( SchemaComponent pct )
    {
        return new XDTUntypedAtomic( pct, this );
    }

    /**
     * Returns the data type id, the index of the type name in DataTypes.NAMES.
     */
    public int getDataType()
    {
        // The index of untypedAtomic in DataTypes.NAMES.
        return 4;
    }

    /**
     * The white space of an untyped value is preserved.
     */
    protected int getWhiteSpace( boolean base )
    {
        return WhiteSpaceFacet.PRESERVE;
    }
}
