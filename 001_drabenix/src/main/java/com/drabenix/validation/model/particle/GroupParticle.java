package com.drabenix.validation.model.particle;

import com.drabenix.error.ValidationException;
import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.SubstitutionGroup;
import com.drabenix.validation.ValidationContext;

import java.util.Collection;
import java.util.Iterator;

/**
 * A named model group (<code>xs:group name=</code>) wrapping one sequence,
 * choice or all particle. A reference copies it, sets the occurrence range
 * and resolves it; resolution replaces the group with its resolved body.
 */
public class GroupParticle extends Particle {

  /**
   * Class id returned by getClassId.
   */
  public static final int CLASS = 6;

  private final QName m_name;

  private Particle m_body;

  /**
   * @param name the group name (must not be <code>null</code>).
   * @param body the model group (must not be <code>null</code>).
   */
  public GroupParticle(QName name, Particle body) {
    assert name != null : "GroupParticle(): name is null.";
    assert body != null : "GroupParticle(): body is null.";

    m_name = name;
    m_body = body;
  }

  /**
   * Copies the range and the body, so that a resolved copy leaves the
   * definition as it was.
   */
  protected GroupParticle(GroupParticle group) {
    super(group);
    m_name = group.m_name;
    m_body = group.m_body.copy();
  }

  /**
   * Returns the class id of a named group.
   */
  public final int getClassId() {
    return CLASS;
  }

  /**
   * Resolves the body with the group name marked in visited, so that a
   * reference to this group inside it is reported as cyclic. The resolved
   * body takes the group's occurrence range and replaces the group.
   */
  public Particle resolve(ValidationContext context, NamedParticleResolver namedResolver, SubstitutionGroup substitutionResolver, BitVector visited) throws ValidationException {
    int id = m_name.getUniqueId();

    visited.set(id);
    Particle body = m_body.resolve(context, namedResolver, substitutionResolver, visited);
    visited.unset(id);

    if (body != null) {
      body.setMinimum(m_minimum);
      body.setMaximum(m_maximum);
    }
    return body;
  }

  /**
   * Returns a copy with a copy of the body.
   */
  public final Particle copy() {
    return new GroupParticle(this);
  }

  /**
   * Nullable when the body is.
   */
  public boolean calculateNullability() {
    return m_body.calculateNullability();
  }

  /**
   * Checks the body against the base particle.
   */
  public void validateRestriction(ValidationContext context, Particle base, SchemaComponent baseType) throws ValidationException {
    m_body.validateRestriction(context, base, baseType);
  }

  /**
   * The effective minimum of the body.
   */
  public int getEffectiveTotalMinimum() {
    return m_body.getEffectiveTotalMinimum();
  }

  /**
   * The effective maximum of the body.
   */
  public int getEffectiveTotalMaximum() {
    return m_body.getEffectiveTotalMaximum();
  }

  /**
   * The body is the only child.
   */
  public Particle[] getParticles() {
    return new Particle[] { m_body };
  }

  /**
   * Iterates over the subparticles of the body.
   */
  public Iterator iterator() {
    return m_body.iterator();
  }

  /**
   * Matches as the body does.
   */
  public boolean matches(QName qName, ParticleState state) {
    return m_body.matches(qName, state);
  }

  /**
   * Collects the matching element declarations of the body.
   */
  public boolean find(Collection result, QName qName, SchemaComponent type) {
    return m_body.find(result, qName, type);
  }

  protected void profile(BitVector clashes, BitVector seen) {
    m_body.profile(clashes, seen);
  }

  protected Element find(QName key, Element element) {
    return m_body.find(key, element);
  }

  /**
   * Returns the group name in the form group(name).
   */
  public String toString() {
    return "group(" + m_name + ")";
  }
}
