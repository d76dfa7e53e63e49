package com.drabenix.xml.parser;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.parser.DefaultParserContext;
import com.drabenix.parser.MappedNamespace;
import com.drabenix.parser.ParserContext;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.parser.WellFormedException;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.EntityListener;
import com.drabenix.xml.io.NotationListener;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.common.QNameMatch;
import com.drabenix.xml.parser.dtd.DTDParser;
import com.drabenix.xml.parser.entity.EntityIterator;
import com.drabenix.xml.parser.entity.EntityMap;
import com.drabenix.xml.parser.entity.EntityProvider;
import com.drabenix.xml.parser.entity.UnresolvedEntity;
import com.drabenix.xml.parser.io.CharXMLReaderFactory;
import com.drabenix.xml.parser.io.CharacterValidator;
import com.drabenix.xml.parser.io.InternalSubsetReader;
import com.drabenix.xml.parser.io.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;

public class XMLParser extends AbstractXMLParser 
  implements EntityListener, EntityProvider {
   
  //
  // private and protected classes 
  //

  /**
   * The elements on the element stack.
   */
  protected static class StackElement {
  
    //
    // private state
    //
    
    private final int m_uniqueId;
    
    private final QName m_qName;
    
    private final CharArrayReference m_prefix;
    
    private final boolean m_whiteSpaceHandling;

    //
    // constructors
    //
  
    protected StackElement(int uniqueId, QName qName, 
                           CharArrayReference prefix, 
                           boolean whiteSpaceHandling) {
      m_uniqueId = uniqueId;
      m_qName = qName;
      m_prefix = prefix;
      m_whiteSpaceHandling = whiteSpaceHandling;
    }

    //
    // public methods
    //

    /**
     * Returns the unique id of this stack element; ids are generated serially, 
     * the first start tag is no. 1.
     */
    public final int getUniqueId() {
      return m_uniqueId;
    }

    /**
     * Returns the QName of this stack element.
     */
    public final QName getQName() {
      return m_qName;
    }
    
    /**
     * Returns the prefix of the element's name; null if the element's 
     * name is unqualified.
     */
    public final CharArrayReference getPrefix() {
      return m_prefix;
    }

    /**
     * Returns true if white space handling is "preserve" in the context of
     * this element.
     */
    public final boolean isWhiteSpacePreserved() {
      return m_whiteSpaceHandling;    
    }

    /**
     * Returns the fully qualified name of the element on this stack element.
     */
    public final String getName() {
      // For prefix p and local name a, this yields "p:a".
      if (m_prefix != null) {
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        buffer.append(m_prefix);
        buffer.append(':');
        buffer.append(m_qName.getLocalName());
        return buffer.toString();
      }
      else {
        return m_qName.getLocalName().toString();  
      }
    }
  
  }
  
  //
  // constants
  //

  protected static final CharString XMLNS =
		new CharString("xmlns");
  
  protected static final String CDATA_OPENER = "<![CDATA[";
  
  protected static final String CDATA_CLOSER = "]]>";

  protected static final String DOCTYPE_DECL_OPENER = "<!DOCTYPE";

  protected static final String END_ELEMENT_OPENER = "</";

  protected static final CharString RIGHT_BRACKET = new CharString("]");
  
  protected static final String XML_SPACE = "space";  

  protected static final String PRESERVE = "preserve";

  protected static final String DEFAULT = "default";
  
  //
  // protected fields
  //
  
  /** The logical depth of the current position in the document. */
  
  protected int m_depth;
  
  /** The name of the document type, if present in the document. */

  protected CharArrayReference m_docTypeName;

  /** The name of the first element seen in the document. */
  
  protected CharArrayReference m_rootElementName;

  /** Used to track element names and parser-internal process info. */
  
  protected Stack m_elementStack;
  
  /** Attribute list used to hold attributes found in the current document. */
  
  protected Attributes m_attributes;

  /** The output sequence to which elements and attributes are stored. */
  
  protected OutputSequence m_outputSequence;

  /** The reference to the current prefix mapping table. */
  
  protected PrefixMapping m_prefixMapping;

  /** Number of elements matched so far in the document. */
  
  protected int m_elementCount;

  /** Controls whether or not setComplete() is called at end of document. */
  
  protected boolean m_suppressSetComplete;

  /** Controls whether or not white space is preserved. */
  
  protected boolean m_whiteSpaceHandling;

  /** Holds the default white space handling state specified on the parser. */
  
  protected boolean m_defaultWhiteSpaceHandling;

  /** Used to check whether or not the document's root node has been seen. */
  
  protected boolean m_isRootNodeSeen;

  /** The listener interested in this parser's entity declarations, if any. */
  
  protected EntityListener m_entityListener;

  /**
   * Stores the internal and external entities declared (definite or indefinite
   * values).
   */
  
  protected EntityMap m_entityMap;
  
  /** Used to handle entity events */
  
  protected final AttributeValidator m_attributeValidator;
  
  /** Used to handle text events */
  
  protected final TextValidator m_textValidator;
  
  /** True if the last match was a start tag. */
  
  private boolean m_lastMatchStart;

  /** 
   * Controls how deep the parser's element stack needs to become before
   * matchElements() quits.
   */
  
  protected int m_checkDepth;

  /**
   * Added to the depths stored for elements, attributes, text, PIs and CDATA.
   */
  protected int m_depthOffset;

  /**
   * Indicates whether or not the last call to matchElement() matched
   * an empty element.
   */
  
  private boolean m_isEmpty;

  /**
   * True if the last match in matchElements() was content (text, comments,
   * PIs, CDATA sections).
   */
  
  private boolean m_wasLastMatchContent;
  
  /** The XMLParser's internal node counter. */
  
  protected int m_counter;

  /** The match used to retrieve element and attribute names. */
  
  private QNameMatch m_nameMatch;
  
  /** The parser used to parse the DTD. */
  
  private DTDParser m_dtdParser;
  
  /**
   * Keeps track of whether the external subset of the DTD was resolved.
   */
  
  private boolean m_isExternalSubsetResolved;
  
  //
  // constructors
  //
  
  public XMLParser(OutputSequence outputSequence) {
    this(outputSequence, 
         (InputStream)null, 
         new DefaultParserContext(outputSequence.getNameTable()));
  }
  
  public XMLParser(OutputSequence outputSequence, 
        		   ParserContext parserContext) {
    this(outputSequence, (InputStream)null, parserContext);
  }
  
  public XMLParser(OutputSequence outputSequence, InputStream inputStream) {
    this(outputSequence, 
         inputStream, 
         new DefaultParserContext(outputSequence.getNameTable()));
  }

  public XMLParser(OutputSequence outputSequence, Reader reader) {
    this(outputSequence, 
         reader,
         new DefaultParserContext(outputSequence.getNameTable()));
  }
  
  /**
   * The stream is set after super() so the reader can be initialised with the parser context.
   * Errors while setting it are not passed on.
   */
  public XMLParser(OutputSequence outputSequence,
                   InputStream inputStream,
                   ParserContext parserContext) {
    super(parserContext);
    
    if (inputStream != null) {
      try {
        setStream(inputStream);
      }
      catch (IOException e) {
      }
      catch (TLException e) {
      }
    }
    
    m_outputSequence = outputSequence;
    m_depth = 0;
    m_docTypeName = null;
    m_rootElementName = null;
    m_elementStack = new Stack();
    m_nameMatch = new QNameMatch();
    m_attributes = getAttributes();
    m_prefixMapping = m_parserContext.getPrefixMapping();
    m_elementCount = 0;
    
    // QNames are taken from the output sequence's name table when it has one, so parser and output
    // share QName instances.
    if (m_outputSequence != null && 
        m_outputSequence.getNameTable() != null) {
      m_qNameTable = m_outputSequence.getNameTable();
    }

    m_defaultWhiteSpaceHandling = getXMLSpaceHandling(m_parserContext); 
    m_whiteSpaceHandling = m_defaultWhiteSpaceHandling;
    m_attributeValidator = new AttributeValidator();
    m_textValidator = new TextValidator();
    // Integer.MIN_VALUE means matchElements never stops on depth.
    m_checkDepth = Integer.MIN_VALUE;
  }
  
  public XMLParser(OutputSequence outputSequence,
          		   Reader reader,
				   ParserContext parserContext) {
	  this(outputSequence, 
           CharXMLReaderFactory.getInstance().newInstance(reader, 4096),
           parserContext); 		                 
  }

  //
  // protected constructors
  //
  
  protected XMLParser(OutputSequence outputSequence, 
                      XMLReader xmlReader, 
                      ParserContext parserContext) {
    super(parserContext);
    setStream(xmlReader);
    
    m_outputSequence = outputSequence;
    m_depth = 0;
    m_docTypeName = null;
    m_rootElementName = null;
    m_elementStack = new Stack();
    m_nameMatch = new QNameMatch();
    m_attributes = getAttributes();
    m_prefixMapping = m_parserContext.getPrefixMapping();
    m_elementCount = 0;

    if (m_outputSequence != null && 
        m_outputSequence.getNameTable() != null) {
      m_qNameTable = m_outputSequence.getNameTable();
    }

    m_defaultWhiteSpaceHandling = getXMLSpaceHandling(m_parserContext); 
    m_whiteSpaceHandling = m_defaultWhiteSpaceHandling;
    m_attributeValidator = new AttributeValidator();
    m_textValidator = new TextValidator();
    m_checkDepth = Integer.MIN_VALUE;
  }

  //
  // EntityListener
  //

  public final void entityDeclared(com.drabenix.parser.Entity entity) throws TLException {
    if (m_entityMap == null) {
      m_entityMap = new EntityMap();
    }
    
    // put() returns false when the name is already declared; that case is reported as a warning,
    // not an error.
    if (!m_entityMap.put((com.drabenix.xml.parser.Entity)entity)) {
      warning(WellFormedException.entityRedeclared(
        entity.getName().toString(), 
        m_xmlReader.getLineNumber(), 
        m_xmlReader.getLineOffset()));
    }
    
    // Set only while a DTD is being parsed, so declarations are forwarded to the output sequence
    // during DTD parsing alone.
    if(m_entityListener != null) {
      m_entityListener.entityDeclared(entity);
    }
    
  }
  
  //
  // EntityProvider
  //
  
  public final com.drabenix.parser.Entity retrieve(CharArrayReference name, 
                                                           boolean isParameter) {
    com.drabenix.parser.Entity entity;
      
    assert !isParameter : 
      "XMLParser::retrieve(): XMLParser does not support parameter entities.";
    
    // The global map is consulted only if no entity has been declared yet, because m_entityMap is
    // created on the first declaration.
    entity = 
      m_entityMap != null ? m_entityMap.get(name) : EntityMap.GLOBAL.get(name);
    // An unknown name yields an UnresolvedEntity, so this method never returns null.
    if (entity == null) {
      entity = new UnresolvedEntity(this, name, isParameter);
    }
    
    return entity;

  }
  
  //
  // AbstractParser
  //

  public void setStream(XMLReader xmlReader) {
    super.setStream(xmlReader);
    // Needs m_parserContext, so it must run after the superclass constructor.
    xmlReader.initialize(m_parserContext, this);
  }
  
  //
  // AbstractXMLParser
  //

  protected EntityProvider getEntityProvider() {
    return this;
  }
  
  /**
   * Stores a chunk of a processing instruction; the node counter advances
   * once the PI is complete.
   */
  
  protected void processingInstruction(CharArrayReference target, 
                                       CharArrayReference data, 
                                       CharArrayReference whiteSpace,
                                       boolean isComplete) throws TLException {
    m_outputSequence.storePI(
      m_counter, target, data, m_depth + m_depthOffset, whiteSpace, isComplete);
    if (isComplete) {
      m_counter++;
    }
  }
  
  /**
   * Stores a chunk of a comment; the node counter advances once the comment
   * is complete.
   */
  
  protected void comment(CharArrayReference comment, 
                         boolean isComplete) throws TLException {
    m_outputSequence.storeComment(m_counter, comment, m_depth, isComplete);
    if (isComplete) {
      m_counter++;
    }
  }
  
  /**
   * Chunks of text (regular character data) are passed through to the 
   * output sequence as they're matched. The 'isComplete' flag indicates
   * if further events of this type will follow for the same text node.
   */
  
  protected void text(CharArrayReference text, boolean isComplete)
                                            throws TLException {
    m_outputSequence.storeText(m_counter, text, m_depth + m_depthOffset, isComplete);
    if (isComplete) {
    m_counter++;
    }
  }

  /**
   * White space sequences are reported using this event if reporting 
   * of textual white space is required.
   */
  
  protected void whiteSpace(CharArrayReference text, 
                            boolean isComplete) throws TLException {
    
  }
  
  /**
   * CDATA section contents are reported in chunks; the node counter
   * advances once the section is complete.
   */
  
  protected void cdataSection(CharArrayReference data, 
                              boolean isComplete) throws TLException {
    m_outputSequence.storeCData(m_counter, data, m_depth + m_depthOffset, isComplete);
    if (isComplete) {
      m_counter++;
    } 
  }
  
  protected void xmlDeclaration(CharArrayReference version,
                                CharArrayReference encoding,
                                CharArrayReference standalone,
                                CharArrayReference original)
                                                  throws TLException {
    m_outputSequence.storeXMLDeclaration(
      m_counter, version, encoding, standalone, original);
    m_counter++;
  }
  
  protected void docTypeDeclaration(CharArrayReference name,
                                    CharArrayReference externalId,
                                    CharArrayReference markup,
                                    DocTypeMarkup docTypeMarkup,
                                    boolean isComplete) throws TLException {
    m_outputSequence.storeDocTypeDeclaration(
      m_counter, name, externalId, markup, docTypeMarkup, isComplete);
    m_counter++;
  }
  
  protected void startElement(QName name, 
                              CharArrayReference prefix,
                              Attributes attributes, 
                              boolean isEmpty,
                              ElementAnnotation typeAnnotation) throws TLException {
    // A non-empty element still has its raised depth and an empty one has already dropped back, so
    // both are stored at the parent's level. The root element goes to 0.
    m_outputSequence.storeElement(m_counter, prefix, name, 
      (isEmpty ? m_depth : m_depth - 1) + m_depthOffset, typeAnnotation, isEmpty);
    m_counter++;

    // Only the count comes from the parameter; the values are read from m_attributes, so callers
    // must pass m_attributes itself.
    int attributeCount = attributes.getLength();
    for (int i = 0; i < attributeCount; i++) {
      // For a prefixed declaration the local name is the declared prefix. The default namespace is
      // stored without one.
      if (m_attributes.isNamespace(i)) {
        if (m_attributes.getPrefix(i) != null) {
          // a namespace mapping with a prefix specified was declared
          m_outputSequence.storeNamespace(
            m_counter, m_attributes.getLocalName(i), 
            m_attributes.getValue(i), 
            m_attributes.getDepth(i) + m_depthOffset, null, true); 
        }
        else {
          m_outputSequence.storeNamespace(m_counter, null, 
            m_attributes.getValue(i),
            m_attributes.getDepth(i) + m_depthOffset, null, true);
        }
      }
      // A duplicate attribute, already reported, has no QName and is not handed on.
      else if (m_attributes.getQName(i) != null) {
        m_outputSequence.storeAttribute(m_counter, 
                                        m_attributes.getPrefix(i),
                                        m_attributes.getQName(i),
                                        m_attributes.getValue(i), 
                                        m_attributes.getDepth(i) + m_depthOffset,
                                        m_attributes.getTypeAnnotation(i),
                                        null,
                                        true);
      }

      // Every attribute and namespace takes a counter id after the element's. For <a xmlns:p="u"
      // b="1"> the element gets n, the namespace n+1, the attribute n+2, and the next node n+3.
      m_counter++;

    }
    
  }
  
  protected void endElement(CharArrayReference prefix, QName name) 
                                                      throws TLException {
    
  }
  
  protected void startDocument() throws TLException {
    m_outputSequence.storeDocument(m_documentURI);
    // The first node stored after the document itself gets id 1.
    m_counter = 1;
  }
  
  protected void endDocument() throws TLException {
    if (!m_suppressSetComplete) {
      m_outputSequence.setComplete();
    }
  }
 
  //
  // public methods
  //
  
  public final void setIsExternalSubsetResolved(boolean isResolved) {
    m_isExternalSubsetResolved = isResolved;
  }
  
  /**
   * Sets the output sequence of this parser.
   */
  
  public final void setOutputSequence(OutputSequence outputSequence) {
    m_outputSequence = outputSequence;
  }

  /**
   * Sets the parser context of the XMLParser and takes over its prefix
   * mapping table.
   *
   * @param parserContext the parser context instance.
   */
  
  public void setParserContext(ParserContext parserContext) {
    super.setParserContext(parserContext);
    m_prefixMapping = m_parserContext.getPrefixMapping();
  }

  /**
   * Returns the prefix mapping table of this parser.
   */
  
  public final PrefixMapping getPrefixMapping() {
    return m_prefixMapping;
  }
  
  /**
   * Used to add in a permanent mapping to the prefix mapping table.
   */
  
  public final void addGlobalMapping(CharArrayReference prefix, 
                                     CharArrayReference namespaceURI) {
    m_prefixMapping.put(this, prefix, namespaceURI, -1);
  }
  
  /**
   * Call to suppress calling the setComplete() method of the output sequence 
   * once the algorithm completes. If this method is called with true, then
   * setComplete() must be called explicitly by some means.
   */
  
  public final void suppressSetComplete(boolean suppress) {
    m_suppressSetComplete = suppress;
  }
  
  //
  // protected methods
  //

  protected void doParse() throws IOException, TLException {
    matchXMLDeclaration(true);
    matchProlog();
    matchElements(true);
  }

  /**
   * Discard parsing state.
   */
  
  protected void cleanup() {
    // m_counter is not reset here; startDocument sets it again.
    super.cleanup();
    if (m_entityMap != null) {
      m_entityMap.clear();
    }
    m_prefixMapping.clear(this);
    m_rootElementName = null;
    m_docTypeName = null;
    m_attributes.clear();
    m_elementStack.clear();
    m_whiteSpaceHandling = m_defaultWhiteSpaceHandling;
    m_depth = 0;
    m_elementCount = 0;
    m_wasLastMatchContent = false;
    m_lastMatchStart = false;
    m_dtdParser = null;
  }
  
  /**
   * Matches one complete attribute consisting of a QName, '=' character,
   * and a quote character and properly matched ending quote character.
   * If a namespace declaration is matched, then the namespace is registered 
   * with the prefix mapping table and the call to add a new attribute
   * to the current list of attributes is 'flagged' as such.
   */
  
  protected boolean matchAttribute() throws IOException, TLException {
    boolean isNamespace;
    int lineNumber;
    int lineOffset;
    
    // Attributes must be separated by whitespace. With none, only '>' or '/' may follow, and false
    // ends the attribute loop in matchElement.
    if (m_xmlReader.skip((short)32) == 0) {
      int c = m_xmlReader.peek(0);
      if (c != '>' && c != '/') {
        illegalCharacter(c);
      }
      
      return false;
    }
    
    lineNumber = m_xmlReader.getLineNumber();
    lineOffset = m_xmlReader.getLineOffset();
    
    QNameMatch nameMatch = m_xmlReader.matchQName(m_nameMatch);

    if (nameMatch == null) {
      return false;
    }
    
    // The name match points into the reader's buffer. The reference is held until the copies below
    // are made, and released afterwards.
    m_xmlReader.saveReference();
    m_xmlReader.skip((short)32);
    int equalSign = m_xmlReader.next();
    if (equalSign != '=') {
      illegalCharacter(equalSign);
    }
    
    m_xmlReader.skip((short)32);
    int c = m_xmlReader.next();
    if (c != '\"' && c != '\'') {
      illegalCharacter(c);
    }
    
    // The attribute's name is given to the validator so its error messages can name the attribute.
    m_attributeValidator.associateName(nameMatch.getName());
    CharArrayReference value = 
      m_xmlReader.matchAttributeValue((char)c, m_attributeValidator, false);
    // A value that fills the reader's buffer to its end is read on in pieces up to the quote.
    if (value.getOffset() + value.length() == value.getArray().length) {
      UnsyncStringBuffer pieces = new UnsyncStringBuffer().append(value);
      do {
        value = m_xmlReader.matchAttributeValue((char)c, m_attributeValidator, false);
        pieces.append(value);
      } while (value.getOffset() + value.length() == value.getArray().length);
      value = pieces;
    }
    
    // consume the closing quote; the input may end before it
    if (m_xmlReader.peek(0) < 0) {
      illegalCharacter(-1);
    }
    m_xmlReader.skip(1);
    
    //
    // keep track of any namespace mappings
    //
    
    if ((nameMatch.getPrefix() == null || nameMatch.getPrefix().length() <= 0) &&
        nameMatch.getName().equals(XMLNS)) {
      // An unprefixed xmlns declares the default namespace. An empty value is mapped to null,
      // which removes the default.
      isNamespace = true;
      m_prefixMapping.put(this, null, 
                          value.length() == 0 ? null : value.copy(true), 
                          m_depth);
    }
    else if ((nameMatch.getPrefix() != null && nameMatch.getPrefix().length() > 0) &&
              Strings.equalsSubsequence(nameMatch.getPrefix(), 0, XMLNS.length(), XMLNS)) {
      // For "xmlns:p", the local name p is the prefix being declared.
      isNamespace = true;
      CharArrayReference prefix = nameMatch.getLocalName();
      m_prefixMapping.put(this, 
                          prefix == null ? null : prefix.copy(true), 
                          value.copy(true), 
                          m_depth);
    }
    else {
      isNamespace = false;
    }
    
    CharArrayReference nameMatchPrefix = nameMatch.getPrefix();
    CharArrayReference nameMatchLocalName = nameMatch.getLocalName();
    // Every part is copied, because the reader's buffer may be reused once the reference is
    // released.
    m_attributes.add(
      nameMatchPrefix == null ? null : nameMatchPrefix.copy(true), 
      nameMatchLocalName.copy(true), 
      value.copy(true), 
      m_depth, '\'', isNamespace, lineNumber, lineOffset);
    
    m_xmlReader.releaseReference();
    
    return true;
  }
  
  /**
   * Matches all whitespace, Misc productions until a start tag is seen or 
   * an illegal character is encountered.
   *   <p/>
   *   <pre>
   *   [27]    Misc ::= Comment | PI | S 
   *   [22]    prolog ::= XMLDecl Misc* (doctypedecl Misc*)?
   *   </pre>
   */
  
  protected void matchProlog() throws IOException, TLException {
    boolean encounteredStartTag = false;
    
    while (!encounteredStartTag) {
      // When whitespace is preserved, prolog whitespace is stored as its own node at depth 0 and
      // takes a counter id.
      if (m_whiteSpaceHandling) {
        CharArrayReference whiteSpace = m_xmlReader.match((short)32);
        if (whiteSpace != null && whiteSpace.length() > 0) {
          m_outputSequence.storeWhiteSpace(m_counter, whiteSpace, 0, true);
          m_counter++;
        }
      }
      else {
        // do not store contiguous formatting whitespace 
        // before the root element start
        m_xmlReader.skip((short)32);  
      }
      
      // Anything other than '<' in the prolog is reported and ends prolog matching.
      int c = m_xmlReader.peek(0);
  
      if (c != '<') {
        illegalCharacter(c);
        return;
      }
  
      c = m_xmlReader.peek(1);
      if (c == '?') {
        matchProcessingInstruction();
        continue;
      }
      else if (c == '!') {
        int nc = m_xmlReader.peek(2);
        if (nc == '-') {
          matchComment();
          continue;
        }
        else {
          // Any "<!" not followed by '-' is taken as a DOCTYPE. In non-tolerant mode, other text
          // is reported and skipped up to '>'.
          matchDocTypeDeclaration(false);
          continue;
        }
      }
      else {
        // The start tag is left unread so matchElements can consume it.
        encounteredStartTag = true;
      }
    }
  }
  
  /**
   * Matches the DOCTYPE declaration, including the internal subset if
   * present.
   */
  
  protected boolean matchDocTypeDeclaration(boolean isTolerant)
                                   throws IOException, TLException {
    boolean wasDocTypeMatched = false;
    boolean isBound;

    // In tolerant mode a missing "<!DOCTYPE" is not reported; the method just returns false.
    if (isTolerant) {
      isBound = m_xmlReader.matchNoConsume(DOCTYPE_DECL_OPENER) && m_xmlReader.matchConsume(DOCTYPE_DECL_OPENER);
    }
    else {
      isBound = m_xmlReader.matchConsume(DOCTYPE_DECL_OPENER);
    }
    
    if (!isBound) {
        if (!isTolerant) {
          int lineNumber = m_xmlReader.getLineNumber();
          int lineOffset = m_xmlReader.getLineOffset();
          error(WellFormedException.illegalSequence(
            m_xmlReader.next(DOCTYPE_DECL_OPENER.length()).toString(), 
            lineNumber, lineOffset));
            m_xmlReader.matchUpTo('>');
        }
    }
    else {
      wasDocTypeMatched = true;
      m_xmlReader.skip((short)32);
      
      int lineNumber = m_xmlReader.getLineNumber();
      int lineOffset = m_xmlReader.getLineOffset();
      CharArrayReference name = matchName();
      CharArrayReference externalId = null;
      
      // Only the first DOCTYPE name is kept; any later declaration is reported.
      if (m_docTypeName != null) {
        error(WellFormedException.docTypeAlreadyDeclared(lineNumber, lineOffset));
      }
      else {
        m_docTypeName = name;
      }
      
      m_xmlReader.skip((short)32);
      
      // The external id is rebuilt as literal text, e.g. PUBLIC "x" "y", keyword and quotes
      // included, so extractId can take it apart later.
      if (m_xmlReader.matchNoConsume("PUBLIC")) {
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        buffer.append("PUBLIC");
        m_xmlReader.skip("PUBLIC".length());
        CharArrayReference whiteSpace = m_xmlReader.match((short)32);
        if (whiteSpace.length() == 0) {
          illegalCharacter(m_xmlReader.peek(0));
        }
        buffer.append(whiteSpace);
        int quote = m_xmlReader.next();
        if (quote == '\'' || quote == '\"') {
          buffer.append((char)quote);
          buffer.append(m_xmlReader.match((short)256, quote));
          int c = m_xmlReader.next();
          if (c == quote) {
            buffer.append((char)c);
            whiteSpace = m_xmlReader.match((short)32);
            if (whiteSpace.length() == 0) {
              illegalCharacter(m_xmlReader.peek(0));
            }
            buffer.append(whiteSpace);
            quote = m_xmlReader.next();
            if (quote == '\'' || quote == '\"') {
              buffer.append((char)quote);
              buffer.append(m_xmlReader.matchUpTo(quote, true));
              externalId = buffer;
            }
            else {
              illegalCharacter(quote);
            }
          }
          else {
            illegalCharacter(c);
          }
        }
        else {
          illegalCharacter(quote);
        }
      }
      else if (m_xmlReader.matchNoConsume("SYSTEM")) {
        // The SYSTEM form is rebuilt the same way, keyword and quote included.
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        buffer.append("SYSTEM");
        m_xmlReader.skip("SYSTEM".length());
        buffer.append(m_xmlReader.match((short)32));
        int quote = m_xmlReader.next();
        if (quote == '\'' || quote == '\"') {
          buffer.append((char)quote);
        }
        else {
          illegalCharacter(quote);
        }
        buffer.append(m_xmlReader.matchUpTo(quote, true));
        externalId = buffer;
      }

      m_xmlReader.skip((short)32);
      int delimiter = m_xmlReader.next();
      
      // With an internal subset, the declaration is not stored here. The InternalSubsetReader
      // receives the output sequence, the name and the external id. After the subset, "]" and ">"
      // must follow.
      if (delimiter == '[') {
        externalId = externalId == null ? null : externalId.copy(true);
        matchInternalDTD(m_docTypeName, externalId, null);
        delimiter = m_xmlReader.next();
        if (delimiter != ']') {
          illegalCharacter(delimiter);
        }
        
        m_xmlReader.skip((short)32);
        delimiter = m_xmlReader.next();
        if (delimiter != '>') {
          illegalCharacter(delimiter);
        }
      }
      else if (delimiter == '>') {
        // Without an internal subset, the declaration is stored complete right away.
        docTypeDeclaration(m_docTypeName, externalId, null, null, true);
      }
      else {
        illegalCharacter(delimiter);
      }

      // The external subset is read after the internal one, whose declarations come first.
      if (externalId != null && m_isExternalSubsetResolved) {
        try {
          matchExternalDTD(m_docTypeName, externalId);
        }
        catch (IOException e) {
          error(new TLException(e));
        }
      }
    }
    
    return wasDocTypeMatched;
  }
  
  /**
   * Parses the internal DTD subset.
   */
  
  protected void matchInternalDTD(CharArrayReference name,
                                  CharArrayReference externalId,
                                  DocTypeMarkup docTypeMarkup)
                                                  throws IOException, TLException {
    DTDParser parser = getDTDParser();
    InternalSubsetReader reader = 
      new InternalSubsetReader(m_xmlReader, m_outputSequence, name, externalId);

    parser.setIsInternal(true);
    parser.setDoPostValidation(false);
    reader.initialize(m_parserContext, this);
    parser.setStream(reader);

    // The output sequence hears about entity declarations only while a DTD is being parsed; the
    // finally block detaches it again.
    if (m_outputSequence instanceof EntityListener) {
      m_entityListener = (EntityListener)m_outputSequence;
    }

    // The DTD parser reports to this parser first, so m_entityMap is filled before the declaration
    // is forwarded.
    parser.setEntityListener(this);
    
    if (m_outputSequence instanceof NotationListener) {
      parser.setNotationListener((NotationListener)m_outputSequence);
    }
    
    // The input ending inside the subset is reported after the parse and before reader.end()
    // stores the declaration; any error kept by the reader is rethrown after reader.end().
    try {
      parser.parse();
      if (reader.getException() != null) {
        fatal(reader.getException());
      }
      reader.end();
      TLException exception = reader.getException();
      if (exception != null) {
        throw exception;
      }
    }
    finally {
      m_entityListener = null;
    }
  }

  /**
   * Reads and parses the external DTD subset.
   */
  
  protected void matchExternalDTD(CharArrayReference name,
                                  CharArrayReference externalId)
                                                   throws IOException, TLException {
    DTDParser parser = getDTDParser();
    parser.setIsInternal(false);
    parser.setStream(m_parserContext.read(extractId(externalId)));
    
    if (m_outputSequence instanceof EntityListener) {
      m_entityListener = (EntityListener)m_outputSequence;
    }
    
    parser.setEntityListener(this);

    if (m_outputSequence instanceof NotationListener) {
      parser.setNotationListener((NotationListener)m_outputSequence);
    }
    
    try {
      parser.parse();
    }
    finally {
      m_entityListener = null;
    }
    
  }
  
  /**
   * Parse until a document well-formedness violation is encountered or EOF is 
   * reached.
   */
  
  protected boolean matchElements(boolean isAll) throws IOException, TLException {
    boolean matched = false;
    // With isAll false, the loop stops after the first item that is not whitespace or an end tag.
    // Whitespace and end tags set doCheck and keep it going. An illegal node or end of input stops
    // the loop in both modes.
    boolean breakNow = !isAll;
    boolean doCheck = false;
    
    // m_checkDepth starts at Integer.MIN_VALUE, so by default only a break ends the loop. A higher
    // value makes the loop stop once the depth falls below it.
    while (m_depth >= m_checkDepth) {
      doCheck = false;
      int c = m_xmlReader.peek(0);
      boolean isOutsideText = m_elementStack.isEmpty();

      if (c == '<') {
        int nc = m_xmlReader.peek(1);
        if (nc == '!') {
          nc = m_xmlReader.peek(2);
          // CDATA sections are recognised only inside an element. At top level, anything after
          // "<!" is handed to matchComment.
          if (!isOutsideText && nc == '[') {
            matchCDATASection();
          }
          else {
            matchComment();
          }
          
          matched = true;
          m_wasLastMatchContent = true;
        }
        else if (nc == '?') {
          matchProcessingInstruction();
          matched = true;
          m_wasLastMatchContent = true;
        }
        else if (nc == '/' && !isOutsideText) {
          // A start tag followed directly by "</" with nothing matched in between gets an empty,
          // complete text node. This applies when whitespace is preserved or the previous tag was
          // not self-closing, e.g. "<a></a>".
          if (m_lastMatchStart && !m_wasLastMatchContent) {
            if (m_whiteSpaceHandling || !m_isEmpty) {
              // empty element is not really empty -> non-empty element
              c = m_xmlReader.peek(0);
              nc = m_xmlReader.peek(1);
              if (c == '<' && nc == '/') {
                text(CharArrayReference.NULL_REFERENCE, true);
                matched = true;
              }
            }
            
            m_lastMatchStart = false;
          }
  
          // An end tag at or below m_checkDepth is left unread, so the caller that set the check
          // depth can consume it.
          if (m_depth > m_checkDepth) {
            matchEndElement();
            m_wasLastMatchContent = false;
            m_lastMatchStart = false;
            doCheck = true;
          }
          else {
            matched = false;
          }
        }
        else {
          // A '<' followed by '/' at top level also lands here and is reported as an illegal node,
          // because '/' cannot start a name.
          if (CharacterClasses.isLegalNameStart((char)nc)) {
            boolean isEmpty = matchElement();
            m_isEmpty = isEmpty;
            matched = true;
            m_lastMatchStart = true;
            m_wasLastMatchContent = false;
          }
          else if (nc < 0) {
            illegalCharacter(nc);
            breakNow = true;
          }
          else {
            error(WellFormedException.illegalNode(m_xmlReader.getLineNumber(),
                                                  m_xmlReader.getLineOffset()));
            
            breakNow = true;
          }
        }
      }
      else if (c >= 0) {
        CharArrayReference text;
        boolean isFinal;
   
        // Outside the root element, only whitespace may appear, so the text is read raw up to '<'
        // and checked below.
        if (isOutsideText) {
          text = m_xmlReader.matchUpTo('<');
        }
        else {
          text = m_xmlReader.matchText('<', m_textValidator, this);
        }
   
        int c0 = m_xmlReader.peek(0);
        int c1 = m_xmlReader.peek(1);
        
        // Text may arrive in several chunks. It is final only when the reader stops in front of
        // '<'; otherwise more chunks for the same node follow.
        isFinal = c0 == '<';
  
        if (!isOutsideText) {
          if (text == null) {
            error(WellFormedException.unexpectedEndOfFile(
              m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
          }
          else {
            if (!m_whiteSpaceHandling) {
              if (m_textValidator.isAllWhitespace()) {
                // Whitespace directly after a start tag and followed by "</" is a formatted empty
                // element such as "<a>  </a>". It still gets an empty text node so the element is
                // not stored as empty.
                if (m_lastMatchStart && !m_isEmpty) {
                  // whitespace directly followed by the end tag represents
                  // a formatted empty element
                  if (!isFinal || c1 != '/') {
                    whiteSpace(text, isFinal);
                    doCheck = true;
                  }
                  else {
                    whiteSpace(text, true);
                    text(CharArrayReference.NULL_REFERENCE, true);
                  }
                }
                else {
                  whiteSpace(text, isFinal);
                  doCheck = true;
                }
              }
              else {
                text(text, isFinal);
              }
            }
            else {
              text(text, isFinal);
            }
            
            // Whitespace-only text does not count as a match.
            matched = !doCheck;
          }
        }
        else {
          // The first non-whitespace character outside the root element ends matching with a false
          // result.
          int length = text.length();
          for (int i = 0; i < length; i++) {
            if (!CharacterClasses.isWhitespace(text.charAt(i))) {
              illegalCharacter(text.charAt(i));
              return false;
            }
          }
          
          whiteSpace(text, true);
          doCheck = true;
        }
        
        // The validator keeps its whitespace and "]]>" state across chunks and is reset only once
        // the whole text node has been read.
        if (isFinal) {
          m_textValidator.reset();
        }
        
        m_wasLastMatchContent = true;
      }
      else {
        // Running out of input inside an element is fatal. At top level it is the normal end of
        // the document.
        if (!isOutsideText) {
          fatal(WellFormedException.unexpectedEndOfFile(
            m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
        }
        doCheck = false;
        breakNow = true;
        m_wasLastMatchContent = true;
      }
      
      if (breakNow && !doCheck) {
        break;
      }
    }
  
    return matched;
  }
  
  /**
   * Match an end element and store its target event, popping information about 
   * it from the element stack.
   */
  
  protected void matchEndElement() throws IOException, TLException {
    try {
      // Without "</" the next character is consumed as illegal and the name is still matched from
      // there.
      if (!m_xmlReader.matchNoConsume(END_ELEMENT_OPENER)){
        illegalCharacter(m_xmlReader.next());
      }
      else {
        m_xmlReader.skip(END_ELEMENT_OPENER.length());
      }
      
      QNameMatch nameMatch = matchQName();
      if (nameMatch != null) {
        CharArrayReference localName = nameMatch.getLocalName().copy(true);
  
        CharArrayReference prefix = nameMatch.getPrefix();
        if (prefix != null) {
          // An empty prefix is treated the same as no prefix, so it compares equal to a start tag
          // without a prefix.
          if (prefix.length() == 0) {
            prefix = null;
          }
          else {
            prefix = prefix.copy(true);
          }
        }
  
        m_xmlReader.skip((short)32);
        
        int c = m_xmlReader.next();
        
        if (c == '>') {
          StackElement element = null;
          if (!m_elementStack.isEmpty()) {
            element = peekElement();
          }
          
          // An end tag with no open element is reported, but the depth is still decremented below.
          if (element == null) {
            error(WellFormedException.unmatchedElement(
              nameMatch.getName().toString(), 
              m_xmlReader.getLineNumber(), 
              m_xmlReader.getLineOffset()));
          }
          else {
            CharArrayReference elementPrefix = element.getPrefix();
            CharArrayReference elementLocalName = element.getQName().getLocalName();
            // The text of the end tag differs from the start tag, but the two may still name the
            // same element through different prefixes bound to one namespace URI.
            if ((prefix != null && !prefix.equals(elementPrefix)) ||
                (elementPrefix != null && prefix == null) ||
                 !localName.equals(elementLocalName)) {
              // this catches two differing bindings of two prefixes mapped to 
              // the same namespace URI, use the prefix to retrieve the namespace
              // URI and the local name to retrieve the element name
              
              CharArrayReference namespaceURI;
              QName qName;
              
              namespaceURI = m_prefixMapping.get(this, prefix, m_depth);
              qName = m_qNameTable.get(namespaceURI, localName);
              // The comparison is by reference. It relies on the name table returning a single
              // QName instance for each namespace URI and local name pair.
              if (qName != element.getQName()) {
                error(WellFormedException.mismatchedElement(
                  nameMatch.getName().toString(), 
                  element.getName(), 
                  m_xmlReader.getLineNumber(), 
                  m_xmlReader.getLineOffset()));
              }
            }
           
            endElement(prefix, element.getQName());
            
            unescape();
            
            popElement();
            
            // restore the whitespace handling flag
            m_whiteSpaceHandling = m_elementStack.isEmpty()
              ? m_defaultWhiteSpaceHandling
              : peekElement().isWhiteSpacePreserved();
          }
        }
        else {
          illegalCharacter(c);
        }
  
        // decrement the logical depth of the element
        m_depth--;
     }
    }
    finally {
      // Runs even when matching throws. It drops the namespace mappings declared on the element
      // just closed, which sit one level above the already decremented depth.
      m_prefixMapping.unwind(this, m_depth + 1);
    }
  }
  
  /**
   * Matches a start tag or an empty element tag together with its
   * attributes and reports it; returns true if the element was empty.
   */
  
  protected boolean matchElement() throws IOException, TLException {
    boolean isEmpty = false;
    boolean parentWhiteSpaceHandling = m_whiteSpaceHandling;
    
    try {
      // Counts the element before any checks, so the unique id of the first start tag is 1.
      m_elementCount++;
      // The depth is raised before the attributes are read, so xmlns declarations on this tag are
      // registered at the element's own depth and apply to the element and its attributes.
      m_depth++;
      
      
      // ensure opening angle and optional whitespace skipped
      int openingAngle = m_xmlReader.next();
      if (openingAngle != '<') {
        illegalCharacter(openingAngle);
        return false;
      }
      
      m_xmlReader.skip((short)32);
      
      QNameMatch nameMatch = matchQName();
      
      // store the name of the root element
      if (m_elementStack.isEmpty()) {
        // An empty element stack here means a top-level element. A second one is reported, and the
        // first one's name is compared against the DOCTYPE name.
        if (m_rootElementName != null) {
          error(WellFormedException.singleRootNode(
            m_rootElementName.toString(), nameMatch.getName().toString()));
        }
        m_rootElementName = nameMatch.getName().copy(true);
        if (m_docTypeName != null && !m_docTypeName.equals(m_rootElementName)) {
          error(WellFormedException.illegalRootElement(
            m_xmlReader.getLineNumber(), 
            m_xmlReader.getLineOffset()));
        }
      }
      
      CharArrayReference localName = nameMatch.getLocalName().copy(true);

      CharArrayReference prefix = nameMatch.getPrefix();
      // An empty prefix is normalised to null so all later lookups and comparisons treat it as
      // unqualified.
      if (prefix != null) {
        if (prefix.length() == 0) {
          prefix = null;
        }
        else {
          prefix = prefix.copy(true);
        }
      }
      
      // All attributes must be read before any name is resolved, since a namespace declaration may
      // follow the attribute or element name that uses it.
      while (matchAttribute()) {
      }

      int attributeCount = m_attributes.getLength();
      for (int i = 0; i < attributeCount; i++) {
        // Unprefixed attributes get no namespace: no lookup is done for them, so a default
        // namespace never applies to attributes.
        if (!m_attributes.isNamespace(i)) {
          CharArrayReference attributePrefix;
          MappedNamespace mappedNamespace;
          CharArrayReference namespaceURI;
          QName qName;

          attributePrefix = m_attributes.getPrefix(i);
          mappedNamespace = 
            attributePrefix != null 
              ? m_prefixMapping.getMapping(this, attributePrefix, m_depth) 
              : null;
          if (attributePrefix != null && 
                  (mappedNamespace == null || mappedNamespace.isSystemMapped())) {
            error(WellFormedException.illegalNamespacePrefix(
              attributePrefix.toString(), 
              m_attributes.getLineNumber(i), 
              m_attributes.getLineOffset(i)));
          }
          namespaceURI = mappedNamespace != null 
            ? mappedNamespace.getNamespaceURI() 
            : null;
            
          // xml:space="preserve" turns whitespace preservation on for this element. Any other
          // value falls back to the parser-wide default rather than inheriting the parent's
          // setting.
          if (namespaceURI != null && 
                namespaceURI.equals(PrefixMapping.XML_URI)) {
            m_attributes.getTypeAnnotation(i).makeXMLAttribute();
            if (m_attributes.getLocalName(i).equals(XML_SPACE)) {
              CharArrayReference text = m_attributes.getValue(i);
              if (text.equals(PRESERVE)) {
                m_whiteSpaceHandling = true;
              }
              else {
                m_whiteSpaceHandling = m_defaultWhiteSpaceHandling;
              }
            }
          }

          // Duplicates are detected after namespace resolution, so two prefixes bound to the same
          // URI with the same local name collide.
          qName = m_qNameTable.get(namespaceURI, m_attributes.getLocalName(i));
          if (!m_attributes.setQName(i, qName)) {
            error(WellFormedException.uniqueAttribute(qName.toString(),
              m_attributes.getLineNumber(i),
              m_attributes.getLineOffset(i)));
          }
        }
      }
      
      // resolve the namespace mapping and construct the element's QName
      MappedNamespace mappedNamespace = 
        m_prefixMapping.getMapping(this, prefix, m_depth);
      // A prefix with no mapping, or one mapped only by the system, is reported. Resolution still
      // goes on, using a null namespace URI if nothing was mapped.
      if (prefix != null && 
            (mappedNamespace == null || mappedNamespace.isSystemMapped())) {
        error(WellFormedException.illegalNamespacePrefix(
          prefix.toString(),
          m_xmlReader.getLineNumber(), 
          m_xmlReader.getLineOffset()));
      }
      CharArrayReference namespaceURI = mappedNamespace != null 
        ? mappedNamespace.getNamespaceURI() 
        : null;
      QName qName = m_qNameTable.get(namespaceURI, localName);
      
      // skip over any white space until closing angle or '/'
      m_xmlReader.skip((short)32);

      // match the rest of the terminator and put element in stack
      int terminator = m_xmlReader.next();
      
      // For "/>" the element's own namespace mappings are unwound at once and the depth drops back
      // to the parent level before the element is stored.
      if (terminator == '/') {
        int c = m_xmlReader.next();
        if (c == '>') {
          // empty element
          m_prefixMapping.unwind(this, m_depth);
          isEmpty = true;
          m_depth--;
        }
        else {
          illegalCharacter(c);
        }
      }
      else if (terminator == '>') {
        // non-empty element
        isEmpty = false;
      } 
      else {
        illegalCharacter(terminator);
      }

      // output to sink
      startElement(qName, prefix, m_attributes, isEmpty, null);
      // Only open elements go on the stack; a self-closing element has no end tag to pop it, so
      // its xml:space setting is undone here.
      if (!isEmpty) {
        pushElement(
          m_elementCount, prefix, qName, m_whiteSpaceHandling);
      }
      else {
        m_whiteSpaceHandling = parentWhiteSpaceHandling;
      }
    }
    finally {
      // clear attributes
      m_attributes.clear();
    }

    return isEmpty;
  }
  
  /**
   * Match a CDATA section (<![CDATA[ ... ]]>).
   */
  
  protected void matchCDATASection() throws IOException, TLException {
    boolean matched = false;

    // If "<![CDATA[" is not present, the text is reported and the reader tries to skip to "]]>".
    if (m_xmlReader.matchConsume(CDATA_OPENER)) {
      matched = true;
    } else {
      int lineNumber = m_xmlReader.getLineNumber();
      int lineOffset = m_xmlReader.getLineOffset();
      error(WellFormedException.illegalSequence(
        m_xmlReader.next(CDATA_OPENER.length()).toString(), lineNumber, lineOffset));
      // consume the end tag
      m_xmlReader.matchConsume(CDATA_CLOSER);
    }
    if (matched) {
      do {
        // Content is read up to each ']'. Only "]]>" ends the section; any other ']' is stored as
        // a separate chunk. "<![CDATA[a]b]]>" gives "a", "]" and then "b" as the complete chunk.
        CharArrayReference cdata = m_xmlReader.matchUpTo(']');
        if (cdata == null) {
          error(WellFormedException.unexpectedEndOfFile(
            m_xmlReader.getLineNumber(), 
            m_xmlReader.getLineOffset()));
        }
        int c = m_xmlReader.peek(0);
        if (c == ']') {
          c = m_xmlReader.peek(1);
          if (c == ']') {
            c = m_xmlReader.peek(2);
            if (c == '>') {
              m_xmlReader.skip(3);
              cdataSection(cdata, true);
              return;
            } else {
              // Emits the text so far and a single ']', then skips that one ']' so the second ']'
              // is checked again at the start of the next round.
              cdataSection(cdata, false);
              cdataSection(RIGHT_BRACKET, false);
              m_xmlReader.skip(1);
              continue;
            }
          } else {
            cdataSection(cdata, false);
            cdataSection(RIGHT_BRACKET, false);
            m_xmlReader.skip(1);
            continue;
          }
        } else if (c < 0) {
          fatal(WellFormedException.unexpectedEndOfFile(m_xmlReader.getLineNumber(),
            m_xmlReader.getLineOffset()));
          return;
        } else {
          cdataSection(cdata, false);
        }
      } while (true);
    }
  }
  
  /**
   * Debugging method, prints the outstanding element stack on a call
   * to the method.
   */
  
  protected void stack() {
    System.err.println();
    System.err.println(
      "--------------------------------------------------------------------");
    System.err.println(" outstanding elements");
    System.err.println(
      "--------------------------------------------------------------------");
    Iterator stackIterator = m_elementStack.iterator(); 
    while(stackIterator.hasNext()) {
      StackElement stackElement = (StackElement)stackIterator.next();
      System.err.println("<" + stackElement.getName() + ">");
    }
    System.err.println(
      "--------------------------------------------------------------------");
    System.err.println();
  }
  
  //
  // private methods
  //
  
  private CharArrayReference extractId(CharArrayReference externalId) {
    int start;
    int end;
    int length;
    
    assert externalId != null : 
      "ImplicitValidationSequence::extractId(): externalId is null.";
    
    length = externalId.length();
    
    // For SYSTEM, start is moved to the opening quote and end to the last character before
    // whitespace or the end of the text. For SYSTEM "a.dtd", start is 7 and end is 13, the closing
    // quote.
    if (Strings.equalsSubsequence(externalId, 0, "SYSTEM".length(), "SYSTEM")) {
      // extract what's within the single or double quotes following SYSTEM
      start = "SYSTEM".length();
      for(; start < length && CharacterClasses.isWhitespace(externalId.charAt(start)); start++) {
      }
      for(end = start + 1; end < length && !CharacterClasses.isWhitespace(externalId.charAt(end)); end++) {
      }
      end--;
    } else {
      // For PUBLIC, trailing whitespace is skipped to reach the closing quote, then the matching
      // opening quote is searched for backwards. Only the last quoted part, the system literal, is
      // used.
      assert Strings.equalsSubsequence(externalId, 0, "PUBLIC".length(), "PUBLIC") :
        "ImplicitValidationSequence::extractId(): externalId matched neither SYSTEM nor PUBLIC.";
      // fast-forward to the end of the string
      for(end = length - 1; 
          CharacterClasses.isWhitespace(externalId.charAt(end)); 
          end--) {
      }
      
      // the end char should be ' or "
      char c = externalId.charAt(end);
      
      // search backwards until the next equivalent char is seen
      for(start = end - 1; start >= 0; start--) {
        if (externalId.charAt(start) == c) {
          break;
        }
      }
    }
    
    return externalId.getSubSequence(start + 1, end);
  }
  
  private DTDParser getDTDParser() {
    if (m_dtdParser == null) {
      m_dtdParser = new DTDParser(this);
    }
    return m_dtdParser;
  }
  
  //
  // protected methods
  //
  
  /**
   * Return a QName for a namespace URI and local name using the default
   * name table.
   *
   * @param namespaceURI the namespace URI, may be null.
   * @param localName the QName's local name. May NOT be null!
   *
   * @return the QName matching namespaceURI and localName.
   */
  
  protected final QName getQName(CharArrayReference namespaceURI, 
                                 CharArrayReference localName) {
    QName qName;

    qName = m_qNameTable.get(namespaceURI != null ? namespaceURI : null, localName);
    
    return qName;
  }
  
  /**
   * Returns the namespace URI the prefix is mapped to, looked up one level
   * below the current depth.
   *
   * @param prefix the prefix to look up
   *
   * @return the namespace URI of what the prefix matches, null if unmapped.
   */
  
  protected final CharArrayReference getPrefixMapping(CharArrayReference prefix) {
    return m_prefixMapping.get(prefix, m_depth + 1);
  }
  
  /**
   * Matches a QName and returns it; reports an error if no name could be
   * matched.
   *
   * @return the matched QName
   *
   * @throws IOException on I/O reading errors
   * @throws TLException on fatal parser errors
   */
  
  protected QNameMatch matchQName() throws IOException, TLException {
    QNameMatch nameMatch = m_xmlReader.matchQName(m_nameMatch);
    // No name at all means the input ended. An empty name means the next character cannot start
    // one, so it is consumed and reported.
    if (nameMatch == null) {
      fatal(WellFormedException.unexpectedEndOfFile(
        m_xmlReader.getLineNumber(), m_xmlReader.getLineOffset()));
    }
    else if (nameMatch.getName().length() == 0){
      illegalCharacter(m_xmlReader.next());
    }
    return nameMatch;
  }
  
  /**
   * Add an element to the element stack.
   *
   * @param uniqueId a unique id assigned to the stack element.
   * @param prefix the prefix of the element matched.
   * @param qName the element matched.
   * @param isWhiteSpacePreserved white space handling at this state
   */

  protected void pushElement(int uniqueId, CharArrayReference prefix, QName qName,
                             boolean isWhiteSpacePreserved) {
    m_elementStack.push(new StackElement(
      uniqueId, qName, prefix, isWhiteSpacePreserved));
  }
  
  /**
   * Pop the top element off the stack and return it.
   * Must not be called if the element stack is empty.
   *
   * @return the stack element that was on the top of the element stack.
   */
  
  protected StackElement popElement() {
    return (StackElement)m_elementStack.pop();
  }
  
  /**
   * Peek at the top element in the stack and return it.
   * Must not be called if the element stack is empty.
   *
   * @return the stack element on the top of the element stack
   */
  
  protected StackElement peekElement() {
    return (StackElement)m_elementStack.peek();
  }

  /**
   * Peek at the element at the given position in the stack and return
   * it. This is a lookahead call.
   *
   * @param depth the depth/elements to look ahead.
   *
   * @return the stack element at the given position
   */
  
  protected StackElement peekElement(int depth) {
    return (StackElement)m_elementStack.peek(depth);
  }
  
  protected final boolean isElementStackEmpty() {
    return m_elementStack.isEmpty();
  }
  
  //
  // protected methods
  //
  
  /**
   * Constructs and returns an attributes list instance.
   */
  
  protected Attributes getAttributes() {
    return new Attributes();
  }

  /**
   * Resolve a lexical QName and return a QName for it. The string must
   * be a legal QName: "NCName | NCName:NCName".
   *
   * @param lexical the lexical QName
   * @return the resolved QName or null
   */
  
  protected QName resolveQName(CharArrayReference lexical) {
    boolean isLegalQName;
    int length;
    int colonIndex;
    CharArrayReference namespace;
    CharArrayReference localName;

    assert lexical != null : 
      "XMLParser::resolveQName(): lexical is null.";

    // The text is trimmed first, so surrounding whitespace does not make a name illegal.
    lexical = Strings.trim(lexical);
    length = lexical.length();
    
    if(length == 0) {
      return null;
    } 

    colonIndex = lexical.indexOf(':');

    // Only the first colon splits the name. A colon at index 0 is left to the NCName check.
    if (colonIndex > 0) {
      // check for legal QName pattern
      // check leading character
      isLegalQName = CharacterClasses.isLegalNameStart(
        lexical.charAt(0));

      // check prefix name
      for(int i = 1; isLegalQName && i < colonIndex; i++) {
        isLegalQName = CharacterClasses.isNameCharacter(lexical.charAt(i));
      }

      // check trailing name
      isLegalQName = isLegalQName && colonIndex + 1 < length && lexical.charAt(colonIndex + 1) != ':' &&
              CharacterClasses.isLegalNameStart(lexical.charAt(colonIndex + 1));
      for(int i = colonIndex + 2; isLegalQName && i < length; i++) {
        isLegalQName = lexical.charAt(i) != ':' && CharacterClasses.isNameCharacter(lexical.charAt(i));
      }

      if (isLegalQName) {
        CharArrayReference prefix = lexical.getSubSequence(0, colonIndex);
        namespace = m_prefixMapping.get(prefix);
        // An unbound prefix yields null rather than a name without a namespace.
        if (namespace == null) {
          // prefix not bound
          return null;
        }
        localName = lexical.getSubSequence(colonIndex + 1, length);
      } 
      else {
        return null;
      }
    }
    else {
      // check for legal NCName pattern
      isLegalQName = CharacterClasses.isLegalNameStart(lexical.charAt(0));
      for (int i = 1; isLegalQName && i < length; i++) {
        isLegalQName = CharacterClasses.isNameCharacter(lexical.charAt(i));
      }

      // An unprefixed name takes the mapping for no prefix at depth -1.
      if (isLegalQName) {
        namespace = m_prefixMapping.get(null, -1);
        localName = lexical;
      } 
      else {
        // illegal QName/NCName
        return null;
      }
    }

    return m_qNameTable.get(namespace, localName);
  }
  
  protected static boolean getXMLSpaceHandling(ParserContext parserContext) {
    boolean doPreserve;
    CharArrayReference handling;
    
    assert parserContext != null : 
      "XMLParser::getXMLSpaceHandling(): parserContext is null.";

    doPreserve = false;
    handling = parserContext.getOption(ParserOptions.XMLSPACE);

    // Only the exact XMLSPACE_PRESERVE value turns preservation on; a missing or different option
    // leaves it off.
    if (handling != null && handling.equals(ParserOptions.XMLSPACE_PRESERVE)) {
      doPreserve = true;
    }

    return doPreserve;
  }

  //
  // AbstractParser
  //
  
  public void warning(TLException e) throws TLException {
    // The output sequence is notified before the superclass handler, so it sees the problem even
    // when that handler throws.
    m_outputSequence.notify(ErrorPriority.WARNING, e);
    super.warning(e);
  }
  
  public void error(TLException e) throws TLException {
    m_outputSequence.notify(ErrorPriority.ERROR, e);
    super.error(e);
  }
  
  public void fatal(TLException e) throws TLException {
    m_outputSequence.notify(ErrorPriority.FATAL, e);
    super.fatal(e);
  }
  
  public void info(TLException e) throws TLException {
    m_outputSequence.notify(ErrorPriority.INFO, e);
    super.info(e);
  }
  
  //
  // inner class
  //
  
  private final class TextValidator implements CharacterValidator {
      
    //
    // private state
    //
    
    private int m_position;
    
    private boolean m_isAllWhitespace;
    
    private boolean m_isValidatingSurrogate;

    private char m_lastSurrogateChar;
    
    //
    // constructors
    //
    
    private TextValidator() {
      m_isAllWhitespace = true;
    }
  
    //
    // CharacterValidator
    //
    
    public final boolean isEntityEscape(char c) {
      // determine if the current character is the start of an entity
      return c == '&';
    }
  
    public final boolean escapeEntity(com.drabenix.parser.Entity entity, boolean isInEntity) 
                                                              throws TLException {
      // In a standalone document, a reference to a general entity that is not built in is a
      // validity error.
      if (m_isStandalone) {
        if (entity.isGeneral() && !entity.isBuiltIn()) {
          error(ValidityConstraint.standaloneEntities(entity.getName().toString()));
        }
      }
      // Returns true only for a reference met directly in the text, not one nested inside another
      // entity's value.
      return !isInEntity;
    }
    
    public final boolean includeInLiteral(com.drabenix.parser.Entity entity) {
      return !entity.isIncludedAsMarkup();
    }
    
    public final void validate(char c, boolean isInEntity, boolean isFinal) 
                                                              throws TLException {
      // ensure that the character fits the XML Char production
      if (!CharacterClasses.isSimpleStringCharacter(c) && 
              !isSurrogate(c)) {
        illegalCharacter(c);
      }
      
      // monitoring code for '>' following ']]' within field/text content
      switch (m_position) {
        // m_position counts ']' characters up to two. In state two, a '>' that did not come from
        // an entity is reported as "]]>" in content. A further ']' keeps state two, and any other
        // character drops back to zero.
        case 0:
        case 1:
          if (c == ']') {
            m_position++;
          }
          else {
            m_position = 0;
          }
          break;
        case 2:
          if (!isInEntity && c == '>') {
            error(WellFormedException.invalidTextContent(
              m_xmlReader.getLineNumber(), 
              m_xmlReader.getLineOffset()));
          }
          else if (c != ']') {
            m_position = 0;
          }
          break;
        default:
          break;
      }
      
      // Once any non-whitespace character, or any character produced by an entity, is seen, the
      // flag stays false until reset() runs at the end of the text node.
      m_isAllWhitespace = 
        (m_isAllWhitespace && !isInEntity && CharacterClasses.isWhitespace(c));
    }
    
    public final void end() throws TLException {
      // A high surrogate still pending when the text ends was never completed, so it is reported
      // here.
      if (m_isValidatingSurrogate) {
        m_isValidatingSurrogate = false;
        illegalCharacter(m_lastSurrogateChar);
      }
    }

    //
    // public methods
    //
    
    public final void reset() {
      m_position = 0;
      m_isAllWhitespace = true;
    }
    
    public final boolean isAllWhitespace() {
      return m_isAllWhitespace;
    }
  
    //
    // private methods
    //
    
    private boolean isSurrogate(char c) {
      boolean isSurrogate = false;
      
      // A high surrogate is accepted on its own and remembered. The next character decides whether
      // the pair stands, and the pending state is cleared either way.
      if (m_isValidatingSurrogate) {
        if (c >= '\uDC00') {
          // Combines the held high surrogate with this low surrogate; the character counts as
          // valid only when the combined value lands between 0x10000 and 0x10FFFF.
          int value = (((m_lastSurrogateChar & ~'\uD800') << 10)) + 0x10000;
          value |= c & ~'\uDC00';
          if (value >= 0x10000 && value <= 0x10FFFF) {
            isSurrogate = true;
          }
        }
        
        m_isValidatingSurrogate = false;
      }
      else if (c >= '\uD800') {
        m_isValidatingSurrogate = true;
        m_lastSurrogateChar = c;
        isSurrogate = true;
      }
      
      return isSurrogate;
    }
  
  }
  
  private final class AttributeValidator implements CharacterValidator {
    
    //
    // private state
    //
    
    private CharArrayReference m_name;
    
    private final EntityIterator m_entityIterator;
    
    private boolean m_isValidatingSurrogate;

    private char m_lastSurrogateChar;    
    
    //
    // constructors
    //
    
    private AttributeValidator() {
      m_entityIterator = new EntityIterator();
    }
    
    //
    // CharacterValidator
    //
    
    public final boolean isEntityEscape(char c) {
      // determine if the current character is the start of an entity
      return c == '&';
    }
    
    public final boolean escapeEntity(com.drabenix.parser.Entity entity, 
                                      boolean isInEntity)
                                            throws TLException {
      assert entity != null : 
        "AttributeValidator::escapeEntity(): entity is null.";

      // ensure general and non-builtin entity and check that all
      // other attendant constraints are met
      if (entity.isGeneral() && !entity.isBuiltIn()) {
        // check the standalone declaration
        if (m_isStandalone) {
          error(ValidityConstraint.standaloneEntities(entity.getName().toString()));
        }
        else {
          // check that entities referenced within the value are
          // declared and not external
          if (entity.isResolved()) {
            // Scans the entity's replacement value for nested references. Each one must resolve to
            // a declared entity that is not external.
            m_entityIterator.target(entity.getValue(
              XMLParser.this, m_parserContext, 0, Integer.MAX_VALUE, false));
            CharArrayReference name;
            com.drabenix.parser.Entity innerEntity;
            while (m_entityIterator.hasNext()) {
              name = (CharArrayReference)m_entityIterator.next();
              
              innerEntity = retrieve(name, false);
              if (innerEntity == null) {
                error(WellFormedException.entityDeclared(name.toString()));
              }
              else if (innerEntity.isExternal()) {
                error(WellFormedException.attributeValueExternalEntityIndirect(
                  m_name.toString(), name.toString()));
              }
            }
          }
        }
      }

      return !isInEntity;
    }

    public final boolean includeInLiteral(com.drabenix.parser.Entity entity) {
      // return false if this entity is external or a parameter-entity
      return !entity.isExternal() && !entity.isParameter();
    }

    public final void validate(char c, boolean isInEntity, boolean isFinal) 
                                                                throws TLException {
      if (c == '<') {
        // A '<' is allowed only when it comes from an entity and isFinal is set; anywhere else it
        // is reported.
        if (!isInEntity || !isFinal) {
          error(WellFormedException.noLAngleInAttributeValue(
            m_name.toString(), m_xmlReader.getLineNumber(), 
            m_xmlReader.getLineOffset()));
        }
      }
      else if (c >= '\uD800' && c <= '\uDFFF') {
        if (m_isValidatingSurrogate) {
          if (c < '\uDC00') {
            illegalCharacter(m_lastSurrogateChar);
          }
        }
        else {
          m_lastSurrogateChar = c;
        }
        m_isValidatingSurrogate = !m_isValidatingSurrogate;
      }
    }
    
    public final void end() throws TLException {
      // A value that ends with a pair still open has an unpaired high surrogate, which is reported
      // here.
      if (m_isValidatingSurrogate) {
        m_isValidatingSurrogate = false;
        illegalCharacter(m_lastSurrogateChar);
      }    
    }
    //
    // public methods
    //
    
    public final void associateName(CharArrayReference name) {
      assert name != null : 
        "AttributeValidator::associateName(): name is null.";
      m_name = name;
    }
  
  }

}
