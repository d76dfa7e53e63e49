package com.drabenix.validation.compiler.relaxng.pattern;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.RelaxNGState;
import com.drabenix.xml.parser.common.Attributes;

public class StartHandler
extends AbstractPatternHandler {
    private static final StartHandler INSTANCE = new StartHandler();

    /**
     * The symbol table is the container of the start pattern: an element given there becomes a
     * global element, and a reference given there names the start.
     */
    public Object start(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Attributes attributes, Object parent) throws TLException {
        return state.getSymbolTable();
    }

    public static final StartHandler getInstance() {
        return INSTANCE;
    }
}
