/*
 * Makes the compiler's symbol table the container of what a RELAX NG grammar element holds, so the
 * defines and start inside it register there; the handler keeps no state, and getInstance returns
 * one shared instance.
 */
package com.drabenix.validation.compiler.relaxng.pattern;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.RelaxNGState;
import com.drabenix.xml.parser.common.Attributes;

public class GrammarHandler
extends AbstractPatternHandler {
    private static final GrammarHandler INSTANCE = new GrammarHandler();

    /**
     * The symbol table is the container of what the grammar holds.
     */
    public Object start(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Attributes attributes, Object parent) throws TLException {
        // The parent is ignored, so a grammar nested in a pattern also files its contents into the
        // same table rather than into the enclosing pattern.
        return state.getSymbolTable();
    }

    public static final GrammarHandler getInstance() {
        return INSTANCE;
    }
}
