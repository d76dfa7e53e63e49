package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.facets.AbstractAtomicFacet;
import com.drabenix.validation.facets.ValidationFacet;

/**
 * <code>AnyType</code>
 * <p>Implements the built-in <code>xsd:anyType</code> type.
 */
public class XSDAnyType
    extends AbstractAtomicFacet
{

    /**
     * The unique identifier for this class.
     */
    public static final int CLASS = 1;

    /**
     * Creates a type attached to the given schema component.
     */
    public XSDAnyType( SchemaComponent pct )
    {
        super( pct );
    }

    /**
     * <code>AnyType</code> copy constructor.
     */
    protected XSDAnyType( 
        SchemaComponent pct, XSDAnyType facet ) 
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
            "XSDAnyType::validate(): value is null.";

        // The root type accepts anything. Subclasses change validation by overriding this method.
        return true;
    }

    public int getClassId() 
    {
        return CLASS;
    }

    /**
     * Returns a copy of this type.
     */
    public ValidationFacet copy( SchemaComponent pct )
    {
        return new XSDAnyType( pct, this );
    }

    public ValidationFacet resolve( 
        ValidationContext ctx, ValidationDocument doc )
        throws ValidationException
    {
        return this;
    }

    /**
     * @return this data type's name
     */
    public final CharArrayReference getName()
    { 
        // The name comes only from getDataType, so each subclass selects its name by overriding
        // that code. The code must be within the bounds of DataTypes.NAMES.
        return DataTypes.NAMES[ getDataType() ]; 
    }

    public int getDataType()
    {
        // This code must stay in step with the entry for this type in DataTypes.NAMES.
        return 1;
    }
    
    /**
     * Returns the data type name for this type.
     * @return type's data type name
     */
    public final String getDataTypeName()
    {
        // Uses the same index as getName; it is used as the type name in validation error
        // messages.
        return DataTypes.NAMES[ getDataType() ].toString();
    }

}
