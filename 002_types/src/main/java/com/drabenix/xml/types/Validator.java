package com.drabenix.xml.types;

import com.drabenix.error.TLException;

/**
 * A Validator checks a typed value against the constraints of a type:
 * the facets of a schema type, for one.
 *
 * @see Type#getValidator()
 */
public interface Validator {

    /**
     * Checks a typed value against this validator's constraints.
     *
     * @param value The typed value to check.
     *
     * @exception TLException if the value breaks a constraint.
     */
    public void validate(TypedValue value) throws TLException;
}
