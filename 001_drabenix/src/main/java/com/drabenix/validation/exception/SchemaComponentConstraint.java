package com.drabenix.validation.exception;

import com.drabenix.error.ValidationException;

/**
 * Schema component constraints: a component of a schema breaks a rule of XML Schema, as
 * found while the schema is compiled and resolved.
 * <P>
 * One factory a rule; each builds a plain English message from its arguments.
 */
public class SchemaComponentConstraint extends ValidationException {

    private SchemaComponentConstraint(String message) {
        super(message);
    }

    private SchemaComponentConstraint(String message, Throwable cause) {
        super(message);
        // A null cause is left unset, so that a caller may still set one with initCause.
        if (cause != null) {
            initCause(cause);
        }
    }

    /**
     * Derivation valid (restriction): a fixed attribute value differs from the base's value.
     */
    public static SchemaComponentConstraint attributeDefaultMismatch(String attribute, String fixedValue, String baseValue, String derived, String base) {
        return new SchemaComponentConstraint("the fixed value " + fixedValue + " of " + attribute + " in " + derived + " differs from the value " + baseValue + " it has in the base " + base);
    }

    /**
     * An attribute value differs from its fixed value.
     */
    public static SchemaComponentConstraint attributeFixedValue(String attribute, String value, String fixedValue) {
        return new SchemaComponentConstraint("the value " + value + " of " + attribute + " differs from its fixed value " + fixedValue);
    }

    /**
     * An attribute of an ID type with a value constraint.
     */
    public static SchemaComponentConstraint attributeFixedWithID(String attribute) {
        return new SchemaComponentConstraint(attribute + " is derived from ID and may have no fixed or default value");
    }

    /**
     * Attribute group properties correct: an attribute is declared twice.
     */
    public static SchemaComponentConstraint attributeGroupProperties(String group, String attribute) {
        return new SchemaComponentConstraint("the attributes of attribute group " + group + " must have unique names, and " + attribute + " appears twice");
    }

    /**
     * Derivation valid (restriction): an attribute the base does not allow.
     */
    public static SchemaComponentConstraint attributeNotFound(String attribute, String derived, String base) {
        return new SchemaComponentConstraint(attribute + " of " + derived + " is not allowed by the attributes or the wildcard of the base " + base);
    }

    /**
     * Attribute properties correct: a default or fixed value that its type rejects.
     */
    public static SchemaComponentConstraint attributeProperties(String value, String attribute) {
        return new SchemaComponentConstraint("the value " + value + " of " + attribute + " is not valid for its type");
    }

    /**
     * Derivation valid (restriction): a wildcard wider than the base's.
     */
    public static SchemaComponentConstraint attributeWildcardSuperset(String derived, String base) {
        return new SchemaComponentConstraint("the attribute wildcard of " + derived + " is not a subset of the attribute wildcard of the base " + base);
    }

    /**
     * Derivation valid (restriction): a wildcard the base lacks.
     */
    public static SchemaComponentConstraint baseWildcardMissing(String derived, String base) {
        return new SchemaComponentConstraint(derived + " has an attribute wildcard, but its base " + base + " has none");
    }

    /**
     * Derivation valid (restriction): a required attribute of the base made optional.
     */
    public static SchemaComponentConstraint derivedAttributeRequired(String base, String derived) {
        return new SchemaComponentConstraint("a required attribute of the base " + base + " is not required in " + derived);
    }

    /**
     * Derivation valid (restriction): an attribute type not derived from the base's.
     */
    public static SchemaComponentConstraint derivedAttributeType(String base, String derived, String attribute) {
        return new SchemaComponentConstraint("the type of " + attribute + " in " + derived + " is not derived from its type in the base " + base);
    }

    /**
     * Derivation valid: a wildcard of the base is left out.
     */
    public static SchemaComponentConstraint derivedWildcardMissing(String base, String derived) {
        return new SchemaComponentConstraint("the base " + base + " has an attribute wildcard, but " + derived + " lacks it");
    }

    /**
     * Derivation valid (restriction): a wildcard wider than the base's.
     */
    public static SchemaComponentConstraint derivedWildcardSubset(String base, String derived) {
        return new SchemaComponentConstraint("the attribute wildcard of " + derived + " is not a subset of the attribute wildcard of the base " + base);
    }

    /**
     * An attribute declared twice in a type.
     */
    public static SchemaComponentConstraint duplicateAttribute(String component, String attribute) {
        return new SchemaComponentConstraint(attribute + " is declared more than once in " + component);
    }

    /**
     * An attribute whose type is not simple.
     */
    public static SchemaComponentConstraint illegalAttributeType(String attribute, String type) {
        return new SchemaComponentConstraint("the type " + type + " of " + attribute + " is not a simple type");
    }

    /**
     * A type with two ID attributes.
     */
    public static SchemaComponentConstraint multipleIDAttributes(String component, String first, String second) {
        return new SchemaComponentConstraint(component + " has more than one attribute derived from ID: " + first + " and " + second);
    }

    /**
     * Derivation valid (restriction): an attribute type not derived from the base's.
     */
    public static SchemaComponentConstraint restrictionAttributeDerivationInvalid(String attribute, String derived, String base, String derivedType, String baseType) {
        return new SchemaComponentConstraint("the type " + derivedType + " of " + attribute + " in " + derived + " is not derived from its type " + baseType + " in the base " + base);
    }

    /**
     * Derivation valid (restriction): a required attribute made optional.
     */
    public static SchemaComponentConstraint restrictionAttributeRequired(String attribute, String derived, String base) {
        return new SchemaComponentConstraint(attribute + " is required in the base " + base + " and must be required in " + derived + " too");
    }

    /**
     * Derivation valid (restriction): content removed from a base that requires it.
     */
    public static SchemaComponentConstraint baseContentNotEmptiable(String base, String derived) {
        return new SchemaComponentConstraint(derived + " has no element content, but the content of its base " + base + " cannot be empty");
    }

    /**
     * A complex type whose base chain leads back to it.
     */
    public static SchemaComponentConstraint circularComplexType(String type) {
        return new SchemaComponentConstraint(type + " is derived from itself");
    }

    /**
     * A simple type whose base chain leads back to it.
     */
    public static SchemaComponentConstraint circularSimpleType(String type) {
        return new SchemaComponentConstraint(type + " is derived from itself");
    }

    /**
     * A complex type's block attribute is not valid.
     */
    public static SchemaComponentConstraint complexTypeBlockValue(String type, String value) {
        return new SchemaComponentConstraint("the block value '" + value + "' of complex type " + type + " is not valid");
    }

    /**
     * A complex type's final attribute is not valid.
     */
    public static SchemaComponentConstraint complexTypeFinalValue(String type, String value) {
        return new SchemaComponentConstraint("the final value '" + value + "' of complex type " + type + " is not valid");
    }

    /**
     * A complex type restricts a base that forbids it.
     */
    public static SchemaComponentConstraint complexTypeRestriction(String base, String derived) {
        return new SchemaComponentConstraint(base + " is final for restriction, so " + derived + " cannot restrict it");
    }

    /**
     * Particle restriction: an element lifts a block of the base element.
     */
    public static SchemaComponentConstraint derivedBlockMismatch(String base, String derived) {
        return new SchemaComponentConstraint(derived + " must block at least what " + base + " blocks");
    }

    /**
     * Particle restriction: an element renamed in a restriction.
     */
    public static SchemaComponentConstraint derivedNameMismatch(String base, String derived) {
        return new SchemaComponentConstraint(derived + " does not have the name of " + base + ", which it restricts");
    }

    /**
     * Particle restriction: an element made nillable.
     */
    public static SchemaComponentConstraint derivedNillableMismatch(String base, String derived) {
        return new SchemaComponentConstraint(derived + " is nillable, but " + base + ", which it restricts, is not");
    }

    /**
     * Particle restriction: an element type that does not restrict the base element's type.
     */
    public static SchemaComponentConstraint derivedTypeMismatch(String derivedType, String derived, String baseType, String base) {
        return new SchemaComponentConstraint("the type " + derivedType + " of " + derived + " is not a restriction of the type " + baseType + " of " + base);
    }

    /**
     * Particle restriction: an element fixed to another value.
     */
    public static SchemaComponentConstraint derivedValueMismatch(String baseValue, String derivedValue) {
        return new SchemaComponentConstraint("the fixed value " + derivedValue + " differs from the fixed value " + baseValue + " of the base element");
    }

    /**
     * An element's block attribute is not valid.
     */
    public static SchemaComponentConstraint elementBlockValue(String element, String value) {
        return new SchemaComponentConstraint("the block value '" + value + "' of element " + element + " is not valid");
    }

    /**
     * An element value constraint that its type rejects.
     */
    public static SchemaComponentConstraint elementDefaultInvalid(String element, String type, String value) {
        return new SchemaComponentConstraint("the default value " + value + " of " + element + " is not valid for its type " + type);
    }

    /**
     * An element's final attribute is not valid.
     */
    public static SchemaComponentConstraint elementFinalValue(String element, String value) {
        return new SchemaComponentConstraint("the final value '" + value + "' of element " + element + " is not valid");
    }

    /**
     * An element of an ID type with a value constraint.
     */
    public static SchemaComponentConstraint elementFixedWithID(String element) {
        return new SchemaComponentConstraint(element + " has a type derived from ID and may have no fixed or default value");
    }

    /**
     * An element name that is not an NCName.
     */
    public static SchemaComponentConstraint elementNameInvalid(String name) {
        return new SchemaComponentConstraint("'" + name + "' is not a valid element name");
    }

    /**
     * Derivation valid (restriction): elements added to a base without element content.
     */
    public static SchemaComponentConstraint elementsInDerivedSimpleType(String base, String derived) {
        return new SchemaComponentConstraint(derived + " has element content, but its base " + base + " has none");
    }

    /**
     * Element declarations consistent.
     */
    public static SchemaComponentConstraint elementsInconsistent(String element, String firstType, String secondType) {
        return new SchemaComponentConstraint("element " + element + " appears in one content model with two types, " + firstType + " and " + secondType);
    }

    /**
     * A type derived from a final base.
     */
    public static SchemaComponentConstraint nonExtendableComplexType(String derived, String base) {
        return new SchemaComponentConstraint(base + " is final, so " + derived + " cannot be derived from it");
    }

    /**
     * A complex type restricting a simple type without simple content.
     */
    public static SchemaComponentConstraint restrictionSimpleType(String derived, String base) {
        return new SchemaComponentConstraint(derived + " restricts the simple type " + base + " but does not have simple content");
    }

    /**
     * A simple type restricts a base that forbids it.
     */
    public static SchemaComponentConstraint simpleTypeDerivation(String derived, String base) {
        return new SchemaComponentConstraint(base + " is final for restriction, so " + derived + " cannot restrict it");
    }

    /**
     * A simple type with a complex base.
     */
    public static SchemaComponentConstraint simpleTypeDerivationComplex(String derived, String base) {
        return new SchemaComponentConstraint("the simple type " + derived + " cannot be derived from the complex type " + base);
    }

    /**
     * A simple type's final attribute is not valid.
     */
    public static SchemaComponentConstraint simpleTypeFinalValue(String type, String value) {
        return new SchemaComponentConstraint("the final value '" + value + "' of simple type " + type + " is not valid");
    }

    /**
     * A simple type name that is not an NCName.
     */
    public static SchemaComponentConstraint simpleTypeNameInvalid(String name) {
        return new SchemaComponentConstraint("'" + name + "' is not a valid simple type name");
    }

    /**
     * A union with a member that forbids it.
     */
    public static SchemaComponentConstraint simpleTypeUnionFinal(String union, String member) {
        return new SchemaComponentConstraint("the member type " + member + " of " + union + " is final for union");
    }

    /**
     * Substitution group: a member whose type does not derive from the head's.
     */
    public static SchemaComponentConstraint substitutionDerivationInvalid(String type, String element, String headType, String head) {
        return new SchemaComponentConstraint("the type " + type + " of " + element + " is not validly derived from the type " + headType + " of its substitution group head " + head);
    }

    /**
     * Substitution group: a cycle.
     */
    public static SchemaComponentConstraint substitutionGroupCyclic(String element, String head) {
        return new SchemaComponentConstraint("the substitution group of " + element + " through " + head + " leads back to itself");
    }

    /**
     * Substitution group: an undeclared head.
     */
    public static SchemaComponentConstraint substitutionGroupUnresolved(String head) {
        return new SchemaComponentConstraint("the substitution group head " + head + " is not declared");
    }

    /**
     * Derivation valid (restriction): mixed content added.
     */
    public static SchemaComponentConstraint textNotAllowed(String base, String derived) {
        return new SchemaComponentConstraint(derived + " allows text, but its base " + base + " does not");
    }

    /**
     * A union member type that is not simple.
     */
    public static SchemaComponentConstraint invalidUnionType(String union, String member) {
        return new SchemaComponentConstraint(member + " is not a simple type and cannot be a member type of " + union);
    }

    /**
     * A list whose item type is not atomic.
     */
    public static SchemaComponentConstraint listOfAtomic(String list, String item) {
        return new SchemaComponentConstraint("the item type " + item + " of " + list + " is not atomic");
    }

    /**
     * A facet that a list type does not allow.
     */
    public static SchemaComponentConstraint listDerivationInvalid(String facet, String list) {
        return new SchemaComponentConstraint("the facet " + facet + " does not apply to the list type " + list);
    }

    /**
     * A facet that a union type does not allow.
     */
    public static SchemaComponentConstraint unionFacetRestriction(String union, String facet) {
        return new SchemaComponentConstraint("the facet " + facet + " does not apply to the union type " + union);
    }

    /**
     * Two global components of the same kind and name.
     */
    public static SchemaComponentConstraint duplicateComponent(String component) {
        return new SchemaComponentConstraint(component + " is defined more than once");
    }

    /**
     * An attribute's form attribute is not valid.
     */
    public static SchemaComponentConstraint invalidAttributeForm(String value) {
        return new SchemaComponentConstraint("'" + value + "' is not a valid attribute form: it must be qualified or unqualified");
    }

    /**
     * A schema's attributeFormDefault is not valid.
     */
    public static SchemaComponentConstraint invalidAttributeFormDefault(String value) {
        return new SchemaComponentConstraint("'" + value + "' is not a valid attributeFormDefault: it must be qualified or unqualified");
    }

    /**
     * An attribute's use attribute is not valid.
     */
    public static SchemaComponentConstraint invalidAttributeUse(String value) {
        return new SchemaComponentConstraint("'" + value + "' is not a valid attribute use: it must be optional, prohibited or required");
    }

    /**
     * A complex type's abstract attribute is not valid.
     */
    public static SchemaComponentConstraint invalidComplexTypeAbstract(String type, String value) {
        return new SchemaComponentConstraint("the abstract value '" + value + "' of complex type " + type + " is not a boolean");
    }

    /**
     * A complex type's mixed attribute is not valid.
     */
    public static SchemaComponentConstraint invalidComplexTypeMixed(String type, String value) {
        return new SchemaComponentConstraint("the mixed value '" + value + "' of complex type " + type + " is not a boolean");
    }

    /**
     * An element's abstract attribute is not valid.
     */
    public static SchemaComponentConstraint invalidElementAbstract(String element, String value) {
        return new SchemaComponentConstraint("the abstract value '" + value + "' of element " + element + " is not a boolean");
    }

    /**
     * An element's form attribute is not valid.
     */
    public static SchemaComponentConstraint invalidElementForm(String value) {
        return new SchemaComponentConstraint("'" + value + "' is not a valid element form: it must be qualified or unqualified");
    }

    /**
     * A schema's elementFormDefault is not valid.
     */
    public static SchemaComponentConstraint invalidElementFormDefault(String value) {
        return new SchemaComponentConstraint("'" + value + "' is not a valid elementFormDefault: it must be qualified or unqualified");
    }

    /**
     * An element's nillable attribute is not valid.
     */
    public static SchemaComponentConstraint invalidElementNillable(String element, String value) {
        return new SchemaComponentConstraint("the nillable value '" + value + "' of element " + element + " is not a boolean");
    }

    /**
     * A global complex type without a name.
     */
    public static SchemaComponentConstraint nameInGlobalComplexType() {
        return new SchemaComponentConstraint("a global complex type must have a name");
    }

    /**
     * A global simple type without a name.
     */
    public static SchemaComponentConstraint nameInGlobalSimpleType() {
        return new SchemaComponentConstraint("a global simple type must have a name");
    }

    /**
     * An attribute declaration named xmlns.
     */
    public static SchemaComponentConstraint xmlnsNotAllowed() {
        return new SchemaComponentConstraint("an attribute may not be named xmlns");
    }

    /**
     * An attribute declaration in the xsi namespace.
     */
    public static SchemaComponentConstraint xsiNotAllowed(String attribute) {
        return new SchemaComponentConstraint("attribute " + attribute + " may not be declared in the XML Schema instance namespace");
    }

    /**
     * All group limited: a particle other than an element in an all group.
     */
    public static SchemaComponentConstraint allGroupLimited(String particle, String all) {
        return new SchemaComponentConstraint(particle + " may not appear in " + all + ": an all group holds elements only");
    }

    /**
     * All group limited: an all group that may occur more than once.
     */
    public static SchemaComponentConstraint allGroupMinMax(String all) {
        return new SchemaComponentConstraint(all + " must occur at most once");
    }

    /**
     * All group limited: an all group that may occur more than once.
     */
    public static SchemaComponentConstraint allGroupMinMaxLimited(String particle, String all) {
        return new SchemaComponentConstraint(particle + " cannot be added to " + all + ", which must occur at most once");
    }

    /**
     * All group limited: an all group that is not the top of a content model.
     */
    public static SchemaComponentConstraint allTopLevel(String all) {
        return new SchemaComponentConstraint(all + " must be the whole content model");
    }

    /**
     * Particle derivation (NSCompat): the wildcard excludes the element's namespace.
     */
    public static SchemaComponentConstraint derivationNamespaceCompatibility() {
        return new SchemaComponentConstraint("the namespace of an element in the base is not allowed by the wildcard that restricts it");
    }

    /**
     * Particle derivation (NameAndTypeOK): an occurrence range wider than the base's.
     */
    public static SchemaComponentConstraint derivedOccurrenceRange(String element, String base, int minimum, int maximum, int baseMinimum, int baseMaximum) {
        return new SchemaComponentConstraint("the occurrence range " + range(minimum, maximum) + " of " + element + " is not within the range " + range(baseMinimum, baseMaximum) + " of " + base);
    }

    /**
     * Particle derivation (NSRecurseCheckCardinality): a group range not within the wildcard's.
     */
    public static SchemaComponentConstraint effectiveTotalRangeInvalid(int baseMinimum, int baseMaximum, int minimum, int maximum) {
        return new SchemaComponentConstraint("the effective total range " + range(baseMinimum, baseMaximum) + " of the base group is not within the range " + range(minimum, maximum) + " of the wildcard");
    }

    /**
     * Particle valid (restriction): a forbidden pairing of particle kinds.
     */
    public static SchemaComponentConstraint forbiddenDerivation(String base, String derived) {
        return new SchemaComponentConstraint(derived + " cannot restrict " + base + ": no derivation between these particle kinds is allowed");
    }

    /**
     * Model group: a group that contains itself.
     */
    public static SchemaComponentConstraint groupCyclic(String group) {
        return new SchemaComponentConstraint("the model group " + group + " refers to itself");
    }

    /**
     * Particle derivation (MapAndSum): a particle of the sequence without a counterpart in the
     * choice.
     */
    public static SchemaComponentConstraint mapAndSumMapping(String particle, String sequence, String group, String choice) {
        return new SchemaComponentConstraint(particle + " of " + sequence + " in " + group + " maps to no particle of " + choice);
    }

    /**
     * Particle derivation (MapAndSum): a sequence range not within the choice's.
     */
    public static SchemaComponentConstraint mapAndSumOccurrenceRange(int minimum, int maximum, int derivedMinimum, int derivedMaximum) {
        return new SchemaComponentConstraint("the occurrence range " + range(derivedMinimum, derivedMaximum) + " of the sequence is not within the range " + range(minimum, maximum) + " of the choice");
    }

    /**
     * Particle derivation (NSCompat): an element range not within the wildcard's.
     */
    public static SchemaComponentConstraint namespaceOccurrenceRange(String element, int minimum, int maximum, String wildcard, int wildcardMinimum, int wildcardMaximum) {
        return new SchemaComponentConstraint("the occurrence range " + range(minimum, maximum) + " of " + element + " is not within the range " + range(wildcardMinimum, wildcardMaximum) + " of " + wildcard);
    }

    /**
     * Particle derivation (NSSubset): a wildcard wider than the base's. The cause may be null.
     */
    public static SchemaComponentConstraint nsSubsetInvalid(ValidationException cause, String base, String derived, String context) {
        return new SchemaComponentConstraint("the wildcard " + derived + " in " + context + " is not a subset of the wildcard " + base + reason(cause), cause);
    }

    /**
     * Particle derivation (NSSubset): a wildcard range wider than the base's.
     */
    public static SchemaComponentConstraint nsSubsetOccurrenceRange(int minimum, int maximum, int baseMinimum, int baseMaximum) {
        return new SchemaComponentConstraint("the occurrence range " + range(minimum, maximum) + " of the wildcard is not within the range " + range(baseMinimum, baseMaximum) + " of the base wildcard");
    }

    /**
     * Particle correct: maxOccurs below 1.
     */
    public static SchemaComponentConstraint particleInvalidMax(String particle, String maximum) {
        return new SchemaComponentConstraint("the maximum occurrence " + maximum + " of " + particle + " must be at least 1");
    }

    /**
     * Particle correct: minOccurs above maxOccurs.
     */
    public static SchemaComponentConstraint particleMinGreaterThanMax(String particle, String minimum, String maximum) {
        return new SchemaComponentConstraint("the minimum occurrence " + minimum + " of " + particle + " is greater than its maximum " + maximum);
    }

    /**
     * Particle derivation (RecurseAsIfGroup).
     */
    public static SchemaComponentConstraint recurseAsIfGroup(ValidationException cause, String element) {
        return new SchemaComponentConstraint("element " + element + ", taken as a group of one, is not validly restricted" + reason(cause), cause);
    }

    /**
     * Particle derivation (Recurse): a member that is not a valid restriction.
     */
    public static SchemaComponentConstraint recurseChildInvalid() {
        return new SchemaComponentConstraint("a particle of the group does not restrict the base particle");
    }

    /**
     * Particle derivation (RecurseLax): an extra particle in the derived choice.
     */
    public static SchemaComponentConstraint recurseLaxDerivedExtra(String base, String derived, String particle) {
        return new SchemaComponentConstraint(particle + " of " + derived + " maps to no particle of the base " + base);
    }

    /**
     * Particle derivation (RecurseLax): a particle that restricts no base particle.
     */
    public static SchemaComponentConstraint recurseLaxMapping(ValidationException cause, String baseParticle, String particle, String choice) {
        return new SchemaComponentConstraint(particle + " does not restrict " + baseParticle + " of " + choice + reason(cause), cause);
    }

    /**
     * Particle derivation (RecurseLax): a range wider than the base's.
     */
    public static SchemaComponentConstraint recurseLaxOccurrenceSubset(int minimum, int maximum, int derivedMinimum, int derivedMaximum) {
        return new SchemaComponentConstraint("the occurrence range " + range(derivedMinimum, derivedMaximum) + " of the derived group is not within the range " + range(minimum, maximum) + " of the base choice");
    }

    /**
     * Particle derivation (Recurse): a required base particle without a counterpart.
     */
    public static SchemaComponentConstraint recurseNoMapping(String particle) {
        return new SchemaComponentConstraint(particle + " of the base is neither matched nor emptiable");
    }

    /**
     * Particle derivation (Recurse): a range not within the base's.
     */
    public static SchemaComponentConstraint recurseOccurrenceRange(String particle, int minimum, int maximum, String group, int groupMinimum, int groupMaximum) {
        return new SchemaComponentConstraint("the occurrence range " + range(minimum, maximum) + " of " + particle + " is not within the range " + range(groupMinimum, groupMaximum) + " of " + group);
    }

    /**
     * Particle derivation (RecurseUnordered): an unmatched particle that is required.
     */
    public static SchemaComponentConstraint recurseUnorderedEmptiable(String base, String derived, String particle) {
        return new SchemaComponentConstraint(particle + " of " + derived + " is missing from the base " + base + " and is not emptiable");
    }

    /**
     * Particle derivation (RecurseUnordered): a particle mapped twice.
     */
    public static SchemaComponentConstraint recurseUnorderedMultipleMappings(String base, String derived, String particle) {
        return new SchemaComponentConstraint(particle + " of " + derived + " maps more than once into the base " + base);
    }

    /**
     * Particle derivation (RecurseUnordered): a range wider than the base's.
     */
    public static SchemaComponentConstraint recurseUnorderedOccurrenceSubset(int minimum, int maximum, int derivedMinimum, int derivedMaximum) {
        return new SchemaComponentConstraint("the occurrence range " + range(derivedMinimum, derivedMaximum) + " of the sequence is not within the range " + range(minimum, maximum) + " of the base all group");
    }

    /**
     * Particle derivation (RecurseUnordered): a particle that restricts nothing in the base.
     */
    public static SchemaComponentConstraint recurseUnorderedValidDerivation(String base, String derived, String particle) {
        return new SchemaComponentConstraint(particle + " of " + derived + " does not restrict any particle of the base " + base);
    }

    /**
     * Particle derivation (Recurse): a member that is not a valid restriction.
     */
    public static SchemaComponentConstraint recurseValid(ValidationException cause, String base, String derived, String particle) {
        return new SchemaComponentConstraint(particle + " of " + derived + " does not restrict the base " + base + reason(cause), cause);
    }

    /**
     * Unique particle attribution.
     */
    public static SchemaComponentConstraint uniqueParticleAttribution(String particles) {
        return new SchemaComponentConstraint("the content model is ambiguous: " + particles + " compete for the same element");
    }

    /**
     * Attribute wildcard intersection.
     */
    public static SchemaComponentConstraint wildcardIntersection(String wildcard, String other) {
        return new SchemaComponentConstraint("the intersection of the wildcards " + wildcard + " and " + other + " cannot be expressed");
    }

    /**
     * A wildcard namespace value that is not valid.
     */
    public static SchemaComponentConstraint wildcardNamespaceInvalid(String namespace) {
        return new SchemaComponentConstraint("'" + namespace + "' is not a valid wildcard namespace");
    }

    /**
     * A wildcard processContents that is not valid.
     */
    public static SchemaComponentConstraint illegalProcessContents(String value) {
        return new SchemaComponentConstraint("'" + value + "' is not a valid processContents: it must be lax, skip or strict");
    }

    /**
     * Applicable facets: a facet the type does not allow.
     */
    public static SchemaComponentConstraint applicableFacets(String type, String facet) {
        return new SchemaComponentConstraint("the facet " + facet + " does not apply to " + type);
    }

    /**
     * Enumeration valid restriction: a value outside the base type.
     */
    public static SchemaComponentConstraint enumerationValidRestriction(String value, String type) {
        return new SchemaComponentConstraint("the enumerated value " + value + " is not valid for " + type);
    }

    /**
     * A fixed facet given another value.
     */
    public static SchemaComponentConstraint fixedFacetModification(String type, String facet) {
        return new SchemaComponentConstraint("the facet " + facet + " is fixed in the base of " + type + " and cannot be changed");
    }

    /**
     * fractionDigits valid restriction.
     */
    public static SchemaComponentConstraint fractionDigitsValidRestriction(String type, int fractionDigits, int baseFractionDigits) {
        return new SchemaComponentConstraint("the fractionDigits " + fractionDigits + " of " + type + " is greater than the fractionDigits " + baseFractionDigits + " of its base");
    }

    /**
     * fractionDigits less than or equal to totalDigits.
     */
    public static SchemaComponentConstraint fractionExceedsTotalDigits(String type, int fractionDigits, int totalDigits) {
        return new SchemaComponentConstraint("the fractionDigits " + fractionDigits + " of " + type + " is greater than its totalDigits " + totalDigits);
    }

    /**
     * length and minLength or maxLength specified.
     */
    public static SchemaComponentConstraint lengthMinLengthMaxLength(String type, String facet, String other) {
        return new SchemaComponentConstraint(type + " may not have both " + facet + " and " + other);
    }

    /**
     * maxExclusive valid restriction, clause 1.
     */
    public static SchemaComponentConstraint maxExclusiveValid1(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the maxExclusive " + value + " of " + type + " is greater than the maxExclusive " + baseValue + " of its base");
    }

    /**
     * maxExclusive valid restriction, clause 2.
     */
    public static SchemaComponentConstraint maxExclusiveValid2(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the maxExclusive " + value + " of " + type + " is greater than the maxInclusive " + baseValue + " of its base");
    }

    /**
     * maxExclusive valid restriction, clause 3.
     */
    public static SchemaComponentConstraint maxExclusiveValid3(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the maxExclusive " + value + " of " + type + " is not greater than the minInclusive " + baseValue + " of its base");
    }

    /**
     * maxExclusive valid restriction, clause 4.
     */
    public static SchemaComponentConstraint maxExclusiveValid4(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the maxExclusive " + value + " of " + type + " is not greater than the minExclusive " + baseValue + " of its base");
    }

    /**
     * maxInclusive and maxExclusive specified.
     */
    public static SchemaComponentConstraint maxInclusiveMaxExclusive(String type) {
        return new SchemaComponentConstraint(type + " may not have both maxInclusive and maxExclusive");
    }

    /**
     * maxInclusive valid restriction, clause 1.
     */
    public static SchemaComponentConstraint maxInclusiveValid1(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the maxInclusive " + value + " of " + type + " is greater than the maxInclusive " + baseValue + " of its base");
    }

    /**
     * maxInclusive valid restriction, clause 2.
     */
    public static SchemaComponentConstraint maxInclusiveValid2(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the maxInclusive " + value + " of " + type + " is not less than the maxExclusive " + baseValue + " of its base");
    }

    /**
     * maxInclusive valid restriction, clause 3.
     */
    public static SchemaComponentConstraint maxInclusiveValid3(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the maxInclusive " + value + " of " + type + " is less than the minInclusive " + baseValue + " of its base");
    }

    /**
     * maxInclusive valid restriction, clause 4.
     */
    public static SchemaComponentConstraint maxInclusiveValid4(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the maxInclusive " + value + " of " + type + " is not greater than the minExclusive " + baseValue + " of its base");
    }

    /**
     * maxLength valid restriction.
     */
    public static SchemaComponentConstraint maxLengthValidRestriction(String type, int maxLength, int baseMaxLength) {
        return new SchemaComponentConstraint("the maxLength " + maxLength + " of " + type + " is greater than the maxLength " + baseMaxLength + " of its base");
    }

    /**
     * minExclusive less than or equal to maxExclusive.
     */
    public static SchemaComponentConstraint minExclusiveLessThanMaxExclusive(String type, String minimum, String maximum) {
        return new SchemaComponentConstraint("the minExclusive " + minimum + " of " + type + " is greater than its maxExclusive " + maximum);
    }

    /**
     * minExclusive less than maxInclusive.
     */
    public static SchemaComponentConstraint minExclusiveLessThanMaxInclusive(String type, String minimum, String maximum) {
        return new SchemaComponentConstraint("the minExclusive " + minimum + " of " + type + " is not less than its maxInclusive " + maximum);
    }

    /**
     * minExclusive valid restriction, clause 1.
     */
    public static SchemaComponentConstraint minExclusiveValid1(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the minExclusive " + value + " of " + type + " is less than the minExclusive " + baseValue + " of its base");
    }

    /**
     * minExclusive valid restriction, clause 3.
     */
    public static SchemaComponentConstraint minExclusiveValid3(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the minExclusive " + value + " of " + type + " is less than the minInclusive " + baseValue + " of its base");
    }

    /**
     * minInclusive less than maxExclusive.
     */
    public static SchemaComponentConstraint minInclusiveLessThanMaxExclusive(String type, String minimum, String maximum) {
        return new SchemaComponentConstraint("the minInclusive " + minimum + " of " + type + " is not less than its maxExclusive " + maximum);
    }

    /**
     * minInclusive less than or equal to maxInclusive.
     */
    public static SchemaComponentConstraint minInclusiveLessThanMaxInclusive(String type, String minimum, String maximum) {
        return new SchemaComponentConstraint("the minInclusive " + minimum + " of " + type + " is greater than its maxInclusive " + maximum);
    }

    /**
     * minInclusive and minExclusive specified.
     */
    public static SchemaComponentConstraint minInclusiveMinExclusive(String type) {
        return new SchemaComponentConstraint(type + " may not have both minInclusive and minExclusive");
    }

    /**
     * minInclusive valid restriction, clause 1.
     */
    public static SchemaComponentConstraint minInclusiveValid1(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the minInclusive " + value + " of " + type + " is less than the minInclusive " + baseValue + " of its base");
    }

    /**
     * minInclusive valid restriction, clause 2.
     */
    public static SchemaComponentConstraint minInclusiveValid2(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the minInclusive " + value + " of " + type + " is greater than the maxInclusive " + baseValue + " of its base");
    }

    /**
     * minInclusive valid restriction, clause 3.
     */
    public static SchemaComponentConstraint minInclusiveValid3(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the minInclusive " + value + " of " + type + " is not greater than the minExclusive " + baseValue + " of its base");
    }

    /**
     * minInclusive valid restriction, clause 4.
     */
    public static SchemaComponentConstraint minInclusiveValid4(String type, String baseValue, String value) {
        return new SchemaComponentConstraint("the minInclusive " + value + " of " + type + " is not less than the maxExclusive " + baseValue + " of its base");
    }

    /**
     * minLength less than or equal to maxLength.
     */
    public static SchemaComponentConstraint minLengthLessThanEqualToMaxLength(String type, int minLength, int maxLength) {
        return new SchemaComponentConstraint("the minLength " + minLength + " of " + type + " is greater than its maxLength " + maxLength);
    }

    /**
     * minLength valid restriction.
     */
    public static SchemaComponentConstraint minLengthValidRestriction(String type, int minLength, int baseMinLength) {
        return new SchemaComponentConstraint("the minLength " + minLength + " of " + type + " is less than the minLength " + baseMinLength + " of its base");
    }

    /**
     * totalDigits valid restriction.
     */
    public static SchemaComponentConstraint totalDigitsValidRestriction(String type, int totalDigits, int baseTotalDigits) {
        return new SchemaComponentConstraint("the totalDigits " + totalDigits + " of " + type + " is greater than the totalDigits " + baseTotalDigits + " of its base");
    }

    /**
     * whiteSpace valid restriction.
     */
    public static SchemaComponentConstraint whiteSpaceValidRestriction(String facet, String type) {
        return new SchemaComponentConstraint("the " + facet + " of " + type + " is weaker than the whiteSpace of its base");
    }

    /**
     * Selector value OK.
     */
    public static SchemaComponentConstraint selectorValueOk(String xpath) {
        return new SchemaComponentConstraint("'" + xpath + "' is not a valid selector XPath");
    }

    /**
     * Fields value OK.
     */
    public static SchemaComponentConstraint fieldsValueOk(String xpath) {
        return new SchemaComponentConstraint("'" + xpath + "' is not a valid field XPath");
    }

    /**
     * An occurrence range, with the unbounded maximum written as such.
     */
    private static String range(int minimum, int maximum) {
        return minimum + ".." + (maximum == Integer.MAX_VALUE ? "unbounded" : String.valueOf(maximum));
    }

    /**
     * The message of the cause, to end the message with, or nothing.
     */
    private static String reason(Throwable cause) {
        return cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : "";
    }
}
