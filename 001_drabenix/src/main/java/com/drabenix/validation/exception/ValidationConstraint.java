package com.drabenix.validation.exception;

import com.drabenix.error.ValidationException;

/**
 * Instance validity errors: a document breaks a constraint of the schema it is validated
 * against.
 * <P>
 * One factory a rule; each builds a plain English message from its arguments.
 */
public class ValidationConstraint extends ValidationException {

    private ValidationConstraint(String message) {
        super(message);
    }

    /**
     * An abstract element or type is used in a document.
     */
    public static ValidationConstraint abstractComponent(String component) {
        return new ValidationConstraint(component + " is abstract and cannot be used in an instance");
    }

    /**
     * An element of an all group appears twice.
     */
    public static ValidationConstraint duplicateInAllModel(String host, String element) {
        return new ValidationConstraint("element " + element + " appears more than once in the all group of " + host);
    }

    /**
     * xsi:type names a type derived by a blocked extension.
     */
    public static ValidationConstraint extensionBlocked(String element, String type) {
        return new ValidationConstraint(element + " blocks derivation by extension, so " + type + " cannot be used for it");
    }

    /**
     * A value has more fraction digits than the fractionDigits facet allows.
     */
    public static ValidationConstraint fractionDigitsExceeded(String component, String value, int fractionDigits) {
        return new ValidationConstraint("the value " + value + " of " + component + " has more than " + fractionDigits + " fraction digits");
    }

    /**
     * A child element that the content model does not allow.
     */
    public static ValidationConstraint illegalContentModel(String host, String element) {
        return new ValidationConstraint("element " + element + " is not allowed here in the content of " + host);
    }

    /**
     * xsi:type names a type not derived from the declared type.
     */
    public static ValidationConstraint illegalDerivation(String element, String type) {
        return new ValidationConstraint(type + " is not validly derived from the type of " + element);
    }

    /**
     * An attribute whose namespace the wildcard does not allow.
     */
    public static ValidationConstraint illegalNamespaceURI(String namespaceURI, String element, String attribute) {
        return new ValidationConstraint("attribute " + attribute + " of element " + element + " is in namespace " + namespaceURI + ", which the attribute wildcard does not allow");
    }

    /**
     * The content ends before the content model is satisfied.
     */
    public static ValidationConstraint incompleteContentModel(String host) {
        return new ValidationConstraint("the content of " + host + " is incomplete: an element is missing at the end");
    }

    /**
     * A value outside the enumeration facet. The element, that of an attribute's value, may be null.
     */
    public static ValidationConstraint invalidEnumeration(String value, String enumeration, String element) {
        return new ValidationConstraint("the value " + value + inElement(element) + " is not one of the enumerated values " + enumeration);
    }

    /**
     * A value that differs from the fixed value. The element, that of an attribute's value, may be
     * null.
     */
    public static ValidationConstraint invalidFixedValue(String component, String value, String fixedValue, String element) {
        return new ValidationConstraint("the value " + value + " of " + component + inElement(element) + " differs from its fixed value " + fixedValue);
    }

    /**
     * A QName whose prefix is not declared.
     */
    public static ValidationConstraint invalidQnamePrefix(String prefix, String value) {
        return new ValidationConstraint("the prefix " + prefix + " of the name " + value + " is not bound to a namespace");
    }

    /**
     * Identity constraint: a key value appears twice.
     */
    public static ValidationConstraint keyConstraintViolated(String constraint, String value) {
        return new ValidationConstraint("the key " + value + " of identity constraint " + constraint + " is not unique");
    }

    /**
     * Identity constraint: a field selects a node that has no simple value.
     */
    public static ValidationConstraint keyFieldNotSimple(String field, String constraint, String type) {
        return new ValidationConstraint("field " + field + " of identity constraint " + constraint + " selects a node of type " + type + ", which is not simple");
    }

    /**
     * Identity constraint: a field selects more than one node.
     */
    public static ValidationConstraint keyFieldNotSingular(String constraint, String field, String first, String second) {
        return new ValidationConstraint("field " + field + " of identity constraint " + constraint + " selects more than one value: " + first + " and " + second);
    }

    /**
     * Identity constraint: a keyref value matches no key.
     */
    public static ValidationConstraint keyrefConstraintViolated(String constraint, String value) {
        return new ValidationConstraint("the key reference " + value + " of identity constraint " + constraint + " matches no key");
    }

    /**
     * A keyref and its key differ in their number of fields.
     */
    public static ValidationConstraint keyrefKeyMismatch(String constraint) {
        return new ValidationConstraint("keyref " + constraint + " has a different number of fields from the key it refers to");
    }

    /**
     * A keyref whose key is not found.
     */
    public static ValidationConstraint keyrefWithoutKey(String constraint) {
        return new ValidationConstraint("keyref " + constraint + " refers to no key or unique constraint of the same element");
    }

    /**
     * A value whose length breaks the length facet. The element may be null.
     */
    public static ValidationConstraint lengthInvalid(String component, String value, int length, int bound, String element) {
        return new ValidationConstraint("the value " + value + " of " + component + inElement(element) + " has length " + length + ", which breaks the length bound " + bound);
    }

    /**
     * A list whose item count breaks a length facet. The element may be null.
     */
    public static ValidationConstraint listLengthInvalid(String component, String value, int length, int bound, String element) {
        return new ValidationConstraint("the list " + value + " of " + component + inElement(element) + " has " + length + " items, which breaks the length bound " + bound);
    }

    /**
     * A value not below the maxExclusive facet. The element may be null.
     */
    public static ValidationConstraint maxExclusiveValid(String component, String value, String bound, String element) {
        return new ValidationConstraint("the value " + value + " of " + component + inElement(element) + " is not less than the maximum " + bound);
    }

    /**
     * A value above the maxInclusive facet. The element may be null.
     */
    public static ValidationConstraint maxInclusiveValid(String component, String value, String bound, String element) {
        return new ValidationConstraint("the value " + value + " of " + component + inElement(element) + " is greater than the maximum " + bound);
    }

    /**
     * A value longer than the maxLength facet allows. The element may be null.
     */
    public static ValidationConstraint maxLengthInvalid(String component, String value, int length, int maxLength, String element) {
        return new ValidationConstraint("the value " + value + " of " + component + inElement(element) + " has length " + length + ", more than the maximum length " + maxLength);
    }

    /**
     * A value not above the minExclusive facet. The element may be null.
     */
    public static ValidationConstraint minExclusiveValid(String component, String value, String bound, String element) {
        return new ValidationConstraint("the value " + value + " of " + component + inElement(element) + " is not greater than the minimum " + bound);
    }

    /**
     * A value below the minInclusive facet. The element may be null.
     */
    public static ValidationConstraint minInclusiveValid(String component, String value, String bound, String element) {
        return new ValidationConstraint("the value " + value + " of " + component + inElement(element) + " is less than the minimum " + bound);
    }

    /**
     * A value shorter than the minLength facet allows. The element may be null.
     */
    public static ValidationConstraint minLengthInvalid(String component, String value, int length, int minLength, String element) {
        return new ValidationConstraint("the value " + value + " of " + component + inElement(element) + " has length " + length + ", less than the minimum length " + minLength);
    }

    /**
     * A required attribute is absent.
     */
    public static ValidationConstraint missingAttribute(String attribute, String element) {
        return new ValidationConstraint("the required attribute " + attribute + " of element " + element + " is missing");
    }

    /**
     * Identity constraint: a key field is absent from the selected element.
     */
    public static ValidationConstraint missingKeyConstraint(String constraint, String field, String element) {
        return new ValidationConstraint("field " + field + " of key " + constraint + inElement(element) + " selects no value");
    }

    /**
     * An element with xsi:nil="true" that is not empty.
     */
    public static ValidationConstraint nonEmptyNilledElement(String element) {
        return new ValidationConstraint(element + " is nil but has content");
    }

    /**
     * xsi:nil on an element that is not nillable.
     */
    public static ValidationConstraint notNillable(String value, String element) {
        return new ValidationConstraint("element " + element + " is not nillable, but xsi:nil is " + value);
    }

    /**
     * A value that does not match the pattern facet. The value and the element may be null.
     */
    public static ValidationConstraint patternInvalid(String value, String pattern, String element) {
        return new ValidationConstraint("the value " + value + inElement(element) + " does not match the pattern " + pattern);
    }

    /**
     * A prohibited attribute is present.
     */
    public static ValidationConstraint prohibitedAttribute(String attribute, String element) {
        return new ValidationConstraint("attribute " + attribute + " is prohibited on element " + element);
    }

    /**
     * A value that is not in the lexical space of its simple type.
     */
    public static ValidationConstraint simpleTypeValidation(String component, String value, String type) {
        return new ValidationConstraint("the value '" + value + "' of " + component + " is not a valid " + type);
    }

    /**
     * Text where the content model allows none.
     */
    public static ValidationConstraint textNotValid(String component, String text) {
        return new ValidationConstraint(component + " does not allow the text '" + text + "'");
    }

    /**
     * A value with more digits than the totalDigits facet allows.
     */
    public static ValidationConstraint totalDigitsExceeded(String component, String value, int totalDigits) {
        return new ValidationConstraint("the value " + value + " of " + component + " has more than " + totalDigits + " digits");
    }

    /**
     * Identity constraint: a unique value appears twice.
     */
    public static ValidationConstraint uniqueKeyConstraint(String constraint, String value) {
        return new ValidationConstraint("the value " + value + " of unique constraint " + constraint + " is not unique");
    }

    /**
     * An attribute that is not declared.
     */
    public static ValidationConstraint unknownAttribute(String attribute, String element) {
        return new ValidationConstraint("attribute " + attribute + " is not declared for " + element);
    }

    /**
     * An element that is not declared.
     */
    public static ValidationConstraint unknownElement(String element) {
        return new ValidationConstraint("element " + element + " is not declared");
    }

    /**
     * xsi:type names an unknown type.
     */
    public static ValidationConstraint unknownType(String element, String type) {
        return new ValidationConstraint("the type " + type + " named by xsi:type of element " + element + " is not defined");
    }

    /**
     * " in element" and the element's name to put in a message, or nothing when it is null.
     */
    private static String inElement(String element) {
        return element != null ? " in element " + element : "";
    }
}
