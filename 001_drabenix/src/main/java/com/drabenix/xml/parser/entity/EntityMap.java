package com.drabenix.xml.parser.entity;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.parser.Entity;

/**
 * This is used to store built-in entities.
 *
 */
public class EntityMap extends com.drabenix.parser.entity.EntityMap {
  /**
   * The global entity map.
   */
  public final static EntityMap GLOBAL;

  /**
   * &amp; escape.
   */
  private final static Entity AMP = new BuiltInGeneralEntity("amp", "&");

  /**
   * &lt; escape.
   */
  private final static Entity LT = new BuiltInGeneralEntity("lt", "<");

  /**
   * &gt; escape.
   */
  private final static Entity GT = new BuiltInGeneralEntity("gt", ">");

  /**
   * &quot; escape.
   */
  private final static Entity QUOT = new BuiltInGeneralEntity("quot", "\"");

  /**
   * &apos; escape.
   */
  private final static Entity APOS = new BuiltInGeneralEntity("apos", "'");

  // Created after the built-in entities so that they are available.
  static {
    // Eagerly built here once for shared use.
    GLOBAL = new EntityMap();
  }

  /**
   * Constructor.
   */
  public EntityMap() {
    initialize();
  }

  /**
   * Clears the entity map.
   */
  public final void clear() {
    super.clear();
    // The built-in entities are added again, so a cleared map still resolves amp, lt, gt, quot and
    // apos.
    initialize();
  }

  /**
   * Gets the named entity.
   *
   * @param name The name of the entity.
   * @return The entity or null.
   */
  public final com.drabenix.parser.Entity get(CharArrayReference name) {
    return (Entity) super.get(name);
  }

  /**
   * Adds the passed entity to the entity map.  It will only be added
   * if it has not yet been defined.
   *
   * @param entity The entity to be added.
   * @return true if added.
   */
  public final boolean put(Entity entity) {
    assert(entity != null) : "EntityMap::put(): entity is null.";

    boolean result = false;

    // The first definition of a name wins; a later one is ignored, so redefining "amp" returns
    // false.
    if (!containsKey(entity.getName())) {
      put(entity.getName(), entity);
      result = true;
    }

    return result;
  }

  /**
   * Initializes the entity map with the built-in entities
   */
  private void initialize() {
    // This uses the inherited two-argument put so the entries are stored without the duplicate
    // check.
    put(AMP.getName(), AMP);
    put(LT.getName(), LT);
    put(GT.getName(), GT);
    put(QUOT.getName(), QUOT);
    put(APOS.getName(), APOS);
  }

}

/* vim: set ts=2 sw=2: */
