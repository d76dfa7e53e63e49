package com.drabenix.validation.compiler.relaxng.pattern;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.RelaxNGState;
import com.drabenix.validation.compiler.relaxng.Relaxed;
import com.drabenix.validation.model.particle.SequenceParticle;
import com.drabenix.xml.parser.common.Attributes;

public class EmptyHandler
extends AbstractPatternHandler {
    private static final EmptyHandler INSTANCE = new EmptyHandler();

    /**
     * The empty pattern matches no element: the parent gets an empty sequence. Inside an
     * attribute, whose patterns are not kept, there is no parent and nothing is done.
     */
    public Object start(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Attributes attributes, Object parent) throws TLException {
        if (parent != null) {
            assert parent instanceof Relaxed : "EmptyHandler::start(): parent is not relaxed.";
            ((Relaxed)parent).associate(validationContext, new SequenceParticle());
        }
        return parent;
    }

    public static final EmptyHandler getInstance() {
        return INSTANCE;
    }
}
