package com.drabenix.xml.parser.entity;

/**
 * Looks up the entities declared for a document, and knows whether the
 * document was declared standalone (which forbids the use of declarations
 * from outside the document entity).
 */
public interface EntityProvider extends com.drabenix.parser.entity.EntityProvider {

    /**
     * @return true if the document's XML declaration says standalone="yes".
     */
    public boolean isStandalone();
}
