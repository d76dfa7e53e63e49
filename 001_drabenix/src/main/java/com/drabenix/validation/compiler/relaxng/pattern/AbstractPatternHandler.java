package com.drabenix.validation.compiler.relaxng.pattern;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.PatternHandler;
import com.drabenix.validation.compiler.relaxng.RelaxNGState;
import com.drabenix.xml.parser.common.Attributes;

/**
 * The defaults of a pattern handler: an element that builds nothing, so the patterns inside it
 * go to the enclosing container, and whose text is ignored.
 */
public abstract class AbstractPatternHandler
implements PatternHandler {

    /**
     * Returns the parent, which stays the container of the patterns inside.
     */
    public Object start(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Attributes attributes, Object parent) throws TLException {
        return parent;
    }

    /**
     * Does nothing.
     */
    public void end(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Object parent, Object self) throws TLException {
    }

    /**
     * Ignores the text.
     */
    public void text(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Object parent, Object self, CharArrayReference text, boolean complete) throws TLException {
    }

    /**
     * @return false: the text may come in parts
     */
    public boolean isCompleteTextRequired() {
        return false;
    }
}
