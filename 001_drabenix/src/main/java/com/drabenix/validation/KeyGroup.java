package com.drabenix.validation;

import com.drabenix.error.ValidationException;
import com.drabenix.validation.key.IdentityConstraint;
import com.drabenix.xml.types.TypedValue;

/**
 * The key values of one identity constraint, or the IDs of a document, together with the
 * references made to them. References are checked against the keys in verify.
 */
public interface KeyGroup {

    /**
     * Adds a single-field key.
     *
     * @param excludeDuplicates true to report a duplicate key as an error.
     * @param context the validation context.
     * @param typedValue the key value.
     * @return false if the key was already present and no error was reported.
     */
    public boolean addKey(boolean excludeDuplicates, ValidationContext context, TypedValue typedValue) throws ValidationException;

    /**
     * Adds a key of several fields.
     *
     * @param context the validation context.
     * @param typedValues the field values.
     */
    public void addKey(ValidationContext context, TypedValue[] typedValues) throws ValidationException;

    /**
     * Records a single-field reference.
     *
     * @param identityConstraint the referring constraint, or null for an IDREF.
     * @param context the validation context.
     * @param typedValue the reference value.
     */
    public void addReference(IdentityConstraint identityConstraint, ValidationContext context, TypedValue typedValue) throws ValidationException;

    /**
     * Records a reference of several fields.
     *
     * @param identityConstraint the referring constraint.
     * @param context the validation context.
     * @param typedValues the field values.
     */
    public void addReference(IdentityConstraint identityConstraint, ValidationContext context, TypedValue[] typedValues) throws ValidationException;

    /**
     * Reports every recorded reference that matches no key.
     *
     * @param context the validation context.
     */
    public void verify(ValidationContext context) throws ValidationException;

    /**
     * Drops all keys and references.
     */
    public void flush();
}
