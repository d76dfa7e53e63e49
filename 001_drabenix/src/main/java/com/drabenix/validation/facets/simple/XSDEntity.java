/*
 * Validates an entity-typed value. The inherited NCName check runs first, then the name must
 * resolve through the context to an entity that is not parsed. A value that passes can still
 * trigger a DTD standalone error, which is reported directly and does not change the true result.
 * copy clones the instance for another schema component, and getWhiteSpace picks its result from
 * whether DTD rules apply.
 */
package com.drabenix.validation.facets.simple;

import com.drabenix.error.ValidationException;
import com.drabenix.parser.Entity;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.DTDConstraint;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.facets.ValidationFacet;

public final class XSDEntity extends XSDNCName {

    public static final int CLASS = 22;

    /**
     * Constructor
     * 
     * @param schemaComponent Reference to the schema component
     */
    public XSDEntity(SchemaComponent schemaComponent) {
        super(schemaComponent);
    }

    /**
     * Constructor
     * 
     * @param schemaComponent Reference to the schema component
     * @param entity The <code>XSDEntity</code> to copy
     */
    protected XSDEntity(SchemaComponent schemaComponent, XSDEntity entity) {
        super(schemaComponent, entity);
    }

    protected boolean validateType(ValidationContext context,
            CharArrayReference value, TypeAnnotation annotation,
            boolean throwException) throws ValidationException {
        assert value != null : "XSDAnySimpleType::validate(): value is null.";

        // A failed NCName check skips the entity lookup and ends at return false.
        if (super.validateType(context, value, annotation, throwException)) {
            // apply the other constraints (existence of an unparsed entity)
            Entity entity = context.getEntity(value);
            // An unknown name and a name bound to a parsed entity are both rejected.
            if (entity == null || entity.isParsed()) {
                if (throwException) {
                    context.error(ValidationConstraint.simpleTypeValidation(
                            this.getSchemaComponent().toString(), value
                                    .toString(), getDataTypeName()));
                }
                return false;
            }

            // ENTITY-specific validity constraint for standalone documents
            SchemaComponent child = (annotation != null) ? annotation.getSchemaType() : null;
            
            // All four conditions must hold: class id 2, a standalone document, a declaration from
            // the external subset, and a value whose white space was normalized.
            if (child!=null && child.getClassId()==2 && 
                    context.isStandalone() && child.isExternalSubset() && annotation.isWhiteSpaceNormalized()){
                // This error is reported even when throwException is false, and the method still
                // returns true.
                context.error(DTDConstraint.attributeNormalizedExternalSubset(child.getName().toString(), child.getBase().toString(), value.toString()));
            }
            
            return true;
        }

        return false;
    }

    public int getClassId() {
        return CLASS;
    }

    public ValidationFacet copy(SchemaComponent schemaComponent) {
        return new XSDEntity(schemaComponent, this);
    }

    public int getDataType() {
        return 21;
    }

    protected int getWhiteSpace(boolean useDTDRules) {
        return useDTDRules ? 1 : 0;
    }

}
