package com.drabenix.error;

/**
 * Factories for the validity errors that are not tied to a schema
 * language: one method a rule, each building a plain English message.
 */
public final class ValidityConstraint {

    private ValidityConstraint() {
    }

    /**
     * Validity constraint "Standalone Document Declaration": a document
     * declared standalone refers to an entity declared outside the document
     * entity.
     *
     * @param entityName the name of the entity.
     */
    public static ValidationException standaloneEntities(String entityName) {
        return new ValidationException("the document is declared standalone but refers to the externally declared entity " + entityName);
    }

    /**
     * Two values have no determined order, such as a date with a time zone
     * and one without.
     *
     * @param first the first value.
     * @param second the second value.
     */
    public static ValidationException nonDeterministicComparison(String first, String second) {
        return new ValidationException("the values " + first + " and " + second + " have no determined order");
    }

    /**
     * A value that is not a number (NaN) was compared.
     *
     * @param first the first value.
     * @param second the second value.
     */
    public static ValidationException naNDoesNotCompare(String first, String second) {
        return new ValidationException("the values " + first + " and " + second + " cannot be compared, since NaN has no order");
    }
}
