package com.drabenix.xml.parser.semtex;

import com.drabenix.error.TLException;
import com.drabenix.parser.DefaultParserContext;
import com.drabenix.parser.MappedNamespace;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;

/**
 * The Semtex Parser API. The semantic extraction API is an interface
 * for accessing XML data using an object-oriented, event-based model.
 * The API can provide both validation and object discovery
 * functionality in one step.
 * </p><p>
 * When created through the default constructor, i.e. without specifying
 * an input source, either the {@link #retarget retarget} methods should
 * be called to associate this parser with one or more
 * {@link com.drabenix.xml.io.OutputSequence OutputSequence}s or the
 * {@link #validate validate} method should be called if the parser is
 * to be used as a pure document validator. Retargeting to null after
 * associating with an output sequence will also force the parser to
 * be used as a validator.
 * </p><p>
 * Do not make changes to the state maps while the parser is in use.
 */
public abstract class SemtexParser extends XMLParser implements OutputSequence
{
	/**
	 * The local output sequence for maintaining attribute information
	 * during retargeting.
	 */
	protected Attributes m_localAttributes;

	/**
	 * The depth of the most recently stored element, or -1 if none.
	 */
	protected int m_currentDepth;

	/**
	 * The default constructor for the parser.
	 */
	public SemtexParser()
	{
		this((InputStream) null);
	}

	/**
	 * The parser constructor that allows the user to specify a custom
	 * configuration.
	 *
	 * @param  config   the parser configuration to use.
     */
	public SemtexParser(final ParserContext config)
	{
		this((InputStream) null, config);
	}

	/**
	 * The convenience constructor that allows the user to specify only
	 * an input stream.
	 *
	 * @param  input  the input xml stream.
	 */
	public SemtexParser(final InputStream input)
	{
		this(input, new DefaultParserContext());
	}

	/**
	 * The constructor for the parser that allows the user to specify
	 * both an input stream and a custom configuration.
	 *
	 * @param  input   the input xml stream.
	 * @param  config  the parser configuration to use.
     */
	public SemtexParser(final InputStream input, final ParserContext config)
	{
		super(null, input, config);
		m_outputSequence = this;
		m_qNameTable = new QNameTable();
		m_localNameTable = m_qNameTable;
		m_localAttributes = new Attributes();
		m_currentDepth = -1;
		m_child = 0;
		m_parent = INVALID;
		m_currentElement = null;
		m_stateStack = new Stack();

		m_machine = getStateMachine();
		m_startStates = getStartStates();
		m_rootSymbols = new BitVector();

		// m_startStates holds (symbol, state) pairs, so only the even indices are symbols. For
		// example {7, 2, 9, 5} marks symbols 7 and 9 as root symbols.
		for (int i = 0; i < m_startStates.length; i += 2)
			m_rootSymbols.set(m_startStates[i]);

		m_identity = new Object();
		m_buffer = new UnsyncStringBuffer();

		// setup() runs last so every field above is already set. It runs inside this constructor,
		// before any subclass field initializers or constructor body.
		setup();
	}

	/**
	 * The convenience constructor that allows the user to specify only
	 * a reader.
	 *
	 * @param  input  the input xml stream.
     */
	public SemtexParser(final Reader input)
	{
		this(input, new DefaultParserContext());
	}

	/**
	 * The constructor that allows the user to specify both a reader
	 * and a custom configuration.
	 *
	 * @param  reader  the input xml reader.
	 * @param  config  the parser configuration to use.
     */
	public SemtexParser(final Reader reader, final ParserContext config)
	{
		super(null, reader, config);
		m_outputSequence = this;
		m_qNameTable = new QNameTable();
		m_localNameTable = m_qNameTable;
		m_localAttributes = new Attributes();
		m_currentDepth = -1;
		m_child = 0;
		m_parent = INVALID;
		m_currentElement = null;
		m_stateStack = new Stack();

		m_machine = getStateMachine();
		m_startStates = getStartStates();
		m_rootSymbols = new BitVector();

		for (int i = 0; i < m_startStates.length; i += 2)
			m_rootSymbols.set(m_startStates[i]);

		m_identity = new Object();
		m_buffer = new UnsyncStringBuffer();

		setup();
	}

	/**
	 * Parses the XML document, flagging that a parse is in progress
	 * while the superclass parse runs.
	 *
	 * @throws TLException If a parse error occurs.
	 * @throws IOException If an I/O error occurs.
	 */
	@Override
	protected void doParse()
		throws IOException, TLException
	{
		// m_inParse is true only while super.doParse() is running.
		m_inParse = true;
		try
		{
			super.doParse();
		}
		finally
		{
			m_inParse = false;
		}
	}

	@Override
	public void setParserContext(final ParserContext config)
	{
		super.setParserContext(config);
		// After the superclass call, m_qNameTable is again the table this parser created, whatever
		// the call left in it.
		m_qNameTable = m_localNameTable;
	}

	/**
	 * Notify the user of an error.  This implementation ignores the
	 * notification.
	 *
	 * @param  priority   the log level.
	 * @param  exception  the exeption.
	 * @throws TLException  the exception.
	 */
	@Override
	public void notify(final Priority priority, final TLException exception)
		throws TLException
	{
	}

	/**
	 * Validate this parser against a given document.
	 *
	 * @param  document  the validation document.
	 */
	public void validate(final ValidationDocument document)
	{
		// The proxy wraps this parser, so stored output goes through the validating sequence
		// first. Names are remapped against the validation document's table.
		final ValidatingOutputSequence proxy = new ValidatingOutputSequence(document, this);
		proxy.remapNames(true);
		m_outputSequence = proxy;
	}

	/**
	 * Return the fully-qualified name table for this document.  This
	 * must be called after validation to get the correct name code
	 * for a given QName.  This name table works with the downstream
	 * output sequence as opposed to the name table that is used
	 * during the parse.
	 *
	 * @return  the name table.
	 */
	public final QNameTable getNameTable()
	{
		return m_qNameTable;
	}

	/**
	 * Set the document URI. This is an optional property that indicates
	 * the URI of the document being parsed. It is an informative URI
	 * only.
	 *
	 * @param uri The document URI.
	 * @throws TLException If an error occurs storing the output value.
	 */
	@Override
	public void storeDocument(final CharArrayReference uri)
		throws TLException
	{
		if (m_target != null)
			m_target.storeDocument(uri);
	}

	/**
	 * Set an namespace reference attribute on the XML node that was most
	 * recently specified through one of the storeNode* methods. This
	 * attribute will only be present if the document contains namespaces
	 * and only for this method call. These namespace references can be
	 * "nested". That is, on a single node more than one namespace can be
	 * specified.
	 *
	 * @param id The id of the XML node this namespace references.
	 * @param prefix The prefix of the namespace.
	 * @param namespaceURI The namespace URI.
	 * @param nodeDepth The depth of the node to which this namespace is attached.
	 * @param markup The markup used to identify this node as a namespace.
	 * @param finished A hint indicating whether or not further calls of this method are expected.
	 * @throws TLException If an error occurs storing the output value.
	 */
	@Override
	public void storeNamespace(final int id, final CharArrayReference prefix,
		final CharArrayReference namespaceURI, final int nodeDepth,
		final AttributeMarkup markup, final boolean finished)
		throws TLException
	{
		if (m_target != null)
			m_target.storeNamespace(id, prefix, namespaceURI, nodeDepth, markup, finished);
		else
		{
			// With no target, the mapping is kept under this parser's identity at the depth below
			// the current element. closeElements() unwinds it by depth later. Copies are stored
			// instead of the passed references.
			getPrefixMapping().put(m_identity, (prefix != null) ? prefix.copy(true) : null,
				namespaceURI.copy(true), m_currentDepth + 1);
		}
	}

	/**
	 * Set an attribute on the XML node that was most recently specified
	 * through one of the storeNode* methods. This attribute will only be
	 * present if the node to which the attribute is being applied is an
	 * element.
	 *
	 * @param id The id of the XML node this attribute belongs to.
	 * @param prefix The namespace prefix on the attribute.
	 * @param name The name of the attribute.
	 * @param value The value of the attribute.
	 * @param nodeDepth The depth of the node to which this attribute is attached.
	 * @param type The type of the attribute.
	 * @param markup The markup used to identify this node as an attribute.
	 * @param finished A hint indicating whether or not further calls of this method is expected.
	 * @throws TLException If an error occurs storing the output value.
	 */
	@Override
	public void storeAttribute(final int id, final CharArrayReference prefix,
		QName name, CharArrayReference value, final int nodeDepth,
		final TypeAnnotation type, final AttributeMarkup markup,
		final boolean finished)
		throws TLException
	{
		assert (name != null) : "SemtexParser::storeAttribute(): name is null.";
		assert (value != null) : "SemtexParser::storeAttribute(): value is null.";

		if (m_target != null)
		{
			m_target.storeAttribute(id, prefix, name, value, nodeDepth, type, markup, finished);
		}
		else
		{
			// validating for a qname uses the table that is shared with
			// the validator, and which is different from the one used
			// during the parse. The qname may need to be added if it
			// is not already in the table.

			if (name != m_qNameTable.get(name.getUniqueId()))
				name = m_qNameTable.add(name);

			// An attribute value may arrive in several calls. Only the call with finished set adds
			// the attribute.
			if (!finished)
			{
				// This is a partial attribute value which is buffered
				// until the final part arrives.

				m_buffer.append(value);
			}
			else
			{
				if (m_buffer.length() > 0)
				{
					// The earlier parts are joined with the last one and copied. The buffer is
					// then emptied so the next attribute starts clean.
					value = m_buffer.append(value).copy(true);
					m_buffer.clear();
				}
				else
					value = value.copy(false);

				// Attributes gather until the pending element's start action runs in
				// closeElements(). The next storeElement() clears them.
				m_localAttributes.add(prefix, name, value, nodeDepth,
					(type != null) ? type.copy() : null, '"');
			}
		}
	}

	/**
	 * Set a binary value as text for the XML node that was most recently
	 * specified through a storeElement method.
	 *
	 * @param id The id of the XML node the text should be added to.
	 * @param contentType The type of the data.
	 * @param data The data to store.
	 * @param offset The offset into the data that is the start of the data.
	 * @param length The length of the data.
	 * @param nodeDepth The depth of the node this text should be attached to.
	 * @param finished A hint indicating whether or not more text is expected.
	 */
	@Override
	public void storeBinary(final int id, final CharArrayReference contentType,
		final byte[] data, final int offset, final int length, final int nodeDepth,
		final boolean finished)
		throws TLException
	{
	    // Every content event first starts the pending element and closes elements at nodeDepth or
	    // deeper.
	    closeElements(nodeDepth);

		if (m_target != null)
			m_target.storeBinary(id, contentType, data, offset, length, nodeDepth - m_targetDepth, finished);
	}

	/**
	 * Store CDATA content as the content of the XML node that was most
	 * recently specified through one of the storeElement methods.
	 *
	 * @param id The id of the XML node the cdata should be attached to.
	 * @param data The data to store.
	 * @param nodeDepth The depth of this cdata.
	 * @param finished A hint indicating whether or not more cdata is expected.
	 * @throws TLException If an error occurs storing the output value.
	 */
	@Override
	public void storeCData(final int id, final CharArrayReference data,
		final int nodeDepth, final boolean finished)
		throws TLException
	{
	    closeElements(nodeDepth);

		if (m_target != null)
			m_target.storeCData(id, data, nodeDepth - m_targetDepth, finished);
	}

	/**
	 * Store a comment type for the XML node that was most recently specified
	 * through one of the storeElement methods.
	 *
	 * @param id The id of the XML node this comment references.
	 * @param value The value of the comment.
	 * @param nodeDepth The depth of this comment.
	 * @param finished A hint indicating whether or not more comment text is expected.
	 * @throws TLException If an error occurs storing the output value.
	 */
	@Override
	public void storeComment(final int id, final CharArrayReference value,
		final int nodeDepth, final boolean finished)
		throws TLException
	{
		closeElements(nodeDepth);

		if (m_target != null)
			m_target.storeComment(id, value, nodeDepth - m_targetDepth, finished);
	}

	/**
	 * Store a unique term within the XML document.
	 *
	 * @param id The id of this xml node. Each xml node is assigned a unique id.
	 * @param prefix The namespace prefix.
	 * @param name The name of the element.
	 * @param nodeDepth The level in the documents tag hierarchy for this element.
	 * @param type The element type.
	 * @param isNil A boolean hint indicating whether the element is expected to have content.
	 * @throws TLException If an error occurs storing the output value.
	 */
	@Override
	public void storeElement(final int id, final CharArrayReference prefix,
		QName name, final int nodeDepth, final ElementAnnotation type,
		final boolean isNil)
		throws TLException
	{
		// This closes any sibling at the same depth, and its descendants, before the new element
		// is pushed.
		closeElements(nodeDepth);

		// make sure that tags built by the validator and the element
		// name are the same

		if (name != m_qNameTable.get(name.getUniqueId()))
			// add this fully-qualified name
			name = m_qNameTable.add(name);

		if (m_target != null)
			m_target.storeElement(id, prefix, name, nodeDepth - m_targetDepth, type, isNil);
		else
		{
			// The start action is deferred until the next event, so the attributes that follow
			// this call can still be collected.
			m_closeLastElement = true;
			m_currentDepth = nodeDepth;

			m_localAttributes.clear();
			//		push the element
			m_stateStack.push(new Element(name, prefix, null, isNil));
		}
	}

	/**
	 * Store a processing instruction.
	 *
	 * @param id The id of the XML node this PI references.
	 * @param target The target of the processing instruction.
	 * @param data The data portion of the processing instruction.
	 * @param nodeDepth The depth of this processing instruction.
	 * @param tail The space between the data and the last char.
	 * @param finished A hint indicating if additional data is expected to be appended to this element.
	 * @throws TLException If an error occurs storing the output value.
	 */
	@Override
	public void storePI(final int id, final CharArrayReference target,
		final CharArrayReference data, final int nodeDepth, final CharArrayReference tail,
		final boolean finished)
		throws TLException
	{
		closeElements(nodeDepth);

		if (m_target != null)
			m_target.storePI(id, target, data, nodeDepth - m_targetDepth, tail, finished);
	}

	/**
	 * Store data. If this method is called more than once, the new data
	 * should be appended to the old data. This is in case the server
	 * breaks up incoming data.
	 *
	 * @param id The id of this xml node. Each xml node is assigned a unique id.
	 * @param data The document data to store.
	 * @param nodeDepth The depth of this document data.
	 * @param finished A hint indicating whether this document
	 * data is complete. If this value is false, more data may be
	 * appended to the current data.
	 * @throws TLException If an error occurs storing the output value.
	 */
	@Override
	public void storeText(final int id, final CharArrayReference data,
		final int nodeDepth, final boolean finished)
		throws TLException
	{
		closeElements(nodeDepth);

		if (m_target != null)
			m_target.storeText(id, data, nodeDepth - m_targetDepth, finished);
		else
		{
			try
			{
				// act only if there is a valid state
				if (m_child != INVALID)
				{
					// retrieve the parent or null if this is a root element
					final Element parent = (Element) m_stateStack.peek(1);

					// invoke the action associated with this element
					textAction(data.getArray(), data.getOffset(), data.getLength(), finished, m_child,
						(parent != null) ? parent.m_value : null, ((Element) m_stateStack.peek(0)).m_value);
				}
			}
			catch (final TLException e)
			{
				// A TLException is rethrown unchanged. Any other exception is wrapped.
				throw e;
			}
			catch (final Exception e)
			{
				throw new TLException(e);
			}
		}
	}

	/**
	 * Store whitespace between elements.
	 *
	 * @param id The id of this xml node. Each node gets a unique id.
	 * @param data The whitespace data.
	 * @param nodeDepth The depth of this whitespace.
	 * @param finished A boolean indicating whether more data is
	 * expected to be appended to this whitespace.
	 * @throws TLException If an error occurs processing.
	 */
	@Override
	public final void storeWhiteSpace(final int id, final CharArrayReference data,
		final int nodeDepth, final boolean finished)
		throws TLException
	{
		closeElements(nodeDepth);

		if (m_target != null)
			m_target.storeWhiteSpace(id, data, nodeDepth - m_targetDepth, finished);
	}

	/**
	 * Store the XML declaration. This parser ignores it.
	 *
	 * @param id The id of this xml node. Each xml node is assigned a unique id.
	 * @param version The XML version in use.
	 * @param encoding The encoding of the stream.
	 * @param standalone A standalone attribute to declare the document's standalone property.
	 * @param otherData Any other data in the XML declaration.
	 */
	@Override
	public final void storeXMLDeclaration(final int id, final CharArrayReference version,
		final CharArrayReference encoding, final CharArrayReference standalone,
		final CharArrayReference otherData)
	{
	}

	/**
	 * Store a DTD definition. This parser ignores it.
	 *
	 * @param id The id of this xml node. Each xml node is assigned a unique id.
	 * @param rootElement The root element of the document.
	 * @param externalId The external identifier in use.
	 * @param declarations The declarations of the doctype.
	 * @param doctype The doctype markup in use.
	 * @param transientFlag A hint indicating whether or not the declaration is complete.
	 */
	@Override
	public final void storeDocTypeDeclaration(final int id, final CharArrayReference rootElement,
		final CharArrayReference externalId, final CharArrayReference declarations,
		final DocTypeMarkup doctype, final boolean transientFlag)
	{
	}

	/**
	 * Store the value of a simple or complex data type. This method is
     * called after the data type is discovered within the XML document.
	 * The purpose of this method is to store the Java object
	 * representation of a data type. If the data type is not supported,
	 * this method may be ignored.
	 *
	 * @param value An AbstractTypedValue representing the converted data value. In most cases,
	 * this value is represented as a string. Extended data types may contain a Java
	 * representation of a more complex Java object.
	 */
	@Override
	public final void storeTypedValue(final TypedValue value)
	{
		// this is a no-op in this parser
	}

	/**
	 * Set the document as complete. This signals the end of the
	 * document. Any ending tags or clean up should be done after
	 * this is called.
	 *
	 * @throws TLException If an error occurs storing the output value.
	 */
	@Override
	public void setComplete()
		throws TLException
	{
		// Depth 0 is not deeper than any stored element, so this closes every open element. It
		// happens only if no earlier action failed.
		if (m_parseWasSuccessful)
			closeElements(0);

		m_localAttributes.clear();
	}

	/**
	 * Start the pending element, if any, and close the elements whose
	 * depth is not less than the given depth.
	 *
	 * @param depth the depth of the node being stored.
	 * @throws TLException If an error occurs.
	 */
	protected void closeElements(final int depth)
		throws TLException
	{
		try
		{
			// This starts the element pushed by the last storeElement(). When a target is set, the
			// target receives the element instead and no start action runs.
			if (m_closeLastElement && (m_target == null))
			{
				// retrieve the current element name
				final Element name = (Element) m_stateStack.peek();

				// retrieve the parent or null if this is a root element
				final Element parent = (m_stateStack.getSize() > 1) ? (Element) m_stateStack.peek(1) : null;

				// the parent element value for start, text and end actions
				final Object parentValue = (parent != null) ? parent.m_value : null;

				// locate the transition
				final int transitionState = transition(name.m_name);

				// With no transition, an element under a wildcard parent becomes a wildcard
				// itself. Otherwise illegalTransition() is called, which throws by default.
				if (transitionState != INVALID)
				{
					// start the new element
					startElement(name, transitionState, parentValue);
				}
				else if ((parent != null) && parent.m_isWildcard)
					name.m_isWildcard = true;
				else
				{
					// invoke the illegal transition action
					illegalTransition((parent != null) ? parent.m_name : null, name.m_name);
				}

				// update the last name's value
				((Element) m_stateStack.peek()).m_value = m_currentElement;
				// The element is started now, so later events in this call only close elements.
				m_closeLastElement = false;

				// m_target was null when this block was entered. It can be set here only if a
				// start action called retarget(). In that case the element stays open and later
				// events inside it go to the new target.
				if ((m_target != null) && (m_currentDepth < depth))
					return;
			}

			// No element has been stored yet, so there is nothing to close.
			if (m_currentDepth == -1)
				return;

			if (m_target != null)
			{
				// A target receives the subtree of the retargeted element, at m_currentDepth. An
				// event at that depth or shallower ends it, so the target is completed and released.
				// Then the one element that was retargeted is popped and ended.
				if (m_currentDepth >= depth)
				{
					m_target.setComplete();
					m_target = null;

					// retrieve the element name previously used
					final Element name = (Element) m_stateStack.pop();

					// obtain the current parent or null for root element
					final Element parent = (Element) m_stateStack.peek();

					// End actions run only for elements whose transition produced a valid state.
					if (m_child != INVALID)
						// close the element
						endElement(name, parent);

					if (parent != null)
					{
						// The parent's saved states are restored, so the next sibling transitions
						// from the parent's state.
						m_parent = parent.m_parentState;
						m_child = parent.m_childState;
					}

					m_currentDepth--;
				}
			}
			// also once a target has just been completed, so the retargeted element's ancestors end too
			if (m_target == null)
			{
				// Each pass pops one element and decrements m_currentDepth. For example, with
				// m_currentDepth 3 and an event at depth 2, the elements at depths 3 and 2 are
				// ended, and m_currentDepth ends at 1.
				for (; !m_stateStack.isEmpty() && (depth <= m_currentDepth); m_currentDepth--)
				{
					// retrieve the element name previously used
					final Element name = (Element) m_stateStack.pop();

					// obtain the current parent or null for root element
					final Element parent = (Element) m_stateStack.peek();

					// m_child here is the popped element's own state. It was set by that element's
					// transition, or restored when its last child closed.
					if (m_child != INVALID)
						// close the element
						endElement(name, parent);

					if (parent != null)
					{
						m_parent = parent.m_parentState;
						m_child = parent.m_childState;
					}
				}
			}
		}
		catch (final TLException ex)
		{
			// parser/algorithm error, do not salvage this document
			m_parseWasSuccessful = false;

			throw ex;
		}
		catch (final Exception e)
		{
			// parser/algorithm error, do not salvage this document
			m_parseWasSuccessful = false;

			throw new TLException(e);
		}
		finally
		{
			// The finally block runs on every path, including exceptions. Namespace mappings
			// deeper than the current event are dropped.
			getPrefixMapping().unwind(m_identity, depth + 1);
		}
	}

	/**
	 * Change the target of the output stream. Minimal use of resources.
	 * This target must be re-invoked if the target is changed.
	 *
	 * @param target The new target for the output stream.
	 */
	public void retarget(final OutputSequence target)
		throws TLException
	{
		retarget(target, false);
	}

	/**
	 * Change the target of the output stream. This target must be
	 * re-invoked if the target is changed.  If the output is to
	 * change in between calls of this method and the
	 * setComplete(), retarget() or storeDocument() method, then
	 * namespace attributes currently in scope must be
	 * replayed.
	 *
	 * @param target The new target for the output stream.
	 * @param includeNamespaces whether or not the source should
	 * store the current namespaces.
	 */
	public void retarget(final OutputSequence target, final boolean includeNamespaces)
		throws TLException
	{
	    retarget(target, includeNamespaces, false);
	}

	/**
	 * Change the target of the output stream. This target must be
	 * re-invoked if the target is changed.  If the output is to
	 * change in between calls of this method and the
	 * setComplete(), retarget() or storeDocument() method, then
	 * namespace attributes currently in scope must be
	 * replayed.
	 *
	 * @param target the new target for the output stream.
	 * @param replayNamespaces whether or not the source should
	 * store the current namespaces.
	 * @param replayLast whether or not the stack element at the
	 * current depth should be replayed to the new target.
	 */
	public void retarget(final OutputSequence target, final boolean replayNamespaces, final boolean replayLast)
		throws TLException
	{
	    // A null target puts the parser back into action/validation mode. m_targetDepth is still
	    // recorded.
	    m_target = target;

	    // Without replayLast, the target receives the children of the current element. For
	    // example, at m_currentDepth 3 the target depth is 4. With replayLast the current element
	    // itself is included at target depth 0.
	    m_targetDepth = m_currentDepth + (replayLast ? 0 : 1);

	    if (target == null)
	        return;

	    // store the namespaces currently in scope as attributes on this element
	    if (replayNamespaces)
	    {
	        Iterator i = m_prefixMapping.iterator();

	        while (i.hasNext())
	        {
	            MappedNamespace namespace = (MappedNamespace) i.next();

	            // Only mappings stored under this parser's identity are replayed. Each one is
	            // stored at depth 0 with a fresh id from m_counter.
	            if (namespace.isIdentity(m_identity))
	                target.storeNamespace(++m_counter, namespace.getPrefix(),
	                    namespace.getNamespaceURI(), 0, null, true);
	        }
	    }

    	if (replayLast)
    	{
            // replay the current element and its attributes
    	    final Element e = (Element) m_stateStack.peek();
    	    // The stack must not be empty here. The replayed element uses m_isTerminal as its nil
    	    // flag.
    	    target.storeElement(++m_counter, e.m_prefix, e.m_name, 0, null, e.m_isTerminal);
            // The -m_currentDepth offset rebases the attribute depths onto the target's depth 0.
            // m_counter takes the last id used.
            m_counter = m_localAttributes.store(target, m_counter, -m_currentDepth);
        }
	}

	/**
	 * After the parse completes, this method is called. It performs the
	 * cleanup that must be performed regardless of the outcome of the
	 * parse.
	 *
	 * @see com.drabenix.xml.parser.XMLParser#cleanup()
	 */
	protected void cleanup()
	{
		super.cleanup();

		// Attributes are dropped so none carry over to a later parse.
		m_localAttributes.clear();

		// The element stack, depth and states are reset so none carry over to a later parse.
		while (!m_stateStack.isEmpty())
			m_stateStack.pop();
		m_currentDepth = -1;
		m_child = 0;
		m_parent = INVALID;
		m_closeLastElement = false;
	}

	/**
	 * This method is called by the constructors to perform any setup
	 * that is used for the subclass parser implementation. While the
	 * default constructor calls this method, care should be taken when
	 * producing a custom constructor for the base class.
	 */
	protected abstract void setup();

	/**
	 * This method is invoked by the constructor to obtain root element
	 * transitions. The returned array contains pairs whose entries
	 * represent a tag and associate state to which the machine should be
	 * reset.
	 *
	 * @return the root transitions.
	 */
	protected abstract int[] getStartStates();

	/**
	 * This method is invoked once, by the constructor, to obtain a state
	 * map. It is guaranteed not to be called again, thus a
	 * dynamically-generated map may be returned.
	 *
	 * @return  the map.
	 */
	protected abstract int[][] getStateMachine();

	/**
	 * This method is invoked whenever a transition is required from the
	 * current state based on the given QName.
	 *
	 * @param  name  the name on which to base the transition.
	 * @return  the target state.
	 */
	private int transition(final QName name)
	{
		assert(name != null) : "SemtexParser::transition(): name is null.";

		// The symbol is the name's unique id. It indexes both m_rootSymbols and the rows of
		// m_machine.
		final int transition = name.getUniqueId();
		int state = INVALID;
		boolean isWildcard = false;

		// at root level only root symbols may start a transition
		if ((m_parent == INVALID) && !m_rootSymbols.test(transition))
		{
			((Element) m_stateStack.peek()).m_parentState = INVALID;
			// An element that is not a root symbol at root level gets no state. m_parent and
			// m_child are left as they are.
			return INVALID;
		}

		// A root symbol uses its start state at any depth, ahead of the parent's row.
		if (m_rootSymbols.test(transition))
			state = findStartState(transition);
		else if ((m_parent >= 0) && (m_parent < m_machine.length))
		{
			// Rows are selected by m_parent, which holds the previous element's symbol, not a
			// state.
			final int[] e = m_machine[m_parent];

			if ((transition >= 0) && (transition < e.length))
				state = e[transition];
			else
			{
				// symbols outside the row fall back to its wildcard entry
				state = (e.length > 1) ? e[1] : INVALID;
				// Entry 1 of a row is the fallback for symbols the row does not cover. A row
				// without entry 1 yields INVALID.
				isWildcard = true;
			}
		}

		m_parent = transition;
		m_child = state;

      // need to grab the information from the top of the stack
		final Element top = (Element) m_stateStack.peek();
		// The states are saved on the element so closeElements() can restore them when a child of
		// this element closes.
		top.m_parentState = m_parent;
		top.m_childState = m_child;
		top.m_isWildcard = isWildcard;

		return state;
	}

	/**
	 * Perform actions prior to an element start through the start element
	 * action.  Override this method to inject behavior. The parser
	 * implementation guarantees that the arguments to this method will
	 * not change prior to the start element action.
	 *
	 * @param elementName the element name.
	 * @param prefix namespace prefix.
	 * @param attributes the attributes.
	 * @param isTerminal whether or not the element will contain children.
	 * @param state the state.
	 * @param parentValue the state map value of the parent.
	 * @throws Exception the exception.
	 */
	protected void preStartElementAction(final QName elementName, final CharArrayReference prefix,
		final Attributes attributes, final boolean isTerminal, final int state,
		final Object parentValue)
		throws Exception
	{
		// override and add actions
	}

	/**
	 * Perform the start element action.  This should be overridden in a
	 * subclass to provide custom actions on an element start.
	 *
	 * @param elementName the element name.
	 * @param prefix namespace prefix.
	 * @param attributes object containing the attributes.
	 * @param isTerminal whether or not the element will
	 * contain children.
	 * @param state the state.
	 * @param parentValue the state map value of the parent.
	 * @return  the object for this state.
	 * @throws Exception the exception.
	 */
	protected abstract Object startElementAction(QName elementName, CharArrayReference prefix,
		Attributes attributes, boolean isTerminal, int state, Object parentValue)
		throws Exception;

	/**
	 * Perform actions after an element start through the start element
	 * action.  Override this method to inject behavior. The parser
	 * implementation guarantees that the arguments to this method will
	 * not change after the start element action.
	 *
	 * @param elementName the element name.
	 * @param prefix namespace prefix.
	 * @param attributes the attributes.
	 * @param isTerminal whether or not the element will contain children.
	 * @param state the state.
	 * @param parentValue the state map value of the parent.
	 * @throws Exception the exception.
	 */
	protected void postStartElementAction(final QName elementName, final CharArrayReference prefix,
		final Attributes attributes, final boolean isTerminal, final int state,
		final Object parentValue)
		throws Exception
	{
		// override and add actions
	}

	/**
	 * Perform actions prior to the end element action.  Override this
	 * method to inject behavior. The parser implementation guarantees
	 * that the arguments to this method will not change prior to the end
	 * element action.
	 *
	 * @param prefix namespace prefix.
	 * @param elementName the element name.
	 * @param state the state.
	 * @param parentValue the state map value of the parent.
	 * @param value the state value.
	 * @throws Exception the exception.
	 */
	protected void preEndElementAction(final CharArrayReference prefix, final QName elementName,
		final int state, final Object parentValue, final Object value)
		throws Exception
	{
		// override and add actions
	}

	/**
	 * Perform the end element action.  This should be overridden in a
	 * subclass to provide custom actions on an element end.
	 *
	 * @param prefix namespace prefix.
	 * @param elementName the element name.
	 * @param state the state.
	 * @param parentValue the state map value of the parent.
	 * @param value the state value.
	 * @throws Exception the exception.
	 */
	protected abstract void endElementAction(CharArrayReference prefix, QName elementName, int state, Object parentValue, Object value)
		throws Exception;

	/**
	 * Perform actions after the end element action.  Override this
	 * method to inject behavior. The parser implementation guarantees
	 * that the arguments to this method will not change after the
	 * end element action.
	 *
	 * @param prefix namespace prefix.
	 * @param elementName the element name.
	 * @param state the state.
	 * @param parentValue the state map value of the parent.
	 * @param value the state value.
	 * @throws Exception the exception.
	 */
	protected void postEndElementAction(final CharArrayReference prefix, final QName elementName,
		final int state, final Object parentValue, final Object value)
		throws Exception
	{
		// override and add actions
	}

	/**
	 * The Semtex Parser API text action.  This action is performed in
	 * the text type method.  It should be overwritten in a subclass to
	 * perform custom text actions.
	 *
	 * @param data the text data.
	 * @param start the position within the data marking the start of the
	 *        text.
	 * @param length the length of the text within the data.
	 * @param finished flag indicating whether the text is complete.
	 * @param state the state.
	 * @param parentValue the state map value of the parent.
	 * @param currentValue the state value.
	 * @throws Exception the exeption.
	 */
	protected abstract void textAction(char[] data, int start, int length,
		boolean finished, int state, Object parentValue, Object currentValue)
		throws Exception;

	/**
	 * Called when an illegal transition is attempted from the current
	 * state with a valid name. This indicates that there is no m_machine
	 * transistion defined for this name at this state. Throws an
	 * exception with a message identifying the names for which no
	 * transition is defined.  Can be overriden to provide custom
	 * behavior.
	 *
	 * @param parent  the parent element name.
	 * @param child   the child element name.
	 * @throws Exception the exception.
	 */
	protected void illegalTransition(final QName parent, final QName child)
		throws Exception
	{
		// The default reaction to an illegal transition throws, which ends the parse through
		// closeElements().
		throw new RuntimeException("No transition defined between " + parent + " and " + child + ".");
	}

	/**
	 * This method is invoked whenever an element is being started.
	 *
	 * @param element  the element name.
	 * @param state  the state.
	 * @param value  the value of the parent state.
	 * @throws Exception  the exception.
	 */
	protected void startElement(final Element element, final int state, final Object value)
		throws Exception
	{
		preStartElementAction(element.m_name, element.m_prefix, m_localAttributes,
			element.m_isTerminal, state, value);

		// The returned object becomes the element's m_value in closeElements(). It is also the
		// parent value seen by this element's children.
		m_currentElement = startElementAction(element.m_name, element.m_prefix, m_localAttributes,
			element.m_isTerminal, state, value);

		postStartElementAction(element.m_name, element.m_prefix, m_localAttributes,
			element.m_isTerminal, state, value);
	}

	/**
	 * This method is invoked whenever an element is being closed.
	 *
	 * @param current  the current element.
	 * @param parent  the parent element.
	 * @throws Exception  the exception.
	 */
	protected void endElement(final Element current, final Element parent)
		throws Exception
	{
		// All three end hooks receive the same state, parent value and element value.
		preEndElementAction(current.m_prefix, current.m_name, m_child,
			(parent != null) ? parent.m_value : null, current.m_value);

		endElementAction(current.m_prefix, current.m_name, m_child,
			(parent != null) ? parent.m_value : null, current.m_value);

		postEndElementAction(current.m_prefix, current.m_name, m_child,
			(parent != null) ? parent.m_value : null, current.m_value);
	}

	/**
 	 * Get the name of the element on top of the state stack.
	 *
     * @return  The name of the element on top of the state stack,
     * or null if the stack is empty.
	 */
	protected final QName getParentElementName()
	{
		return (!m_stateStack.isEmpty()) ? ((Element) m_stateStack.peek()).m_name : null;
	}

	/**
	 * Utility method used to provide the "next" state for an element
	 * being started.
	 *
	 * @param  symbol  the value for which a state is needed.
	 * @return  the next state or -1 if no state was found.
	 */
	private int findStartState(final int symbol)
	{
		int state = INVALID;

		// The first pair whose symbol matches and whose state is not negative wins. If none
		// matches, the result is INVALID.
		for (int i = 0; (state < 0) && (i < m_startStates.length); i += 2)
		{
			if (m_startStates[i] == symbol)
				state = m_startStates[i + 1];
		}

		return state;
	}

	/*
	 * Local representation of an element allowing
	 * the parser to track decisions and values within elements.
	 */
	protected static final class Element
	{
		/**
		 * Machine position after this element's transition, restored on its children's close.
		 */
		protected int m_parentState;
		protected int m_childState;
		protected CharArrayReference m_prefix;
		protected QName m_name;
		/**
		 * Set from the isNil flag given to storeElement().
		 */
		protected boolean m_isTerminal;
		protected Object m_value;
		/**
		 * True when the element matched only through a row fallback or a wildcard parent. Its
		 * children then inherit wildcard status instead of failing.
		 */
		protected boolean m_isWildcard = false;

		/**
		 * Create an element with the specified elementValue as the
		 * element value.
		 *
		 * @param elementName  the element name.
		 * @param namespaceName  the namespace prefix.
		 * @param elementValue  the element value to wrap.
		 * @param isTerminal  whether the element is nil.
		 */
		public Element(final QName elementName, final CharArrayReference namespaceName, final Object elementValue, final boolean isTerminal)
		{
			m_prefix = namespaceName;
			m_name = elementName;
			m_value = elementValue;
			m_isTerminal = isTerminal;
		}

		/**
		 * Returns a description of this element.
		 *
		 * @return  the description.
		 */
		public String toString()
		{
			return "element " + m_name + " --> " + m_value;
		}
	}

	// The current target output sequence and along with the depth from
	// which it is targetted.
	private OutputSequence m_target;

	/**
	 * Depth in this parser's numbering that corresponds to depth 0 at m_target.
	 */
	private int m_targetDepth;

	// true while the most recently stored element still awaits its
	// start element action
	private boolean m_closeLastElement;

	// The stack of parser states.  Each element of the state stack
	// contains the element at that level in the tag hierachy.
	private final Stack m_stateStack;

	// The value returned by the most recent start element action
	private Object m_currentElement;

	// The current state and parent
	private int m_parent;

	/**
	 * State of the most recently started or resumed element. INVALID means no actions run for it.
	 */
	private int m_child;

	// The start-state transitions
	private final int[] m_startStates;

	// Fast lookup for start states
	private final BitVector m_rootSymbols;

	// The state map used to parse this document
	private final int[][] m_machine;

	// true in the middle of a parse
	protected boolean m_inParse;

	// The parser's table of fully-qualified names only; this is
	// different from the table used to store tag names that is
	// shared with the validator.
	protected final QNameTable m_localNameTable;

	// The identity on which namespaces are stored and retrieved
	protected final Object m_identity;

	// Buffer used to store attribute content that comes from multiple
	// storeAttribute() calls
	private final UnsyncStringBuffer m_buffer;

	/**
	 * Shared marker for "no state" and "no parent symbol". State values from the machine are
	 * compared against it.
	 */
	private final static int INVALID = (-1);
}
