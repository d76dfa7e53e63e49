/*
 * Validates boolean lexical values for schema validation and converts them to Boolean objects.
 * validateType accepts a value only if it is exactly one of the four constant forms, and reports
 * an error through the validation context when asked to. The static parse method first normalizes
 * its input, maps the same four forms to Boolean values, and releases the normalized reference
 * before returning. merge passes only one kind of facet to the superclass, and copy builds a new
 * instance through the copy constructor.
 */
package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;

/**
 ** Defines the boolean data type.
 **
 */
public final class XSDBoolean
    extends
        XDTAnyAtomicType
{
	/**
	 * The unique class identifier for instances of this class.
	 */

    public final static int CLASS = 14;

    /**
     * These four forms are the only ones that validateType and parse recognise. The "true" and "1"
     * forms map to TRUE, and the "false" and "0" forms map to FALSE.
     */
    private final static CharString TRUE1 = new CharString("true");
    private final static CharString TRUE2 = new CharString("1");
    private final static CharString FALSE1 = new CharString("false");
    private final static CharString FALSE2 = new CharString("0");

    
	/**
	 * Constructs a boolean data type facet with no data.
	 * 
	 * @param schemaComponent
	 *            The schema compontent instance this facet is associated with.
	 */
    public XSDBoolean(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    /**
     * Copy constructor.
     * 
     * @param schemaComponent
     *            The schema compontent instance this facet is associated with.
     * @param source
     *            The XSDBoolean to copy.
     */
    public XSDBoolean(SchemaComponent schemaComponent, XSDBoolean source) {
        super(schemaComponent, source);
    }

    /**
     * @see com.drabenix.validation.facets.ValidationFacet#getClassId()
     */
    public int getClassId() {
        return CLASS;
    }

    /**
     * Tests the length first so that each equals call runs only against the constant of that
     * length. For example, a 4-character value is compared only with "true", and "yes" (length 3)
     * fails without any comparison.
     */
    protected boolean validateType(ValidationContext validationContext, CharArrayReference value,
                                   TypeAnnotation outAnnotation, boolean issueExceptions)
            throws ValidationException
    {
        assert (value != null): "XSDBoolean::validate(): value is null.";

        boolean valid = false;

        int valueLen = value.length();
        if (    (valueLen != 0) &&
                ( ((valueLen == 5) && value.equals(FALSE1)) ||
                  ((valueLen == 4) && value.equals(TRUE1)) ||
                  ((valueLen == 1) && (value.equals(TRUE2) || value.equals(FALSE2)))))
        {
            valid = true;
        }

        // The error is reported only when issueExceptions is set. The result is returned either
        // way, so a caller that validates without reporting just gets false.
        if (!valid && issueExceptions) {
        	validationContext.error(ValidationConstraint.simpleTypeValidation(
                                        getSchemaComponent().toString(), value.toString(),
                                        getDataTypeName()));
        }

        return valid;
    }

	/*
     * returns an object holding the Boolean value.
     */
    public static Boolean parse(CharArrayReference dataValue, boolean defaultValue) {
        // Declared outside the try so that the finally block can release the normalized reference
        // on every exit path, including an exception thrown during a comparison.
        CharArrayReference normalizedString = null;
        try {
            Boolean returnVal = null;

            // The default applies only when dataValue is null. A non-null value that matches none
            // of the four forms, such as "yes", leaves returnVal null, so the caller gets null
            // rather than defaultValue.
            if (dataValue != null) {
            	normalizedString = Strings.normalize(dataValue);
                int valueLen = normalizedString.length();
                if (valueLen == 5 && normalizedString.equals(FALSE1)) {
                    returnVal = Boolean.FALSE;
                }
                else if (valueLen == 4 && normalizedString.equals(TRUE1)) {
                    returnVal = Boolean.TRUE;
                }
                else if (valueLen == 1) {
                    if (normalizedString.equals(FALSE2)) {
                        returnVal = Boolean.FALSE;
                    }
                    else if (normalizedString.equals(TRUE2)) {
                        returnVal = Boolean.TRUE;
                    }
                }
            }
            else {
                returnVal = ((defaultValue) ? Boolean.TRUE : Boolean.FALSE);
            }

            return returnVal;
        }
        finally {
            if (normalizedString != null) {
                normalizedString.release();
                normalizedString = null;
            }
        }
    }

 	/**
 	 * @see com.drabenix.validation.facets.ValidationFacet#merge(ValidationContext, ValidationFacet, boolean)
     */
    public boolean merge(ValidationContext validationContext,
                         ValidationFacet facet, boolean changeFlag)
        throws ValidationException 
    {
        boolean modified = false;

        // Only a facet with class id 70 reaches the superclass merge. Any other facet is ignored,
        // and merge reports no modification.
        switch (facet.getClassId()) {
            case 70:
                modified = super.merge(validationContext, facet, changeFlag);
                break;
        }

        return modified;
    }

    /**
     * @see com.drabenix.validation.facets.ValidationFacet#copy(SchemaComponent)
     */
    public ValidationFacet copy(SchemaComponent schemaComponent) {
        return new XSDBoolean(schemaComponent, this);
    }

    /**
     * @see com.drabenix.validation.facets.simple.XDTAnyAtomicType#getDataType()
     */
    public int getDataType() {
        return 12;
    }

    /**
	 * @param isDTDBased Flag indicating if DTD-based whitespace is to be returned; ignored here.
	 * @return The default value for this facet.
	 */
	protected int getWhiteSpace(boolean isDTDBased) {
		// Returns 1 whatever the value of isDTDBased.
		return 1;
	}
}
