package com.drabenix.validation.compiler.relaxng;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.ValidationContext;
import com.drabenix.xml.parser.common.Attributes;

/**
 * Builds the part of the grammar that one RELAX NG element stands for. RelaxNGCompiler calls start
 * when the element opens, text for its text and end when it closes; the object start returns is
 * the parent of the patterns inside the element.
 */
public interface PatternHandler
{
	/**
	 * The element has opened.
	 * @param parserContext: the parser context of the grammar
	 * @param state: the compiler's state
	 * @param validationContext: receives the errors found
	 * @param attributes: the attributes of the element
	 * @param parent: the object of the enclosing element, or null
	 * @return the object of this element
	 * @throws TLException
	 */
	public Object start(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Attributes attributes, Object parent) throws TLException;

	/**
	 * The element has closed.
	 * @param parserContext: the parser context of the grammar
	 * @param state: the compiler's state
	 * @param validationContext: receives the errors found
	 * @param parent: the object of the enclosing element, or null
	 * @param self: the object start returned
	 * @throws TLException
	 */
	public void end(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Object parent, Object self) throws TLException;

	/**
	 * Text inside the element.
	 * @param parserContext: the parser context of the grammar
	 * @param state: the compiler's state
	 * @param validationContext: receives the errors found
	 * @param parent: the object of the enclosing element, or null
	 * @param self: the object start returned
	 * @param text: the text, or a part of it
	 * @param complete: true if the last part of the text
	 * @throws TLException
	 */
	public void text(ParserContext parserContext, RelaxNGState state, ValidationContext validationContext, Object parent, Object self, CharArrayReference text, boolean complete) throws TLException;

	/**
	 * @return true if text must arrive in one piece
	 */
	public boolean isCompleteTextRequired();
}
