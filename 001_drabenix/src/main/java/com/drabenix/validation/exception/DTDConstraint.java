package com.drabenix.validation.exception;

import com.drabenix.error.ValidationException;

import java.io.IOException;

/**
 * Validity constraints of DTDs: a DTD, or a document validated against it, breaks a
 * constraint of XML 1.0.
 * <P>
 * One factory a rule; each builds a plain English message from its arguments.
 */
public class DTDConstraint extends ValidationException {

    private DTDConstraint(String message) {
        super(message);
    }

    private DTDConstraint(String message, Throwable cause) {
        super(message);
        // A null cause is left unset, so that a caller may still set one with initCause.
        if (cause != null) {
            initCause(cause);
        }
    }

    /**
     * Validity constraint "Standalone Document Declaration": normalization changes the value of an
     * attribute declared externally.
     */
    public static DTDConstraint attributeNormalizedExternalSubset(String attribute, String type, String value) {
        return new DTDConstraint("attribute " + attribute + " of type " + type + " is declared in the external subset, and normalization changes its value '" + value + "' in a standalone document");
    }

    /**
     * An attribute is declared again for the same element.
     */
    public static DTDConstraint attributeRedefined(String attribute, String element) {
        return new DTDConstraint("attribute " + attribute + " of element " + element + " is declared more than once; the first declaration is used");
    }

    /**
     * Validity constraint "Proper Conditional Section/PE Nesting".
     */
    public static DTDConstraint conditionalEntityNesting(String value) {
        return new DTDConstraint("the replacement text '" + value + "' of a parameter entity does not hold a whole conditional section");
    }

    /**
     * Validity constraint "Standalone Document Declaration": a default value comes from an external
     * declaration.
     */
    public static DTDConstraint defaultAttributeExternalSubset(String attribute, String element) {
        return new DTDConstraint("attribute " + attribute + " of element " + element + " takes its default from the external subset in a standalone document");
    }

    /**
     * A text declaration without an encoding declaration.
     */
    public static DTDConstraint encodingRequired(String markup) {
        return new DTDConstraint("the text declaration " + markup + " lacks the encoding declaration it requires");
    }

    /**
     * Validity constraint "Entity Declared".
     */
    public static DTDConstraint entityDeclared(String entity) {
        return new DTDConstraint("parameter entity " + entity + " is referenced but not declared");
    }

    /**
     * Validity constraint "ID Attribute Default".
     */
    public static DTDConstraint iDAttributeDefault(String attribute) {
        return new DTDConstraint("ID attribute " + attribute + " must be declared #IMPLIED or #REQUIRED");
    }

    /**
     * Validity constraint "Proper Declaration/PE Nesting".
     */
    public static DTDConstraint invalidParameterEntityNesting(String value, String entity) {
        return new DTDConstraint("parameter entity " + entity + " is not properly nested with the markup declarations: '" + value + "'");
    }

    /**
     * A namespace prefix is declared twice with different namespaces.
     */
    public static DTDConstraint prefixAmbiguous(String prefix, String namespaceURI, String other) {
        return new DTDConstraint("prefix " + prefix + " is declared for namespace " + namespaceURI + " and again for namespace " + other);
    }

    /**
     * A prefix without a namespace declaration.
     */
    public static DTDConstraint prefixNotMapped(String prefix) {
        return new DTDConstraint("prefix " + prefix + " is not bound to a namespace");
    }

    /**
     * An external entity that cannot be read.
     */
    public static DTDConstraint readExternalEntity(IOException cause, String systemId) {
        return new DTDConstraint("the external entity " + systemId + " cannot be read" + reason(cause), cause);
    }

    /**
     * The message of the cause, to end the message with, or nothing.
     */
    private static String reason(Throwable cause) {
        return cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : "";
    }
}
