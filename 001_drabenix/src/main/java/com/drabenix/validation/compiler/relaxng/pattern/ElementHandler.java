package com.drabenix.validation.compiler.relaxng.pattern;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.Element;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.RelaxNGState;
import com.drabenix.validation.compiler.relaxng.Relaxed;
import com.drabenix.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;

/**
 * Both handlers hold no state of their own, so one shared instance serves every element pattern.
 */
public class ElementHandler
extends AbstractPatternHandler {
    private static final ElementHandler INSTANCE = new ElementHandler();

    /**
     * Returns a new Element that becomes the container for child patterns. It is named only when
     * the name attribute is present, resolved through the state; otherwise it starts unnamed.
     */
    public Object start(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Attributes attributes, Object container) throws TLException {
        Element element;
        CharArrayReference name;
        if ((name = attributes.getValue(state.getAttribute(RelaxNGState.ATTRIBUTE_NAME))) != null) {
            element = new Element(state.resolve(validationContext, name));
        } else {
            element = new Element();
        }
        return element;
    }

    /**
     * Hands the finished element to its parent, which must be Relaxed. The assert checks this only
     * when assertions are enabled; otherwise a wrong parent fails at the cast.
     */
    public void end(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Object container, Object element) throws TLException {
        assert container instanceof Relaxed : "ElementHandler::start(): parent is not relaxed.";
        ((Relaxed)container).associate(validationContext, (Element)element);
    }

    public static final ElementHandler getInstance() {
        return INSTANCE;
    }
}
