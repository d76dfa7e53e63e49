package com.drabenix.validation.key;

/**
 * A constraint that key references can refer to: a <code>key</code> or a
 * <code>unique</code>.
 */
public interface KeyConstraint extends IdentityConstraint {

    /**
     * Links a key reference to this constraint.
     *
     * @param keyref the key reference.
     */
    void addReference(IdentityConstraint keyref);
}
