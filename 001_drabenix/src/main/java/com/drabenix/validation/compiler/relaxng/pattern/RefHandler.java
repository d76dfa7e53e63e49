package com.drabenix.validation.compiler.relaxng.pattern;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementRef;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.RelaxNGState;
import com.drabenix.validation.compiler.relaxng.RelaxNGSymbolTable;
import com.drabenix.validation.compiler.relaxng.Relaxed;
import com.drabenix.xml.parser.common.Attributes;

/**
 * A reference to a define. The define may come later in the grammar, so the reference is only
 * named here; the symbol table looks it up when it is compiled.
 */
public class RefHandler
extends AbstractPatternHandler {
    private static final RefHandler INSTANCE = new RefHandler();

    /**
     * Gives the parent a reference to the define named by the name attribute. Under the start it
     * names the start element; in an element or a model group it becomes a particle. Without a name
     * the patterns inside go to the parent.
     */
    public Object start(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Attributes attributes, Object parent) throws TLException {
        final CharArrayReference name = attributes.getValue(state.getAttribute(RelaxNGState.ATTRIBUTE_NAME));
        if (name != null && parent != null) {
            assert parent instanceof Relaxed : "RefHandler::start(): parent is not relaxed.";
            final RelaxNGSymbolTable symbolTable = state.getSymbolTable();
            // Define names have no namespace.
            final QName reference = parserContext.getNameTable().get(null, name);
            ((Relaxed)parent).associate(validationContext, new ElementRef(symbolTable, reference));
        }
        return parent;
    }

    public static final RefHandler getInstance() {
        return INSTANCE;
    }
}
