package com.drabenix.validation.compiler.relaxng.pattern;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Element;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.RelaxNGState;
import com.drabenix.validation.compiler.relaxng.Relaxed;
import com.drabenix.validation.model.particle.AnyParticle;
import com.drabenix.parser.ParserContext;
import com.drabenix.xml.parser.common.Attributes;

/**
 * Both handlers hold no state of their own, so one shared instance serves every element pattern.
 */
public class ElementHandler
extends AbstractPatternHandler {
    private static final ElementHandler INSTANCE = new ElementHandler();
    private static final CharString SKIP = new CharString("skip");
    private static final CharString LOCAL = new CharString("##local");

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
     * Hands the finished element to its parent, which must be Relaxed, or, for a schema that is
     * one element pattern, to the symbol table as the start. An element named by anyName (left
     * unnamed) or by nsName ({ns}*) is handed on as a wildcard whose content is skipped. The
     * assert checks the parent only when assertions are enabled; otherwise a wrong parent fails
     * at the cast.
     */
    public void end(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Object container, Object element) throws TLException {
        assert container == null || container instanceof Relaxed : "ElementHandler::end(): parent is not relaxed.";
        final Relaxed parent = container != null ? (Relaxed)container : state.getSymbolTable();
        final QName name = ((Element)element).getName();
        if (name == null || name.isAnyLocalName()) {
            parent.associate(validationContext, new AnyParticle(validationContext, SKIP, name == null ? null : name.getNamespaceURI() != null ? name.getNamespaceURI() : LOCAL, null));
        } else {
            parent.associate(validationContext, (Element)element);
        }
    }

    public static final ElementHandler getInstance() {
        return INSTANCE;
    }
}
