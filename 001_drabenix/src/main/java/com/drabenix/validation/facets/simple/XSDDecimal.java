/*
 * Validates the lexical form of a decimal simple type. validateType rejects an empty value, then
 * hands the characters to the project's BigDecimal.isValid check. Each failure reports a
 * simpleTypeValidation error through the context only when throwException is true, and returns
 * false either way. merge forwards a facet to the superclass only when its class id is in a fixed
 * list, and otherwise returns false. copy builds a new instance bound to another schema component
 * through the protected copy constructor.
 */
package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.FractionDigits;
import com.drabenix.validation.facets.constraining.TotalDigits;
import com.drabenix.validation.facets.constraining.WhiteSpaceFacet;

/**
 * <code>XSDDecimal</code>
 * <p>
 * Implementation of schema type <xs:decimal/>
 */
public class XSDDecimal extends XDTAnyAtomicType {

    public static final int CLASS = 18;

    /**
     * Constructor
     * 
     * @param schemaComponent Reference to the schema component
     */
    public XSDDecimal(SchemaComponent schemaComponent) {
        super(schemaComponent);
        try {
            // setLimits is a protected hook, empty here, and it is called during construction with
            // a null context, so an override must not depend on a context.
            setLimits(null);
            // The collapse rule goes through this class's own merge with a null context and
            // rethrow false, so it passes the same class-id filter as any other facet.
            merge(null, WhiteSpaceFacet.COLLAPSE_FACET, false);
        } catch (ValidationException ex) {
            // A ValidationException here is treated as impossible; with assertions disabled it is
            // dropped and construction continues.
            assert false : "XSDDecimal::XSDDecimal(): validationException thrown from setLimits().";
        }
    }

    /**
     * Constructor
     * 
     * @param schemaComponent Reference to the schema component
     * @param decimal The <code>XSDDecimal</code> to copy
     */
    protected XSDDecimal(SchemaComponent schemaComponent, XSDDecimal decimal) {
        super(schemaComponent, decimal);
    }

    protected boolean validateType(ValidationContext context,
            CharArrayReference value, TypeAnnotation annotation,
            boolean throwException) throws ValidationException {
        assert value != null : "XSDDecimal::validate(): value is null.";
        int length = value.length();

        // An empty value fails before the syntax check, so "" never reaches BigDecimal.isValid.
        if (length == 0) {
            if (throwException) {
                context.error(ValidationConstraint.simpleTypeValidation(this
                        .getSchemaComponent().toString(), value.toString(),
                        getDataTypeName()));
            }
            return false;
        }
        
        // BigDecimal here is the imported com.drabenix.util class, not java.math.BigDecimal.
        if (!BigDecimal.isValid(value)) {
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
        // Facets with other class ids are not reported: they fall through to return false without
        // calling the superclass.
        switch (facet.getClassId()) {
        case 61:
        case 62:
        case 64:
        case 65:
        case 67:
        case 68:
        case 70:
        case 71:
        case 293:
            return super.merge(context, facet, rethrow);
        default:
            break;
        }
        return false;
    }

    public ValidationFacet copy(SchemaComponent schemaComponent) {
        return new XSDDecimal(schemaComponent, this);
    }

    protected boolean allowsLeadingPlusSign() {
        return true;
    }

    protected TotalDigits getTotalDigits() {
        return null;
    }

    protected FractionDigits getFractionDigits() {
        return null;
    }
    
    protected void setLimits(ValidationContext context) throws ValidationException {
    }
    
    public int getDataType() {
        return 17;
    }

}
