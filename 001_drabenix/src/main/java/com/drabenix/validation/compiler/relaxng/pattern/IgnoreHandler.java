package com.drabenix.validation.compiler.relaxng.pattern;

/**
 * For the RELAX NG elements that build nothing: the defaults pass the patterns inside on to the
 * enclosing container and ignore the text.
 */
public class IgnoreHandler
extends AbstractPatternHandler {
    private static final IgnoreHandler INSTANCE = new IgnoreHandler();

    public static final IgnoreHandler getInstance() {
        return INSTANCE;
    }
}
