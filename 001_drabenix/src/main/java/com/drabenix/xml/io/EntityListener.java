package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.Entity;

/**
 * A sink that wants to hear of each entity a DTD declares.
 */
public interface EntityListener {

    /**
     * @param entity the entity just declared.
     */
    public void entityDeclared(Entity entity) throws TLException;
}
