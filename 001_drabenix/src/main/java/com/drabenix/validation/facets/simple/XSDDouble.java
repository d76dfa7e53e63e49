/*
 * Validates a double simple type by asking the typed value already attached to the annotation
 * whether it is valid, instead of scanning the characters itself. The raw value only feeds the
 * error message. Errors are reported through the context only when throwException is true. merge
 * passes a fixed set of facet class ids to the superclass and rejects the rest with false, and
 * copy clones the instance for another schema component.
 */
package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.xml.types.XSDouble;

/**
 * <code>XSDDouble</code>
 * <p>
 * Implementation of schema type <xs:double/>
 */
public class XSDDouble extends XDTAnyAtomicType {

    public static final int CLASS = 19;

    /**
     * Constructor
     * 
     * @param schemaComponent Reference to the schema component
     */
    public XSDDouble(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    /**
     * Constructor
     * 
     * @param schemaComponent Reference to the schema component
     * @param _double The <code>XSDDouble</code> to copy
     */
    public XSDDouble(SchemaComponent schemaComponent, XSDDouble _double) {
        super(schemaComponent, _double);
    }

    protected boolean validateType(ValidationContext context,
            CharArrayReference value, TypeAnnotation annotation,
            boolean throwException) throws ValidationException {
        assert value != null : "XSDDouble::validate(): value is null.";

        // The annotation must be non-null and carry an XSDouble typed value; otherwise this line
        // throws a NullPointerException or ClassCastException before any error is reported.
        XSDouble tv = (XSDouble) annotation.getTypedValue();
        if (!tv.validate()) {
            if (throwException) {
                context.error(ValidationConstraint.simpleTypeValidation(this
                        .getSchemaComponent().toString(), value.toString(),
                        getDataTypeName()));
            }
            return false;
        }

        return true;
    }

    public int getClassId() {
        return CLASS;
    }

    public boolean merge(ValidationContext context, ValidationFacet facet,
            boolean rethrow) throws ValidationException {
        // The accepted ids are XSDDecimal's list without 293; any other facet returns false.
        switch (facet.getClassId()) {
        case 61:
        case 62:
        case 64:
        case 65:
        case 67:
        case 68:
        case 70:
        case 71:
            return super.merge(context, facet, rethrow);
        default:
            break;
        }
        return false;
    }

    public ValidationFacet copy(SchemaComponent schemaComponent) {
        return new XSDDouble(schemaComponent, this);
    }
    
    public int getDataType() {
        return 18;
    }

}
