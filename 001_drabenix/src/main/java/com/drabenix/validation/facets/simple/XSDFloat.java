/*
 * Validates a float simple type by delegating to the typed value held by the annotation; the raw
 * characters are used only in the error message. Failures are reported through the context only
 * when throwException is true. merge forwards a fixed set of facet class ids to the superclass and
 * returns false for the others, and copy clones the instance for a new schema component.
 */
package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.xml.types.XSFloat;

public class XSDFloat extends XDTAnyAtomicType {

    public static final int CLASS = 23;

    public XSDFloat(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    protected XSDFloat(SchemaComponent schemaComponent, XSDFloat _float) {
        super(schemaComponent, _float);
    }

    protected boolean validateType(ValidationContext context,
            CharArrayReference value, TypeAnnotation annotation,
            boolean throwException) throws ValidationException {
        assert value != null : "XSDFloat::validate(): value is null.";

        // This needs a non-null annotation whose typed value is an XSFloat; otherwise a
        // NullPointerException or ClassCastException is thrown before any error is reported.
        XSFloat tv = (XSFloat) annotation.getTypedValue();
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
        // The accepted ids are the same as XSDDouble's; anything else returns false without
        // merging.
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
        return new XSDFloat(schemaComponent, this);
    }

    public int getDataType() {
        return 22;
    }

}
