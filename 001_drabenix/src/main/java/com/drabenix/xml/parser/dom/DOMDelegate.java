package com.drabenix.xml.parser.dom;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;

import org.w3c.dom.Attr;

/**
 * 
 * <p> The <code>DOMDelegate</code> is an <code>OutputSequence</code> which is
 * used to receive a sequence of parser output and write it into a DOM
 * Document. 
 * 
 */
public class DOMDelegate implements OutputSequence
{
	// Our Document
    private org.w3c.dom.Document m_document = null;

    /** Stack which maintains our element contexts */
    private Stack m_ancestorElementStack = null;

    /** The current comment node */
    private org.w3c.dom.Comment m_commentInProgress = null;

	/** Used to aggregate partial CDATA and PI data */
	private UnsyncStringBuffer m_dataInProgress = new UnsyncStringBuffer();

    /** The current element */
    private org.w3c.dom.Element m_elementInProgress;

    /** Construct a <code>DOMDelegate</code> */
    public DOMDelegate()
    {
        // The stack holds the open elements, and its size is the depth a child of the top element
        // must carry.
        m_ancestorElementStack = new Stack();        
    }

    /**
    * Notify the <code>OutputSequence</code> with a message which may
    * indicate a <code>TLException</code>.
    * @param priority a <code>Priority</code> value which indicates the
    * nature of the message
    * @param message a <code>TLException</code> object which contains the
    * component-specific message
    */
    public void notify( Priority priority, TLException message ) throws TLException
    {
    }

    /** Obtain the document */
    public org.w3c.dom.Document getDocument()
    {
        // Null until storeDocument() has run.
        return m_document;
    }

    /**
     * Caches the string representing the name of the document
     * @param documentURI the name of the document as specified by
     * the user
     */
    public void identify( CharArrayReference documentURI )
        throws TLException
    {
    }

    /**
     * Obtain the name-tabe from this <code>OutputSequence</code>.
     * @return the name-table
     */
    public QNameTable getNameTable()
    {
        // No name table is kept, so callers always get null.
        return null;
    }

    /**
    * Start a new, empty DOM document.
    * @param documentURI the URI of the document
    */
    public void storeDocument( CharArrayReference documentURI ) throws TLException
    {
        try
        {
            // Each call replaces any earlier document. If the builder cannot be configured, the
            // exception is dropped and m_document keeps its previous value, which is null on first
            // use. Every store method below dereferences m_document, so this must run first.
            m_document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch( javax.xml.parsers.ParserConfigurationException ignore )
        {}
    }

    /**
    * Accept namespace declarations
    * @param nodeId
    * @param prefix the prefix associated with the namespace or null to
    * indicate the default namespace
    * @param namespaceURI a namespace URI
    * @param depth an integer value which indicates the depth (nested element
    * levels) of the current Namespace node
    * @param attribute the attribute markup of the declaration
    * @param isComplete true if the node is completely specified, false otherwise
    */
    public void storeNamespace( int nodeId, CharArrayReference prefix,
                                CharArrayReference namespaceURI, int depth,
                                AttributeMarkup attribute, boolean isComplete )
    throws ChainableException
    {
		// The declaration goes to the most recently stored element, as attributes do; a null
		// prefix declares the default namespace.
		m_elementInProgress.setAttributeNS( javax.xml.XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
											prefix != null ? "xmlns:" + prefix : "xmlns",
											namespaceURI.toString() );
    }

    /**
     * Accept an <code>Attribute</code>
     * @param nodeId a node type identifier
     * @param prefix an untyped value which provides the prefix for the
     * attribute
     * @param name an untyped value which identifies the attribute within the attribute
     * list
     * @param value an xs:string value which contains the attribute value
     * @param depth an int value which indicates the nesting depth of the
     * attribute, which is one less than the element itself
     * @param annotation a <code>TypeAnnotation</code> value which extends the base
     * attribute information with datatype information and values
     * @param attribute the attribute markup
     * @param isComplete an <code>boolean</code> value which is set to true if the
     * node is complete and false if it is partial
     * @throws ChainableException 
     */
    public void storeAttribute( int nodeId, CharArrayReference prefix, QName name,
                                CharArrayReference value, int depth, TypeAnnotation annotation,
								AttributeMarkup attribute, boolean isComplete )
		throws ChainableException
    {
		// Attributes go to the most recently stored element, not to one chosen by depth, and
		// closeElements() is not called. They must therefore arrive after their element and before
		// the next one. Before any storeElement() call, m_elementInProgress is null.
		if( name.getNamespaceURI() != null )
		{
			// setAttributeNodeNS replaces an existing attribute with the same namespace URI and
			// local name.
			org.w3c.dom.Attr attributeInProgress = m_document.createAttributeNS( name.getNamespaceURI().toString(),
																				 prefix + ":" + name.getLocalName() );
			attributeInProgress.setValue( value.toString() );
			m_elementInProgress.setAttributeNodeNS( attributeInProgress );
		}
		else
		{
			// setAttributeNode replaces an existing attribute of the same name.
			Attr attributeInProgress = m_document.createAttribute( name.getLocalName().toString() );
			attributeInProgress.setValue( value.toString() );
			m_elementInProgress.setAttributeNode( attributeInProgress );
		}
	}

    /**
     * <p> Accept a <code>Binary</code>
     * @param nodeId a node type identifier
     * @param contentType the content type of the data
     * @param data an untyped value which contains the folded data
     * @param start an int value which contains an offset into the data field
     * @param length an int value which contains the number of valid characters
     * in the data field
     * @param depth an int value which indicates the nesting depth of the
     * Binary
     * @param isComplete an <code>boolean</code> value which is set to true if the
     * node is complete and false if it is partial
     * @return void
     */
    public void storeBinary( int nodeId, CharArrayReference contentType, byte[] data,
							 int start, int length, int depth, boolean isComplete )
		throws TLException
    {
		// Called even though nothing is stored, so the ancestor stack stays in step with the
		// depths of the stream.
		closeElements( depth );

		// To be implemented

	}

    /**
     * <p> Accept a <code>CData</code>.  Note that this method may
     * be called more than once because some processes distribute
     * CData nodes across multiple sequences.
     * @param nodeId a node type identifier
     * @param data an untyped value which contains the folded data
     * @param depth an int value which indicates the nesting depth of the
     * CData
     * @param isComplete an <code>boolean</code> value which is set to true if the
     * node is complete and false if it is partial
     * @return void
     */
    public void storeCData( int nodeId, CharArrayReference data, int depth, boolean isComplete )
		throws TLException
    {
		closeElements( depth );
		
		// Partial chunks collect in m_dataInProgress, which storePI() also uses. A partial CDATA
		// and a partial PI must not interleave.
		if( ! isComplete )
			m_dataInProgress.append( data );
		else
		{
			// The data of the completing call is appended to any buffered chunks, and the node
			// takes the whole text.
			m_dataInProgress.append( data );
			org.w3c.dom.CDATASection cdataSection = m_document.createCDATASection( m_dataInProgress.toString() );
			System.err.println( "CDATA = " + cdataSection );
			addNodeToParentOrDocument( cdataSection );
			// Clearing after every completed node keeps the next CDATA or PI from inheriting this
			// text.
			m_dataInProgress.clear();
		}
	}

    /**
     * <p> Accept a <code>Comment</code>.  Note that this method may
     * be called more than once some processes distribute
     * Comments across multiple sequences.
     * @param nodeId a node type identifier
     * @param data an untyped value which contains the folded data
     * @param depth an int value which indicates the nesting depth of the
     * Comment
     * @param isComplete an <code>boolean</code> value which is set to true if the
     * node is complete and false if it is partial
     * @return void
     */
    public void storeComment( int nodeId, CharArrayReference data, int depth, boolean isComplete )
		throws TLException
    {
		// The comment is placed at the depth of the completing call, because only then is it
		// attached.
		closeElements( depth );

		org.w3c.dom.Comment commentNode;
        // The first chunk creates a detached node and later chunks append to it. The node stays
        // out of the tree until isComplete is true.
        if( m_commentInProgress != null )
		{
			commentNode = m_commentInProgress;
            commentNode.appendData( data.toString() );
        }
		else
			commentNode = m_document.createComment( data.toString() );

        if( isComplete )
        {
			addNodeToParentOrDocument( commentNode );
            m_commentInProgress = null;
        }
		else
            m_commentInProgress = commentNode;
	}

    /** <p> Accept an <code>Element</code>
     * @param nodeId a node type identifier
     * @param prefix an untyped value which provides the prefix for the
     * element
     * @param name an untyped value which contains the tag-name
     * @param depth an int value which indicates the nesting level
     * @param typeAnnotation an <code>ElementAnnotation</code> value which
     * contains extended type information for the element
     * @param isNil an <code>boolean</code> value which indicates whether the element
     * is empty or not
     */
    public void storeElement(int nodeId, CharArrayReference prefix, QName name,
                             int depth, ElementAnnotation typeAnnotation, boolean isNil)
		throws TLException
    {
		// This must run before the new element is appended, so the element attaches to its parent
		// at depth - 1 rather than to a sibling left open.
		closeElements( depth );
			
        if( name.getNamespaceURI() != null )
			m_elementInProgress = m_document.createElementNS( name.getNamespaceURI().toString(),
															  (prefix != null ? prefix + ":" : "") + name.getLocalName() );
		else
			m_elementInProgress = m_document.createElement( name.getLocalName().toString() );

        addNodeToParentOrDocument( m_elementInProgress );

        // A nil element is never pushed, so it cannot receive children. Nodes that follow it
        // attach to its parent or an outer element.
        if( ! isNil )
    		m_ancestorElementStack.push( m_elementInProgress );
    }

    /** <p> Accept a <code>PI</code>.  Note that this method may
     * be called more than once some processes distribute
     * PI's across multiple sequences.
     * @param nodeId a node type identifier
     * @param target an untyped value which contains the target for the PI
     * @param data an untyped value which contains the folded data
     * @param depth an int value which indicates the nesting depth of the
     * PI
     * @param whitespace the whitespace of the PI
     * @param isComplete an <code>boolean</code> value which is set to true if the
     * node is complete and false if it is partial
     * @return void
     */
    public void storePI( int nodeId, CharArrayReference target, CharArrayReference data,
									   int depth, CharArrayReference whitespace, boolean isComplete )
		throws TLException
    {
		closeElements( depth );
	
		if( ! isComplete )
			m_dataInProgress.append( data );
		else
		{
			// As with CDATA, the final data is appended to the buffered chunks. The target comes
			// from the completing call only.
			m_dataInProgress.append( data );
			org.w3c.dom.ProcessingInstruction processingInstruction = m_document.createProcessingInstruction( target.toString(), m_dataInProgress.toString() );
			
			addNodeToParentOrDocument( processingInstruction );
			m_dataInProgress.clear();
		}
	}

    /**
     * <p> Accept a <code>Text</code>.  Note that this method may
     * be called more than once some processes distribute
     * Text across multiple sequences.
     * @param nodeId a node type identifier
     * @param data an untyped value which contains the folded data
     * @param depth an int value which indicates the nesting depth of the
     * Text
     * @param isComplete an <code>boolean</code> value which is set to true if the
     * node is complete and false if it is partial
     * @return void
     */
    public void storeText(int nodeId, CharArrayReference data, int depth, boolean isComplete)
		throws TLException
    {
		closeElements( depth );
	
		// Each call creates its own Text node, partial or not, and adjacent nodes are not merged.
		org.w3c.dom.Text textNode = m_document.createTextNode( data.toString() );
			
		addNodeToParentOrDocument( textNode );
	}

    /** <p> Accept a white space node
     * @param nodeId a node type identifier
     * @param data an untyped value which contains the white space
     * @param depth an int value which indicates the nesting level
     * @param isComplete true if the node is complete, false if it is partial
     */
    public void storeWhiteSpace(int nodeId, CharArrayReference data, int depth, boolean isComplete)
		throws TLException
    {
		// Nothing is stored, but the stack is still trimmed to this depth.
		closeElements( depth );
	
		// To be implemented
    }

    /** <p> Accept an XML Declaration
     * @param nodeId a node type identifier
     * @param version an untyped value which contains the version tag
     * @param encoding an untyped value which contains the encoding tag
     * @param standalone an untyped value which contains the standalone deelcaration
     * @param original an untyped value which contains the original folded
     * xml declaration
     */
    public void storeXMLDeclaration
		(int nodeId, CharArrayReference version, CharArrayReference encoding,
		 CharArrayReference standalone, CharArrayReference original)
		throws TLException
    {
		// To be implemented
	}

    /** <p> Accept a Doc Type Declaration
     * @param nodeType a node type identifier
     * @param rootElementName an untyped value which contains the name
     * of the root element
     * @param externalId an untyped value which contains the external
     * identifier
     * @param declarations an untyped value which contains the internal
     * declarations
     * @param markup the doc type markup
     * @param isComplete true if the node is complete, false if it is partial
     */
    public void storeDocTypeDeclaration
		(int nodeType, CharArrayReference rootElementName,
		 CharArrayReference externalId, CharArrayReference declarations,
		 DocTypeMarkup markup, boolean isComplete)
		throws TLException
    {
		// To be implemented
	}

    /** <p> Accept a value item
     * @param value a <code>TypedValue</code> value
     */
    public void storeTypedValue( TypedValue value )
		throws TLException
    {
		// To be implemented
    }

    /** <p> Set the sequence complete
     */
    public void setComplete() throws TLException
    {}

    /**
     * Accepts simple text.
     * @param text the <code>CharArrayReference</code> which
     * contains the parsed character data for this text section.
     * @param isComplete true if the text is complete.
     * @throws Exception thrown if any part of the output
     * sequence chain fails.
     */
    public void text( CharArrayReference text, boolean isComplete )
		throws Exception
    {
        // No depth is given and isComplete is ignored, so the node goes to whatever element is on
        // top of the stack.
        org.w3c.dom.Text textNode = m_document.createTextNode( text.toString() );
        addNodeToParentOrDocument( textNode );
    }

	/**
	 * Accepts a cdata section.  A cdata section represents a section of
	 * data which contains characters that would otherwise be members of
	 * elements.
	 * @param data the <code>CharArrayReference</code> which
	 * contains the cdata text for this text section.
	 * @param isComplete true if the cdata section is complete.
	 * @throws Exception thrown for any error which may have occurred
	 * while outputting the cdata.
	 */
	public void cdataSection( CharArrayReference data, boolean isComplete )
	    throws Exception
	{
        // Like text(), this ignores isComplete and does not trim the stack. Each call makes a
        // separate CDATA node.
        org.w3c.dom.CDATASection cdataNode = m_document.createCDATASection( data.toString() );
        addNodeToParentOrDocument( cdataNode );
	}

	/**
	 * Accepts a doc type declaration.
	 * @param name the <code>CharArrayReference</code> which
	 * contains the document type's name.
	 * @param externalId the <code>CharArrayReference</code> which
	 * contains the external id identifier for the document type
	 * @param markup the <code>CharArrayReference</code> which
	 * contains the "internal subset" markup declaration for the document type
	 * @param isComplete true if the declaration is complete.
	 * @throws Exception thrown for any error which may have occurred
	 * while outputting the doc type.
	 */
	public void docTypeDeclaration( CharArrayReference name, CharArrayReference externalId,
									CharArrayReference markup, boolean isComplete )
		throws Exception
	{
		// To be implemented
	}

    /**
    * Add the given <code>Node</code> to the current parent element, or to
    * the document if there is none.
    */
    private void addNodeToParentOrDocument( org.w3c.dom.Node nodeToAdd )
    {
            // At document level the DOM accepts only one element and no text. A second depth-0
            // element, or depth-0 text, is rejected by appendChild.
            if( ! m_ancestorElementStack.isEmpty() )
                ((org.w3c.dom.Element)m_ancestorElementStack.peek()).appendChild( nodeToAdd );
			else
				m_document.appendChild( nodeToAdd );
    }
	
    /**
     * Utility which will close any elements which have not been properly closed
     * in the input stream for the current depth.
	 * @param level an int value which indicates the level to which the
	 * method should close lingering elements
     */
    protected void closeElements( int level )
    {
        // Pops until no more than level elements stay open, so a node at depth d becomes a child
        // of the d-th open element. Depth 0 empties the stack and the node goes to the document.
        // For example, with 3 open elements, depth 1 pops two.
        while( ! m_ancestorElementStack.isEmpty() && level < m_ancestorElementStack.getSize() )
			m_ancestorElementStack.pop();
    }

}
