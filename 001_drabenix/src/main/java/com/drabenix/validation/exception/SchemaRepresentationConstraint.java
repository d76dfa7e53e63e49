package com.drabenix.validation.exception;

import com.drabenix.error.ValidationException;
import com.drabenix.util.regexp.compile.CompileException;

/**
 * Schema representation constraints: the XML form of a schema document breaks a rule of
 * XML Schema.
 * <P>
 * One factory a rule; each builds a plain English message from its arguments.
 */
public class SchemaRepresentationConstraint extends ValidationException {

    private SchemaRepresentationConstraint(String message) {
        super(message);
    }

    private SchemaRepresentationConstraint(String message, Throwable cause) {
        super(message);
        // A null cause is left unset, so that a caller may still set one with initCause.
        if (cause != null) {
            initCause(cause);
        }
    }

    /**
     * An attribute with both default and fixed.
     */
    public static SchemaRepresentationConstraint attributeDefaultAndFixed(String attribute) {
        return new SchemaRepresentationConstraint("attribute " + attribute + " may not have both a default and a fixed value");
    }

    /**
     * An attribute with a default that is not optional.
     */
    public static SchemaRepresentationConstraint attributeDefaultAndUse(String attribute) {
        return new SchemaRepresentationConstraint("attribute " + attribute + " has a default value, so its use must be optional");
    }

    /**
     * A complex type name that is not an NCName.
     */
    public static SchemaRepresentationConstraint complexTypeNameInvalid(String name) {
        return new SchemaRepresentationConstraint("'" + name + "' is not a valid complex type name");
    }

    /**
     * An element with both default and fixed.
     */
    public static SchemaRepresentationConstraint elementDefaultAndFixed(String element) {
        return new SchemaRepresentationConstraint("element " + element + " may not have both a default and a fixed value");
    }

    /**
     * A facet's fixed attribute is not valid.
     */
    public static SchemaRepresentationConstraint fixedValueInvalid(String type, String facet, String value) {
        return new SchemaRepresentationConstraint("the fixed attribute of the facet " + facet + " of " + type + " has the value '" + value + "', which is not a boolean");
    }

    /**
     * A fractionDigits value that is not valid.
     */
    public static SchemaRepresentationConstraint fractionDigitsInvalidValue(String type, String value) {
        return new SchemaRepresentationConstraint("the fractionDigits '" + value + "' of " + type + " is not a non-negative integer");
    }

    /**
     * A fractionDigits facet without a value.
     */
    public static SchemaRepresentationConstraint fractionDigitsMissingValue(String type) {
        return new SchemaRepresentationConstraint("the fractionDigits facet of " + type + " has no value");
    }

    /**
     * An import without a namespace of a schema that has a target namespace.
     */
    public static SchemaRepresentationConstraint importNoNamespaceMismatch() {
        return new SchemaRepresentationConstraint("a schema imported without a namespace has a target namespace");
    }

    /**
     * A schema document that cannot be read.
     */
    public static SchemaRepresentationConstraint importSchemaError(String message, String location) {
        return new SchemaRepresentationConstraint("the schema at " + location + " cannot be read: " + message);
    }

    /**
     * An attribute name that is not an NCName.
     */
    public static SchemaRepresentationConstraint invalidAttributeName(String name) {
        return new SchemaRepresentationConstraint("'" + name + "' is not a valid attribute name");
    }

    /**
     * A pattern facet that does not compile.
     */
    public static SchemaRepresentationConstraint invalidPattern(CompileException cause, String type, String annotatedForm) {
        return new SchemaRepresentationConstraint("the pattern of " + type + " is not a valid regular expression: " + annotatedForm + reason(cause), cause);
    }

    /**
     * A length value that is not valid.
     */
    public static SchemaRepresentationConstraint lengthInvalidValue(String type, String value) {
        return new SchemaRepresentationConstraint("the length '" + value + "' of " + type + " is not a non-negative integer");
    }

    /**
     * A maxLength value that is not valid.
     */
    public static SchemaRepresentationConstraint maxLengthInvalidValue(String type, String value) {
        return new SchemaRepresentationConstraint("the maxLength '" + value + "' of " + type + " is not a non-negative integer");
    }

    /**
     * A maxLength facet without a value.
     */
    public static SchemaRepresentationConstraint maxLengthMissingValue(String type) {
        return new SchemaRepresentationConstraint("the maxLength facet of " + type + " has no value");
    }

    /**
     * A minLength value that is not valid.
     */
    public static SchemaRepresentationConstraint minLengthInvalidValue(String type, String value) {
        return new SchemaRepresentationConstraint("the minLength '" + value + "' of " + type + " is not a non-negative integer");
    }

    /**
     * A minLength facet without a value.
     */
    public static SchemaRepresentationConstraint minLengthMissingValue(String type) {
        return new SchemaRepresentationConstraint("the minLength facet of " + type + " has no value");
    }

    /**
     * A redefinition that does not derive from itself.
     */
    public static SchemaRepresentationConstraint redefineTypeError(String type) {
        return new SchemaRepresentationConstraint("the redefinition " + type + " must derive from the type of the same name that it redefines");
    }

    /**
     * A simple content extension of a base without simple content.
     */
    public static SchemaRepresentationConstraint simpleContentExtensionInvalid(String type, String base) {
        return new SchemaRepresentationConstraint(type + " extends " + base + " with simple content, but " + base + " has no simple content");
    }

    /**
     * A circular attribute group.
     */
    public static SchemaRepresentationConstraint srcAttributeGroup(String group) {
        return new SchemaRepresentationConstraint("attribute group " + group + " refers to itself");
    }

    /**
     * Complex type definition representation OK, clause 1.
     */
    public static SchemaRepresentationConstraint srcCt1(String type) {
        return new SchemaRepresentationConstraint(type + " has complex content, so its base must be a complex type");
    }

    /**
     * A totalDigits value that is not valid.
     */
    public static SchemaRepresentationConstraint totalDigitsInvalidValue(String value) {
        return new SchemaRepresentationConstraint("the totalDigits '" + value + "' is not a positive integer");
    }

    /**
     * A totalDigits facet without a value.
     */
    public static SchemaRepresentationConstraint totalDigitsMissingValue() {
        return new SchemaRepresentationConstraint("a totalDigits facet has no value");
    }

    /**
     * A whiteSpace value that is not valid.
     */
    public static SchemaRepresentationConstraint whitespaceInvalid(String type, String value) {
        return new SchemaRepresentationConstraint("the whiteSpace '" + value + "' of " + type + " must be preserve, replace or collapse");
    }

    /**
     * The message of the cause, to end the message with, or nothing.
     */
    private static String reason(Throwable cause) {
        return cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : "";
    }
}
