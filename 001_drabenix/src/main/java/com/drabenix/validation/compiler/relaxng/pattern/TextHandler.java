package com.drabenix.validation.compiler.relaxng.pattern;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.RelaxNGState;
import com.drabenix.xml.parser.common.Attributes;

public class TextHandler
extends AbstractPatternHandler {
    private static final TextHandler INSTANCE = new TextHandler();

    /**
     * Lets the enclosing element hold text, for text and for data, value and list, whose
     * datatypes are not checked. The compiler hands a pattern inside model groups the element
     * around them; inside an attribute there is no component to mark, and nothing is done.
     */
    public Object start(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Attributes attributes, Object parent) throws TLException {
        if (parent instanceof SchemaComponent) {
            ((SchemaComponent)parent).markMixed();
        }
        return parent;
    }

    public static final TextHandler getInstance() {
        return INSTANCE;
    }
}
