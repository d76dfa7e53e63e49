package com.drabenix.parser.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.Entity;

/**
 * Checks the characters of a literal or of text as the stream collects them,
 * and decides how the entity references in it are treated.
 */
public interface CharacterValidator {

    /**
     * Checks one character.
     *
     * @param c the character.
     * @param fromEntity true if it comes from an entity's replacement text.
     * @param isFinalReplacement true if that replacement text is final.
     */
    public void validate(char c, boolean fromEntity, boolean isFinalReplacement) throws TLException;

    /**
     * @param c a character.
     * @return true if it starts an entity reference here ('&amp;', or '%' too).
     */
    public boolean isEntityEscape(char c);

    /**
     * @param entity an entity referred to.
     * @return true if its replacement text is taken into the literal, false if
     *         it is read as markup.
     */
    public boolean includeInLiteral(Entity entity);

    /**
     * @param entity an entity referred to.
     * @param fromEntity true if the reference is itself in replacement text.
     * @return true if the reference is replaced, false if it is kept as it is.
     */
    public boolean escapeEntity(Entity entity, boolean fromEntity) throws TLException;
}
