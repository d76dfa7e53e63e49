/*
 * Represents a wildcard term in a content model, accepting elements whose namespace its
 * WildcardModel admits. compile turns the occurrence bounds into a chain of compiler states, each
 * tied to the registered wildcard, and sets this particle's first and last positions and the
 * follow links that the ParticleCompiler builds its automaton from. matches counts accepted
 * elements in a caller-supplied ParticleState. validateRestriction compares this wildcard with a
 * base particle and reports each violation through the ValidationContext. A maximum above 4096 is
 * handled as unbounded throughout.
 */
package com.drabenix.validation.model.particle;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.WildcardModel;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.model.ParticleCompiler;

import java.util.Collection;
import java.util.Iterator;

public class AnyParticle extends Particle {
    /**
     * Returned by getClassId; validateRestriction methods switch on this id to pick the rules for
     * a base particle.
     */
    public static final int CLASS = 7;

    /**
     * Null only when built with the no-argument constructor; toString then prints "{}" and
     * validateRestriction skips its namespace checks.
     */
    private final WildcardModel m_wildcard;

    public AnyParticle()  {
        m_wildcard = null;
    }

    public AnyParticle(WildcardModel wildcard) {
        m_wildcard = wildcard;
    }

    public AnyParticle(ValidationContext scratch,
                       CharArrayReference namespace,
                       CharArrayReference precact,
                       CharArrayReference tnamespace) throws ValidationException {
        // Any ValidationException raised while building the WildcardModel from the three
        // references reaches the caller.
        this(new WildcardModel(scratch, namespace, precact, tnamespace));
    }

    public AnyParticle(AnyParticle any) {
        super(any);
        // The copy shares the same WildcardModel object instead of building a new one.
        m_wildcard = any.m_wildcard;
    }

    public String toString() {
        return m_wildcard == null? "{}": m_wildcard.toString();
    }

    public final int getClassId() {
        return CLASS;
    }

    /**
     * Example: minimum 2, unbounded gives 3 states (two required plus one loop); minimum 1,
     * maximum 3 gives 3.
     */
    public int getStateCount() {
        //  An unbounded maximum needs the minimum states plus one looping state.
        return m_maximum > 4096? m_minimum+1: m_maximum;
    }

    public final boolean calculateNullability() {
        // Empty content is allowed only when the wildcard may occur zero times.
        return getMinimum() == 0;
    }

    public void compile(ParticleCompiler compiler) {
        super.compile(compiler);
        // The wildcard is registered once and its index is reused for every state made below,
        // together with this particle's hashCode() value.
        int wildcard = compiler.add(m_wildcard);
        BitVector[] follow = compiler.getFollow();
        int position = hashCode();

        if (m_minimum == 1 && m_maximum == 1) {
            int x = compiler.getNextState();
            m_firstPosition.set(x);
            m_lastPosition.set(x);
            compiler.associateWildcard(x, wildcard, position);
        } else if (m_minimum == 0 && m_maximum > 4096) {
            int x = compiler.getNextState();
            m_firstPosition.set(x);
            m_lastPosition.set(x);
            follow[x].set(x);
            compiler.associateWildcard(x, wildcard, position);
        } else if (m_minimum == 1 && m_maximum > 4096) {
            int x = compiler.getNextState();
            int n = compiler.getNextState();
            m_firstPosition.set(x);
            m_lastPosition.set(x);
            m_lastPosition.set(n);
            follow[x].set(n);
            follow[n].set(n);
            compiler.associateWildcard(x, wildcard, position);
            compiler.associateWildcard(n, wildcard, position);
        } else if (m_maximum > 4096) {
            int i = compiler.getNextState();
            compiler.associateWildcard(i, wildcard, position);
            m_firstPosition.set(i);
            for (int j = 1; j < m_minimum; j++) {
                int x = compiler.getNextState();
                compiler.associateWildcard(x, wildcard, position);
                follow[i].set(x);
                i = x;
            }
            m_lastPosition.set(i);
            int n = compiler.getNextState();
            m_lastPosition.set(n);
            follow[i].set(n);
            follow[n].set(n);
            compiler.associateWildcard(n, wildcard, position);
        } else {
            int i = compiler.getNextState();
            compiler.associateWildcard(i, wildcard, position);
            m_firstPosition.set(i);
            int j;
            for (j = 1; j < m_minimum; j++) {
                int x = compiler.getNextState();
                compiler.associateWildcard(x, wildcard, position);
                follow[i].set(x);
                i = x;
            }
            for (; j < m_maximum; j++) {
                int n = compiler.getNextState();
                compiler.associateWildcard(n, wildcard, position);
                // Each state from the minimum onward may end the match, so the state before each
                // optional one is marked last.
                m_lastPosition.set(i);
                follow[i].set(n);
                i = n;
            }
            m_lastPosition.set(i);
        }
    }

    protected final void profile(BitVector necessary, BitVector optional) {
        //  A wildcard has no element names to record.
    }

    public final boolean matches(QName name, ParticleState state) {
        boolean result = false;
        // The counter rises only while below the maximum, so a rejected element leaves the state
        // unchanged.
        if (m_wildcard.containsURI(name.getNamespaceURI()) && state.m_occurrences < m_maximum) {
            state.m_occurrences++;
            result = true;
        }
        return result;
    }

    public final Particle copy() {
        return new AnyParticle(this);
    }

    public final void validateRestriction(ValidationContext scratch, Particle base, SchemaComponent context) throws ValidationException {
        validateRestriction(scratch, base, context, true);
    }

    /**
     * isTopLevel is false when checking each member of a container base, so occurrence ranges are
     * skipped there and only namespace compatibility is tested per member.
     */
    public final void validateRestriction(ValidationContext scratch, Particle base, SchemaComponent context, boolean isTopLevel) throws ValidationException {
        switch (base.getClassId()) {
        case CLASS:
            // An error is reported when this minimum exceeds the base minimum or this maximum is
            // below the base maximum; example: this 1..2 against base 0..3 fails on both.
            if (isTopLevel &&
                (m_minimum > base.m_minimum || m_maximum < base.m_maximum)) {
                scratch.error(SchemaComponentConstraint.nsSubsetOccurrenceRange(m_minimum,
                                                                                m_maximum,
                                                                                base.m_minimum,
                                                                                base.m_maximum));
            }
            if (m_wildcard != null) {
                if (!m_wildcard.isSubset(((AnyParticle)base).m_wildcard)) {
                    scratch.error(SchemaComponentConstraint.nsSubsetInvalid(null,
                                                                            base.toString(),
                                                                            toString(),
                                                                            context.toString()));
                }
            }
            break;
        case 1:
        case 4:
        case 5:
            // Each member is checked with exceptions forced, so a member's failure arrives as an
            // exception that can be wrapped with that member's text.
            ContainerParticle base_particle = (ContainerParticle)base;
            Particle[] particles = base_particle.getParticles();
            final int count = base_particle.getCount();
            for (int i=0; i < count; ++i) {
                Particle p = particles[i];
                boolean save = false;
                try {
                    save = scratch.forceExceptions(true);
                    validateRestriction(scratch, p, context, false);
                } catch (ValidationException exception) {
                    // Restores the caller's setting while reporting the wrapped error, then forces
                    // again so the value held in save is what the finally block hands back.
                    scratch.forceExceptions(save);
                    scratch.error(SchemaComponentConstraint.nsSubsetInvalid(exception,base.toString(),toString(),particles[i].toString()));
                    save = scratch.forceExceptions(true);
                } finally {
                    scratch.forceExceptions(save);
                }
            }
            // The base's overall totals are compared once, after all members, and only at the top
            // level.
            int base_total_minimum = base.getEffectiveTotalMinimum();
            int base_total_maximum = base.getEffectiveTotalMaximum();
            if (isTopLevel && (base_total_minimum < m_minimum || base_total_maximum > m_maximum)) {
                scratch.error(SchemaComponentConstraint.effectiveTotalRangeInvalid(base_total_minimum,
                                                                                   base_total_maximum,
                                                                                   m_minimum,
                                                                                   m_maximum));
            }
            break;
        case AtomicParticle.CLASS:
            if (isTopLevel &&
                (m_minimum > base.m_minimum || m_maximum < base.m_maximum)) {
                scratch.error(SchemaComponentConstraint.namespaceOccurrenceRange(base.toString(),
                                                                base.m_minimum,
                                                                base.m_maximum,
                                                                toString(),
                                                                m_minimum,
                                                                m_maximum));
            }
            // For an element base, the element's namespace must be one the wildcard admits.
            if (m_wildcard != null) {
                AtomicParticle atomic_base = (AtomicParticle)base;
                QName name = atomic_base.getName();
                if (!m_wildcard.containsURI(name.getNamespaceURI())) {
                    scratch.error(SchemaComponentConstraint.derivationNamespaceCompatibility());
                }
            }
            break;
        // Any other kind of base cannot be restricted by a wildcard.
        default:
            scratch.error(SchemaComponentConstraint.forbiddenDerivation(base.toString(), toString()));
            break;
        }
    }

    public final int getEffectiveTotalMinimum() {
        return m_minimum;
    }

    public final int getEffectiveTotalMaximum() {
        return m_maximum;
    }

    public Particle[] getParticles() {
        // A new one-element array is built on each call.
        return new Particle[] { this };
    }

    public final Iterator iterator() {
        return new AtomicIterator(this);
    }

    public final WildcardModel getWildcardModel() {
        return m_wildcard;
    }

    //  Returns the process-contents model of the wildcard.
    public int getProcessingModel() {
        return m_wildcard.getProcessingModel();
    }

    protected final Element find(QName name, Element element) {
        // A wildcard has no declaration to hand back by name.
        return null;
    }

    public final boolean find(Collection elements, QName element, SchemaComponent context) {
        assert elements!=null : "AnyParticle::find(): result is null.";
        // Element.ANY is added in place of a declaration, so a match is always reported.
        elements.add(Element.ANY);
        return true;
    }

    /**
     * Yields its particle once; after that hasNext is false, next returns null and remove does
     * nothing.
     */
    private static final class AtomicIterator implements Iterator {
        private Particle m_atomic;
        private boolean m_isFirst;
        private AtomicIterator(Particle atomic) {
            m_atomic = atomic;
            m_isFirst = false;
        }
        public final boolean hasNext() {
            return !m_isFirst;
        }
        public final Object next() {
            Object result = null;
            if (!m_isFirst) {
                result = m_atomic;
            }
            m_isFirst = true;
            return result;
        }
        public final void remove() {
            //Implemented to conform to the Iterator interface.
        }
    }
}
