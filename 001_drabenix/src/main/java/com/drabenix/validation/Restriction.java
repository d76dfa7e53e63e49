/*
 * Represents one restriction step: it names, or stands for an anonymous, base type and gathers the
 * constraining facets declared on it. Resolution takes the base already set or else looks it up by
 * name in the validation document, resolves that base, and reports an error when the base forbids
 * restriction or cannot be found. Facets merged into it gather in the constraining facet that
 * getConstraints returns, which SimpleType.resolve later merges into the derived type.
 */
package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.ValidationRule;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.ConstrainingFacet;
import com.drabenix.validation.facets.constraining.RestrictionFacet;

public class Restriction extends SchemaComponentRef
{

    /**
     * Class id returned by getClassId; SimpleType.resolve compares its base's class id with this
     * value to choose the restriction path.
     */
    public static final int CLASS = 10;
    private final boolean m_isSimple;

    /**
     * Built with no document and no name, so isBasedOnAnynonymous returns true for it.
     */
    public Restriction(boolean simple) {
        super(null, null);
        m_isSimple = simple;
    }

    public Restriction(ValidationDocument validationDocument, QName name, boolean simple) {
        super(validationDocument, name);
        m_isSimple = simple;
    }

    public String toString() {
        return new StringBuffer("restriction of ").append(getName()).toString();
    }

    /**
     * Facets are collected into the constraining facet with sorting off; ordering comes later,
     * when SimpleType merges the collected facets with sort true.
     */
    public void merge(ValidationContext context, ValidationFacet facet, boolean sort) throws ValidationException {
        assert facet != null : "Restriction::merge(): facet is null.";
        assert facet instanceof RestrictionFacet : "Restriction::merge(): facet is not a restriction.";
        m_constrainingFacet.merge(context, facet, false);
    }

    /**
     * Without a base this gives 2, unlike SchemaComponent's default of 1; with a base it returns
     * whatever the base's chain yields.
     */
    public int getBasicType() {
        SchemaComponent base = getBase();
        return base == null ? 2 : base.getBasicType();
    }

    public final int getClassId() {
        return CLASS;
    }

    /**
     * Returns the base even when a check below has reported it, and null when no base is found,
     * after reporting typeAbsent; SimpleType.resolve substitutes anySimpleType for that null.
     */
    public SchemaComponent resolve(ValidationContext context) throws ValidationException {
        SchemaComponent base = getBase() != null ? getBase() : m_validationDocument.getType(getName());
        if (base != null) {
            base.resolve(context);
            switch (base.getClassId()) {
                // Class id 3 is handled by casting the base to ComplexType.
                case 3:
                    if (!((ComplexType) base).isRestrictable()) {
                        context.error(SchemaComponentConstraint.complexTypeRestriction(base.toString(), toString()));
                    }
                    break;
                case SimpleType.CLASS:
                    if (!((SimpleType) base).isRestrictable()) {
                        context.error(SchemaComponentConstraint.simpleTypeDerivation(toString(), base.toString()));
                    }
                    break;
                default:
                    // Any other class id is treated as an internal error, not as a schema
                    // validation error.
                    throw new RuntimeException("Unknown type in Restriction.resolve().");
            }
        } else {
            context.error(ValidationRule.typeAbsent(getName().toString()));
        }
        return base;
    }

    /**
     * A restriction never supplies a default value.
     */
    public final CharArrayReference defaultValue(ValidationContext context) throws TLException {
        return null;
    }

    public final boolean isBasedOnAnynonymous() {
        return getName() == null;
    }

    public final ConstrainingFacet getConstraints() {
        return m_constrainingFacet;
    }

    public final boolean isSimple() {
        return m_isSimple;
    }
}
