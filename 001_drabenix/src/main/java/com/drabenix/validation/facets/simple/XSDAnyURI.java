/*
 * Implements the anyURI simple type on top of the any-simple-type facet. validateType accepts a
 * value only when XSAnyURI.validate accepts it, and reports a simple type validation error to the
 * context only when traversal is set. merge passes a fixed set of facet class ids, whitespace and
 * pattern among them, to the superclass merge and returns false for any other id, leaving those
 * facets unhandled here. getDataType returns 10, which the inherited getDataTypeName uses to look
 * up this type's name.
 */
package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.PatternFacet;
import com.drabenix.validation.facets.constraining.WhiteSpaceFacet;
import com.drabenix.xml.types.XSAnyURI;

/**
 * <code>XSDAnyURI</code>
 */
public final class XSDAnyURI
    extends XSDAnySimpleType
{

    /*********************************************************************
     *                              CONSTANTS
     ********************************************************************/

    /**
     * The unique CLASS identifier
     */
    public static final int CLASS = 12;

    /**
     * Creates a URI type attached to the given schema component.
     */
    public XSDAnyURI( SchemaComponent pct )
    {
        super( pct );
    }

    /**
     * <code>XSDAnyURI</code> copy constructor.
     */
    protected XSDAnyURI( SchemaComponent pct, XSDAnyURI uri ) 
    {
        super( pct, uri );
    }


    /**
     * Checks that the value is a valid URI.
     */
    protected boolean validateType( 
        ValidationContext ctx, CharArrayReference value, 
        TypeAnnotation annotation, boolean traversal )
        throws ValidationException
    {
        
        assert value != null :
            "XSDAnyURI::validate(): value is null.";

        // Holds the result: true when the URI parses and false when it does not.
        boolean value_error;


        /* attempt to parse a URI */
        if (!XSAnyURI.validate( value )) {

            // Errors are reported only during traversal; otherwise the false return value alone
            // tells the caller that the value failed.
            if (traversal) {
                ctx.error( ValidationConstraint.simpleTypeValidation( 
                    getSchemaComponent().toString(), value.toString(), getDataTypeName() ) );
            }
            value_error = false;
        }
        else {
            value_error = true;
        }
        return value_error;
    }

    public final int getClassId() 
    {
        return CLASS;
    }
    
    /*
     * Merges the facets recognized by this data type; any other
     * facet is rejected.
     */
    public boolean merge( 
        ValidationContext ctx, ValidationFacet aft, boolean restriction ) 
        throws ValidationException
    {

        boolean done;


        // Any class id not listed falls to default and returns false, so this type does not merge
        // that facet.
        switch (aft.getClassId()) {

            case WhiteSpaceFacet.CLASS:
            case 61:
            case 63:
            case 66:
            case 69:
            case PatternFacet.CLASS:
                done = super.merge( ctx, aft, restriction );
                break;

            default:
                done = false;
                break;
        }
        return done;
    }

    /**
     * Returns a copy of this type.
     */
    public ValidationFacet copy( SchemaComponent pct )
    {
        return new XSDAnyURI( pct, this );
    }

    public int getDataType()
    {
        return 10;
    }
}
