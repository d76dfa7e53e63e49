package com.drabenix.validation.facets.constraining;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.xml.types.TypedValue;

/**
 * Base of the constraining facets (length, min/max, digits, enumeration,
 * pattern and whiteSpace). It holds the schema component the facet is
 * defined on.
 */
public abstract class RestrictionFacet implements ValidationFacet {

    /**
     * Text shown in messages for a facet value that is missing.
     */
    public static final CharArrayReference ABSENT = new CharString("{absent}");

    /**
     * The schema component the facet is defined on (maybe <code>null</code>).
     */
    private final SchemaComponent m_schemaComponent;

    /**
     * Creates a facet owned by a schema component.
     *
     * @param schemaComponent Owner of the facet (maybe <code>null</code>).
     */
    protected RestrictionFacet(SchemaComponent schemaComponent) {
        m_schemaComponent = schemaComponent;
    }

    /**
     * Returns the schema component the facet is defined on.
     *
     * @return The owner, or <code>null</code> for a shared facet.
     */
    public final SchemaComponent getSchemaComponent() {
        return m_schemaComponent;
    }

    /**
     * Checks a typed value against this facet, using the value itself as its
     * lexical form. With no validation context, an error is thrown.
     *
     * @param typedValue The value to check.
     * @throws TLException If the value violates the facet.
     */
    public void validate(TypedValue typedValue) throws TLException {
        assert typedValue != null : "RestrictionFacet::validate(): typedValue is null.";

        TypeAnnotation typeAnnotation = new TypeAnnotation();
        typeAnnotation.setTypedValue(typedValue);
        validate(null, typedValue, typeAnnotation);
    }

    /**
     * A constraining facet holds no references, so it resolves to itself.
     */
    public ValidationFacet resolve(ValidationContext validationContext,
            ValidationDocument validationDocument) throws ValidationException {
        return this;
    }

    /**
     * A constraining facet holds no nested set of constraining facets.
     *
     * @return <code>null</code>.
     */
    public ConstrainingFacet getConstraining() {
        return null;
    }
}
