package com.drabenix.validation.compiler.relaxng.pattern;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.RelaxNGState;
import com.drabenix.validation.compiler.relaxng.Relaxed;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.SequenceParticle;
import com.drabenix.xml.parser.common.Attributes;

public class GroupHandler
extends AbstractPatternHandler {
    private static final GroupHandler INSTANCE = new GroupHandler();

    /**
     * Returns a new sequence that collects the patterns inside the group in order.
     */
    public Object start(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Attributes attributes, Object parent) throws TLException {
        return new SequenceParticle();
    }

    /**
     * Hands the finished sequence to its parent, which must be Relaxed.
     */
    public void end(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Object parent, Object group) throws TLException {
        assert parent instanceof Relaxed : "GroupHandler::end(): parent is not relaxed.";
        ((Relaxed)parent).associate(validationContext, (Particle)group);
    }

    public static final GroupHandler getInstance() {
        return INSTANCE;
    }
}
