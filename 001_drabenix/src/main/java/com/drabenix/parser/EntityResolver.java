package com.drabenix.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * Opens external entities for a parser.
 */
public interface EntityResolver {

    /**
     * Binds the bytes of the entity at <CODE>systemId</CODE> to the handle.
     *
     * @param entity the handle to bind.
     * @param systemId the entity's location.
     */
    public void resolve(ExternalEntity entity, CharArrayReference systemId) throws TLException;
}
