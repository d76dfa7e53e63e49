/*
 * Checks ID and IDREF values for one key group: IDs go into a set, and references go into a list
 * with the element name of each held in a matching list. verify runs after collection, so a
 * reference may appear before the ID it names. flush empties all three collections for reuse.
 * Composite keys are refused with UnsupportedOperationException.
 */
package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationRule;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSId;
import com.drabenix.xml.types.XSIdRef;
import com.drabenix.xml.types.XSIdRefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class IDKeyGroup
    implements KeyGroup {

    /**
     * A HashSet, so lookups in verify depend on the equals and hashCode of the stored values.
     */
    protected final Set m_keys = new HashSet();
    protected final List m_references = new ArrayList();
    /** The name of the element of each reference, in the order of m_references; null if unknown. */
    protected final List m_referenceElements = new ArrayList();

    public final boolean addKey(boolean excludeDuplicates,
                                ValidationContext context,
                                TypedValue typedValue)
        throws ValidationException
    {
        assert context != null
                  : "IDKeyGroup::addKey(): validationContext is null.";

        assert typedValue instanceof XSId
                  : "IDKeyGroup::addKey(): typedValue is not an ID.";

        // The value returned by copyValue(true) is what gets stored, not the argument itself.
        if (!m_keys.add(typedValue.copyValue(true))) {
            // On a duplicate with excludeDuplicates false, the method just returns false and
            // reports nothing. With it true, it reports a duplicate error and returns true.
            if (!excludeDuplicates) {
                return false;
            }

            context.error(ValidationRule.validationRootValidDuplicate(typedValue.toString(), context.getElementName()));
        }

        return true;
    }

    public final void addReference(IdentityConstraint identityConstraint,
                                   ValidationContext context,
                                   TypedValue typedValue)
        throws ValidationException
    {
        assert typedValue instanceof XSIdRef || typedValue instanceof XSIdRefs
                  : "IDKeyGroup::addReference(): typedValue is not an IDREF or IDREFS.";

        m_references.add(typedValue.copyValue(true));
        // Appended together with the reference so both lists keep the same length and order, which
        // verify depends on.
        m_referenceElements.add(context.getElementName());
    }

    public final void addKey(ValidationContext context, TypedValue[] typedValue)
        throws ValidationException
    {
        throw new UnsupportedOperationException("Composite keys not supported.");
    }

    public final void addReference(IdentityConstraint identityConstraint,
                                   ValidationContext context,
                                   TypedValue[] typedValue)
        throws ValidationException
    {
        throw new UnsupportedOperationException("Composite keys not supported.");
    }

    public final void verify(ValidationContext validationContext)
        throws ValidationException
    {
        // Both iterators advance once per pass; only the reference iterator is tested, relying on
        // the two lists having equal length.
        for (Iterator i = m_references.iterator(), e = m_referenceElements.iterator(); i.hasNext(); ) {
            TypedValue typedValue = (TypedValue)i.next();
            String element = (String)e.next();
            final int typeId = typedValue.getTypeId();

            // Any type id other than these two is skipped without a check.
            if (typeId == 30) {
                // IDREF
                if (!m_keys.contains(typedValue)) {
                    validationContext.error(ValidationRule.validationRootValidEmpty(typedValue.toString(), element));
                }
            } else if (typeId == 31) {
                // IDREFS: every item must refer to a known ID
                XSIdRefs idRefs = (XSIdRefs)typedValue;
                // One XSIdRef is reused for every item, each getItemAt call refilling it before
                // the lookup.
                XSIdRef idRef = new XSIdRef();

                // Items are numbered from 1 through the item count inclusive.
                for (int j = 1, count = idRefs.getItemCount(); j <= count; j++) {
                    idRefs.getItemAt(j, idRef);

                    if (!m_keys.contains(idRef)) {
                        // Each missing item gives its own error, and each error reports the whole
                        // IDREFS value: two unknown items yield two errors with the same text.
                        validationContext.error(ValidationRule.validationRootValidEmpty(typedValue.toString(), element));
                    }
                }
            }
        }
    }

    public final void flush() {
        m_keys.clear();
        m_references.clear();
        m_referenceElements.clear();
    }
}
