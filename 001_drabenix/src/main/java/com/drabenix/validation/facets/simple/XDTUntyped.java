package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * <code>XDTUntyped</code>
 * <p>This class represents the type 
 * <code>xdt:untyped</code>.
 */
public class XDTUntyped
    extends XSDAnyType
{

    /**
     * The unique identifier for this class.
     */
    public static final int CLASS = 56;

    /**
     * Creates a type attached to the given schema component.
     */
    public XDTUntyped( SchemaComponent pct )
    {
        // The untyped type has its own class id and data type code but inherits everything else
        // from XSDAnyType.
        super( pct );
    }

    /**
     * <code>XDTUntyped</code> copy constructor
     */
    protected XDTUntyped( SchemaComponent pct, XDTUntyped untyped )
    {
        super( pct, untyped );
    }

    /**
     * Accepts every value.
     */
    protected boolean validateType( 
        ValidationContext ctx, CharArrayReference value, 
        TypeAnnotation annotation, boolean traversal )
        throws ValidationException
    {
        
        assert value != null :
            "XDTUntyped::validate(): value is null.";

        // No check is made and no error is reported, whatever the traversal flag says.
        return true;
    }

    public int getClassId() 
    {
        return CLASS;
    }

    /**
     * Returns a copy of this <code>XDTUntyped</code>
     */
    public ValidationFacet copy( SchemaComponent facet  )
    {
        // The parameter is the schema component that owns the copy, not a facet to copy from.
        return new XDTUntyped( facet, this );
    }

    public int getDataType()
    {
        // This code indexes DataTypes.NAMES through getName in XSDAnyType, so it must stay a valid
        // index there.
        return 5;
    }
}
