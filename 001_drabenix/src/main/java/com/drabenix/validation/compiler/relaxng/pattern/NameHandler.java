/*
 * Handles RELAX NG name and nsName patterns by naming the pattern object that encloses them rather
 * than building anything new. start returns the parent unchanged, so the text callback gets that
 * same object as its container. For a name, the whole text arrives in one text call, is resolved
 * through the state, and becomes the container's name.
 */
package com.drabenix.validation.compiler.relaxng.pattern;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.validation.Element;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.RelaxNGState;
import com.drabenix.validation.compiler.relaxng.Relaxed;
import com.drabenix.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;

public class NameHandler
extends AbstractPatternHandler {
    private static final NameHandler INSTANCE = new NameHandler();
    /**
     * Local part used for an nsName, so the resolved name matches any local name in the namespace
     * in effect.
     */
    private static final CharString ANY_LOCAL_NAME = new CharString("*");

    /**
     * An nsName names the element around it {ns}*, with the namespace in effect, which
     * ElementHandler.end makes a wildcard of that namespace. A name is named by its text.
     */
    public Object start(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Attributes attributes, Object parent) throws TLException {
        // Only an Element parent whose current pattern maps to NS_NAME is renamed. For any other
        // parent, start only passes it through.
        if (parent instanceof Element && state.mapElement(state.getElement()) == RelaxNGState.NS_NAME) {
            ((Element)parent).name(state.resolve(validationContext, ANY_LOCAL_NAME));
        }
        return parent;
    }

    public void text(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Object container, Object base, CharArrayReference text, boolean complete) throws TLException {
        // isCompleteTextRequired returns true, so the caller must deliver the full name text in a
        // single call before it is resolved.
        assert complete : "NameHandler::text(): text is not complete.";
        ((Relaxed)container).name(state.resolve(validationContext, text));
    }

    public final boolean isCompleteTextRequired() {
        return true;
    }

    public static final NameHandler getInstance() {
        return INSTANCE;
    }
}
