package com.drabenix.validation.compiler.relaxng;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SymbolTable;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationContext;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.relaxng.pattern.DefineHandler;
import com.drabenix.validation.compiler.relaxng.pattern.ElementHandler;
import com.drabenix.validation.compiler.relaxng.pattern.EmptyHandler;
import com.drabenix.validation.compiler.relaxng.pattern.GrammarHandler;
import com.drabenix.validation.compiler.relaxng.pattern.GroupHandler;
import com.drabenix.validation.compiler.relaxng.pattern.IgnoreHandler;
import com.drabenix.validation.compiler.relaxng.pattern.NameHandler;
import com.drabenix.validation.compiler.relaxng.pattern.RefHandler;
import com.drabenix.validation.compiler.relaxng.pattern.StartHandler;
import com.drabenix.validation.compiler.relaxng.pattern.TextHandler;
import com.drabenix.validation.model.particle.ChoiceParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.parser.common.Attributes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a RELAX NG symbol table from parse events. An element's start is deferred: storeElement
 * only records the name, and the element is opened by the next event at any depth, after its
 * attributes have been collected.
 */
public class RelaxNGCompiler extends AbstractOutputSequence
{
	private static final String NS_ATTRIBUTE = "ns";
	private static final String DATATYPE_LIBRARY_ATTRIBUTE = "datatypeLibrary";

	private final RelaxNGState m_relaxNGState;
	private final ParserContext m_parserContext;
	private final ValidationContext m_validationContext;
	
	/**
	 * Name of the element whose start is pending. It is non-null only between storeElement and the
	 * next event.
	 */
	private QName m_element;
	private final Attributes m_attributes;
	private final Stack m_stack;
	/**
	 * Gathers partial namespace, attribute or text chunks until the complete part arrives. It is
	 * cleared whenever it is consumed, so only one value is assembled at a time.
	 */
	private final UnsyncStringBuffer m_buffer;
	private final QName m_nsAttribute, m_dataTypeLibraryAttribute;
	
	private CharArrayReference m_currentURI;
	/**
	 * Results keyed by href. A repeated href returns the stored result instead of reading the
	 * document again.
	 */
	private final Map m_included;
	/**
	 * Saved and restored around a nested read, so the outer value survives an inclusion.
	 */
	private int m_baseDepth;
	
	public RelaxNGCompiler(ParserContext parserContext)
	{
		super();
		
		assert parserContext != null: "RelaxNGCompiler(): parserContext is null.";
		m_parserContext = parserContext;
		m_validationContext = new ValidationContext(parserContext);
		
		m_attributes = new Attributes();
		m_stack = new Stack();
		m_buffer = new UnsyncStringBuffer();
		m_relaxNGState = new RelaxNGState(parserContext);
		m_included = new HashMap();
		
		final QNameTable nameTable = parserContext.getNameTable();
		m_nsAttribute = nameTable.get(null, NS_ATTRIBUTE);
		m_dataTypeLibraryAttribute = nameTable.get(null, DATATYPE_LIBRARY_ATTRIBUTE);
	}
	
	/**
	 * get QNameTable
	 * @return the name table
	 */
	public final QNameTable getNameTable()
	{
		// return the name table
		return m_parserContext.getNameTable();
	}
	public void storeDocument(CharArrayReference documentURI) throws TLException
	{
		// Keeps a copy of the document URI so that include can detect a document referring to
		// itself.
		m_currentURI = documentURI != null ? documentURI.copy(true): null;
	}
	
	/**
	 * Receive notification of a parsed element.
	 * @param nodeId: node id
	 * @param prefix: namespace prefix
	 * @param name: element name
	 * @param depth: element depth
	 * @param annotation: element type annotation, if any
	 * @param isNil: true if structural nil attribute is set
	 * @throws TLException
	 */
	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean isNil) throws TLException
	{
		// A pending parent is opened first, so it is on the stack before the new name replaces
		// m_element.
		closeElements(depth);
		m_element = name;
	}
	/**
	 * Receive notification of a parsed namespace.
	 * @param nodeId: node id
	 * @param prefix: namespace prefix
	 * @param namespaceURI: namespace URI, possibly partial
	 * @param depth: element starting depth
	 * @param attributeMarkup: attribute markup
	 * @param isComplete: true if the last part of the namespace URI
	 * @throws TLException
	 */
	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference namespaceURI, int depth, AttributeMarkup attributeMarkup, boolean isComplete) throws TLException
	{
		// Only the complete value is scoped, so a URI split across events is registered once with
		// its full text.
		if(!isComplete)
		{
			m_buffer.append(namespaceURI);
		}
		else
		{
			final CharArrayReference value;
			if(m_buffer.length() > 0)
			{
				// A buffered value becomes a new copy. When nothing was buffered, the caller's
				// reference is passed through unchanged.
				value = m_buffer.append(namespaceURI).copy(false);
				m_buffer.clear();
			}
			else
			{
				value = namespaceURI;
			}
			m_relaxNGState.scopeNamespace(prefix, value, depth);
		}
	}
	
	/**
	 * Receive notification of a parsed attribute.
	 * @param nodeId: node id
	 * @param prefix: namespace prefix
	 * @param name: attribute name
	 * @param value: attribute value, possibly partial
	 * @param depth: element starting depth
	 * @param annotation: attribute type annotation, if any
	 * @param markup: attribute markup
	 * @param isComplete: true if the last part of the value
	 * @throws TLException
	 */
	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException
	{
		if(!isComplete)
		{
			m_buffer.append(value);
		}
		else
		{
			final CharArrayReference unscoped;
			if(m_buffer.length() > 0)
			{
				unscoped = m_buffer.append(value).copy(false);
				m_buffer.clear();
			}
			else
			{
				unscoped = value.copy(false);
			}
			// This identity comparison requires the parser to supply names from the same name
			// table the constructor used.
			if(name == m_nsAttribute)
			{
				// An empty ns value clears the default namespace. The empty copy is released
				// because nothing keeps it.
				if(unscoped.length() > 0)
				{
					m_relaxNGState.setNamespace(unscoped);
				}
				else
				{
					m_relaxNGState.setNamespace(null);
					unscoped.release();
				}

			}
			else if(name != m_dataTypeLibraryAttribute)
			{
				m_attributes.add(null, name, unscoped, depth, null, '"');
			}
			else
			{
				unscoped.release();
			}
		}
	}
	
	/**
	 * Receive notification of a binary sequence.
	 * @param nodeId: node id
	 * @param contentType: content type
	 * @param data: buffer containing the binary data
	 * @param offset: offset into the buffer
	 * @param length: length of segment in the buffer
	 * @param depth: element starting depth
	 * @param isComplete: true if the last part of the data
	 */
	public void storeBinary(int nodeId, CharArrayReference contentType, byte[] data, int offset, int length, int depth, boolean isComplete) throws TLException
	{
		// Non-element events only open and close elements; their content is ignored.
		closeElements(depth);
	}
	
	public void storeCData(int nodeId, CharArrayReference data, int depth, boolean isComplete) throws TLException
	{
		closeElements(depth);
	}
	
	/**
	 * Receive notification of a parsed comment.
	 * @param nodeId: node id
	 * @param data: the comment
	 * @param depth: starting depth
	 * @param isComplete: true if the last part of the comment
	 * @throws TLException
	 */
	public void storeComment(int nodeId, CharArrayReference data, int depth, boolean isComplete) throws TLException
	{
		closeElements(depth);
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference data, int depth, CharArrayReference whiteSpace, boolean isComplete) throws TLException
	{
		closeElements(depth);
	}
	
	/**
	 * Receive notification of parsed text.
	 * @param nodeId: node id
	 * @param data: the text
	 * @param depth: starting depth
	 * @param isComplete: true if the last part of the text
	 * @throws TLException
	 */
	public void storeText(int nodeId, CharArrayReference data, int depth, boolean isComplete) throws TLException
	{
		closeElements(depth);
		// The top of the stack is the innermost open element, and peek(1) is its parent. The
		// parent is null when only one element is open.
		final State currentState = (State)m_stack.peek();
		final PatternHandler patternHandler = currentState.m_patternHandler;
		// Handlers that need complete text get it once, fully assembled. Other handlers get each
		// chunk together with its completion flag.
		if(patternHandler.isCompleteTextRequired())
		{
			if(!isComplete)
			{
				m_buffer.append(data);
			}
			else
			{
				final CharArrayReference value;
				if(m_buffer.length() > 0)
				{
					m_buffer.append(data);
					value = m_buffer.copy(true);
					m_buffer.clear();
				}
				else
				{
					value = data;
				}
				patternHandler.text(m_parserContext, m_relaxNGState, m_validationContext, m_stack.getSize() < 2 ? null: ((State)m_stack.peek(1)).m_object, currentState.m_object, value, true);
			}
		}
		else
		{
			patternHandler.text(m_parserContext, m_relaxNGState, m_validationContext, m_stack.getSize() < 2 ? null: ((State)m_stack.peek(1)).m_object, currentState.m_object, data, isComplete);
		}
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference data, int depth, boolean isComplete) throws TLException
	{
		closeElements(depth);
	}
	
	/**
	 * Clean up any residual state.
	 */
	public void setComplete() throws TLException
	{
		// Depth 0 pops every open element, ending each pattern, and unwinds all namespace scopes.
		closeElements(0);
	}

	/**
	 * Return the compiled ValidationDocument.
	 * @return a compiled validation document
	 */
	public final ValidationDocument compile() throws TLException
	{
		// Compiling after all input has been read lets references resolve against every collected
		// component.
		final SymbolTable symbolTable = m_relaxNGState.getSymbolTable();
		symbolTable.compile(m_validationContext);
		return symbolTable;
	}

	/**
	 * Opens the pending element, if any, by calling its handler's start with the queued attributes
	 * and the parent's object. Then it pops elements until the stack size equals depth, calling
	 * end on each. Example: with three open elements and depth 1, two are popped. Returns the last
	 * state opened or closed, or null if none.
	 */
	private State closeElements(int depth) throws TLException
	{
		State result = null;
 		if(m_element != null)
		{
			final PatternHandler patternHandler = getPatternHandler(m_element);
			Object parent = m_stack.isEmpty() ? null: ((State)m_stack.peek()).m_object;
			// An attribute inside model groups goes to the element around them. It is optional when
			// one of the groups is an optional, a zeroOrMore or a choice. A text, data, value or
			// list pattern inside them lets that element hold text; as it also matches no text, a
			// choice it is in may be left out.
			if(parent instanceof ChoiceParticle && patternHandler == TextHandler.getInstance())
			{
				((Particle)parent).setMinimum(0);
			}
			boolean isOptional = false;
			for(int index = 1; parent instanceof Particle && (m_relaxNGState.mapElement(m_element) == RelaxNGState.ATTRIBUTE || patternHandler == TextHandler.getInstance()); ++index)
			{
				isOptional |= parent instanceof ChoiceParticle || ((Particle)parent).getMinimum() == 0;
				parent = ((State)m_stack.peek(index)).m_object;
			}
			m_relaxNGState.setOptional(isOptional);
			m_relaxNGState.setElement(m_element);
			final Object child = patternHandler.start(m_parserContext, m_relaxNGState, m_validationContext, m_attributes, parent);
			m_attributes.clear();
			// Records the namespace in effect for this element, including its own ns attribute.
			result = new State(patternHandler, m_relaxNGState.getNamespace(), child, m_element);
			m_stack.push(result);
			m_element = null;
		}
		while(depth < m_stack.getSize())
		{
			final State state = (State)m_stack.pop();
			state.m_patternHandler.end(m_parserContext, m_relaxNGState, m_validationContext, m_stack.isEmpty() ? null: ((State)m_stack.peek()).m_object, state.m_object);
			m_relaxNGState.setNamespace(m_stack.isEmpty() ? null: ((State)m_stack.peek()).m_namespace);
			result = state;
		}
		// Prefix mappings declared below this depth go out of scope with their elements.
		m_relaxNGState.unwindNamespaces(depth);
		return result;
	}

	/**
	 * Ids with no case get IgnoreHandler. These include the -1 that mapElement returns for unknown
	 * names and 0 for names that are not patterns.
	 */
	private PatternHandler getPatternHandler(QName element)
	{
 		switch(m_relaxNGState.mapElement(element))
		{
			case RelaxNGState.ANY_NAME:
			case RelaxNGState.ATTRIBUTE:
			case RelaxNGState.DEFINE:
				return DefineHandler.getInstance();				
			case RelaxNGState.ELEMENT:
				return ElementHandler.getInstance();
			case RelaxNGState.EMPTY:
				return EmptyHandler.getInstance();
			case RelaxNGState.EXCEPT:
			case RelaxNGState.EXTERNAL_REF:
			case RelaxNGState.GRAMMAR:
				return GrammarHandler.getInstance();				
			case RelaxNGState.CHOICE:
			case RelaxNGState.GROUP:
			case RelaxNGState.INTERLEAVE:
			case RelaxNGState.MIXED:
			case RelaxNGState.ONE_OR_MORE:
			case RelaxNGState.OPTIONAL:
			case RelaxNGState.ZERO_OR_MORE:
				return GroupHandler.getInstance();
			case RelaxNGState.INCLUDE:
				return IgnoreHandler.getInstance();
			case RelaxNGState.NAME:
			case RelaxNGState.NS_NAME:
				return NameHandler.getInstance();				
			case RelaxNGState.NOT_ALLOWED:
			case RelaxNGState.PARENT_REF:
			case RelaxNGState.REF:
				return RefHandler.getInstance();
			case RelaxNGState.START:
				return StartHandler.getInstance();
			case RelaxNGState.DATA:
			case RelaxNGState.LIST:
			case RelaxNGState.TEXT:
			case RelaxNGState.VALUE:
				return TextHandler.getInstance();				
			default:
				break;
		}
		return IgnoreHandler.getInstance();
	}
	private Object include(CharArrayReference href, boolean isReference, int depth) throws TLException
	{
		assert href != null: "RelaxNGCompiler::include(): href is null.";
		// A document that refers to itself yields the bottom of the stack, the outermost object,
		// instead of being read again.
		if(m_currentURI != null && href.equals(m_currentURI))
		{
			return ((State)m_stack.peek(m_stack.getSize() - 1)).m_object;
		}			
		if(m_included.containsKey(href))
		{
			return m_included.get(href);
		}			
		try
		{
			// The nested document's events arrive through this same compiler, so the base depth is
			// saved and restored around the read.
			final int baseDepth = m_baseDepth;
			m_baseDepth = depth + 1;
			m_parserContext.read(href, this);
			m_baseDepth = baseDepth;
		}
		catch(IOException ioException)
		{
			throw new TLException(ioException);
		}
		// Closes whatever the nested read left open deeper than depth + 1.
		final State state = closeElements(depth + 1);
		final QName element = state.m_element;

		if(!isReference && m_relaxNGState.mapElement(element) == RelaxNGState.GRAMMAR)
		{
		}
		return null;
	}

	/**
	 * One open element: its handler, the object its start returned, the namespace in effect, and
	 * its name.
	 */
	private static final class State
	{
		private final PatternHandler m_patternHandler;
		private final Object m_object;
		private final CharArrayReference m_namespace;
		private final QName m_element;
		private State(PatternHandler patternHandler, CharArrayReference namespace, Object object, QName element)
		{
			m_patternHandler = patternHandler;
			m_namespace = namespace;
			m_object = object;
			m_element = element;
		}
	}
}
