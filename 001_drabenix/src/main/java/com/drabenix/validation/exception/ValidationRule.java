package com.drabenix.validation.exception;

import com.drabenix.error.ValidationException;

/**
 * Validation rules of XML Schema: references that resolve to nothing, and IDs and IDREFs
 * that do not match.
 * <P>
 * One factory a rule; each builds a plain English message from its arguments.
 */
public class ValidationRule extends ValidationException {

    private ValidationRule(String message) {
        super(message);
    }

    /**
     * A reference to a global attribute that is not declared.
     */
    public static ValidationRule attributeAbsent(String name) {
        return new ValidationRule("attribute " + name + " is referenced but not declared");
    }

    /**
     * A reference to an attribute group that is not defined.
     */
    public static ValidationRule attributeGroupAbsent(String name) {
        return new ValidationRule("attribute group " + name + " is referenced but not defined");
    }

    /**
     * A reference to an element declaration or a model group that does not exist.
     */
    public static ValidationRule elementAbsent(String name) {
        return new ValidationRule("element or group " + name + " is referenced but not declared");
    }

    /**
     * A reference to a type that is not defined.
     */
    public static ValidationRule typeAbsent(String name) {
        return new ValidationRule("type " + name + " is referenced but not defined");
    }

    /**
     * A reference to a reserved type.
     */
    public static ValidationRule typeReserved(String name) {
        return new ValidationRule("type " + name + " is reserved and cannot be used in a schema");
    }

    /**
     * Validation rule "Validation Root Valid (ID/IDREF)": an ID value is not unique. The element
     * may be null.
     */
    public static ValidationRule validationRootValidDuplicate(String value, String element) {
        return new ValidationRule("the ID " + value + inElement(element) + " appears more than once in the document");
    }

    /**
     * Validation rule "Validation Root Valid (ID/IDREF)": an IDREF value matches no ID. The
     * element may be null.
     */
    public static ValidationRule validationRootValidEmpty(String value, String element) {
        return new ValidationRule("the IDREF " + value + inElement(element) + " names no ID in the document");
    }

    /**
     * " in element" and the element's name to put in a message, or nothing when it is null.
     */
    private static String inElement(String element) {
        return element != null ? " in element " + element : "";
    }
}
