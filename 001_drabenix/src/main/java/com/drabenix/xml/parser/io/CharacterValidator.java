package com.drabenix.xml.parser.io;

import com.drabenix.error.TLException;

/**
 * Checks the characters of a literal or of text as the reader collects them,
 * and is told where the literal ends.
 */
public interface CharacterValidator extends com.drabenix.parser.io.CharacterValidator {

    /**
     * Called at the end of the literal, to report what is still pending.
     */
    public void end() throws TLException;
}
