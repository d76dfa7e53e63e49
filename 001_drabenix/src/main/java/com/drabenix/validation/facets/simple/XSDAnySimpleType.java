package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.WhiteSpaceFacet;

/**
 * <code>AnySimpleType</code>
 */
public class XSDAnySimpleType
    extends XSDAnyType
{

    /**
     * The unique identifier for this class.
     */
    public static final int CLASS = 0;


    /**
     * Creates a type attached to the given schema component.
     */
    public XSDAnySimpleType( SchemaComponent pct )
    {
        super( pct );
    }

    /**
     * <code>AnySimpleType</code> copy constructor.
     */
    protected XSDAnySimpleType( 
        SchemaComponent pct, XSDAnySimpleType facet ) 
    {
        super( pct, facet );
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
            "XSDAnySimpleType::validate(): value is null.";

        // Every value is accepted here. Subtypes that restrict content override this method.
        return true;
    }

    public int getClassId() 
    {
        return CLASS;
    }

    /**
     * <code>AnySimpleType</code> copy.
     */
    public ValidationFacet copy( SchemaComponent pct )
    {
        // The copy keeps this type's state through the copy constructor but is bound to the given
        // component.
        return new XSDAnySimpleType( pct, this );
    }

    public ValidationFacet resolve( 
        ValidationContext ctx, ValidationDocument doc )
        throws ValidationException
    {
        // Built-in types need no resolution against a document, so the same instance is returned.
        return this;
    }

    public int getDataType()
    {
        // This code selects the type name in DataTypes.NAMES through getName and getDataTypeName.
        return 2;
    }
    
    /**
     * If data types is based on a DTD type then the white space value 
     * must be replace(2) otherwise it must be collapse(1).
     */
    protected int getWhiteSpace( boolean base )
    {
        // With base true this returns REPLACE (2), otherwise COLLAPSE (1). The result is an int
        // code, not one of the shared facet instances.
        return base ? WhiteSpaceFacet.REPLACE : WhiteSpaceFacet.COLLAPSE;
    }
}
