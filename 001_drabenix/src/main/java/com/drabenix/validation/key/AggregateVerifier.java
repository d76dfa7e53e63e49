/*
 * Verifies a constraint whose selections can nest, by keeping one ComponentVerifier per open
 * selection id in a list used like a stack. A key for the id equal to the list size opens a new
 * verifier from the constraint. Verify on the last open id checks that verifier, clears it and
 * removes it. The two-argument key and verify forms act on selection 0.
 */
package com.drabenix.validation.key;

import com.drabenix.error.ValidationException;
import com.drabenix.validation.KeyGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.xml.types.TypedValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class AggregateVerifier
    implements RecursiveComponentVerifier {

    private final IdentityConstraint m_identityConstraint;
    private final List m_verifiers;

    AggregateVerifier(IdentityConstraint identityConstraint,
                      ComponentVerifier firstVerifier)
    {
        assert identityConstraint != null
                  : "AggregateVerifier(): identityConstraint is null.";

        assert firstVerifier != null
                  : "AggregateVerifier(): componentVerifier is null.";

        m_identityConstraint = identityConstraint;
        m_verifiers = new ArrayList();
        m_verifiers.add(firstVerifier);
    }

    public final void key(ValidationContext context, int selectionIndex,
                          final TypedValue typedValue)
        throws ValidationException
    {
        key(context, 0, selectionIndex, typedValue);
    }

    public final void verify(ValidationContext context, KeyGroup keyGroup)
        throws ValidationException
    {
        verify(context, 0, keyGroup);
    }

    public final boolean isRecursiveCapable() {
        return true;
    }

    public final void clear() {
        for (Iterator i = m_verifiers.iterator(); i.hasNext(); ) {
            ((ComponentVerifier)i.next()).clear();
        }

        // After clear the list is empty, even of the first verifier, so the next key for selection
        // 0 opens a fresh one.
        m_verifiers.clear();
    }

    public final void key(ValidationContext context, int selectionId,
                          int index, final TypedValue typedValue)
        throws ValidationException
    {
        assert selectionId >= 0
                  : "AggregateVerifier::key(): selectionId is negative.";

        assert selectionId <= m_verifiers.size()
                  : "AggregateVerifier::key(): skipped a selection index.";

        // Ids must arrive in order: with two verifiers open, id 2 opens a third, while id 3 would
        // skip a slot.
        if (selectionId == m_verifiers.size()) {
            m_verifiers.add(m_identityConstraint.getVerifier());
        }

        ComponentVerifier verifier
            = (ComponentVerifier)m_verifiers.get(selectionId);

        verifier.key(context, index, typedValue);
    }

    public final void verify(ValidationContext context, int selectionId,
                             KeyGroup keyGroup)
        throws ValidationException
    {
        assert selectionId >= 0
                  : "AggregateVerifier::verify(): selectionId is negative.";

        assert selectionId <= m_verifiers.size()
                  : "AggregateVerifier::verify(): skipped a selection index.";

        // No verifier is open for this id, so a fresh verifier from the constraint checks the key
        // group without any keys.
        if (selectionId == m_verifiers.size()) {
            IdentityConstraint identityConstraint = m_identityConstraint;
            identityConstraint.getVerifier().verify(context, keyGroup);
        } else {
            // Only the most recently opened selection may be closed.
            assert selectionId == m_verifiers.size() - 1
                      : "AggregateVerifier::verify(): last selection not closed.";

            ((ComponentVerifier)m_verifiers.get(selectionId)).verify(context, keyGroup);
            ((ComponentVerifier)m_verifiers.get(selectionId)).clear();
            // Removing the last entry brings the list size back to selectionId, so the same id can
            // be opened again later.
            m_verifiers.remove(selectionId);
        }
    }
}
