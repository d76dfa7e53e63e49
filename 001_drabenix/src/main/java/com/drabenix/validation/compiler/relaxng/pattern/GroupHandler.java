package com.drabenix.validation.compiler.relaxng.pattern;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.RelaxNGState;
import com.drabenix.validation.compiler.relaxng.Relaxed;
import com.drabenix.validation.model.particle.AllParticle;
import com.drabenix.validation.model.particle.ChoiceParticle;
import com.drabenix.validation.model.particle.ContainerParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.validation.model.particle.SequenceParticle;
import com.drabenix.xml.parser.common.Attributes;

public class GroupHandler
extends AbstractPatternHandler {
    private static final GroupHandler INSTANCE = new GroupHandler();

    /**
     * Returns a new model group that collects the patterns inside: a choice for choice, an all
     * group for interleave, otherwise a sequence, which optional and zeroOrMore make 0.., and
     * zeroOrMore and oneOrMore unbounded. A mixed directly in an element also lets it hold text.
     */
    public Object start(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Attributes attributes, Object parent) throws TLException {
        final int pattern = state.mapElement(state.getElement());
        final Particle group = pattern == RelaxNGState.CHOICE ? new ChoiceParticle() : pattern == RelaxNGState.INTERLEAVE ? new AllParticle() : new SequenceParticle();
        if (pattern == RelaxNGState.MIXED && parent instanceof SchemaComponent) {
            ((SchemaComponent)parent).markMixed();
        }
        if (pattern == RelaxNGState.OPTIONAL || pattern == RelaxNGState.ZERO_OR_MORE) {
            group.setMinimum(0);
        }
        if (pattern == RelaxNGState.ZERO_OR_MORE || pattern == RelaxNGState.ONE_OR_MORE) {
            group.setMaximum(Integer.MAX_VALUE);
        }
        return group;
    }

    /**
     * Hands the finished group to its parent, which must be Relaxed. In an interleave, a group of
     * one member that occurs at most once, such as an optional element, is handed on as that
     * member, made optional if the group is, as an all group holds it; the all group reports any other
     * member. Inside an attribute, whose patterns are not kept, there is no parent: it is dropped.
     */
    public void end(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Object parent, Object group) throws TLException {
        assert parent == null || parent instanceof Relaxed : "GroupHandler::end(): parent is not relaxed.";
        if (parent == null) {
            return;
        }
        if (parent instanceof AllParticle && ((ContainerParticle)group).getCount() == 1 && ((Particle)group).getMaximum() == 1) {
            final Particle member = ((ContainerParticle)group).getParticles()[0];
            member.setMinimum(member.getMinimum() * ((Particle)group).getMinimum());
            group = member;
        }
        ((Relaxed)parent).associate(validationContext, (Particle)group);
    }

    public static final GroupHandler getInstance() {
        return INSTANCE;
    }
}
