/*
 * Simple schema type whose resolve turns its base declaration into a concrete base and an
 * inherited validation facet. A Restriction base is resolved to the type it names and checked for
 * finality and for a base of class id 3; the base's facet is then copied and the constraining
 * facets are merged into it in a fixed order. List and union bases instead hand over their facet
 * directly, and a union base also marks the type UNION_TYPE. With no base the type derives from
 * anySimpleType. For union types, isDerivedFrom and isBaseOf defer to the Union base, and these
 * two methods call each other from opposite sides.
 */
package com.drabenix.validation;

import com.drabenix.error.ValidationException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.SchemaRepresentationConstraint;
import com.drabenix.validation.facets.ValidationFacet;
import com.drabenix.validation.facets.constraining.ConstrainingFacet;
import com.drabenix.validation.facets.constraining.DigitsFacet;
import com.drabenix.validation.facets.constraining.Enumeration;
import com.drabenix.validation.facets.constraining.LengthFacet;
import com.drabenix.validation.facets.constraining.MinMaxFacet;
import com.drabenix.validation.facets.constraining.PatternFacet;
import com.drabenix.validation.facets.constraining.WhiteSpaceFacet;

public class SimpleType extends SimpleSchemaComponent {

    public static final int CLASS = 4;
    /**
     * Shown by toString in place of the name for an unnamed type.
     */
    private static final CharArrayReference ANONYMOUS = new CharString("anonymous");

    public SimpleType() {
    }

    public SimpleType(QName name) {
        super(name);
    }

    public SimpleType(QName name, ValidationFacet dataType) {
        super(name);
        setValidationFacet(dataType);
    }

    public SimpleType(QName name, int options) {
        super(name, options);
    }

    /**
     * Package-private and unnamed; toString prints "simpleType anonymous" for such a type.
     */
    SimpleType(ValidationFacet dataType) {
        setValidationFacet(dataType);
    }

    public String toString() {
        return new StringBuffer("simpleType ").append(getName() != null ? (Object) getName() : (Object) ANONYMOUS).toString();
    }

    public boolean hasSimpleContent() {
        return true;
    }

    /**
     * Accepted only when the type was derived by restriction from a simple type of the same name;
     * DERIVED_BY_RESTRICTION is set in resolve, so this test is meaningful only after resolve has
     * run.
     */
    public void checkRedefinition(ValidationContext context) throws ValidationException {
        if (!(isDerivedByRestriction() && getBase() != null && getBase().getClassId() == CLASS && getBase().getName().equals(getName()))) {
            context.error(SchemaRepresentationConstraint.redefineTypeError(toString()));
        }
    }

    public final int getClassId() {
        return CLASS;
    }

    public SchemaComponent resolve(ValidationContext context) throws ValidationException {
        if (!isResolved()) {
            // Marked first so that a base chain that leads back here returns this type without
            // resolving it again.
            setIsResolved(true);
            SchemaComponent base = getBase();
            if (base != null) {
                int baseClass = base.getClassId();
                if (baseClass == Restriction.CLASS) {
                    SchemaComponent resolvedBase = base.resolve(context);
                    // An absent base has been reported; the type then restricts anySimpleType.
                    if (resolvedBase == null) resolvedBase = BasicTypes.XS_ANY_SIMPLE_TYPE;
                    // The Restriction is replaced as the base by the resolved type, while the
                    // local base still refers to the Restriction for the messages and constraint
                    // lookups below.
                    setBase(resolvedBase);
                    // Errors are reported and resolution then continues, so one pass can report
                    // several problems.
                    if (resolvedBase.testOption(FINAL_RESTRICTION)) {
                        context.error(SchemaComponentConstraint.simpleTypeDerivation(toString(), base.toString()));
                    }
                    if (resolvedBase.getClassId() == 3) {
                        context.error(SchemaComponentConstraint.simpleTypeDerivationComplex(toString(), resolvedBase.toString()));
                    }
                    addOption(DERIVED_BY_RESTRICTION);
                    ValidationFacet facet = resolvedBase.getValidationFacet();
                    ConstrainingFacet constraining = null;
                    if (facet != null) {
                        // This type takes a copy of the base's facet, and the constraining facet
                        // is read from the base's facet.
                        setValidationFacet(facet.copy(this));
                        constraining = facet.getConstraining();
                    }
                    // For a restriction of an anonymous type, the base's constraints are merged
                    // first, then the restriction's own constraints at 586, so the restriction's
                    // facets come after the base's.
                    if (constraining != null && ((Restriction) base).isBasedOnAnynonymous()) {
                        this.merge(context, constraining);
                    }
                    constraining = ((Restriction) base).getConstraints();
                    if (constraining != null) {
                        this.merge(context, constraining);
                    }
                } else {
                    // union (90) or list (80) base
                    if (baseClass == 90 ||
                        baseClass == 80) {
                        // Unlike the restriction path, the facet is assigned by reference from the
                        // list or union base, not copied.
                        base = base.resolve(context);
                        setBase(base);
                        setValidationFacet(base.getValidationFacet());
                        addOption(DERIVED_BY_RESTRICTION);
                        if (baseClass == 90) {
                            addOption(UNION_TYPE);
                        }
                    }
                }
                // A cycle is reported only when the base derives from this type and walking the
                // base chain by class and name reaches this very object.
                if (getBase().isDerivedFrom(this)) {
                    if (getBase().find(CLASS, getName()) == this) {
                        context.error(SchemaComponentConstraint.circularSimpleType(toString()));
                    }
                }
            } else {
                // A type declared with no base derives directly from anySimpleType.
                setBase(BasicTypes.XS_ANY_SIMPLE_TYPE);
            }
            // Returns the superclass resolve result; the non-restriction paths have already stored
            // the resolved base.
            return super.resolve(context);
        } else {
            return this;
        }
    }

    /**
     * Simple types never supply a default value.
     */
    public final CharArrayReference defaultValue(ValidationContext context) {
        return null;
    }

    /**
     * A union type counts as derived from a component only through its Union base, and never from
     * another union-type component.
     */
    public boolean isDerivedFrom(SchemaComponent component) {
        if (isUnionType()) {
            assert m_base instanceof Union;
            return !component.isUnionType() && m_base.isDerivedFrom(component);
        }
        return super.isDerivedFrom(component);
    }

    /**
     * The walk starts at the base, so the type itself is not checked; it finds the list class id
     * used in resolve anywhere in the chain.
     */
    public final boolean isDerivedFromList() {
        SchemaComponent base = getBase();
        while (base != null) {
            if (base.getClassId() == 80) {
                return true;
            }
            base = base.getBase();
        }
        return false;
    }

    /**
     * Same walk as isDerivedFromList, looking for the union class id instead.
     */
    public final boolean isDerivedFromUnion() {
        SchemaComponent base = getBase();
        while (base != null) {
            if (base.getClassId() == 90) {
                return true;
            }
            base = base.getBase();
        }
        return false;
    }

    // for a union type m_base is a Union
    public final boolean isBaseOf(SchemaComponent component) {
        boolean result;
        if (isUnionType()) {
            result = ((Union) m_base).isBaseOf(component);
        } else {
            // For a non-union type this is the reverse test, whether the component derives from
            // this type.
            result = component.isDerivedFrom(this);
        }
        return result;
    }

    /**
     * Facets are merged with sort true in a fixed order: whiteSpace, pattern, enumeration, min/max,
     * length, digits. Absent facets are skipped.
     */
    private void merge(ValidationContext context, ConstrainingFacet constraining) throws ValidationException {
        WhiteSpaceFacet whiteSpace = constraining.getWhiteSpaceFacet();
        if (whiteSpace != null) {
            // Each non-null facet goes through the three-argument merge with sort true; the
            // sequence of these calls fixes the merge order.
            merge(context, whiteSpace, true);
        }
        PatternFacet pattern = constraining.getPatternFacet();
        if (pattern != null) {
            merge(context, pattern, true);
        }
        Enumeration enumeration = constraining.getEnumeration();
        if (enumeration != null) {
            merge(context, enumeration, true);
        }
        MinMaxFacet minMax = constraining.getMinMaxFacet();
        if (minMax != null) {
            merge(context, minMax, true);
        }
        LengthFacet length = constraining.getLengthFacet();
        if (length != null) {
            merge(context, length, true);
        }
        DigitsFacet digits = constraining.getDigitsFacet();
        if (digits != null) {
            merge(context, digits, true);
        }
    }

}
