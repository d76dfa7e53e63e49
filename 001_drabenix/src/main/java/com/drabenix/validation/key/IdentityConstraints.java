/*
 * Looks up a key constraint by name in an array of identity constraints.
 */
package com.drabenix.validation.key;

import com.drabenix.util.xml.QName;

public class IdentityConstraints {

    protected IdentityConstraint[] m_identityConstraints;

    public void add(IdentityConstraint identityConstraint) {
        assert identityConstraint != null
                  : "IdentityConstraints::add(): identityConstraint is null.";
    }

    public final KeyConstraint getKeyConstraint(QName name) {
        assert name != null
                  : "IdentityConstraints::getKeyConstraint(): name is null.";

        // The scan stops at the array end or at the first null slot, so entries after a null are
        // never seen. The first entry with an equal name that is a KeyConstraint wins.
        for (int i = 0; i < m_identityConstraints.length
                        && m_identityConstraints[i] != null;
                i++) {
            IdentityConstraint ic = m_identityConstraints[i];
            if (ic.getName().equals(name) && ic instanceof KeyConstraint) {
                return (KeyConstraint)ic;
            }
        }

        return null;
    }
}
