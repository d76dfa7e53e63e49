package com.drabenix.parser.entity;

import com.drabenix.parser.Entity;
import com.drabenix.parser.ErrorListener;
import com.drabenix.util.CharArrayReference;

/**
 * Finds the entities declared so far, and receives the problems found while
 * their replacement text is read.
 */
public interface EntityProvider extends ErrorListener {

    /**
     * @param name the entity's name.
     * @param isParameter true for a parameter entity.
     * @return the entity declared under that name, or null.
     */
    public Entity retrieve(CharArrayReference name, boolean isParameter);
}
