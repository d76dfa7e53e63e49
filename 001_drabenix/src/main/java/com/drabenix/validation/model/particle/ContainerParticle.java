/*
 * Serves as the base for model-group particles, keeping the children in a growable array whose
 * live part is the first m_count slots. Children arrive through add or associate, and resolve
 * swaps each child for its resolved form, dropping those that resolve to null. compile removes
 * children with maximum 0, compiles the rest, then compiles the particle itself. Most queries
 * delegate to the children in order, and ContainerIterator flattens the children's own iterators
 * into one sequence.
 */
package com.drabenix.validation.model.particle;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Element;
import com.drabenix.validation.ElementRef;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.Relaxed;
import com.drabenix.validation.model.ParticleCompiler;

import java.util.Collection;
import java.util.Iterator;

/**
 * <code>ContainerParticle</code> is the base class for modelgroup-derived
 * particles.
 */
public abstract class ContainerParticle extends Particle implements Relaxed {
	/**
	 * All instances have an array of zero or more child particles.
	 */
	protected Particle m_particles[];

	/**
	 * All instances track their current number of children.
	 */
	protected int m_count;

	/**
	 * The default initial number of child <code>Particle</code>s. When this
	 * number of children is exceeded, the array of children is resized and
	 * copied larger by a factor of 2.
	 */
	private static final int DEFAULT_INITIAL_SIZE = 4;

	/**
	 * Constructs a <code>ContainerParticle</code> instance with an array of
	 * default initial size <code>DEFAULT_INITIAL_SIZE</code> and a count of
	 * zero.
	 */
	protected ContainerParticle() {
		m_particles = new Particle[DEFAULT_INITIAL_SIZE];
		m_count = 0;
	}

	/**
	 * Constructs a copy of a <code>ContainerParticle</code> instance, copying
	 * each child particle.
	 * 
	 * @param other
	 *          is the <code>ContainerParticle</code> to be copied.
	 */
	protected ContainerParticle(ContainerParticle other) {
		// The array is sized exactly to the count, so ensureCapacity grows it on the next add; an
		// empty copy grows to 4 then.
		super(other);
		m_count = other.m_count;
		m_particles = new Particle[m_count];

		for (int i = 0; i < m_count; i++)
			m_particles[i] = other.m_particles[i].copy();
	}

	public boolean containsAllParticle() {
		boolean containsAll = false;

		for (int i = 0; !containsAll && i < m_count; i++)
			containsAll = m_particles[i].containsAllParticle();

		return containsAll;
	}

	public Particle resolve(ValidationContext context, NamedParticleResolver namedParticleLookup, SubstitutionGroup enclosingSubstitutionGroup, BitVector globallyDeclaredElements) throws ValidationException {
		// A child that resolves to null is shifted out, and i is decremented so the child moved
		// into its slot is resolved too. Example: if the second of three children resolves to
		// null, the third moves to index 1, m_count becomes 2 and index 1 is visited again.
		if (!m_isResolved) {
			for (int i = 0; i < m_count; i++) {
				m_particles[i] = m_particles[i].resolve(context, namedParticleLookup, enclosingSubstitutionGroup, globallyDeclaredElements);
				if (m_particles[i] == null) {
					if (i < --m_count)
						System.arraycopy(m_particles, i + 1, m_particles, i, m_count - i);
					i--;
				}
			}

			return this;
		}

		return this;
	}

	/**
	 * Children's states are counted once per occurrence copy, matching the copies
	 * ChoiceParticle.compile builds. The count is multiplied by the maximum when that is 2..4096,
	 * otherwise by the minimum plus one loop copy when the maximum is above 4096. Example: 3 child
	 * states, minimum 2, maximum 5000 give 3 * 3 = 9, while minimum 0 with a maximum above 4096
	 * keeps 3.
	 */
	public int getStateCount() {
		int count = 0;

		for (int i = 0; i < m_count; i++)
			count += m_particles[i].getStateCount();

		if (m_maximum > 1 && m_maximum <= 4096)
			count *= m_maximum;
		else if (m_minimum > 0)
			count *= m_minimum + (m_maximum > 4096 ? 1 : 0);

		return count;
	}

	public void compile(ParticleCompiler compiler) {
		Particle particle;

		// Children whose maximum is 0 can never occur and are shifted out before compiling; i and
		// m_count both drop so the next child is not skipped.
		for (int i = 0; i < m_count; i++) {
			particle = m_particles[i];
			if (particle.getMaximum() > 0)
				m_particles[i].compile(compiler);
			else {
				if (i < m_count - 1)
					System.arraycopy(m_particles, i + 1, m_particles, i, m_count - i - 1);
				i--;
				m_count--;
			}
		}

		super.compile(compiler);
	}

	public final Iterator iterator() {
		return new ContainerIterator();
	}

	protected final void profile(BitVector elements, BitVector wildcards) {
		for (int i = 0; i < m_count; i++)
			m_particles[i].profile(elements, wildcards);
	}

	protected final Element find(QName qname, Element context) {
		Element element;

		for (int i = 0; i < m_count; i++) {
			element = m_particles[i].find(qname, context);
			if (element != null)
				return element;
		}

		return null;
	}

	public final boolean find(Collection fields, QName xpath, SchemaComponent context) {
		assert fields != null : "ContainerParticle::find(): result is null.";
		boolean found = false;

		// find is called before the || so every child is searched and adds its fields, not just
		// children up to the first hit.
		for (int i = 0; i < m_count; i++)
			found = m_particles[i].find(fields, xpath, context) || found;

		return found;
	}

	public boolean isConsistentWith(Particle particle) {
		assert particle != null : "Particle::isConsistentWith(): particle is null.";
		boolean consistent = super.isConsistentWith(particle);

		if (consistent) {
			// Only the first children are compared; an empty container is consistent only with an
			// empty particle.
			if (isEmpty())
				consistent = particle.isEmpty();
			else {
				consistent = particle.isEmpty() || m_particles[0].isConsistentWith(particle.getParticles()[0]);
			}
		}

		return consistent;
	}

	public final void associate(ValidationContext context, SchemaComponent component) throws ValidationException {
		assert component != null : "ContainerParticle::associate(): schemaComponent is null.";
		assert component.getClassId() == 1 || component.getClassId() == 99 : "ContainerParticle::associate(): unrecognized component.";
		// As in Element.associate: an element reference becomes a reference particle, an element an atomic one.
		add(context, component.getClassId() == 99 ? ReferenceParticle.newAtomicReference(component.getName(), (ElementRef) component) : new AtomicParticle(component.getName(), (Element) component));
	}

	public final void associate(ValidationContext context, Particle particle) throws ValidationException {
		add(context, particle);
	}

	public final void name(QName name) {
		assert false : "Not implemented.";
	}

	public final boolean isSingular() {
		return m_minimum == 1 && m_maximum == 1 && m_count == 1;
	}

	public void add(ValidationContext context, Particle particle) throws ValidationException {
		ensureCapacity();
		m_particles[m_count] = particle;
		m_count++;
	}

	public final int getCount() {
		return m_count;
	}

	/**
	 * Returns the backing array itself, which may be longer than getCount; slots from getCount on
	 * are unused or hold leftover references after removals.
	 */
	public final Particle[] getParticles() {
		return m_particles;
	}

	public final boolean isEmpty() {
		return m_count == 0;
	}

	private void ensureCapacity() {
		// Grows by doubling while one slot is still free: length 4 with count 3 becomes 8 before
		// the fourth child is stored, and a zero-length array becomes 4.
		if (m_count + 1 >= m_particles.length) {
			Particle[] oldParticles = m_particles;
			m_particles = new Particle[Math.max(oldParticles.length << 1, DEFAULT_INITIAL_SIZE)];
			System.arraycopy(oldParticles, 0, m_particles, 0, oldParticles.length);
		}
	}

	/**
	 * Copies child references, not the children themselves as the copy constructor does. The array
	 * is replaced only when too small, so a larger array keeps its old slots past m_count.
	 */
	protected void assume(ContainerParticle other) {
		if (other.m_count >= m_particles.length)
			m_particles = new Particle[other.m_count];

		System.arraycopy(other.m_particles, 0, m_particles, 0, other.m_count);
		m_count = other.m_count;
	}

	/**
	 * Walks the children in order, taking each one's own iterator and skipping children whose
	 * iterators are empty, so elements come out as one flat sequence.
	 */
	private class ContainerIterator implements Iterator {
		private int m_index = 0;
		private Iterator m_iterator = null;

		public ContainerIterator() {
		}

		public boolean hasNext() {
			// prepare to get next subparticle within the next sibling...
			if (m_index < m_count && (m_iterator == null || !m_iterator.hasNext())) {
				m_iterator = m_particles[m_index].iterator();
				m_index++;

				while (m_index < m_count && !m_iterator.hasNext()) {
					m_iterator = m_particles[m_index].iterator();
					m_index++;
				}
			}

			return m_index < m_count || m_iterator != null && m_iterator.hasNext();
		}

		public Object next() {
			// next advances exactly as hasNext does, so it may be called without a preceding
			// hasNext.
			if (m_index < m_count && (m_iterator == null || !m_iterator.hasNext())) {
				m_iterator = m_particles[m_index].iterator();
				m_index++;

				while (m_index < m_count && !m_iterator.hasNext()) {
					m_iterator = m_particles[m_index].iterator();
					m_index++;
				}
			}

			return m_iterator.next();
		}

		public void remove() {
			assert false : "ContainerIterator::remove(): unsupported.";
		}
	}
}
