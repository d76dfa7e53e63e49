/*
 * Holds an unresolved reference by name to either an element or a named group. resolve replaces it
 * with a resolved copy of the target that takes the reference's own occurrence bounds. Until then
 * it matches nothing, adds no states, profiles nothing and finds nothing. calculateNullability
 * throws, so compile must only ever see a resolved tree.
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
import com.drabenix.validation.exception.SchemaComponentConstraint;
import com.drabenix.validation.exception.ValidationRule;

import java.util.Collection;
import java.util.Iterator;

public class ReferenceParticle extends Particle {

  /**
   * Lets the group-type check in resolve run only when assertions are enabled for this class,
   * matching a normal assert statement.
   */
  private static final boolean assertionsDisabled = !ReferenceParticle.class.desiredAssertionStatus();

  /**
   * An atomic reference names an element and keeps its ElementRef for resolveAtomic. A group
   * reference has only the name.
   */
  public static ReferenceParticle newAtomicReference(QName qName, ElementRef elemRef) {
    return new ReferenceParticle(true, qName, elemRef);
  }

  public static ReferenceParticle newGroupReference(QName qName) {
    return new ReferenceParticle(false, qName, null);
  }

  public ReferenceParticle() {
    this(true, null, null);
  }

  private ReferenceParticle(boolean isAtomic, QName name, ElementRef ref) {
    m_isAtomic = isAtomic;
    m_reference = name;
    m_elementRef = ref;
  }

  public final int getClassId() {
    return CLASS;
  }

  /**
   * The resolver's result is copied so that the bounds set below do not alter the shared
   * definition. The copy then takes this reference's minimum and maximum and is itself resolved,
   * which resolves nested references in turn.
   */
  public Particle resolve(ValidationContext contex, NamedParticleResolver namedResolver, SubstitutionGroup substitutionResolver, BitVector visited) throws ValidationException {
    Particle atomic;
    if (m_reference == null) {
      // A reference with no name, as made by the public no-argument constructor, is returned
      // unchanged.
      return this;
    }
    if (m_isAtomic) {
      atomic = namedResolver.resolveAtomic(m_reference, m_elementRef);
      atomic = (atomic != null) ? atomic.copy() : null;
    } else {
      // A group already marked in visited is reported as cyclic, and null is returned, so the
      // enclosing container drops the reference.
      if (visited.test(m_reference.getUniqueId())) {
        contex.error(SchemaComponentConstraint.groupCyclic(m_reference.toString()));
        return null;
      }
      atomic = namedResolver.resolveGroup(m_reference);
      if (atomic != null) {
        atomic = atomic.copy();
      } else {
        atomic = null;
      }
    }
    if (atomic != null) {
      if (!m_isAtomic && !assertionsDisabled && !(atomic instanceof GroupParticle)) {
        throw new AssertionError("ReferenceParticle:;resolve(): not a group particle.");
      }
      atomic.setMinimum(m_minimum);
      atomic.setMaximum(m_maximum);
      atomic = atomic.resolve(contex, namedResolver, substitutionResolver, visited);
    } else {
      // When the name cannot be resolved, the error is reported and a new AtomicParticle carrying
      // the name is returned, so resolution of the enclosing model can go on.
      contex.error(ValidationRule.elementAbsent(m_reference.toString()));
      atomic = new AtomicParticle(m_reference);
    }
    return atomic;
  }

  /**
   * Contributes no leaves to automaton numbering, because a reference is replaced before
   * compilation.
   */
  public final int getStateCount() {
    return 0;
  }

  /**
   * Makes a new reference with the same name, kind and ElementRef. Occurrence bounds are not
   * passed to the private constructor.
   */
  public final Particle copy() {
    return new ReferenceParticle(m_isAtomic, m_reference, m_elementRef);
  }

  public final void validateRestriction(ValidationContext contex, Particle base, SchemaComponent baseType) {
  }

  public final int getEffectiveTotalMinimum() {
    return m_minimum;
  }

  public final int getEffectiveTotalMaximum() {
    return m_maximum;
  }

  public final Iterator iterator() {
    return new AtomicIterator(this);
  }

  public final boolean matches(QName qName, ParticleState state) {
    return false;
  }

  protected final void profile(BitVector clashListVec, BitVector tmpListVector) {
  }

  final protected Element find(QName key, Element elem) {
    return null;
  }

  public final boolean find(Collection vecQNames, QName key, SchemaComponent simpleType) {
    return false;
  }

  public String toString() {
    return (m_isAtomic ? "ref(" : "group(") + m_reference + ")";
  }

  public final QName getReference() {
    return m_reference;
  }

  public boolean calculateNullability() {
    // Throws because nullability depends on the target, and the target is known only after
    // resolve.
    throw new UnsupportedOperationException("isNullable");
  }

  public Particle[] getParticles() {
    return new Particle[]{this};
  }

  public static final int CLASS = 3;

  private final boolean m_isAtomic;

  private final QName m_reference;

  private final ElementRef m_elementRef;

  /**
   * Yields its single particle once. m_isFirst turns true after the first next, so hasNext then
   * reports false and any later next returns null.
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
      Object result = (!m_isFirst) ? m_atomic : null;
      m_isFirst = true;
      return result;
    }

    public final void remove() {
    }

  }

}
