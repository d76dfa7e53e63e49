package com.drabenix.parser.semtex;

import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;

/**
 * A sink that drops every event.
 */
public class NullOutputSequence extends AbstractOutputSequence {

    private static final NullOutputSequence INSTANCE = new NullOutputSequence();

    private NullOutputSequence() {
    }

    /**
     * @return the one instance.
     */
    public static OutputSequence getInstance() {
        return INSTANCE;
    }
}
