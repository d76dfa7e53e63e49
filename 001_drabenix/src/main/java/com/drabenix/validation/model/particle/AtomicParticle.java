/*
 * Represents a single named element term in a content model, optionally bound to its Element
 * declaration. resolve may replace the particle with a choice over its substitution group, and
 * otherwise resolves the declaration. compile lays out one compiler state per required or optional
 * occurrence, each keyed by the name's unique id and linked through the compiler's follow sets,
 * then registers the declaration. matches counts occurrences in a ParticleState, profile records
 * which names repeat, and validateRestriction checks this particle against a base particle.
 */
package com.drabenix.validation.model.particle;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.model.ParticleCompiler;

import java.util.Collection;
import java.util.Iterator;

public class AtomicParticle extends Particle {
    public static final int CLASS = 2;
    /**
     * Shared particle whose QName has null namespace and local part and unique id 0, built once in
     * the static block.
     */
    public static final Particle TERMINAL;
    /**
     * matches and find compare names by reference, so only the identical QName instance counts as
     * the same name.
     */
    public QName m_name;
    public final Element m_element;

    /**
     * One-slot array reused by getParticles.
     */
    private Particle [] m_particles;

    static {
        // The casts pick the String overload of the QName constructor.
        QName name = new QName((String) null, (String) null);
        name.setUniqueId(0);
        TERMINAL = new AtomicParticle(name);
    }

    public AtomicParticle(QName name) {
        this(name, null);
    }

    public AtomicParticle(QName name, Element element) {
        m_name = name;
        m_element = element;
        m_particles = new Particle [1];
    }

    protected AtomicParticle(QName name, Element element, int minimum, int maximum) {
        m_name = name;
        m_element = element;
        m_particles = new Particle [1];
        setMinimum(minimum);
        setMaximum(maximum);
    }

    /**
     * The copy shares name and declaration but gets its own slot array.
     */
    protected AtomicParticle(AtomicParticle atomic) {
        super(atomic);
        m_name = atomic.m_name;
        m_element = atomic.m_element;
        m_particles = new Particle [1];
    }

    public final int getClassId() {
        return CLASS;
    }

    public int getStateCount() {
        //  An unbounded maximum needs the minimum states plus one looping state.
        return (m_maximum > 4096)? m_minimum+1: m_maximum;
    }

    public Particle resolve(ValidationContext scratch,
                            NamedParticleResolver resolver,
                            SubstitutionGroup substitutions,
                            BitVector visited) throws ValidationException {
        if (substitutions != null) {
            // A non-null iterator means the substitution group has members for this name and the
            // particle is replaced by a choice.
            Iterator i = substitutions.getMappings(getName());
            if (i != null) {
                Particle result = null;
                ChoiceParticle choice = new ChoiceParticle();
                // The choice takes over the original bounds and this particle becomes
                // exactly-once, so a 0..3 head becomes a 0..3 choice of single occurrences of the
                // head or any member.
                choice.setMinimum(m_minimum);
                choice.setMaximum(m_maximum);
                m_minimum = 1;
                m_maximum = 1;
                try {
                    choice.add(scratch, this);
                    while (i.hasNext()) {
                        SubstitutionGroup.Substitution substitution = (SubstitutionGroup.Substitution)i.next();
                        Element element = substitution.getElement();
                        // With no declaration attached, the member is looked up by name through
                        // the resolver; if still not found it is left out of the choice.
                        if (substitution.getElement() == null) {
                            AtomicParticle found = (AtomicParticle)resolver.resolveAtomic(substitution.getName(), null);
                            if (found != null) {
                                element = found.getElement();
                            }
                        }
                        if (element != null) {
                            choice.add(scratch, new AtomicParticle(element.getName(), element));
                        }
                    }
                } catch (ValidationException exception) {
                    //  Keep the substitutions added so far.
                } finally {
                    // The choice is returned even when an add throws, holding whatever was added
                    // before the failure.
                    result = choice;
                }
                return result;
            }
        }
        // Without substitutions the declaration is resolved only if not resolved already, and this
        // particle itself is returned.
        if (m_element != null && !(m_element.isResolved())) {
            m_element.resolve(scratch);
        }
        return this;
    }

    public void compile(ParticleCompiler compiler) {
        QName name = getName();
        // The name's unique id keys each state, while the hashCode() value tells states of
        // different particles with the same name apart.
        int index = name.getUniqueId();
        BitVector [] follow = compiler.getFollow();
        super.compile(compiler);
        int position = hashCode();
        if (m_minimum == 1 && m_maximum == 1) {
            int x = compiler.getNextState();
            m_firstPosition.set(x);
            m_lastPosition.set(x);
            compiler.associate(x, index, position);
        } else if (m_minimum == 1 && m_maximum > 4096) {
            int x = compiler.getNextState();
            int n = compiler.getNextState();
            m_firstPosition.set(x);
            m_lastPosition.set(x);
            m_lastPosition.set(n);
            follow[x].set(n);
            follow[n].set(n);
            compiler.associate(x, index, position);
            compiler.associate(n, index, position);
        } else if (m_minimum == 0 && m_maximum > 4096) {
            int x = compiler.getNextState();
            m_firstPosition.set(x);
            m_lastPosition.set(x);
            follow[x].set(x);
            compiler.associate(x, index, position);
        } else if (m_maximum > 4096) {
            int i = compiler.getNextState();
            compiler.associate(i, index, position);
            m_firstPosition.set(i);
            for (int j = 1; j < m_minimum; j++) {
                int x = compiler.getNextState();
                compiler.associate(x, index, position);
                follow[i].set(x);
                i = x;
            }
            m_lastPosition.set(i);
            int n = compiler.getNextState();
            m_lastPosition.set(n);
            follow[i].set(n);
            follow[n].set(n);
            compiler.associate(n, index, position);
        } else {
            int i = compiler.getNextState();
            compiler.associate(i, index, position);
            m_firstPosition.set(i);
            int j;
            for (j = 1; j < m_minimum; j++) {
                int x = compiler.getNextState();
                compiler.associate(x, index, position);
                follow[i].set(x);
                i = x;
            }
            for (; j < m_maximum; j++) {
                int n = compiler.getNextState();
                compiler.associate(n, index, position);
                m_lastPosition.set(i);
                follow[i].set(n);
                i = n;
            }
            m_lastPosition.set(i);
        }
        //  Associate this element declaration's content model...if any.
        if (m_element != null) {
            // The declaration is handed to the compiler after its states are laid out.
            compiler.associateElement(m_element);
        }
    }

    public final Particle copy() {
        return new AtomicParticle(this);
    }

    public final int getEffectiveTotalMinimum() {
        return m_minimum;
    }

    public final int getEffectiveTotalMaximum() {
        return m_maximum;
    }

    public void validateRestriction(ValidationContext scratch,
                                    Particle base,
                                    SchemaComponent context) throws ValidationException {
        switch (base.getClassId()) {
        case 1:
        case 4:
        case 5:
            ContainerParticle container = (ContainerParticle)base;
            // A container with a single member is replaced by that member; a container with more
            // falls through to the default error.
            if (container.isSingular()) {
                base = container.getParticles()[0];
                switch (base.getClassId()) {
                case AtomicParticle.CLASS:
                    break;
                default:
                        scratch.error(SchemaComponentConstraint.forbiddenDerivation(base.toString(), toString()));
                        return;
                }
                break;
            }
        default:
            scratch.error(SchemaComponentConstraint.forbiddenDerivation(base.toString(), toString()));
            return;
        case AtomicParticle.CLASS:
            break;
        }
        AtomicParticle base_particle = (AtomicParticle)base;
        QName base_name = base_particle.getName();
        // An error is reported when this minimum exceeds the base minimum or this maximum is below
        // the base maximum.
        if (m_minimum > base.m_minimum || m_maximum < base.m_maximum) {
            scratch.error(SchemaComponentConstraint.derivedOccurrenceRange(getName().toString(),
                                                          base_name.toString(),
                                                          m_minimum,
                                                          m_maximum,
                                                          base.m_minimum,
                                                          base.m_maximum));
        }
        if (m_element != null) {
            // Declaration compatibility is left to Element.validateRestriction.
            m_element.validateRestriction(scratch, base_particle.m_element);
        }
    }

    public final Iterator iterator() {
        return new AtomicIterator(this);
    }

    public final boolean matches(QName name, ParticleState state) {
        // Counting happens only when the name matches, but it happens before the limit test;
        // example with maximum 2: a third match makes the count 3 and returns false.
        boolean result = (name == getName() &&
                          ++state.m_occurrences <= m_maximum);
        return result;
    }

    protected final void profile(BitVector subparticles, BitVector occurrences) {
        // The first sighting of a name sets its id in occurrences and any later one sets it in
        // subparticles; example: name a appearing twice ends with its id in both vectors.
        if (getName() != null) {
            int i = getName().getUniqueId();
            if (occurrences.test(i)) {
                subparticles.set(i);
            } else {
                occurrences.set(i);
            }
        }
    }

    protected final Element find(QName name, Element element) {
        // Returns the declaration only for the identical name instance with a different
        // declaration, otherwise null.
        return (m_name == name &&
                m_element != element)? m_element: null;
    }

    public final boolean find(Collection elements, QName element, SchemaComponent context) {
        assert elements!=null : "AtomicParticle::find(): result is null.";
        assert m_element!=null : "AtomicParticle::find(): m_element is null.";
        boolean result = false;
        // Only this particle's own declaration is added, and only when it matches.
        if (m_element.matches(element, context)) {
            elements.add(m_element);
            result = true;
        }
        return result;
    }

    public boolean startsWith(Element element) {
        return m_element == element;
    }

    public final AtomicParticle copy(Object scope) {
        // The declaration is copied into the given scope while name and bounds are kept.
        return new AtomicParticle(getName(),
                                  m_element.copy(scope),
                                  getMinimum(),
                                  getMaximum());
    }

    public final QName getName() {
        return m_name;
    }

    public final Element getElement() {
        return m_element;
    }

    public String toString() {
        // Falls back from the declaration to the name, and to an empty string when the local name
        // is null, as with TERMINAL.
        return (m_element != null)?
            m_element.toString():
            (getName() != null && getName().getLocalName() != null)?
            getName().toString():
            "";
    }

    public boolean calculateNullability() {
        return getMinimum() == 0;
    }

    public Particle [] getParticles() {
        // The slot is refreshed, but each call returns the same array.
        m_particles[0] = this;
        return m_particles;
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
