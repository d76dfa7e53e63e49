/*
 * Models a complex type and resolves it against its base, which starts as an Extension (class id
 * 9) or Restriction (class id 10) component. resolve() does its work once per instance. An
 * extension hands content building to Extension.extend() and then inherits options and the simple
 * facet from the base. A restriction resolves its base, then checks the derived particle model,
 * text permission and attribute model against it and merges the restriction's facets. The content
 * kind is a pair of option bits that markSimpleContent() and markComplexContent() must set before
 * resolve(). Problems are reported to the ValidationContext, and resolution carries on after each
 * one.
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
import com.drabenix.validation.model.ParticleModel;

public class ComplexType
extends ComplexSchemaComponent
{
    //{{ MEMBERS
    /**
        Class id of complexType.
    */
    public static final int CLASS = 3;

    /**
     * Printed by toString() and error messages in place of the name when the type is unnamed, so
     * they never show "null".
     */
    private static final CharArrayReference ANONYMOUS = new CharString("anonymous");
    //}}

    //{{ CONSTRUCTION

    /**
        Creates an empty complexType.
    */
    public ComplexType ()
    {
        super();
    }

    /**
        Creates a new complexType with given name.
        @param name the name of the complexType.
    */
    public ComplexType (final QName name)
    {
            super(name);
    }

    /**
     * Passes abstractness, mixed-content permission and the final and block derivation specs
     * straight to the superclass.
     */
    public ComplexType (final QName name, final boolean isAbstract, final boolean isMixedContentAllowed, final int finalSpec, final int blockSpec)
    {
        super(name, isAbstract, isMixedContentAllowed, finalSpec, blockSpec);
    }

    public String toString()
    {
        // An unnamed type prints as "complexType anonymous".
        return new StringBuffer("complexType ")
                    .append((getName() != null ? getName() : ANONYMOUS)).toString();
    }

    /**
        Returns whether or not (true) the complex type has simple content. Simple content complexTypes only
        have attributes and their content is restricted to a simple datatype.
    */
    public boolean hasSimpleContent()
    {
        // Tests the same option bit that markSimpleContent() sets and isSimpleContent() reads.
        return testOption(131072);
    }

    //}}

    public void checkRedefinition (final ValidationContext validationContext)
    throws ValidationException
    {
        // A redefinition is accepted only when the type derives by restriction or extension from a
        // base whose name equals its own; every other case, including a missing base, reports a
        // redefinition error.
        if ((isDerivedByRestriction() || isDerivedByExtension()) &&
            (getBase() !=  null         &&
             getBase().getName().equals(getName())))
        {
        } else {
            validationContext.error(SchemaRepresentationConstraint.redefineTypeError(toString()));
        }
    }

    /**
     * Always 3; find() lookups use this id to select complex types, as the circular-definition
     * check in resolve() does.
     */
    public final int getClassId ()
    {
        return CLASS;
    }

    /**
        Resolves this type.
    */
    public SchemaComponent resolve (final ValidationContext validationContext)
    throws ValidationException
    {
        // already resolved?

        if (!isResolved()) {
            // The flag is set before the base is touched, so a re-entrant resolve() on this type
            // through a circular base chain returns at once instead of recursing.
            setIsResolved(true);

            if (getBase() != null) { // checks the original base since the resolved base
                                    // might be xs:anyType

                // resolve base, derive if extension

                final int basicClass = getBase().getClassId();

                // An Extension base builds this type's content through extend(), and the checks
                // below then read the base again.
                if (basicClass == 9) { // extension
                    final Extension extensionComponent = (Extension)getBase();
                    extensionComponent.extend(validationContext, this);

                    // Read after extend() rather than before it, so the checks below see whatever
                    // base extend() left in place.
                    final SchemaComponent base = getBase();

                    // extension of a simpleType

                    final boolean deriveToSimple = (base.getClassId() == 4);

                    // 0. base is final

                    if (base.testOption(1)) {
                        // Option 1 on the base is reported as an error here, but resolution
                        // continues; Element.resolve() tests the same bit on a substitution head
                        // when the member's type is not derived by restriction.
                        validationContext.error(SchemaComponentConstraint.nonExtendableComplexType(toString(), base.toString()));
                    }

                    // extension derives a complex type

                    addOption(16384);

                    // 1. simple content extension

                    if (testOption(131072)) {
                        // Simple content may extend neither xs:anyType nor a complex type (class
                        // 3) whose own simple-content bit is clear; extending a class-4 base or a
                        // simple-content complex type passes.
                        if (base == BasicTypes.XS_ANY_TYPE ||
                            (base.getClassId() == 3 && base.testOption(131072) == false))
                        {
                            validationContext.error(SchemaRepresentationConstraint.simpleContentExtensionInvalid(toString(), base.toString()));
                        }
                    }

                    // 2. simpleType<->complexContent

                    if (deriveToSimple && isComplexContent()) {
                        // A class-4 base cannot be extended into complex content.
                        validationContext.error(SchemaRepresentationConstraint.srcCt1(toString()));
                    }

                    // extend content, always at most one content model component
                    // 3. complexType<->complexType, simpleType<->complexType (mixed content)
                    // 4. complexType<->simpleType

                    if (base.testOption(1024)) {
                        // Options are only added here, never cleared, so an extension keeps each
                        // of these two content bits its base has and may carry its own as well.
                        addOption(1024);
                    }

                    if (base.testOption(512)) {
                        addOption(512);
                    }

                    // simple content extension

                    final ValidationFacet baseSimpleFacet = base.getValidationFacet();
                    if (baseSimpleFacet != null) {
                        // The base facet is copied with this type as owner, so the derived type
                        // validates its text through its own facet instance.
                        setValidationFacet(baseSimpleFacet.copy(this));
                    }
                } else if (basicClass == 10) { // restriction
                    // restrict content, always at most one content model component
                    // 3'. complexType<->complexType
                    // 4'. simpleType<->complexType

                    final Restriction restriction = (Restriction)getBase();
                    // The cast is taken before setBase() replaces the Restriction with its
                    // resolved base, because the restriction's constraining facets are still
                    // needed for the merge further down.
                    final SchemaComponent base = getBase().resolve(validationContext);
                    setBase(base); // sets resolved base

                    // restriction does not derive simple type from complex content

                    final boolean deriveFromSimple = (base.getClassId() == 4);
                    // Restricting a class-4 base is an error unless this type has simple content
                    // or the base is xs:anyType.
                    if (deriveFromSimple && isSimpleContent() == false && base != BasicTypes.XS_ANY_TYPE) {
                        validationContext.error(SchemaComponentConstraint.restrictionSimpleType((getName() != null ? getName() : ANONYMOUS).toString(), (base.getName() != null ? base.getName() : ANONYMOUS).toString()));
                    }

                    // 0. base is final

                    if (getBase().testOption(2)) {
                        // Option 2 is the restriction counterpart of the option-1 check in the
                        // extension branch; Element.resolve() picks the same bit for substitution
                        // members whose type derives by restriction.
                        validationContext.error(SchemaComponentConstraint.nonExtendableComplexType(toString(), base.toString()));
                    }

                    // restriction derives a complex type
                    addOption(32768);

                    // Only a complex base (class 3) gets the content-model and text checks; any
                    // other base goes straight to the attribute checks.
                    final int baseClass = base.getClassId();

                    // 1. No compatibility check with anyType

                    if (baseClass == 3) { // base is complex
                        // checks content model validity
                        if (base.testOption(1024) == false && base.testOption(65536) == false) {
                            // base type contains no elements
                            if (testOption(1024)) {
                                // When the base has neither option 1024 nor complex content, the
                                // derived type may not carry option 1024 either.
                                validationContext.error(SchemaComponentConstraint.elementsInDerivedSimpleType(base.toString(), toString()));
                            }
                        } else {
                            // The base has content here, and the outcome depends on the derived
                            // type: no content at all, content with a base model to compare, or a
                            // model of its own over a base with none.
                            final ParticleModel baseParticleModel = ((ComplexType)base).getParticleModel();
                            if (testOption(1024) == false && testOption(65536) == false) {
                                // derived type is simple
                                if (baseParticleModel != null && baseParticleModel.isEmptiable() == false) {
                                    // A derived type without element content is valid only when
                                    // the base particle model can be empty.
                                    validationContext.error(SchemaComponentConstraint.baseContentNotEmptiable(base.toString(), toString()));
                                }
                            } else if (baseParticleModel != null) { // derived type contains an element
                                final ParticleModel particleModel = getParticleModel();
                                if (particleModel == null) {
                                    // A derived type with no particle model of its own is given
                                    // the base's model.
                                    setParticleModel(baseParticleModel);
                                } else {
                                    // Otherwise the base model checks that the derived model is a
                                    // valid restriction of it, reporting through the context.
                                    baseParticleModel.validateRestriction(validationContext, particleModel, this);
                                }
                            } else if (getParticleModel() != null) {
                                // derived type contains elements but base type EMPTY
                                validationContext.error(SchemaComponentConstraint.elementsInDerivedSimpleType(base.toString(), toString()));
                            }
                        }

                        // 2. merge N <= N' then M <= M'

                        if (base.testOption(512)) {
                            // Simple content keeps the base's text, checked with this type's
                            // facets too.
                            if (isSimpleContent() && base.hasSimpleContent()) {
                                addOption(512);
                            }
                            // Option 512 may come from the schema or from the line above. Either
                            // way, the type starts from a copy of the base facet, and the assert
                            // states that a base with option 512 must have one.
                            if (testOption(512)) {
                                final ValidationFacet baseSimpleFacet = base.getValidationFacet();
                                assert baseSimpleFacet != null: "ComplexType::resolve(): base facet of simple type is null.";
                                setValidationFacet(baseSimpleFacet.copy(this));

                                if (isSimpleContent()) {
                                    // merge derived type
                                    final ConstrainingFacet restrictionRef = restriction.getConstraints();

                                    // The restriction's facets are merged one kind at a time in a
                                    // fixed order (pattern, enumeration, min/max, length, digits),
                                    // and absent kinds are skipped.
                                    final PatternFacet patternFacetRef = restrictionRef.getPatternFacet();
                                    if (patternFacetRef != null) {
                                        merge(validationContext, patternFacetRef, true);
                                    }

                                    final Enumeration enumerationRef = restrictionRef.getEnumeration();
                                    if (enumerationRef != null) {
                                        merge(validationContext, enumerationRef, true);
                                    }

                                    final MinMaxFacet minMaxRef = restrictionRef.getMinMaxFacet();
                                    if (minMaxRef != null) {
                                        merge(validationContext, minMaxRef, true);
                                    }

                                    final LengthFacet lengthRef = restrictionRef.getLengthFacet();
                                    if (lengthRef != null) {
                                        merge(validationContext, lengthRef, true);
                                    }

                                    final DigitsFacet digitsRef = restrictionRef.getDigitsFacet();
                                    if (digitsRef != null) {
                                        merge(validationContext, digitsRef, true);
                                    }
                                }
                            }
                        } else if (testOption(512)) {
                            // A derived type with option 512 is an error when its complex base
                            // lacks that option.
                            validationContext.error(SchemaComponentConstraint.textNotAllowed(base.toString(), toString()));
                        }
                    }

                    // check attributes.

                    AttributeModel derivedAttrModelRef = getAttributeModel();
                    AttributeModel baseAttrModelRef = base.getAttributeModel();
                    // Nothing is checked when neither side has an attribute model. A missing
                    // derived model becomes an empty one, so the base's attributes are restricted
                    // against none. A missing base model, for a non-class-4 base, is created on
                    // the base component itself.
                    if (derivedAttrModelRef != null || baseAttrModelRef != null) {
                        if (derivedAttrModelRef == null) {
                            setAttributeModel(new AttributeModel(this));
                            derivedAttrModelRef = getAttributeModel();
                        } else if (baseAttrModelRef == null && deriveFromSimple == false) {
                            base.setAttributeModel(new AttributeModel(base));
                            baseAttrModelRef = base.getAttributeModel();
                        }
                        // Attribute restriction is skipped for class-4 bases, whose attribute
                        // model may still be null at this point.
                        if (deriveFromSimple == false) {
                            derivedAttrModelRef.restrict(validationContext,
                                                         baseAttrModelRef);
                        }
                    }
                }

                // check circular definitions between base types
                if (getBase().isDerivedFrom(this)) {
                    // Reported only when the base derives from this type and a class-3 lookup by
                    // this name from the base returns this very instance.
                    if (getBase().find(3, getName()) == this) {
                        validationContext.error(SchemaComponentConstraint.circularComplexType(toString()));
                    }
                }
            } else {
                // A type with no base at all is given xs:anyType.
                setBase(BasicTypes.XS_ANY_TYPE);
            }
        }
        return this;
    }

    /**
     * Sets option 65536, which isComplexContent() tests; it must be called before resolve() for
     * the content checks to see it.
     */
    public final void markComplexContent ()
    {
        addOption(65536);
    }

    /**
     * Sets option 131072, which isSimpleContent() and hasSimpleContent() test; like
     * markComplexContent(), it must be called before resolve().
     */
    public final void markSimpleContent ()
    {
        addOption(131072);
    }

    public final boolean isSimpleContent ()
    {
        return testOption(131072);
    }

    public final boolean isComplexContent ()
    {
        return testOption(65536);
    }
}
