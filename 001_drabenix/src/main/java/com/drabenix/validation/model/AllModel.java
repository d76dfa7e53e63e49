/*
 * Validates an all group, in which each permitted child may appear at most once and in any order.
 * The constructor sorts particle name ids into required and optional vectors. It then folds the
 * optional ids into m_required, so that it holds every permitted id, and fills an element table
 * indexed by id minus the lowest id. Callers take a fresh state from newContext and pass each
 * child name to accept, which records it in the state's seen vector and sets the in-scope
 * declaration. They then call complete once to check that every required id was seen.
 */
package com.drabenix.validation.model;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ContentModelState;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.model.particle.AllParticle;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.Particle;

import java.util.Collection;

/**
 * A class to encapsulate an all&lt;> structure.
 */
public class AllModel extends AbstractContentModel {

    /**
     * Per-element state: the seen vector collects the ids accepted so far, and the in-scope
     * element is the declaration chosen for the last accepted child, or null after a rejected one.
     */
    private static final class AllContentModelState
    implements ContentModelState {

        private Element m_inScopeElement;
        private BitVector m_seen;

        public AllContentModelState(BitVector required) {
            m_seen = required.shadow();
            m_inScopeElement = null;
        }

        public final int getProcessingModel() {
            // Always 0, the same value the strict any-content state reports.
            return 0;
        }

        public final Element getCurrentScope() {
            return m_inScopeElement;
        }

    }

    private final BitVector m_required = new BitVector();
    private final BitVector m_optional = new BitVector();

    /**
     * True when the group itself has minimum 0, so wholly empty content passes complete.
     */
    private boolean m_isOptional;
    private int m_lowest;
    private Element[] m_elements;

    /**
     * Constructor.
     */
    public AllModel(AllParticle all) {
        m_isOptional = all.getMinimum() == 0;

        // Starts at the largest int so that the first id always replaces it.
        m_lowest = Integer.MAX_VALUE;
        int highest = 0;

        Particle[] particles = all.getParticles();
        int count = all.getCount();
        for (int particleNumber = 0; particleNumber < count; particleNumber++) {
            AtomicParticle particle = (AtomicParticle) particles[particleNumber];
            final int minimum = particle.getMinimum();
            if (minimum == 0)
                m_optional.set(particle.getName().getUniqueId());
            else if (minimum == 1)
                m_required.set(particle.getName().getUniqueId());

            // The ids of all particles, optional or not, widen the lowest/highest range used to
            // size the element table.
            int uniqueID = particle.getName().getUniqueId();
            if (uniqueID < m_lowest)
                m_lowest = uniqueID;
            if (uniqueID > highest)
                highest = uniqueID;
        }

        if (count != 0) {
            // Sized to span the id range: ids 5, 7 and 9 give lowest 5 and highest 9, so there are
            // 5 slots with entries at 0, 2 and 4 and nulls between them. An empty group leaves
            // m_elements null, which find checks.
            m_elements = new Element[highest-m_lowest+1];
            for (int particleNumber = 0; particleNumber < count; particleNumber++) {
                AtomicParticle particle = (AtomicParticle) particles[particleNumber];
                m_elements[particle.getName().getUniqueId()-m_lowest] = particle.getElement();
            }
        }

        // After this union m_required holds every permitted id; accept uses it as the legality
        // test and complete uses it as the target set.
        m_required.unionLocal(m_optional);

    }

    public void accept(
        ValidationContext context,
        SchemaComponent host,
        ContentModelState state,
        QName name)
    throws ValidationException {

        AllContentModelState allState =
            (AllContentModelState) state;

        BitVector seen = allState.m_seen;

        int uniqueID = name.getUniqueId();
        // Cleared first so that an error on either branch leaves no declaration in scope.
        allState.m_inScopeElement = null;

        // Duplicates are tested before legality, so a repeated permitted child is reported as a
        // duplicate.
        if (seen.test(uniqueID)) {
            context.error(
                ValidationConstraint.duplicateInAllModel(
                    host.getName().toString(),
                    name.toString()));
        } else if (!m_required.test(uniqueID)) {
            context.error(
                ValidationConstraint.illegalContentModel(
                    host.getName().toString(),
                    name.toString()));
        } else {
            seen.set(uniqueID);
            // Only permitted ids reach here, and they all lie between m_lowest and the highest id,
            // so the index stays inside the table.
            allState.m_inScopeElement = m_elements[uniqueID-m_lowest];
        }

    }

    public void complete(
        ValidationContext context,
        SchemaComponent host,
        ContentModelState state)
    throws ValidationException {

        AllContentModelState allState =
            (AllContentModelState) state;

        // An optional group with no children seen is satisfied as a whole, before the optional ids
        // are filled in.
        if (m_isOptional && allState.m_seen.isEmpty())
            return;

        // Adding every optional id means the comparison fails only when some minimum-1 id was
        // never seen: required {3} and optional {4} with seen {4} gives {4}, which differs from
        // {3,4}. This changes the state's vector, so complete should run once, at the end of an
        // element's content.
        allState.m_seen.unionLocal(m_optional);
        if (!allState.m_seen.equals(m_required))
            context.error(
                ValidationConstraint.incompleteContentModel(
                    host.toString()));
    }

    public final ContentModelState newContext() {
        return new AllContentModelState(m_required);
    }

    public final boolean find(
        Collection result,
        QName name,
        SchemaComponent type) {

        assert (result != null) :
            "AllModel::find(): result is null.";

        // an empty all group has no element table
        if (m_elements == null)
            return false;

        int oldSize = result.size();

        for (int index = 0; index < m_elements.length; index++) {
            Element element = m_elements[index];
            // unique ids of the group need not be contiguous
            if (element != null && element.matches(name, type))
                result.add(element);
        }

        // Growth is measured by size, so an element already present in a set-backed collection
        // does not count as found.
        return result.size() > oldSize;

    }

    /**
     * Joins the Clark-form names of permitted ids that have not yet been seen, putting '&' between
     * them.
     */
    private CharArrayReference profileMissing(
        QNameTable qNameTable,
        AllContentModelState allState) {

        assert (allState != null) :
            "AllModel::profileMissing(): allContentModelState is null.";

        UnsyncStringBuffer sb =
            new UnsyncStringBuffer();

        BitVector missing =
            m_required.minus(allState.m_seen);
        assert (missing.count() > 0) :
            "AllModel::profileMissing(): no missing elements.";

        BitVector.Iterator it =
            missing.iterator();
        int i = it.next();
        while (i >= 0) {
            sb.append(qNameTable.get(i).getClarkForm());
            // The separator is appended only when another id follows, so no trailing '&' is left.
            if ((i = it.next()) >= 0)
                sb.append('&');
        }
        return sb;

    }

}
