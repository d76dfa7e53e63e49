package com.drabenix.validation.compiler.relaxng.pattern;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.AttributeModel;
import com.drabenix.validation.Element;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.compiler.relaxng.RelaxNGState;
import com.drabenix.validation.compiler.relaxng.RelaxNGSymbolTable;
import com.drabenix.xml.parser.common.Attributes;

/**
 * A named declaration. Under the grammar it is a define: the element inside is kept under the
 * define's name. Under an element it is an attribute of the element, which the compiler hands
 * the element around any model groups; it is required unless they make it optional.
 */
public class DefineHandler
extends AbstractPatternHandler {
    private static final DefineHandler INSTANCE = new DefineHandler();

    /**
     * A define returns the symbol table, which files the element inside under the define's name.
     * An attribute returns null: its value is any text, so the patterns inside are not kept. In an
     * element, a declaration without a name, an attribute named by anyName or nsName (which is not
     * modelled) or an anyName, returns null too. Any other declaration without a name, or an
     * attribute outside an element, passes the patterns inside on to the parent.
     */
    public Object start(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Attributes attributes, Object parent) throws TLException {
        final RelaxNGSymbolTable symbolTable = state.getSymbolTable();
        final CharArrayReference name = attributes.getValue(state.getAttribute(RelaxNGState.ATTRIBUTE_NAME));
        if (name == null) {
            return parent instanceof Element ? null : parent;
        }
        if (parent == symbolTable) {
            // The attribute value is released when the attributes are cleared, so a copy is kept.
            symbolTable.enterDefinition(name.copy(true));
            return symbolTable;
        }
        if (!(parent instanceof Element)) {
            return parent;
        }
        final Element element = (Element)parent;
        AttributeModel attributeModel = element.getAttributeModel();
        if (attributeModel == null) {
            attributeModel = new AttributeModel(element);
            element.setAttributeModel(attributeModel);
        }
        // An attribute name without a prefix has no namespace.
        attributeModel.add(new Attribute(name.indexOf(':') > 0 ? state.resolve(validationContext, name) : parserContext.getNameTable().get(null, name), 0, null, null, state.isOptional() ? Attribute.OPTIONAL : Attribute.REQUIRED));
        return null;
    }

    /**
     * Ends the define, so that the elements that follow are no longer filed under its name.
     */
    public void end(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Object parent, Object self) throws TLException {
        if (self == state.getSymbolTable()) {
            state.getSymbolTable().exitDefinition();
        }
    }

    public static final DefineHandler getInstance() {
        return INSTANCE;
    }
}
