package com.drabenix.parser;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.parser.common.Attributes;
import com.drabenix.parser.dtd.BaseDTDParser;
import com.drabenix.parser.entity.EntityIterator;
import com.drabenix.parser.entity.EntityMap;
import com.drabenix.parser.entity.EntityProvider;
import com.drabenix.parser.io.AutoDetectionStream;
import com.drabenix.parser.io.BufferingStream;
import com.drabenix.parser.io.CharacterValidator;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.EntityListener;
import com.drabenix.xml.io.NotationListener;
import com.drabenix.xml.io.OutputSequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;

/*
	Parser for XML 1.0. This parser performs well-formedness checks.
	Parse events are forwarded to an OutputSequence as complete
	or partial matches are made.

	This parser responds to the following parse options:
	- XMLSPACE, if this option is set to PRESERVE, white space
	  is preserved by default.
*/
public class XMLParser extends AbstractXMLParser implements EntityListener, EntityProvider {
	/*
		Current depth. A depth of zero represents the document level.
		The depth is increased whenever we are processing the content 
		of an element.
	*/
	protected int m_depth;
	/*
		The name declared in the document type declaration. Compared
		against the name of the root element.
	*/
	protected CharArrayReference m_docTypeName;
	/*
		The name of the root element. Used to ensure that only
		a single root element appears.
	*/
	protected CharArrayReference m_rootElementName;
	/*
		Element stack. Used to store the name and unique
		identifier of the currently open elements.
	*/
	protected Stack m_elementStack;
	/*
		A set of attributes. Used when storing started elements
		into the output sequence.
	*/
	protected Attributes m_attributes;
	/*
		Our output sequence;
	*/
	protected OutputSequence m_outputSequence;
	/*
		Our prefix mapping;
	*/
	protected PrefixMapping m_prefixMapping;
	/*
		Number of elements read so far.
	*/
	protected int m_elementCount;
	/*
		When set to true, <endDocument()> will not call <setComplete()>
		on the underlying output sequence.
	*/
	protected boolean m_suppressSetComplete;
	/*
		Whether white space is currently preserved, as set by
		the XMLSPACE option or an xml:space attribute.
	*/
	protected boolean m_whiteSpaceHandling;
	/*
		The default value for the xml:space option, when not overruled
		by the value of the xml:space attribute.
	*/
	protected boolean m_defaultWhiteSpaceHandling;
	/*
		Whether the root node has been seen.
	*/
	protected boolean m_isRootNodeSeen;
	/*
		The currently registered EntityListener.
	*/
	protected EntityListener m_entityListener;
	/*
		Our entity map. This object is non-null when we are parsing
		a document that contains one or more entity declarations.
		The map is created on demand.
	*/
	protected EntityMap m_entityMap;
	/*
		Used internally to verify structural constraints
		when attribute values are being matched. 
	*/
	protected final AttributeValidator m_attributeValidator;
	/*
		Used internally to verify structural constraints
		when text nodes are being matched. 
	*/
	protected final TextValidator m_textValidator;
	/*
		Number of nodes that have been sent to the output sequence.
	*/
	protected int m_counter;
	/*
		Whether or not the last node that was sent to the output
		sequence was complete or not. 
	*/
	protected boolean m_lastNodeComplete;
	
	/*
		Pre-defined values.
	*/
	protected static final CharString XMLNS = new CharString("xmlns");
	protected static final String CDATA_OPENER = "<![CDATA[";
	protected static final String CDATA_CLOSER = "]]>";
	protected static final String DOCTYPE_DECL_OPENER = "<!DOCTYPE";
	protected static final String END_ELEMENT_OPENER = "</";
	protected static final CharString RIGHT_BRACKET = new CharString("]");
	protected static final String XML_SPACE = "space";
	protected static final String PRESERVE = "preserve";
	protected static final String DEFAULT = "default";
	
	/*
		Creates a new XMLParser without an input source, forwarding
		all parse events to the specified OutputSequence. 
	*/
	public XMLParser(OutputSequence outputSequence) {
		this(
			outputSequence, 
			(InputStream)null, 
			new DefaultParserContext(outputSequence.getNameTable()));
	} // -----------------------------------------------------
	/*
		Creates a new XMLParser without an input source, forwarding
		all parse events to the specified OutputSequence. The specified
		ParserContext will be used to retrieve parser options and other
		parser-specific resources. 
	*/
	public XMLParser(OutputSequence outputSequence, ParserContext parserContext) {
		this(outputSequence, (InputStream)null, parserContext);
	} // -----------------------------------------------------
	/*
		Creates a new XMLParser, setting the specified InputStream as
		the source of input characters, and forwarding all parse events
		to the specified OutputSequence. 
	*/
	public XMLParser(OutputSequence outputSequence, InputStream inputStream) {
		this(
			outputSequence, 
			inputStream,
			new DefaultParserContext(outputSequence.getNameTable()));
	} // -----------------------------------------------------
	/*
		Creates a new XMLParser, setting the specified Reader as
		the source of input characters, and forwarding all parse events
		to the specified OutputSequence. 
	*/
	public XMLParser(OutputSequence outputSequence, Reader reader) {
		this(
			outputSequence, 
			reader,
			new DefaultParserContext(outputSequence.getNameTable()));
	} // -----------------------------------------------------
	/*
		Creates a new XMLParser, setting the specified InputStream as
		the source of input characters, if not null, and forwarding
		all parse events to the specified OutputSequence. If the output
		sequence provides a name symbol table using the <getNameTable()>
		method, that table is used.
	*/
	public XMLParser(
		OutputSequence outputSequence, 
		InputStream inputStream,
		ParserContext parserContext) {
		super(parserContext);
		// Without a stream the parser has no input until one is set.
		if (inputStream != null) {
			setStream(new AutoDetectionStream(
				m_parserContext.getBufferAllocator(),
				inputStream,
				trackLineNumbers(m_parserContext)));		
		}
		m_outputSequence = outputSequence;
		m_depth = 0;
		m_docTypeName = null;
		m_rootElementName = null;
		m_elementStack = new Stack();
		m_attributes = getAttributes();
		m_prefixMapping = m_parserContext.getPrefixMapping();
		m_elementCount = 0;
		// The output sequence's name table, if it has one, replaces the inherited table, so QNames
		// come from the sequence's table.
		if (m_outputSequence!=null && m_outputSequence.getNameTable()!=null) {
			m_qNameTable = m_outputSequence.getNameTable();
		}
		m_defaultWhiteSpaceHandling = XMLParser.getXMLSpaceHandling(m_parserContext);
		m_whiteSpaceHandling = m_defaultWhiteSpaceHandling;
		m_attributeValidator = new AttributeValidator();
		m_textValidator = new TextValidator();
		// Starting as complete makes the first node take a new counter value.
		m_lastNodeComplete = true;
	} // -----------------------------------------------------
	/*
		Creates a new XMLParser, setting the specified Reader as
		the source of input characters, and forwarding all parse events
		to the specified OutputSequence. If the output sequence
		provides a name symbol table using the <getNameTable()>
		method, that table is used.
	*/
	public XMLParser(
		OutputSequence outputSequence, 
		Reader reader,
		ParserContext parserContext) {
		this(
			outputSequence, 
			new BufferingStream(
				parserContext.getBufferAllocator(),
				reader,
				trackLineNumbers(parserContext)), 
			parserContext);
	} // -----------------------------------------------------
	/*
		Creates a new XMLParser reading from the specified BufferingStream.
	*/
	protected XMLParser(
		OutputSequence outputSequence, 
		BufferingStream bufferingStream,
		ParserContext parserContext) {
		// This constructor repeats the initialisation of the InputStream constructor; keep both in
		// step.
		super(parserContext);
		setStream(bufferingStream);
		m_outputSequence = outputSequence;
		m_depth = 0;
		m_docTypeName = null;
		m_rootElementName = null;
		m_elementStack = new Stack();
		m_attributes = getAttributes();
		m_prefixMapping = m_parserContext.getPrefixMapping();
		m_elementCount = 0;
		if (m_outputSequence!=null && m_outputSequence.getNameTable()!=null) {
			m_qNameTable = m_outputSequence.getNameTable();
		}
		m_defaultWhiteSpaceHandling = XMLParser.getXMLSpaceHandling(m_parserContext);
		m_whiteSpaceHandling = m_defaultWhiteSpaceHandling;
		m_attributeValidator = new AttributeValidator();
		m_textValidator = new TextValidator();
		m_lastNodeComplete = true;
	} // -----------------------------------------------------
	/*
		(EntityListener) Notification that an entity has been declared.
	*/
	public final void entityDeclared(Entity entity) throws TLException {
		// Created on the first declaration. Until then, retrieve falls back to EntityMap.GLOBAL.
		if (m_entityMap==null) {
			m_entityMap = new EntityMap();
		}
		m_entityMap.put(entity);
		// The check against this keeps the parser from forwarding a declaration to itself.
		if (m_entityListener!=null && m_entityListener!=this) {
			m_entityListener.entityDeclared(entity);
		}
	} // -----------------------------------------------------
	/*
		(EntityProvider) Retrieves an entity declared earlier in the 
		document, or globally. Since XMLParser ignores parameter
		entities, <isParameter> should always be false.
	*/
	public final Entity retrieve(CharArrayReference entityName, boolean isParameter) {
		assert(!isParameter) : "XMLParser::retrieve(): XMLParser does not support parameter entities.";
		// Once any entity is declared, lookups use only the document's map, not EntityMap.GLOBAL.
		return (m_entityMap!=null ? m_entityMap : EntityMap.GLOBAL).get(entityName);
	} // -----------------------------------------------------

	/*
		Notification that this parser has transited one <processing-instruction>.
	*/
	protected void processingInstruction(
		CharArrayReference target, 
		CharArrayReference data, 
		CharArrayReference location,
		boolean wellFormed) throws Exception {
		// A partial match leaves m_lastNodeComplete false, so its continuation reuses the same
		// counter value. Example: a comment delivered in two chunks while m_counter is 4 is stored
		// twice as node 5, and the next node becomes 6.
		int counter = (m_lastNodeComplete ? ++m_counter : m_counter);
		/*
			Store the processing instruction in the output sequence.
		*/ 
		m_outputSequence.storePI(counter, target, data, m_depth, location, wellFormed);
		m_lastNodeComplete = wellFormed;
	} // -----------------------------------------------------
	/*
		Notifies this parser that a <comment> has been transited.
	*/
	protected void comment(
		CharArrayReference text,
		boolean wellFormed) throws Exception {
		/*
			Store the <comment> in the output sequence.
		*/
		int counter = (m_lastNodeComplete ? ++m_counter : m_counter);
		m_outputSequence.storeComment(counter, text, m_depth, wellFormed);
		m_lastNodeComplete = wellFormed;
	} // -----------------------------------------------------
	/*
		Notifies this parser that <character-data> with no
		white space element content has been transited.
		This method covers any textNode matches where the node contents
		are not restricted by the <S> nonterminal according
		to the EBNF grammar of the XML Specification.
	*/
	protected void text(
		CharArrayReference text,
		boolean wellFormed) throws Exception {
		int counter = (m_lastNodeComplete ? ++m_counter : m_counter);
		m_outputSequence.storeText(counter, text, m_depth, wellFormed);
		m_lastNodeComplete = wellFormed;
	} // -----------------------------------------------------
	/*
		Notifies this parser that white space has been transited.
		By default, this method does nothing.
	*/
	protected void whiteSpace(
		CharArrayReference text,
		boolean wellFormed) throws Exception {
	} // -----------------------------------------------------
	/*
		Notifies this parser that has transited one <CDSect>.
		Right brackets inside the section are reported one-by-one.
	*/
	protected void cdataSection(
		CharArrayReference text,
		boolean wellFormed) throws Exception {
		/*
			Pass the text on to the output sequence.
		*/
		int counter = (m_lastNodeComplete ? ++m_counter : m_counter);
		m_outputSequence.storeCData(counter, text, m_depth, wellFormed);
		m_lastNodeComplete = wellFormed;
	} // -----------------------------------------------------
	/*
		Notifies the parser that it has found an <XMLDecl>.
	*/
	protected void xmlDeclaration(
		CharArrayReference version,
		CharArrayReference encoding,
		CharArrayReference standalone,
		CharArrayReference text) throws Exception {
		// The XML declaration is stored as node 0 and does not use up a counter value.
		m_outputSequence.storeXMLDeclaration(0, version, encoding, standalone, text);
	} // -----------------------------------------------------
	/*
		Notifies this parser that <doctypedecl> has been matched,
		possibly in parts. <wellFormed> is false for partial matches.
	*/
	protected void docTypeDeclaration(
		CharArrayReference rootElementName,
		CharArrayReference systemId,
		CharArrayReference text,
		DocTypeMarkup markup,
		boolean wellFormed)  
		throws Exception {
		// The document type declaration is also stored as node 0. Its wellFormed flag still
		// decides whether the next node takes a new counter value.
		m_outputSequence.storeDocTypeDeclaration(0, rootElementName, systemId, text, markup, wellFormed);
		m_lastNodeComplete = wellFormed;
	} // -----------------------------------------------------
	/*
		Notifies this parser that an element has started. This method is
		called immediately after processing element namespace,
		qName, and attribute information. The <nil> flag is true
		when the element appears as an empty element tag.
	*/
	protected void startElement(
		QName qName, 
		CharArrayReference base,
		Attributes attributes, 
		boolean nil,
		ElementAnnotation typeAnnotation)
		throws Exception {
		/*
			Store this element and each of its attributes.
		*/
		m_outputSequence.storeElement(++m_counter,base,qName,nil ? m_depth : m_depth-1,typeAnnotation, nil);
		
		// report attributes
		int count = attributes.getLength();
		
		// Entries are read from m_attributes by index. The caller passes that same set, so count
		// and indexes agree. A declaration "xmlns:p" is stored under its local name p; a default
		// declaration is stored with a null name.
		for (int i=0;i<count;i++) {
			// add the attribute
			if (m_attributes.isNamespace(i)) {
				if (m_attributes.getPrefix(i)!=null) {
					m_outputSequence.storeNamespace(
						++m_counter, 
						m_attributes.getLocalName(i), 
						m_attributes.getValue(i), 
						m_attributes.getDepth(i),
						null,true);
				} else {
					m_outputSequence.storeNamespace(
						++m_counter, 
						null, 
						m_attributes.getValue(i), 
						m_attributes.getDepth(i),
						null,true);
				}						
			} else {
				m_outputSequence.storeAttribute(
					++m_counter, 
					m_attributes.getPrefix(i),
					m_attributes.getQName(i), 
					m_attributes.getValue(i), 
					m_attributes.getDepth(i),
					m_attributes.getTypeAnnotation(i),
					null,true);
			}
		} // for (int i=0;i<count;i++) {
		// A start tag and its attributes are always stored as complete nodes.
		m_lastNodeComplete = true;
	} // -----------------------------------------------------
	/*
		Notifies this parser that a <ETag> has been fully matched.
	*/
	protected void endElement(
		CharArrayReference base, 
		QName qName)
		throws Exception {
		
	} // -----------------------------------------------------
	/*
		Notifies this parser that the document has been entered.
	*/
	protected void startDocument() throws Exception {
		// Counting restarts for each document; the first complete node is stored as 1.
		m_counter = 0;
		m_lastNodeComplete = true;
		m_outputSequence.storeDocument(m_documentURI);
	} // -----------------------------------------------------
	/*
		Notifies this parser that the document has been exited.
	*/
	protected void endDocument() throws Exception {
		if (!m_suppressSetComplete) {
			m_outputSequence.setComplete();
		}
	} // -----------------------------------------------------

	/*
		Programatically sets the specified OutputSequence for receiving
		parse events.
	*/
	public final void setOutputSequence(OutputSequence outputSequence) {
		m_outputSequence = outputSequence;
	} // -----------------------------------------------------
	/*
		Sets the parser context and takes over its prefix mapping.
	*/
	public void setParserContext(ParserContext parserContext) {
		super.setParserContext(parserContext);
		m_prefixMapping = m_parserContext.getPrefixMapping();
	} // -----------------------------------------------------
	/*
		Returns the prefix mapping in use.
	*/
	public final PrefixMapping getPrefixMapping() {
		return m_prefixMapping;
	} // -----------------------------------------------------
	/*
		Matches the XML declaration, the prolog and the elements
		of the document.
	*/
    protected void doParse() 
    	throws
    		java.io.IOException,
    		WellFormedException,
    		java.lang.Exception {
		matchXMLDeclaration(true);
		matchProlog();
		matchElements();
    } // -----------------------------------------------------
	/*
		Adds a global prefix mapping to the namespace stack.
	*/
    public final void addGlobalMapping(
    	CharArrayReference prefix, 
    	CharArrayReference namespaceURI) {
    	// Depth -1 lies below the document element's depth of 1. resolveQName reads the default
    	// namespace at that level.
    	m_prefixMapping.put(this, m_stringPool.get(prefix), m_stringPool.get(namespaceURI), -1);
    } // -----------------------------------------------------
	/*
		When set to true, <endDocument> will not call <setComplete()>
		on the underlying output sequence.
	*/
	public final void suppressSetComplete(boolean suppressSetComplete) {
		m_suppressSetComplete = suppressSetComplete;
	} // -----------------------------------------------------
	/*
		Resets the document state of this XMLParser, so that it
		may be reused for a new document.
	*/
	protected void cleanup() {
		// m_counter is reset in startDocument, not here.
		super.cleanup();
		if (m_entityMap!=null) {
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
	} // -----------------------------------------------------
	/*
		matchAttribute() matches a single <Attribute> as found
		inside a start tag like <STag> or <EmptyElemTag>. Returns
		false when no further attribute was found.
	*/
	protected boolean matchAttribute() throws IOException, TLException {
		CharArrayReference attributeName = CharArrayReference.NULL_REFERENCE;
		CharArrayReference attributeValue = CharArrayReference.NULL_REFERENCE;
		
		try {
			char c;
				
			/*
				An attribute must be preceded by white space.
			*/
			if (m_bufferingStream.skipByClass((short) 32)==false) {
				// No white space before this point, so only the end of the tag may follow. An
				// attribute written directly after the name or after a previous value is an error.
				c = m_bufferingStream.lookahead(0);
				/*
					Anything other than a closer is illegal here.
				*/
				if (c!='>' && c!='/') {
					illegalCharacter(c);
				}
			}
			/*
				Match attribute name.
			*/
			m_bufferingStream.mark();
			attributeName = m_bufferingStream.matchQName();
			// A null name means end of input. An empty name means no further attribute, as at '>'
			// or '/'.
			if (attributeName==null) {
				fatal(WellFormedException.unexpectedEndOfFile(
					m_bufferingStream.getLineNumber(),
					m_bufferingStream.getLineOffset()));
				return false;
			} else if (attributeName.length()==0) {
				return false;
			}
			/*
				Now match '='.
			*/
			m_bufferingStream.skipByClass((short) 32);
			c = m_bufferingStream.next();
			if (c!='=') {
				illegalCharacter(c);
			}
			m_bufferingStream.skipByClass((short) 32);
			/*
				Match and expand the attribute value.
				The delimiter character is used to determine
				the end of the attribute.
			*/
			c = m_bufferingStream.next();
			if (c!='"' && c!='\'') {
				illegalCharacter(c);
			}
			m_bufferingStream.mark();
			// The validator reports errors under this name, so it must be set before the value is
			// matched.
			m_attributeValidator.associateName(attributeName);
			attributeValue = m_bufferingStream.matchCheckEntity(
				m_parserContext, 
				this,
				c, 
				false, 
				m_maximumChunkSize, 
				m_attributeValidator);
			if (attributeValue==null) {
				error(WellFormedException.unexpectedEndOfFile(
					m_bufferingStream.getLineNumber(),
					m_bufferingStream.getLineOffset()));
				attributeValue = CharArrayReference.NULL_REFERENCE;
			}
			// Step over the closing quote; the match stops before the delimiter.
			m_bufferingStream.advance(1);
			
			/*
				Extract prefix and local name, registering
				namespace declarations.
			*/
			int colon = attributeName.indexOf(':');
			boolean proper = (colon>=0);
			boolean isNamespace;
			
			// xmlns="" binds the default namespace to null, undeclaring it for this element and
			// its content.
			if (proper==false && attributeName.equals(XMLNS)) {
				m_prefixMapping.put(
					this,
					null,
					(attributeValue.length()==0 ? null : m_stringPool.get(attributeValue)),
					m_depth);
				isNamespace = true;
			} else if (proper==true && Strings.equalsSubsequence(attributeName, 0, XMLNS.length(), XMLNS) && attributeName.charAt(XMLNS.length())==':') {
				// For "xmlns:foo" the prefix starts after the five letters and the colon. That
				// gives offset 6 and length 9-5-1=3, so the prefix is "foo".
				CharArrayReference namespacePrefix =
					m_stringPool.get(
						attributeName, 
						XMLNS.length()+1, 
						attributeName.length()-XMLNS.length()-1);
				m_prefixMapping.put(
					this,
					namespacePrefix,
					m_stringPool.get(attributeValue),
					m_depth);
				isNamespace = true;
			} else {
				isNamespace = false;
			}
			// Split at the first colon. Example: "a:bc" has colon 1, prefix "a", and a local name
			// from offset 2 with length 4-1-1=2, "bc".
			CharArrayReference prefix = (proper ? m_stringPool.get(attributeName,0,colon) : null);
			CharArrayReference localName = (proper ? 
				m_stringPool.get(attributeName,colon+1,attributeName.length()-colon-1) :
				m_stringPool.get(attributeName));
			
			// The value is stored as a copy because attributeValue is released in the finally
			// block below.
			m_attributes.add(
				prefix,
				localName,
				attributeValue.copy(true),
				m_depth,
				'\'',
				isNamespace,
				m_bufferingStream.getLineNumber(),
				m_bufferingStream.getLineOffset());
			
			return true;
		} finally {
			if (attributeName!=null) {
				attributeName.release();
			}
			if (attributeValue!=null) {
				attributeValue.release();
			}
		}
	} // -----------------------------------------------------
	/*
		Matches the prolog of an xml document up to but not including
		the root element: white space, comments, processing instructions
		and the document type declaration.
	*/
	protected void matchProlog() throws Exception, IOException, WellFormedException {
		boolean done = false;

		while (!done) {
			if (m_whiteSpaceHandling) {			
				CharArrayReference whiteSpace = null;
				try {
					/*
						Find a matching bit of white space.
					*/
					m_bufferingStream.mark();
					whiteSpace = m_bufferingStream.matchByClass(
						(short) 32, 
						false, 
						false,
						m_maximumChunkSize);
					if (whiteSpace!=null && whiteSpace.length()>0) {
						/*
							We have transited white space, report this
						*/
						m_outputSequence.storeWhiteSpace(++m_counter, whiteSpace, 0, true);
						m_lastNodeComplete = true;
					}
				} finally {
					/*
						Release the matched white space, it has been
						stored already.
					*/ 				 
					if (whiteSpace!=null) {
						whiteSpace.release();
						whiteSpace = null;
					}
				}
			} else {
				/*
					We may safely match greedily.
				*/
				m_bufferingStream.skipByClass((short) 32);
			}
			/*
				The prolog cannot contain text, the next node
				must start with '<'.
			*/
			char c = m_bufferingStream.lookahead(0);
			if (c!='<') {
				illegalCharacter(c);
				return;
			}
			c = m_bufferingStream.lookahead(1);
			// Anything after '<' other than '?' or '!' ends the prolog and is left for
			// matchElements.
			if (c=='?') {
				/*
					Found <PITarget>, a Processing Instruction.
				*/
				matchProcessingInstruction();
				continue;
			} else if (c=='!') {
				c = m_bufferingStream.lookahead(2);
				// "<!-" is taken as a comment; any other "<!" is taken as a document type
				// declaration.
				if (c=='-') {
					/*
						Found <Comment>, a comment node.
					*/
					matchComment();
					continue;
				} else {
					/*
						Found the DTD.
					*/
					matchDocTypeDeclaration();
					continue;
				}
			} else {
				/*
					Found the document element.
				*/
				done = true;
			}
		} // while (!done) {
	} // -----------------------------------------------------
	/*
		Matches <doctypedecl>, including an optional <intSubset>
		which is parsed by matchInternalDTD().
	*/
	protected void matchDocTypeDeclaration() 
		throws
			Exception,
			IOException,
			WellFormedException {
		CharArrayReference escaper = CharArrayReference.NULL_REFERENCE;
		CharArrayReference illegal = CharArrayReference.NULL_REFERENCE;
		CharArrayReference publicId = null;
		try {
			if (!m_bufferingStream.match(DOCTYPE_DECL_OPENER, true)) {
				int lineNumber = m_bufferingStream.getLineNumber();
				int lineOffset = m_bufferingStream.getLineOffset();
				checkEndInKeyword(DOCTYPE_DECL_OPENER, lineNumber, lineOffset);
				/*
					Report the unexpected sequence.
				*/
				escaper = m_bufferingStream.next(DOCTYPE_DECL_OPENER.length());
				error(WellFormedException.illegalSequence(
					escaper.toString(),
					lineNumber,
					lineOffset));
				/*
					Try to recover from the error by ending the DTD
					after next '>', if we can.
				*/
				illegal = m_bufferingStream.match('>', true, m_maximumChunkSize);
				return;
			}
	        /*
	        	Get the document type name. A document type may
	        	only be declared once.
	        */
	        m_bufferingStream.skipByClass((short) 32);
			int lineNumber = m_bufferingStream.getLineNumber();
			int lineOffset = m_bufferingStream.getLineOffset();
			CharArrayReference docTypeName = matchName();
	        // On a second declaration the first name is kept, and it is the one passed on below.
	        if (m_docTypeName!=null) {
				/*
					Well-formedness constraint violated.
				*/
				error(WellFormedException.docTypeAlreadyDeclared(lineNumber, lineOffset));
	        } else {
		        m_docTypeName = docTypeName;
	        }
	        /*
	        	Skip whitespace, then match an optional ExternalID. A SystemLiteral
	        	must always follow a PublicId. Produces: <PublicId?> <SystemLiteral?>.
	        */
	        m_bufferingStream.skipByClass((short) 32);
	        /*
	        	mark the current stream position. Now the rules of
	        	the game say that we land at one out of 4 different
	        	text situations:
	        	1. PUBLIC..., which is an ExternalID
	        	2. SYSTEM..., which is an ExternalID without PubidLiteral
	        	3. '[', which is an intSubset without ExternalID
	        		preceded by S.
	        	4. '>', which is an empty DTD without ExternalID preceded
	        	   by optional white space.
	        */
	        m_bufferingStream.mark();
	        /*
	        	Match the PUBLIC or SYSTEM keyword, followed by
	        	its literals.
	        */
			if (m_bufferingStream.match("PUBLIC", false)) {
				// "PUBLIC" and "SYSTEM" are both six characters, so either length steps over the
				// keyword.
				m_bufferingStream.advance("SYSTEM".length());
				/*
					Skip whitespace. The PubidLiteral needs to start
					with an opening quote; its characters are skipped
					up to the closing quote.
				*/
				m_bufferingStream.skipByClass((short) 32);
				char literal = m_bufferingStream.next();
				if (literal!='\'' && literal!='"') {
					illegalCharacter(literal);
					return;
				}
				char c;
				while ((c = m_bufferingStream.next())!=literal && CharacterClasses.isPublicIdCharacter(c)) {
				}
				if (c!=literal) {
					illegalCharacter(c);
					return;
				}
				m_bufferingStream.skipByClass((short) 32);
				literal = m_bufferingStream.next();
				if (literal!='\'' && literal!='"') {
					illegalCharacter(literal);
					return;
				}
				// In both branches publicId ends up holding the system literal. The public literal
				// is skipped and not kept.
				publicId = m_bufferingStream.match(literal, true, m_maximumChunkSize);
				if (publicId==null) {
					error(WellFormedException.unexpectedEndOfFile(
						m_bufferingStream.getLineNumber(),
						m_bufferingStream.getLineOffset()));
				}
			} else if (m_bufferingStream.match("SYSTEM", false)) {
				m_bufferingStream.advance("SYSTEM".length());
				/*
					Skip whitespace, then match the <SystemLiteral> up to
					its closing quotation mark.
				*/
				m_bufferingStream.skipByClass((short) 32);
				char c = m_bufferingStream.next();
				if (c!='\'' && c!='"') {
					illegalCharacter(c);
				}
				publicId = m_bufferingStream.match(c, true, m_maximumChunkSize);
				if (publicId==null) {
					error(WellFormedException.unexpectedEndOfFile(
						m_bufferingStream.getLineNumber(),
						m_bufferingStream.getLineOffset()));
				}
			} else {
				publicId = null;
			}

			/*
				Skip whitespace. We can now land on three kinds of characters:
					- '[', the beginning of <intSubset>
					- '>', the end of a DTD without internal subset
					- anything else, which is illegal
			*/
			m_bufferingStream.skipByClass((short) 32);
			char c = m_bufferingStream.next();
			if (c=='[') {
				matchInternalDTD(m_docTypeName, publicId, null);
				// The internal subset parser returns with ']' still unread. It is consumed here,
				// followed by optional white space and '>'.
				c = m_bufferingStream.next();
				if (c!=']') {
					illegalCharacter(c);
				}
				m_bufferingStream.skipByClass((short) 32);
				c = m_bufferingStream.next();
				if (c!='>') {
					illegalCharacter(c);
				}
			} else if  (c=='>') {
				// Without an internal subset, the declaration is reported once, complete and with
				// no text.
				docTypeDeclaration(m_docTypeName, publicId, null, null, true);
			} else {
				illegalCharacter(c);
			}
		} finally {
			escaper.release();
			if (publicId!=null) {
				publicId.release();
				publicId = null;
			}
			if (illegal!=null) {
				illegal.release();
			}
		}
	} // -----------------------------------------------------
	/*
		Matches <intSubset> as part of <doctypedecl>, using a
		BaseDTDParser. The text of the internal subset is reported
		through <docTypeDeclaration()>.
	*/
	protected void matchInternalDTD(CharArrayReference name,
				CharArrayReference systemId,
	    		DocTypeMarkup markup)
			throws Exception, IOException, ParserException {
		m_bufferingStream.markBase();
		/*
			Errors raised while reporting the internal subset are
			gathered here and rethrown once parsing is done.
		*/
		final ArrayList errors = new ArrayList();
		/*
			The observer forwards the text of the internal subset
			to the output sequence.
		*/
		BufferingStream.Observer observer = new BufferingStream.Observer() {
			// onStream cannot throw checked exceptions, so they are kept in errors, and only the
			// first is rethrown after parsing. AbortException is passed straight through after an
			// info message.
			public final void onStream(char[] data, int offset, int length, boolean wellFormed) {
				try {
					// Empty chunks are still forwarded; only a negative length is dropped.
					if (length>=0) {
						docTypeDeclaration(name, systemId, new CharArraySequence(data, offset, length), markup, wellFormed);
					}
				} catch (AbortException e) {
					try {
						XMLParser.this.info(ParserException.parsingAborted());
					} catch (TLException e2) {
						errors.add(e2);
					}
					throw e;
				} catch (Exception e) {
					errors.add(e);
				}
			}
		};
		/*
			Parse the internal subset, forwarding entity and
			notation declarations.
		*/
		m_bufferingStream.setObserver(observer);
		BaseDTDParser dtdParser = new BaseDTDParser(this);
		dtdParser.setIsInternal(true);
		// The output sequence receives entity declarations only while the internal subset is
		// parsed; the field is cleared again below.
		if (m_outputSequence instanceof EntityListener) {
			m_entityListener = (EntityListener)m_outputSequence;
		}
		dtdParser.setEntityListener(this);
		if (m_outputSequence instanceof NotationListener) {
			dtdParser.setNotationListener((NotationListener)m_outputSequence);
		}
		/*
			Once parsing is done, flush and remove the observer.
		*/
		dtdParser.parse();
		// Flush text the observer has not yet received before detaching it, so the last part of
		// the subset is reported.
		m_bufferingStream.notifyObserver();
		m_bufferingStream.setObserver(null);
		m_entityListener = null;
		
		if (errors.size()>0) {
			throw (Exception)errors.get(0);
		}
	} // -----------------------------------------------------
	/*
		Matches a sequence of <element> nonterminals, including 
		<content>, as well as the comments, processing instructions
		and white space that follow the root element.
	*/
	protected void matchElements() throws Exception, IOException, WellFormedException {
		// are we done?
		boolean done = false;
		boolean matchedStart = false;
        
		while (!done) {
			CharArrayReference characters = null;
			try {
				char c = m_bufferingStream.lookahead(0);
				// see if we are at depth zero
				boolean documentText = m_elementStack.isEmpty();
				// now transit the document
				if (c=='<') {
					// markup
					c = m_bufferingStream.lookahead(1);
					if (c=='!') {
						c = m_bufferingStream.lookahead(2);
						// At document level "<![" is not taken as CDATA; it goes to matchComment,
						// which reports it.
						if (!documentText && c=='[') {
							// Not allowed in document level data
							matchCDATASection();
						} else {
							matchComment();
						}
					} else if (c=='?') {
						matchProcessingInstruction();
					} else if (c=='/' && !documentText) {
							// match ending element
						matchEndElement();
						matchedStart = false;
					} else if (CharacterClasses.isLegalNameStart(c)){
							// match starting element
						boolean isNil = matchElement();
						matchedStart = true;
						// An element whose end tag follows directly gets an empty text node.
						// Empty-element tags get one only when white space is preserved.
						if (m_whiteSpaceHandling || !isNil) {
							char c0 = m_bufferingStream.lookahead(0);
							char c1 = m_bufferingStream.lookahead(1);
							if (c0=='<' && c1=='/') {
									// The element has no content;
									// report an empty text node.
								text(CharArrayReference.NULL_REFERENCE, true);
							}
						} // if (m_whiteSpaceHandling || !isNil)
					} else {
						// matched non-name character after starting element
						error(WellFormedException.illegalNode(
							m_bufferingStream.getLineNumber(),
							m_bufferingStream.getLineOffset()));
						return;
					} // if (c=='<')
				} else if (c=='\uffff') {
					if (!documentText) {
						fatal(
							WellFormedException.unexpectedEndOfFile(
								m_bufferingStream.getLineNumber(),
								m_bufferingStream.getLineOffset()));
							return;
					} else {
						// we processed all content nodes
						done = true;
						continue;
					}
				} else {
					/*
						We are matching a block of non-markup character
						data.
					*/
					m_bufferingStream.mark();
					// Text outside the root element is matched without entity expansion or chunk
					// limit. It must be all white space, and it only reaches whiteSpace(), which
					// does nothing by default.
					if (documentText) {
						characters = m_bufferingStream.match('<', false, 0);
					} else {
						/*
							Inside elements, entity references are expanded
							and the text is checked by the text validator.
						*/
						characters = m_bufferingStream.matchCheckEntity(
							m_parserContext,
							this,
							'<',
							false,
							m_maximumChunkSize,
							m_textValidator);
					}
					// get the next two characters
					char c0 = m_bufferingStream.lookahead(0);
					char c1 = m_bufferingStream.lookahead(1);
					/*
						Completeness testing. A char-data node is complete
						if the next scanned character is a markup start tag.
					*/						
					boolean wellFormed = (c0=='<');
					
					if (documentText) {
						int size = characters.length();
						for (int k=0;k<size;k++) {
							if (CharacterClasses.isWhitespace(characters.charAt(k))==false) {
								illegalCharacter(characters.charAt(k));
								return;
							}
						}
						whiteSpace(characters,true);
					} else if (characters==null) {
						error(WellFormedException.unexpectedEndOfFile(
							m_bufferingStream.getLineNumber(),
							m_bufferingStream.getLineOffset()));
					} else if (m_whiteSpaceHandling==false) {
						if (m_textValidator.isAllWhitespace()) {
							// White space alone between a start tag and its end tag is reported as
							// white space followed by an empty text node, the same empty node that
							// <a></a> produces.
							if (matchedStart && wellFormed && c1=='/') {
								whiteSpace(characters, true);
								text(CharArrayReference.NULL_REFERENCE, true);
							} else {
								whiteSpace(characters, wellFormed);
							}
						} else {
							text(characters, wellFormed);
						}
					} else {
						text(characters, wellFormed);
					}
					// The validator is reset only after a complete chunk, so a "]]" at the end of
					// one chunk, and the all-white-space state, carry into the next chunk of the
					// same text.
					if (wellFormed) {
						m_textValidator.reset();
					}
				}
			} finally {
				if (characters!=null) {
					characters.release();
					characters = null;
				}
			}
		} // while (!done) {
	} // -----------------------------------------------------
	/*
		Matches a single EndElement node, using the
		current depth for namespace scoping.
	*/
	protected void matchEndElement() throws Exception, IOException, WellFormedException {
		CharArrayReference name = CharArrayReference.NULL_REFERENCE;
		try {
			if (m_bufferingStream.match(END_ELEMENT_OPENER, false)) {
				m_bufferingStream.advance(2);
			} else {
				illegalCharacter(m_bufferingStream.next());
			}
			name = matchQName();
			if (name!=null) {
				// resolve prefix
				int colon = name.indexOf(':');
				CharArrayReference namespacePrefix;
				CharArrayReference localName;
				if (colon>0) {
					namespacePrefix = m_stringPool.get(name, 0, colon);
					localName = m_stringPool.get(name, colon+1,name.length()-colon-1);
				} else {
					namespacePrefix = null;
					localName = m_stringPool.get(name);
				}
				// The prefix is resolved before depth drops, so a namespace declared on this same
				// element still applies to its end tag.
				CharArrayReference namespaceURI = m_prefixMapping.get(this, namespacePrefix, m_depth);
				QName qName = m_qNameTable.get(namespaceURI, localName);
				// now requiring '>'
				m_bufferingStream.skipByClass((short) 32);
				char c = m_bufferingStream.next();
				if (c!='>') {
					illegalCharacter(c);
				} else {
						/*
							Validation of elementStack().
						*/
						StackElement stackTop = (m_elementStack.isEmpty() ? null : peekElement());
						if (stackTop==null) {
							error(WellFormedException.unmatchedElement(
								qName.toString(),
								m_bufferingStream.getLineNumber(),
								m_bufferingStream.getLineOffset()));
						} else if (qName!=stackTop.getQName()) {
							error(WellFormedException.mismatchedElement(
								qName.toString(),
								stackTop.getQName().toString(),
								m_bufferingStream.getLineNumber(),
								m_bufferingStream.getLineOffset()));
						} else {
							endElement(namespacePrefix, qName);
							popElement();
							/*
								Restore white space handling.
							*/
							m_whiteSpaceHandling = (m_elementStack.isEmpty() ?
								m_defaultWhiteSpaceHandling :
								peekElement().isWhiteSpacePreserved());
						}
				}
				// Depth drops even when the end tag does not match the open element, so depth
				// follows the count of end tags rather than the element stack. After the
				// decrement, the finally block unwinds m_depth+1, which is the closed element's
				// own level. Example: a root element opened at depth 1 drops to 0 and unwinds
				// level 1.
				m_depth--;
			}
		} finally {
			// clean up prefix mapping
			m_prefixMapping.unwind(this, m_depth+1);
			if (name!=null) {
				name.release();
				name = null;
			}
		}
	} // -----------------------------------------------------
	/*
		Matches a single start tag or empty element tag, using
		the current depth for namespace scoping, so that peer
		elements can declare the same prefix again, and nested
		elements may redeclare a prefix. Returns true for an
		empty element tag.
	*/
	protected boolean matchElement() throws Exception, IOException, WellFormedException {
		CharArrayReference qName = CharArrayReference.NULL_REFERENCE;
		boolean isNil = false;
		boolean parentWhiteSpaceHandling = m_whiteSpaceHandling;
		try {
			/*
				Increase the depth for the content of this element.
			*/
			m_elementCount++;
			// Depth rises before the attributes are matched, so xmlns declarations on this tag are
			// recorded at the element's own depth and are in scope for its own name and
			// attributes.
			m_depth++;
			/*
				See that the next character is '<'.
			*/
			char c = m_bufferingStream.next();
			if (c!='<') {
				illegalCharacter(c);
				return false;
			}
			/*
				These are always legal, so we use greedy match.
			*/
			m_bufferingStream.skipByClass((short) 32);
			/*
				Gather an XMLQName.The name needs to start with a character
			*/
			qName = matchQName();
			if (qName==null) {
				error(
					WellFormedException.unexpectedEndOfFile(
						m_bufferingStream.getLineNumber(),
						m_bufferingStream.getLineOffset()));
			}
			/*
				Now, attributes can appear in a random order, including
				a namespace declaration first. The <matchAttribute()>
				method is able to detect namespace declarations, and
				will insert them into the map. Note however that
				all attributes need to be read before we can make
				sure that they are all unique, and resolve namespaces.
			*/
			while (matchAttribute());
			
			/*
				Resolve the names of all matched attributes, other
				than namespace declarations.
			*/
			int count = m_attributes.getLength();
			for (int i=0;i<count;i++) {
				if (m_attributes.isNamespace(i)==false) {
					CharArrayReference attributeprefix = m_attributes.getPrefix(i);
					// Unprefixed attributes get no mapping and so no namespace; the default
					// namespace does not apply to them. A prefix that is unmapped or system-mapped
					// is an error.
					MappedNamespace mapping = (attributeprefix!=null ? 
						m_prefixMapping.getMapping(this, attributeprefix, m_depth) :
						null);
					// check for forbidden source prefix
					if (attributeprefix!=null && (mapping==null || mapping.isSystemMapped())) {
						error(WellFormedException.illegalNamespacePrefix(
							attributeprefix.toString(),
							m_attributes.getLineNumber(i),
							m_attributes.getLineOffset(i)));
					}
					CharArrayReference namespaceURI = (mapping!=null ? mapping.getNamespaceURI() : null);
					// attributes in the XML namespace
					if (namespaceURI!=null && namespaceURI.equals(PrefixMapping.XML_URI)) {
						m_attributes.getTypeAnnotation(i).makeXMLAttribute();
						// check for reserved values
						if (m_attributes.getLocalName(i).equals(XML_SPACE)) {
							CharArrayReference whiteSpace = m_attributes.getValue(i);
							// Any xml:space value but "preserve", including "default", falls back
							// to the XMLSPACE option rather than turning preservation off.
							if (whiteSpace.equals(PRESERVE)) {
								m_whiteSpaceHandling = true;
							} else {
								m_whiteSpaceHandling = m_defaultWhiteSpaceHandling;
							}
						}
					}     
					QName attributeQName = m_qNameTable.get(namespaceURI, m_attributes.getLocalName(i));
	                // setQName returns false when another attribute of this tag already has the
	                // same resolved QName. Example: p:x and q:x, with p and q bound to the same
	                // URI.
	                if (m_attributes.setQName(i, attributeQName)==false) {
					    error(WellFormedException.uniqueAttribute(attributeQName.toString(),
							m_attributes.getLineNumber(i),
							m_attributes.getLineOffset(i)));
	                }
				}
			}
			
			/*
				Split the element name into prefix and local name.
			*/
			int colon = qName.indexOf(':');
			CharArrayReference prefix;
			CharArrayReference localName;
			
			if (colon>0) {
				prefix = m_stringPool.get(qName, 0, colon);
				localName = m_stringPool.get(qName, colon+1,qName.length()-colon-1);
			} else {
				prefix = null;
				localName = m_stringPool.get(qName);
			}
			MappedNamespace mapping = m_prefixMapping.getMapping(this, prefix, m_depth);
			/*
				Check for undeclared or forbidden prefixes.
			*/
			if (prefix!=null && (mapping==null || mapping.isSystemMapped())) {
				error(WellFormedException.illegalNamespacePrefix(
					prefix.toString(),
					m_bufferingStream.getLineNumber(),
					m_bufferingStream.getLineOffset()));
			}
			CharArrayReference namespaceURI = (mapping!=null ? mapping.getNamespaceURI() : null);
			QName namespaceQName = m_qNameTable.get(namespaceURI,localName);

			/*
				See that the document contains only one top level
				element, and that it matches the document type name.
			*/
			if (m_elementStack.isEmpty()) {
				// A second top-level element is reported, then replaces the stored root name.
				if (m_rootElementName!=null) {
					error(WellFormedException.singleRootNode(
						m_rootElementName.toString(), qName.toString()));
				}
				m_rootElementName = m_stringPool.get(qName);
				// The names are compared by reference, not by content.
				if (m_docTypeName!=null && m_docTypeName!= m_rootElementName) {
					error(WellFormedException.illegalRootElement(
						m_bufferingStream.getLineNumber(),
						m_bufferingStream.getLineOffset()));
				}
			}

			/*
				Skip whitespace. Now '/', which identifies
				EmptyElemTag, and '>' which ends the STag.
			*/
			m_bufferingStream.skipByClass((short) 32);
			char end = m_bufferingStream.next();
			if (end=='/') {
				/*
					<EmptyElemTag>, an end right away.
				*/
				end = m_bufferingStream.next();
				if (end=='>') {
					// An empty-element tag has no end tag to unwind its namespace declarations, so
					// they are removed here, at the depth they were recorded under.
					m_prefixMapping.unwind(this, m_depth);
					isNil = true;
					// Undo the increment at the top for an empty-element tag, so startElement
					// reports it at its own level. Example: a root <a/> takes m_depth from 0 to 1
					// and back to 0 and is stored at depth 0. A root <a> stays at 1, and
					// startElement stores m_depth-1, also 0.
					m_depth--;
				} else {
					illegalCharacter(end);
				}
			} else if (end!='>') {
				/*
					More illegal character.
				*/
				illegalCharacter(end);
			} else {
				isNil = false;
			}
			/*
				Report the started element.
			*/
			startElement(namespaceQName, prefix, m_attributes, isNil, null);
			
			// Only start tags are pushed. The stack holds elements still waiting for an end tag,
			// each with the white space setting in effect inside it.
			if (isNil==false) {
				pushElement(m_elementCount, prefix, namespaceQName, m_whiteSpaceHandling);
			} else {
				m_whiteSpaceHandling = parentWhiteSpaceHandling;
			}
		} finally {
			// Cleared in every case, so the next tag starts with an empty set even after an error.
			m_attributes.clear();
			if (qName!=null) {
				qName.release();
			}
		}
		return isNil;
	} // -----------------------------------------------------
	/*
		Matches a single CDATASection, dealing with all the special
		cases of embedded in the CDATA sections ("]]>" and such).
	*/
	protected void matchCDATASection() throws Exception, IOException, WellFormedException {
		CharArrayReference sequence = CharArrayReference.NULL_REFERENCE;
			
		try {	
			/*
				We are matching a character data section here. It should start
				with "<![CDATA[". If it does not start with this, we lose the
				starting section and report it as error
			*/
			if (!m_bufferingStream.match(CDATA_OPENER, true)) {
				int lineNumber = m_bufferingStream.getLineNumber();
				int lineOffset = m_bufferingStream.getLineOffset();
				checkEndInKeyword(CDATA_OPENER, lineNumber, lineOffset);
				
				sequence = m_bufferingStream.next(CDATA_OPENER.length());
				error(WellFormedException.illegalSequence(
					sequence.toString(),
					lineNumber,
					lineOffset));
				sequence.release();
				// Recover by skipping past the next '>'.
				m_bufferingStream.mark();
				sequence = m_bufferingStream.match('>', true, m_maximumChunkSize);
			} else {
				while (true) {
					CharArrayReference cdata = CharArrayReference.NULL_REFERENCE;
					try {
						m_bufferingStream.mark();
						// Text is cut at every ']'. Example: "a]b]]>" is reported as "a" and "]"
						// as partial nodes, then "b" as the complete end.
						cdata = m_bufferingStream.match(']', false, 0);
						if (cdata==null) {
							error(WellFormedException.unexpectedEndOfFile(
								m_bufferingStream.getLineNumber(),
								m_bufferingStream.getLineOffset()));
						}
						char c = m_bufferingStream.lookahead(0);
						if (c==']') {
							char d = m_bufferingStream.lookahead(1);
							if (d==']') {
								char terminator = m_bufferingStream.lookahead(2);
								if (terminator=='>') {
									// Consume "]]>"; the section ends with this complete chunk.
									m_bufferingStream.advance(3);
									cdataSection(cdata, true);
									break;
								} else {
									// "]]" without '>' is not the end. The text so far and one ']'
									// are reported as partial, then only that one ']' is consumed,
									// so the second is examined again.
									cdataSection(cdata, false);
									cdataSection(RIGHT_BRACKET, false);
									m_bufferingStream.advance(1);
								}
							} else {
								cdataSection(cdata, false);
								cdataSection(RIGHT_BRACKET, false);
								m_bufferingStream.advance(1);
							}
						} else if (c=='\uffff'){
							fatal(WellFormedException.unexpectedEndOfFile(
								m_bufferingStream.getLineNumber(),
								m_bufferingStream.getLineOffset()));
							break;
						} else {
							cdataSection(cdata, false);
						}
					} finally {
						if (cdata!=null) {
							cdata.release();
						}
					}
				} // while (true) {
			} // if (!m_bufferingStream.match(CDATA_OPENER, true)) ... } else ...
		} finally {
			/*
				Clean up previous sequence, if any.
			*/
			if (sequence!=null) {
				sequence.release();
			}
		}
	} // -----------------------------------------------------	
	/*
		Returns the QName for the specified namespace URI and local name.
	*/
	protected final QName getQName(
		CharArrayReference namespaceURI, 
		CharArrayReference localName) {
		return m_qNameTable.get(
			(namespaceURI!=null ? m_stringPool.get(namespaceURI) : null), 
			m_stringPool.get(localName));
	} // -----------------------------------------------------
	/*
		Returns the namespace URI mapped to the specified prefix.
	*/
	protected final CharArrayReference getPrefixMapping(CharArrayReference prefix) {
		return m_prefixMapping.get(prefix, m_depth+1);
	} // -----------------------------------------------------
	/*
		Matches a <QName> production.
	*/
	protected CharArrayReference matchQName() throws IOException, TLException {
		m_bufferingStream.mark();
		CharArrayReference qName = m_bufferingStream.matchQName();
		if (qName==null) {
			fatal(WellFormedException.unexpectedEndOfFile(
				m_bufferingStream.getLineNumber(),
				m_bufferingStream.getLineOffset()));
			return null;
		} else if (qName.length()==0) {
			// An empty match consumes and reports the offending character.
			illegalCharacter(m_bufferingStream.next());
			return null;
		} else if (!CharacterClasses.isLegalNameStart(qName.charAt(0))) {
			illegalCharacter(qName.charAt(0));
		}
		return qName;
	} // -----------------------------------------------------
	/*
		(Element Stack) Adds the specified element to the element stack.
	*/
	protected void pushElement(
		int elementID,
		CharArrayReference prefix,
		QName qName,
		boolean preserve) {
		m_elementStack.push(new StackElement(elementID, qName, prefix, preserve));
	} // -----------------------------------------------------
	/*
		(Element Stack) Removes and returns the element on top of the element stack.
	*/
	protected StackElement popElement() {
		return (StackElement)m_elementStack.pop();
	} // -----------------------------------------------------
	/*
		(Element Stack) Peeks at the element on top of the element stack.
	*/
	protected StackElement peekElement() {
		return (StackElement)m_elementStack.peek();
	} // -----------------------------------------------------
	/*
		(Element Stack) Peeks at the element at the specified offset
		on the stack.
	*/
	protected StackElement peekElement(int offset) {
		return (StackElement)m_elementStack.peek(offset);
	} // -----------------------------------------------------
	/*
		(Element Stack) Returns true if the element stack is empty.
	*/
	protected final boolean isElementStackEmpty() {
		return m_elementStack.isEmpty();
	} // -----------------------------------------------------
	/*
		Creates the attribute set used by this parser.
	*/
	protected Attributes getAttributes() {
		return new Attributes();
	} // -----------------------------------------------------
	/*
		Resolves a qualified name against the current set of prefix
		mappings. Returns null if the name is not a legal QName or
		its prefix is not mapped. The QName parameter is not modified.
	*/
	protected QName resolveQName(CharArrayReference qName) {
		assert(qName!=null)
			: "XMLParser::resolveQName(): qName is null.";
		
		CharArrayReference namespaceURI = null;
		CharArrayReference localName = null;
		// Surrounding white space is dropped: " a:b " gives prefix "a" and local name "b".
		CharArrayReference trimmed = Strings.trim(qName);
		
		int length = trimmed.length();
		
		if (length==0) {
			return null; 
		}
		int colonOffset = trimmed.indexOf(':');
		if (colonOffset>0) {
			/*
				Qualified name.
			*/	
			boolean legal = CharacterClasses.isLegalNameStart(trimmed.charAt(0));
			
			for (int i=1;legal && i<colonOffset;i++) {
				legal = CharacterClasses.isNameCharacter(trimmed.charAt(i));
			}
			// A colon must be followed by a name start character, so "a:" and "a:1" return null.
			legal = legal && colonOffset+1<length && trimmed.charAt(colonOffset+1)!=':' && CharacterClasses.isLegalNameStart(trimmed.charAt(colonOffset+1));
			for (int i=colonOffset+2;legal && i<length;i++) {
				legal = trimmed.charAt(i)!=':' && CharacterClasses.isNameCharacter(trimmed.charAt(i));
			}
			if (!legal) {
				return null;
			}
			// resolve namespace mapping
			CharArrayReference prefix = trimmed.getSubSequence(0, colonOffset);
			namespaceURI = m_prefixMapping.get(prefix);
			if (namespaceURI==null) {
				return null;
			}
			localName = trimmed.getSubSequence(colonOffset+1, length);
		} else {
			/*
				Unprefixed name, resolved against the
				default namespace.
			*/
			boolean legal = CharacterClasses.isLegalNameStart(trimmed.charAt(0));
			
			for (int i=1;legal && i<length;i++) {
				legal = CharacterClasses.isNameCharacter(trimmed.charAt(i));
			}
			if (!legal) {
				return null;
			}
			// Unprefixed names take the default namespace read at depth -1, the level
			// addGlobalMapping writes to.
			namespaceURI = m_prefixMapping.get(null, -1);
			localName = trimmed;
		}
		QName result = m_qNameTable.get(namespaceURI, localName);
		return result;
	} // -----------------------------------------------------
	/*
		Returns true if the XMLSPACE option of the specified
		ParserContext is set to preserve.
	*/
	protected static boolean getXMLSpaceHandling(ParserContext parserContext) {
		assert(parserContext!=null) : "XMLParser::getXMLSpaceHandling(): parserContext is null.";
		CharArrayReference result = parserContext.getOption(ParserOptions.XMLSPACE);
		// Only the exact preserve value turns preservation on; a missing option means white space
		// is not preserved.
		return (result!=null && result.equals(ParserOptions.XMLSPACE_PRESERVE));
	} // -----------------------------------------------------
	/*
		Overrides the <warning()> method to forward warnings to
		the output sequence. 
	*/
	public void warning(TLException exception) throws TLException {
		// The output sequence is notified before the base class handles the report, so it sees the
		// report even if the base class throws. The same order holds in error, fatal and info.
		m_outputSequence.notify(ErrorPriority.WARNING, exception);
		super.warning(exception);
	} // -----------------------------------------------------
	/*
		Overrides the <error()> method to forward errors to
		the output sequence. 
	*/
	public void error(TLException exception) throws TLException {
		m_outputSequence.notify(ErrorPriority.ERROR, exception);
		super.error(exception);
	} // -----------------------------------------------------
	/*
		Overrides the <fatal()> method to forward fatal errors to
		the output sequence. 
	*/
	public void fatal(TLException exception) throws TLException {
		m_outputSequence.notify(ErrorPriority.FATAL, exception);
		super.fatal(exception);
	} // -----------------------------------------------------

	/*
		Overrides the <info()> method to forward informative messages to
		the output sequence. Informative messages are sent by the
		<XMLParser> to report aborts.
	*/
	public void info(TLException exception) throws TLException {
		m_outputSequence.notify(ErrorPriority.INFO, exception);
		super.info(exception);
	} // -----------------------------------------------------
	/**
	 * Checks text content chunk by chunk. It flags "]]>" and tracks whether every character so far
	 * is literal white space. State persists until reset().
	 */
	private final class TextValidator
		implements CharacterValidator {
		/*
			Number of consecutive ']' characters seen, up to two.
		*/
		private int m_position;
		/*
			Whether all characters seen so far are white space.
		*/
		private boolean m_isAllWhitespace;
		
		{
			// A new validator starts as all white space, the same state reset() leaves.
			m_isAllWhitespace = true;
		};
		
		public final boolean isEntityEscape(char c) {
			return c=='&';
		} // -----------------------------------------------------
		public final boolean escapeEntity(Entity entity, boolean recursive) 
			throws TLException {
			if (XMLParser.this.m_isStandalone && entity.isGeneral() && !entity.isBuiltIn()) {
				XMLParser.this.error(ValidityConstraint.standaloneEntities(entity.getName().toString()));
			}
			return !recursive;
		} // -----------------------------------------------------
		/*
			Excludes entities that are included as markup; the predefined
			ones stand for a character of data.
		*/
		public final boolean includeInLiteral(Entity entity) {
			return entity.isBuiltIn() || !entity.isIncludedAsMarkup();
		} // -----------------------------------------------------
		/*
			Checks each character of a text node.
		*/
		public final void validate(char c, boolean recursive, boolean finalReplacement) throws TLException {
			// check for legal character
			if (CharacterClasses.isSimpleStringCharacter(c)==false) {
				XMLParser.this.illegalCharacter(c);
			}
			switch (m_position) {
				case 0:
					/*
						Look for the first ']'.
					*/
					if (c==']') {
						m_position++;
					}
					break;
				case 1:
					/*
						Look for the second ']'.
					*/
					if (c==']') {
						m_position++;
					} else {
						m_position = 0;
					}
					break;
				// Further ']' characters keep the state at 2, so "]]]>" is still caught. A '>'
				// from entity replacement text does not count.
				case 2:
					/*
						"]]" seen. A following '>' forms "]]>", which
						is not allowed in text.
					*/
					if (!recursive && c=='>') {
						XMLParser.this.error(WellFormedException.invalidTextContent(
							XMLParser.this.m_bufferingStream.getLineNumber(),
							XMLParser.this.m_bufferingStream.getLineOffset()));
					} else if (c==']') {
						/*
							still after "]]"
						*/
						break;
					} else {
						m_position = 0;
					}
					break;
			}
			// Any character from entity replacement text makes the text count as non-white space,
			// even a space.
			m_isAllWhitespace = m_isAllWhitespace && 
				!recursive && 
				CharacterClasses.isWhitespace(c);
		} // -----------------------------------------------------
		public final void reset() {
			m_position = 0;
			m_isAllWhitespace = true;
		} // -----------------------------------------------------
		public final boolean isAllWhitespace() {
			return m_isAllWhitespace;
		} // -----------------------------------------------------
	}

	/**
	 * Checks attribute values. It rejects '<', and for general entities it checks that references
	 * inside their replacement text are declared and not external.
	 */
	protected final class AttributeValidator
		implements CharacterValidator {
		private CharArrayReference m_name;
		private final EntityIterator m_entityIterator = new EntityIterator();
		public final boolean isEntityEscape(char c) {
			return c=='&';
		} // -----------------------------------------------------
		/*
			External and parameter entities are excluded.
		*/
		public final boolean includeInLiteral(Entity entity) {
			return !entity.isExternal() && !entity.isParameter();
		} // -----------------------------------------------------
		/*
			Checks that the entities referenced by a general entity
			are declared and not external.
		*/
		public final boolean escapeEntity(Entity entity, boolean recursive) 
			throws TLException {
			assert(entity!=null) : "AttributeValidator::escapeEntity(): entity is null.";
			if (entity.isGeneral() && !entity.isBuiltIn()) {
				if (XMLParser.this.m_isStandalone) {
					XMLParser.this.error(ValidityConstraint.standaloneEntities(entity.getName().toString()));
				} else if (entity.isResolved()) {
					// Replacement text is read in full, from offset 0 up to Integer.MAX_VALUE, to
					// list the entity references it contains.
					m_entityIterator.target(entity.getValue(
						XMLParser.this, 
						XMLParser.this.m_parserContext, 
						0, 
						Integer.MAX_VALUE,
						false));
					while (m_entityIterator.hasNext()) {
						CharArrayReference refName = (CharArrayReference)m_entityIterator.next();
						Entity refEntity = XMLParser.this.retrieve(refName, false);
						if (refEntity==null) {
							XMLParser.this.error(WellFormedException.entityDeclared(refName.toString()));
						} else if (refEntity.isExternal()) {
							XMLParser.this.error(WellFormedException.attributeValueExternalEntityIndirect(
									m_name.toString(), 
									refName.toString()));							
						}
					}
				}
			}
			return !recursive;
		} // -----------------------------------------------------
		/*
			Checks each character of an attribute value.
		*/
		public final void validate(char c, boolean recursive, boolean finalReplacement) throws TLException {
			// A '<' is accepted only when it comes from replacement text and is part of the final
			// replacement.
			if (c=='<' && (!recursive || !finalReplacement)) {
				/*
					No '<' in attribute values.
				*/
				XMLParser.this.error(WellFormedException.noLAngleInAttributeValue(
					m_name.toString(), 
					XMLParser.this.m_bufferingStream.getLineNumber(),
					XMLParser.this.m_bufferingStream.getLineOffset()));
			}
		} // -----------------------------------------------------
		/*
			Sets the name of the attribute whose value is validated.
		*/
		public final void associateName(CharArrayReference name) {
			assert(name!=null) : "AttributeValidator::associateName(): name is null.";
			m_name = name;
		} // -----------------------------------------------------
	} // class AttributeValidator

	/**
	 * Immutable record of an open element: its ordinal from m_elementCount, its resolved name, its
	 * prefix, and the white space setting inside it.
	 */
	protected static class StackElement {
		private final int m_uniqueId;
		private final QName m_qName;
		private final CharArrayReference m_prefix;
		private final boolean m_whiteSpaceHandling;

		protected StackElement(
			int uniqueId,
			QName qName,
			CharArrayReference prefix,
			boolean whiteSpaceHandling) {
			m_uniqueId = uniqueId;
			m_qName = qName;
			m_prefix = prefix;
			m_whiteSpaceHandling = whiteSpaceHandling;
		} // -----------------------------------------------------
		public final int getUniqueId() {
			return m_uniqueId;
		} // -----------------------------------------------------
		public final QName getQName() {
			return m_qName;
		} // -----------------------------------------------------
		public final CharArrayReference getPrefix() {
			return m_prefix;
		} // -----------------------------------------------------
		public final boolean isWhiteSpacePreserved() {
			return m_whiteSpaceHandling;
		} // -----------------------------------------------------
	}

}
