package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.PatternFacet;

/**
 * <code>XSDBase64Binary</code>
 * <p> This class implements the built-in schema datatype
 * <code>base64Binary</code>.
 */
public final class XSDBase64Binary
    extends XDTAnyAtomicType
{

    /*********************************************************************
     *                              DATA MEMBERS
     ********************************************************************/

    /**
     * The unique CLASS id
     */
    public static final int CLASS = 13;

    /**
     * Character class mask of the characters legal in base64 content.
     */
    private static final short LEGAL_BASE64_MASK = 4128;


    /**
     * Creates a type attached to the given schema component.
     */
    public XSDBase64Binary( SchemaComponent pct )
    {
        super( pct );
    }

    /**
     * Checks that the value is non-empty and contains only legal
     * base64 characters.
     */
    protected boolean validateType( 
        ValidationContext ctx, CharArrayReference value, 
        TypeAnnotation annotation, boolean traversal )
        throws ValidationException
    {
        
        assert value != null :
            "XSDBase64Binary::validate(): value is null.";

        boolean value_error;
        int length;
        int i;


        // An empty value is always rejected, before any character is checked.
        if ((length = value.length()) != 0) {

            parse: {
                for (i = 0; i < length; i++) {
                    // Each character is tested against the LEGAL_BASE64_MASK class mask. The first
                    // character that fails ends the scan.
                    if (!CharacterClasses.isOfType( value.charAt( i ), LEGAL_BASE64_MASK )) {
                        value_error = true;
                        // Leaving the labelled block skips the assignment that marks the value as
                        // good.
                        break parse;
                    }
                }
                value_error = false;
            }
        }
        else {
            value_error = true;
        }

        // The error is reported only during traversal. Without traversal, a bad value shows only
        // through the return value.
        if (value_error && traversal) {
            ctx.error( ValidationConstraint.simpleTypeValidation( 
                getSchemaComponent().toString(), value.toString(), getDataTypeName() ) );
        }

        // value_error is true on failure here, so it is inverted to return true for an acceptable
        // value.
        return !value_error;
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


        // Unlike XSDAnyURI, this list omits the whiteSpace facet, so merging one here returns
        // false.
        switch (aft.getClassId()) {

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
        // The copy is built from the component alone and takes no state from this object.
        return new XSDBase64Binary( pct );
    }

    public int getDataType()
    {
        return 11;
    }

}
