package com.drabenix.validation.model.particle;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;

/**
 * Looks up the particles that references name: global element declarations
 * and named model groups.
 */
public interface NamedParticleResolver {

  /**
   * Returns the particle of a global element declaration.
   *
   * @param name the element name.
   * @param annotationSource the reference whose annotation the particle is to
   *          carry (maybe <code>null</code>).
   * @return the particle, or <code>null</code> if none is declared.
   */
  Particle resolveAtomic(QName name, SchemaComponent annotationSource);

  /**
   * Returns the particle of a named model group.
   *
   * @param name the group name.
   * @return the group particle, or <code>null</code> if none is defined.
   */
  Particle resolveGroup(QName name);
}
