package com.drabenix.parser.semtex;

import com.drabenix.error.TLException;
import com.drabenix.parser.DefaultParserContext;
import com.drabenix.parser.MappedNamespace;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.WellFormedException;
import com.drabenix.parser.XMLParser;
import com.drabenix.parser.common.Attributes;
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
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;

/**
 * <p>
 * The abstract superclass for generated Semtex parsers.
 * </p>
 * 
 * @exclude
 */
public abstract class SemtexParser extends XMLParser implements OutputSequence {

  /**
   * Reused to store XML attributes
   */
  protected Attributes m_localAttributes;

  /**
   * Depth of the current element
   */
  protected int m_currentDepth;

  /**
   * The start action of the last stored element is still pending
   */
  private boolean m_closeLastElement;

  /**
   * Stack of parsed elements
   */
  private final Stack m_stateStack;

  /**
   * Value returned by the last start element action
   */
  private Object m_currentElement;

  /**
   * The state encoding the parent element
   */
  private int m_parent;

  /**
   * The state encoding the current element
   */
  private int m_child;

  /**
   * The starting states for transitions on root elements of instances of the grammar
   */
  private final int[] m_startStates;

  /**
   * A lookup table enumerating good root element names for State Machine
   */
  private final BitVector m_rootSymbols;

  /**
   * The state machine encoding the transition states of sub-elements in the grammar
   */
  private final int[][] m_machine;

  /**
   * target output sequence
   */
  private OutputSequence m_target;

  /**
   * targetDepth
   */
  private int m_targetDepth;

  /**
   * Whether a parse is in progress
   */
  protected boolean m_inParse;

  /**
   * A local name table (used for prefix mapping and namespace blocking)
   */
  protected final QNameTable m_localNameTable;

  /**
   * the identity in prefix mapping scope
   */
  protected final Object m_identity;

  /**
   * A local string buffer collecting incomplete attribute values
   */
  private final UnsyncStringBuffer m_buffer;

  /**
   * A local break depth for retarget
   */
  private int m_breakDepth;

  /**
   * Invalid state denoted by -1
   */
  private static final int INVALID = -1;

  /**
   * Default constructor.
   */
  public SemtexParser() {

    this((InputStream)null);
  }

  /**
   * Returns a SemtexParser.
   * 
   * @param parserContext
   *          the initial parser context.
   */
  public SemtexParser(final ParserContext parserContext) {

    this((InputStream)null, parserContext);
  }

  /**
   * Creates a SemtexParser with the specified input stream.
   * 
   * @param source
   *          the input stream.
   */
  public SemtexParser(final InputStream source) {

    this(source, new DefaultParserContext());
  }

  /**
   * Creates a SemtexParser with the specified input stream and parser context.
   * 
   * @param source
   *          the input stream.
   * @param parserContext
   *          the initial parser context.
   */
  public SemtexParser(final InputStream source, final ParserContext parserContext) {

    super(null, source, parserContext);

    m_outputSequence = this;
    m_qNameTable = new QNameTable();
    m_localNameTable = m_qNameTable;
    m_localAttributes = new Attributes();
    // -1 means no element has been stored yet; closeElements returns early while it holds.
    m_currentDepth = SemtexParser.INVALID;
    m_child = 0;
    m_parent = SemtexParser.INVALID;
    m_currentElement = null;
    m_stateStack = new Stack();
    // Called from the constructor, so subclass implementations run before subclass fields are
    // initialized and must not rely on them.
    m_machine = getStateMachine();
    m_startStates = getStartStates();
    m_rootSymbols = new BitVector();

    // m_startStates is a flat list of (root symbol, start state) pairs, so only even indices hold
    // symbols. For {5, 2, 9, 7}, symbols 5 and 9 are marked as roots.
    for (int i = 0; i < m_startStates.length; i += 2) {
      m_rootSymbols.set(m_startStates[i]);
    }

    m_identity = new Object();
    m_buffer = new UnsyncStringBuffer();
    // Runs last so the generated setup sees the tables and buffers above already in place.
    setup();
  }

  /**
   * Creates a SemtexParser with the specified java.io.Reader.
   * 
   * @param source
   *          the java.io.Reader source.
   */
  public SemtexParser(final Reader source) {

    this(source, new DefaultParserContext());
  }

  /**
   * Creates a SemtexParser with the specified java.io.Reader and parser context.
   * 
   * @param source
   *          the java.io.Reader source.
   * @param parserContext
   *          the initial parser context.
   */
  public SemtexParser(final Reader source, final ParserContext parserContext) {

    super(null, source, parserContext);

    // Same initialization as the InputStream constructor; the two must be kept in step.
    m_outputSequence = this;
    m_qNameTable = new QNameTable();
    m_localNameTable = m_qNameTable;
    m_localAttributes = new Attributes();
    m_currentDepth = SemtexParser.INVALID;
    m_child = 0;
    m_parent = SemtexParser.INVALID;
    m_currentElement = null;
    m_stateStack = new Stack();
    m_machine = getStateMachine();
    m_startStates = getStartStates();
    m_rootSymbols = new BitVector();

    for (int i = 0; i < m_startStates.length; i += 2) {
      m_rootSymbols.set(m_startStates[i]);
    }
    m_identity = new Object();
    m_buffer = new UnsyncStringBuffer();

    setup();
  }

  /**
   * Performs the parse operation, flagging that a parse is in progress.
   * 
   * @exception Exception
   *              if the parse fails.
   */
  @Override
  protected void doParse() throws IOException, WellFormedException, Exception {

    m_inParse = true;
    try {
      super.doParse();
    }
    finally {
      m_inParse = false;
    }
  }

  /**
   * Sets a parser context and keeps the local name table in use.
   * 
   * @param parserContext
   *          the parser context.
   */
  @Override
  public void setParserContext(ParserContext parserContext) {

    super.setParserContext(parserContext);
    // Reinstates the table built in the constructor, so unique ids used as state machine symbols
    // keep coming from the same table.
    m_qNameTable = m_localNameTable;
  }

  /**
   * Receives a notification; ignored.
   * 
   * @param priority
   *          a message priority level.
   * @param event
   *          the exception.
   * @exception com.drabenix.error.TLException
   *              if an error occurs.
   */
  public void notify(final Priority priority, final TLException event) throws TLException {
  }

  /**
   * Directs the output to perform validation.
   * 
   * @param doc
   *          the validation document containing the schema.
   */
  public void validate(final ValidationDocument doc) {

    final ValidatingOutputSequence validator = new ValidatingOutputSequence(doc, this);
    validator.remapNames(true); // must map namespaces
    m_outputSequence = validator;
  }

  /**
   * Provides access to the local name table.
   * 
   * @return a name table.
   */
  public final QNameTable getNameTable() {

    return m_qNameTable;
  }

  /**
   * Identifies the beginning of a document given its identifying asset URI.
   * 
   * @param documentURI
   *          the Asset URI.
   * @exception com.drabenix.error.TLException
   *              if an error occurs.
   */
  public void identify(final CharArrayReference documentURI) throws TLException {
  }

  /**
   * Forwards the document URI to the target, if any.
   * 
   * @param documentURI
   *          the document URI.
   * @exception com.drabenix.error.TLException
   *              if an error occurs.
   */
  public void storeDocument(final CharArrayReference documentURI) throws TLException {

    if (m_target != null) {
      m_target.storeDocument(documentURI);
    }
  }

  /**
   * Stores a namespace mapping for the current element.
   * 
   * @param nodeId
   *          the node identifier.
   * @param prefix
   *          the prefix.
   * @param namespaceURI
   *          the namespace URI.
   * @param depth
   *          the document depth.
   * @param attributeMarkup
   *          the attribute markup for this namespace.
   * @param isComplete
   *          whether or not the parser promises not to rescind.
   */
  public void storeNamespace(final int nodeId, final CharArrayReference prefix, final CharArrayReference namespaceURI,
    final int depth, final AttributeMarkup attributeMarkup, final boolean isComplete) throws TLException {

    if (m_target != null) {
      m_target.storeNamespace(nodeId, prefix, namespaceURI, depth, attributeMarkup, isComplete);
    }
    else {
      // Recorded only when not retargeted. Tagged with m_identity so retarget can replay just the
      // mappings recorded here.
      getPrefixMapping().put(m_identity, (prefix != null)? prefix.copy(true) : null,
        namespaceURI.copy(true), m_currentDepth + 1);
    }
  }

  /**
   * Stores an attribute of the current element.
   * 
   * @param nodeId
   *          the node identifier.
   * @param prefix
   *          the prefix.
   * @param name
   *          the name.
   * @param value
   *          the value.
   * @param depth
   *          the document depth.
   * @param annotation
   *          the type annotation.
   * @param attributeMarkup
   *          the attribute markup.
   * @param isComplete
   *          whether or not the parser promises not to rescind.
   */
  public void storeAttribute(final int nodeId, final CharArrayReference prefix, QName name, CharArrayReference value,
    final int depth, final TypeAnnotation annotation, final AttributeMarkup attributeMarkup, final boolean isComplete)
    throws TLException {

    assert name != null : "SemtexParser::storeAttribute(): name is null.";
    assert value != null : "SemtexParser::storeAttribute(): value is null.";

    if (m_target != null) {
      m_target.storeAttribute(nodeId, prefix, name, value, depth, annotation, attributeMarkup, isComplete);
    }
    else {

      // name may have been altered by schema to blocked token
      if (name != m_qNameTable.get(name.getUniqueId())) {
        name = m_qNameTable.add(name);
      }
      
      // Partial values accumulate in m_buffer until the fragment flagged complete arrives. For
      // example "ab" (incomplete) then "cd" (complete) stores "abcd" and empties the buffer.
      if (!isComplete) {
        m_buffer.append(value);
      }
      else {
        if (m_buffer.length() > 0) {
          value = m_buffer.append(value).copy(true);
          m_buffer.clear();
        }
        else {
          // A single complete fragment is copied directly without going through the buffer.
          value = value.copy(false);
        }

        // Attributes collected here go to the start action of the element stored just before them;
        // storeElement clears the list for each new element.
        m_localAttributes.add(prefix, name, value, depth, (annotation != null) ? annotation
          .copy() : null, '"');
      }
    }
  }

  /**
   * Stores binary content.
   * 
   * @param nodeId
   *          the node identifier.
   * @param contentType
   *          the binary content type.
   * @param binary
   *          an array of bytes.
   * @param offset
   *          the starting offset.
   * @param length
   *          the length.
   * @param depth
   *          the document depth.
   * @param isComplete
   *          whether or not the parser promises not to rescind.
   */
  public void storeBinary(final int nodeId, final CharArrayReference contentType, final byte[] binary, final int offset,
    final int length, final int depth, final boolean isComplete) throws TLException {

    // Every event first runs the deferred start action and closes elements at this depth or
    // deeper, so element boundaries are settled before content is forwarded.
    closeElements(depth);

    if (m_target != null) {
      // Depths are rebased for the target: after retarget at m_currentDepth 3 without newTarget,
      // m_targetDepth is 4 and a child at depth 4 arrives as 0.
      m_target.storeBinary(nodeId, contentType, binary, offset, length, depth
        - m_targetDepth, isComplete);
    }
  }

  /**
   * Stores X/HTML CDATA.
   * 
   * @param nodeId
   *          the node identifier.
   * @param cdata
   *          the CDATA.
   * @param depth
   *          the depth.
   * @param isComplete
   *          whether or not the parser promises not to rescind.
   */
  public void storeCData(final int nodeId, final CharArrayReference cdata, final int depth, final boolean isComplete)
    throws TLException {

    closeElements(depth);

    if (m_target != null) {
      m_target.storeCData(nodeId, cdata, depth - m_targetDepth, isComplete);
    }
  }

  /**
   * Stores X/HTML comment.
   * 
   * @param nodeId
   *          the node identifier.
   * @param comment
   *          the X/HTML comment.
   * @param depth
   *          the depth.
   * @param isComplete
   *          whether or not the parser promises not to rescind.
   */
  public void storeComment(final int nodeId, final CharArrayReference comment, final int depth, final boolean isComplete)
    throws TLException {

    closeElements(depth);

    if (m_target != null) {
      m_target.storeComment(nodeId, comment, depth - m_targetDepth, isComplete);
    }
  }

  /**
   * Stores an element.
   * 
   * @param nodeId
   *          the node identifier.
   * @param prefix
   *          the prefix.
   * @param name
   *          the name.
   * @param depth
   *          the document depth.
   * @param annotation
   *          the element annotation.
   * @param isNil
   *          whether the element is nil.
   */
  public void storeElement(final int nodeId, final CharArrayReference prefix, QName name, final int depth,
    final ElementAnnotation annotation, final boolean isNil) throws TLException {

    // Closes the previous sibling at the same depth and anything deeper before this element is
    // pushed.
    closeElements(depth);

    // elements may have been altered by schema to blocked token
    if (name != m_qNameTable.get(name.getUniqueId())) {
      name = m_qNameTable.add(name);
    }

    // Retarget or output as usual
    if (m_target != null) {
      m_target.storeElement(nodeId, prefix, name, depth - m_targetDepth, annotation, isNil);
    }
    else {
      // The start action is deferred to the next event, so every attribute of this element is in
      // m_localAttributes by the time it runs. The element's value stays null until then, and
      // isNil is kept as its terminal flag.
      m_closeLastElement = true;
      m_currentDepth = depth;
      m_localAttributes.clear();
      m_stateStack.push(new Element(nodeId, name, prefix, null, isNil));
    }
  }

  /**
   * Stores a processing instruction.
   * 
   * @param nodeId
   *          the node identifier.
   * @param target
   *          the target.
   * @param data
   *          the data.
   * @param depth
   *          the document depth.
   * @param piSeparator
   *          the white space separating target and data.
   * @param isComplete
   *          whether or not the parser promises not to rescind.
   */
  public void storePI(final int nodeId, final CharArrayReference target, final CharArrayReference data, final int depth,
    final CharArrayReference piSeparator, final boolean isComplete) throws TLException {

    closeElements(depth);

    if (m_target != null) {
      m_target.storePI(nodeId, target, data, depth - m_targetDepth, piSeparator, isComplete);
    }
  }

  /**
   * Stores PCDATA.
   * 
   * @param nodeId
   *          the node identifier.
   * @param value
   *          the PCDATA.
   * @param depth
   *          the depth.
   * @param isComplete
   *          whether or not the parser promises not to rescind.
   */
  public void storeText(final int nodeId, final CharArrayReference value, final int depth, final boolean isComplete)
    throws TLException {

    closeElements(depth);

    if (m_target != null) {
      m_target.storeText(nodeId, value, depth - m_targetDepth, isComplete);
    }
    else {
      try {
        // Text is dropped when the current element has no transition state, such as one kept only
        // because its parent was a wildcard match.
        if (m_child != -1) {
          final Element currentElement = (Element)m_stateStack.peek(0);
          // peek(0) is the current element and peek(1) its parent; their start action values are
          // passed on.
          final Element parentElement = (Element)m_stateStack.peek(1);

          textAction(value.getArray(), value.getOffset(), value.getLength(), isComplete, m_child,
            ((parentElement != null) ? parentElement.m_value : null),
            ((currentElement != null) ? currentElement.m_value : null));
        }
      }
      catch (TLException error) {
        throw error;
      }
      catch (Exception error) {
        // Other exceptions from generated actions are wrapped so callers only see TLException.
        throw new TLException(error);
      }
    }
  }

  /**
   * Stores whiteSpace.
   * 
   * @param nodeId
   *          the node identifier.
   * @param value
   *          the whitespace.
   * @param depth
   *          the document depth.
   * @param isComplete
   *          whether or not the parser promises not to rescind.
   */
  public final void storeWhiteSpace(final int nodeId, final CharArrayReference value, final int depth,
    final boolean isComplete) throws TLException {

    // Whitespace never reaches textAction; it is only forwarded to a retarget target.
    closeElements(depth);

    if (m_target != null) {
      m_target.storeWhiteSpace(nodeId, value, depth - m_targetDepth, isComplete);
    }
  }

  /**
   * Stores an XML declaration.
   * 
   * @param nodeId
   *          the node identifier.
   * @param version
   *          the declared XML version.
   * @param encoding
   *          the declared character encoding.
   * @param standalone
   *          the declared standalone document status.
   * @param xmlDeclMarkup
   *          the markup in the XML declaration.
   */
  public final void storeXMLDeclaration(final int nodeId, final CharArrayReference version,
    final CharArrayReference encoding, final CharArrayReference standalone, final CharArrayReference xmlDeclMarkup) {
  }

  /**
   * Stores a Document Type Declaration.
   * 
   * @param nodeId
   *          the node identifier.
   * @param name
   *          the declared DTD name.
   * @param externalId
   *          the string literal specifying the location of the DTD.
   * @param declarations
   *          the string literal containing element and attribute declarations.
   * @param docTypeMarkup
   *          the markup.
   * @param isComplete
   *          whether or not the parser promises not to rescind.
   */
  public final void storeDocTypeDeclaration(final int nodeId, final CharArrayReference name,
    final CharArrayReference externalId, final CharArrayReference declarations, final DocTypeMarkup docTypeMarkup,
    final boolean isComplete) {
  }

  /**
   * Stores a typed value.
   * 
   * @param value
   *          the typed value.
   */
  public final void storeTypedValue(final TypedValue value) {
  }

  /**
   * Closes any pending elements if the parse was successful and clears the local attributes.
   */
  public void setComplete() throws TLException {

    if (m_parseWasSuccessful) {
      // Depth 0 closes every open element and runs their end actions; after a failed parse they
      // are left unclosed.
      closeElements(0); // Close any pending elements
    }

    m_localAttributes.clear();
  }

  // ----------------------------------------------------------------
  // Internal Protected Members
  // ----------------------------------------------------------------

  /*
   * Runs the pending start element action, if any, and executes end element actions for all elements at or below the
   * given depth.
   */
  protected void closeElements(final int depth) throws TLException {

    try {
      // run the deferred start action of the last stored element
      if (m_closeLastElement && (m_target == null)) {
        // The element stored last is on top of the stack; its parent, if any, is just beneath.
        final Element prevElement = (Element)m_stateStack.peek();
        final Element parentElement = (m_stateStack.getSize() > 1) ? (Element)m_stateStack.peek(1) : null;
        final Object parentValue = (parentElement != null) ? parentElement.m_value : null;

        // Compute parent and child transition states. (parent first)
        final int child = transition(prevElement.m_name);
        // transition has already moved m_parent and m_child to this element. With no transition, a
        // wildcard parent lets the element pass without a start action; otherwise
        // illegalTransition decides, and its default throws.
        if (child != INVALID) {
          startElement(prevElement, child, parentValue);
        }
        else if (parentElement != null && parentElement.m_isWildcard) {
          // no transition, but the parent was matched by a wildcard
          prevElement.m_isWildcard = true;
        }
        else {
          illegalTransition((parentElement != null) ? parentElement.m_name : null, prevElement.m_name);
        }

        // remember the element value from the last startElement
        final Element currentElement = (Element)m_stateStack.peek();
        currentElement.m_value = m_currentElement;
        m_closeLastElement = false;

        // the start action has retargeted the output
        if ((m_target != null) && (m_breakDepth < depth)) {
          // A start action that called retarget hands this subtree to the new target; nothing else
          // is closed while the event lies inside that subtree.
          return;
        }
      }

      // No element has been stored yet
      if (m_currentDepth == -1) {
        return;
      }

      // Leaving the retargeted subtree: complete the target and close its element
      if ((m_target != null) && (m_breakDepth >= depth)) {
        // m_breakDepth is the depth of the retargeted element, so an event at that depth or
        // shallower ends its subtree. The target is completed first, then the element's own end
        // action runs here.
        m_target.setComplete();
        m_target = null;

        final Element currentElement = (Element)m_stateStack.pop();
        final Element parentElement = (Element)m_stateStack.peek();

        // m_child still belongs to the popped element here; endElement must read it before it is
        // restored from the parent below.
        if (m_child != -1) {
          endElement(currentElement, parentElement);
        }

        // Interpret parent of stack as current element
        if (parentElement != null) {
          m_parent = parentElement.m_parentState;
          m_child = parentElement.m_childState;
        }

        --m_currentDepth;
      }

      // Loop for closing all elements
      while (!m_stateStack.isEmpty()) {
        // Pops until the top is shallower than depth. With m_currentDepth 3, an event at depth 2
        // closes the elements at 3 and 2 and leaves 1 open.
        if (depth <= m_currentDepth) {
          final Element currentElement = (Element)m_stateStack.pop();
          final Element parentElement = (Element)m_stateStack.peek();

          if (m_child != -1) {
            endElement(currentElement, parentElement);
          }

          // Interpret parent of stack as current element
          if (parentElement != null) {
            m_parent = parentElement.m_parentState;
            m_child = parentElement.m_childState;
          }

          --m_currentDepth;
        }
        else {
          break;
        }
      }
    }
    catch (TLException error) {
      // A failure marks the parse unsuccessful, so setComplete will not try to close the remaining
      // elements.
      m_parseWasSuccessful = false;
      throw error;
    }
    catch (Exception error) {
      m_parseWasSuccessful = false;
      throw new TLException(error);
    }
    finally {
      // Prefix mappings are unwound even when an action throws.
      getPrefixMapping().unwind(m_identity, depth + 1);
    }
  }

  /*
   * Redirects the output of the current subtree to the specified target.
   */
  public void retarget(OutputSequence target) throws TLException {

    retarget(target, false, false);
  }

  /*
   * Redirects the output of the current subtree to the specified target.
   */
  public void retarget(OutputSequence target, boolean emitNamespaces) throws TLException {

    retarget(target, emitNamespaces, false);
  }

  /*
   * Redirects the output of the current subtree to the specified target.
   * 
   * @param target the new target of the output sequence
   * 
   * @param emitNamespaces A parameter that determines whether the namespaces in prefix mappings are repeated for the
   * new target.
   * 
   * @param newTarget A parameter that determines whether the current element and its attributes are repeated for the
   * new target.
   */
  public void retarget(OutputSequence target, boolean emitNamespaces, boolean newTarget) throws TLException {

    // Attach new target to resuming parser
    m_target = target;
    // With newTarget the current element is replayed at depth 0, so its own depth is the offset;
    // otherwise its children start at 0. For m_currentDepth 2 the offset is 2 or 3.
    m_targetDepth = m_currentDepth + (newTarget ? 0 : 1);
    // Output returns to this parser once an event arrives at this depth or shallower.
    m_breakDepth = m_currentDepth;

    // Report all defined namespaces
    if (target != null) {
      // namespaces
      if (emitNamespaces) {
        final Iterator iterator = m_prefixMapping.iterator();

        while (iterator.hasNext()) {
          final MappedNamespace namespace = (MappedNamespace)iterator.next();

          if (namespace.isIdentity(m_identity)) {
            // Only mappings recorded by this parser are replayed, all at depth 0 with fresh ids
            // from m_counter.
            target.storeNamespace(++m_counter, namespace.getPrefix(), namespace.getNamespaceURI(), 0, null, true);
          }
        }
      } // ! emitNamespaces
      
      // element
      if (newTarget) {
        final Element currentElement = (Element)m_stateStack.peek();

        // The nil flag recorded by storeElement is passed as isNil; no annotation is replayed.
        target.storeElement(++m_counter, currentElement.m_prefix, currentElement.m_name, 0, null, currentElement.m_isTerminal);

        // Attributes are shifted by -m_currentDepth to match the replayed element; store returns
        // the advanced counter.
        m_counter = m_localAttributes.store(target, m_counter, -m_currentDepth);
      } // ! newTarget
    } // target != null
  } // end retarget

  /*
   * Cleans up and clears the local attributes.
   */
  @Override
  protected void cleanup() {

    super.cleanup();

    m_localAttributes.clear();

    // The element stack, depth and states are reset so none carry over to a later parse.
    m_stateStack.clear();
    m_currentDepth = SemtexParser.INVALID;
    m_child = 0;
    m_parent = SemtexParser.INVALID;
    m_closeLastElement = false;
  }

  /*
   * Initializes the generated parser.
   */
  protected abstract void setup();

  /*
   * Obtains the start states of the state machine
   */
  protected abstract int[] getStartStates();

  /*
   * Obtains the transition states of the state machine
   */
  protected abstract int[][] getStateMachine();

  // ----------------------------------------------------------------
  // Private Members
  // ----------------------------------------------------------------

  /*
   * Stores the current state and attempts to transition to the symbol specified by a name. Returns the transition state,
   * -1 if there is no transition.
   */
  private int transition(final QName name) {

    assert name != null : "SemtexParser::transition(): name is null.";

    int symbol = name.getUniqueId();

    // At root level only root symbols are accepted. This early return leaves m_parent and m_child
    // unchanged and only marks the element's saved parent state invalid.
    if ((m_parent == INVALID) && !m_rootSymbols.test(symbol)) {
      ((Element)m_stateStack.peek()).m_parentState = INVALID;
      return INVALID;
    }
    else {
      boolean wild = false;
      int child = INVALID;

      // A root symbol always uses its start state, even when nested under another element.
      if (m_rootSymbols.test(symbol)) { // Browse start states for root element
        child = findStartState(symbol);
      }
      else if ((m_parent >= 0) && (m_parent < m_machine.length)) {
        // Rows are indexed by the parent's symbol id and columns by the child's; a parent id
        // outside the table leaves child INVALID.
        final int[] nodes = m_machine[m_parent];

        if ((symbol >= 0) && (symbol < nodes.length)) { // symbol covered by the row
          child = nodes[symbol];
        }
        else {
          // Symbols beyond the row fall back to the entry at index 1, and the element is flagged
          // as a wildcard match.
          child = (nodes.length > 1)? (nodes[1]) : INVALID;
          wild = true;
        }
      }

      // update state and return
      m_parent = symbol;
      // m_parent becomes this element's symbol, not its state, since the next row lookup is by
      // symbol. Both values are saved on the element so closeElements can restore them when a
      // child is popped.
      m_child = child;

      final Element currentElement = (Element)m_stateStack.peek();
      currentElement.m_parentState = m_parent;
      currentElement.m_childState = m_child;
      currentElement.m_isWildcard = wild;

      return child;
    }
  }

  /*
   * Performs an action before the execution of a start element action.
   * 
   * @param name A qualified name.
   * 
   * @param prefix The prefix.
   * 
   * @param attributes The list of attributes.
   * 
   * @param terminal The element's terminal flag.
   * 
   * @param child The transition state.
   * 
   * @param parent The value returned by the start action of the parent element.
   */
  protected void preStartElementAction(final QName name, final CharArrayReference prefix, final Attributes attributes,
    final boolean terminal, final int child, final Object parent) throws Exception {
  }

  /*
   * Performs the start element action.
   * 
   * @param name A qualified name.
   * 
   * @param prefix The prefix.
   * 
   * @param attributes The list of attributes.
   * 
   * @param terminal The element's terminal flag.
   * 
   * @param child The transition state.
   * 
   * @param parent The value returned by the start action of the parent element.
   */
  protected abstract Object startElementAction(final QName name, final CharArrayReference prefix,
    final Attributes attributes, final boolean terminal, final int child, final Object parent)
    throws Exception;

  /*
   * Performs an action after the execution of a start element action.
   * 
   * @param name A qualified name.
   * 
   * @param prefix The prefix.
   * 
   * @param attributes The list of attributes.
   * 
   * @param terminal The element's terminal flag.
   * 
   * @param child The transition state.
   * 
   * @param parent The value returned by the start action of the parent element.
   */
  protected void postStartElementAction(final QName name, final CharArrayReference prefix,
    final Attributes attributes, final boolean terminal, final int child, final Object parent)
    throws Exception {
  }

  /*
   * Performs an action before the execution of an end element action.
   * 
   * @param prefix The prefix.
   * 
   * @param name A qualified name.
   * 
   * @param child The transition state.
   * 
   * @param parent The value of the parent element.
   * 
   * @param currentElement The value of the current element.
   */
  protected void preEndElementAction(final CharArrayReference prefix, final QName name, final int child,
    final Object parent, final Object currentElement) throws Exception {
  }

  /*
   * Performs the end element action.
   * 
   * @param prefix The prefix.
   * 
   * @param name A qualified name.
   * 
   * @param child The transition state.
   * 
   * @param parent The value of the parent element.
   * 
   * @param currentElement The value of the current element.
   */
  protected abstract void endElementAction(final CharArrayReference prefix, final QName name, final int child,
    final Object parent, final Object currentElement) throws Exception;

  /*
   * Performs an action after the execution of an end element action.
   * 
   * @param prefix The prefix.
   * 
   * @param name A qualified name.
   * 
   * @param child The transition state.
   * 
   * @param parent The value of the parent element.
   * 
   * @param currentElement The value of the current element.
   */
  protected void postEndElementAction(final CharArrayReference prefix, final QName name, final int child,
    final Object parent, final Object currentElement) throws Exception {
  }

  /*
   * Performs the text action.
   * 
   * @param characters An array of characters.
   * 
   * @param offset The start offset.
   * 
   * @param length The length.
   * 
   * @param isComplete Whether or not the parser promises not to rescind.
   * 
   * @param child The current transition state.
   * 
   * @param parent The value of the parent element.
   * 
   * @param currentElement The value of the current element.
   */
  protected abstract void textAction(final char[] characters, final int offset, final int length,
    final boolean isComplete, final int child, final Object parent, final Object currentElement)
    throws Exception;

  /*
   * Signals an illegal transition.
   * 
   * @param parentName A parent element name.
   * 
   * @param childName A child element name.
   */
  protected void illegalTransition(final QName parentName, final QName childName) throws Exception {

    // The default aborts the parse, and closeElements wraps this in a TLException. An override
    // that returns lets the element continue without a start action.
    throw new RuntimeException(((new StringBuffer("No transition defined between ").append(parentName)).append(
      " and "))
      .append(childName).append(".").toString());
  }

  /*
   * Manufactures a start element event (name, attributes, state).
   * 
   * @param currentElement The current element.
   * 
   * @param child The transition state.
   * 
   * @param parentValue The value of the parent element.
   */
  protected void startElement(final Element currentElement, final int child, final Object parentValue)
    throws Exception {

    preStartElementAction(currentElement.m_name, currentElement.m_prefix, m_localAttributes,
      currentElement.m_isTerminal, child, parentValue);
    // The returned value becomes the element's m_value in closeElements and is passed as parent to
    // its children's actions.
    m_currentElement = startElementAction(currentElement.m_name, currentElement.m_prefix, m_localAttributes,
      currentElement.m_isTerminal, child, parentValue);
    postStartElementAction(currentElement.m_name, currentElement.m_prefix, m_localAttributes,
      currentElement.m_isTerminal, child, parentValue);
  }

  /*
   * Manufactures an end element event (name, parent state, child state).
   * 
   * @param currentElement The current element.
   * 
   * @param parentElement The parent element.
   */
  protected void endElement(final Element currentElement, final Element parentElement) throws Exception {

    // Uses m_child, which closeElements has not yet restored from the parent, so the state is the
    // closing element's own.
    preEndElementAction(currentElement.m_prefix, currentElement.m_name, m_child,
      ((parentElement != null) ? parentElement.m_value : null), currentElement.m_value);
    endElementAction(currentElement.m_prefix, currentElement.m_name, m_child,
      ((parentElement != null) ? parentElement.m_value : null), currentElement.m_value);
    postEndElementAction(currentElement.m_prefix, currentElement.m_name, m_child,
      ((parentElement != null) ? parentElement.m_value : null), currentElement.m_value);
  }

  /**
   * @return The name of the element on top of the stack, or null if the stack is empty
   */
  protected final QName getParentElementName() {

    final QName name;
    if (!m_stateStack.isEmpty()) {
      // During a start action the top of the stack is the element being started, not its parent.
      name = ((Element)m_stateStack.peek()).m_name;
    }
    else {
      name = null;
    }
    return name;
  }

  /*
   * Iterate over the start states to find a state representing a transition with the specified symbol. Returns the
   * state, -1 if there is no transition.
   */
  private int findStartState(final int symbol) {

    int state = INVALID;

    // The first matching pair wins; the loop stops once a non-negative state is found. With pairs
    // {5, 2, 9, 7}, symbol 9 gives 7 and symbol 4 gives -1.
    for (int i = 0; (state < 0) && (i < m_startStates.length); i += 2) {
      if (m_startStates[i] == symbol) {
        state = m_startStates[i + 1];
      }
    }
    return state;
  }

  // ----------------------------------------------------------------
  // Contents: Element
  // ----------------------------------------------------------------

  /**
   * This container class represents the internal state of an element.
   */
  protected static final class Element {

    /**
     * Parent and child states saved by transition; they are restored into the parser when a child
     * of this element is popped.
     */
    protected int m_parentState;
    protected int m_childState;
    protected int m_nodeId;
    protected CharArrayReference m_prefix;
    protected QName m_name;
    protected boolean m_isTerminal;
    /**
     * Set from the start action's result after the deferred start runs; null before that.
     */
    protected Object m_value;
    protected boolean m_isWildcard;

    public Element(final int nodeId, final QName name, final CharArrayReference prefix, final Object value, final boolean isTerminal) {

      m_nodeId = nodeId;
      m_prefix = prefix;
      m_name = name;
      m_value = value;
      m_isTerminal = isTerminal;
    }

    public String toString() {

      return ((((new StringBuffer("element ").append(m_name)).append(" --> ")).append(m_value)).toString());
    }
  } // end class Element
}
