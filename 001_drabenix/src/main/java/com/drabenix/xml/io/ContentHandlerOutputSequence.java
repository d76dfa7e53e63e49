package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.exception.InvalidOperationException;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The <code>ContentHandlerOutputSequence</code> class connects an
 * <code>OutputSequence</code> to a SAX <code>ContentHandler</code>.
 */

public class ContentHandlerOutputSequence implements OutputSequence
{
    	/**
    	 * The <code>ContentHandler</code> that is used by this
    	 * <code>ContentHandlerOutputSequence</code>.
    	 */
	protected ContentHandler m_contentHandler;
	
    	/**
         * The <code>Stack</code> used to store the element names.
         */
	protected Stack m_elements;

	/**
	 * The <code>Stack</code> used to store the prefix-URI mappings of
	 * open elements, each element's mappings preceded by a null marker.
	 */
	protected Stack m_prefixes;
	
	/**
	 * The <code>Attributes</code> class used to store the attributes.
	 */
	protected AttributesImpl m_attributes;

	/**
	 * The last registered element's namespace prefix.
	 */
	protected CharArrayReference m_lastPrefix;
	
	/**
	 * The last registered element name.
	 */
	protected QName m_lastName;

	/**
	 * The <code>ContentHandler</code> depth counter.
	 */
	protected int m_depth;
	
	/**
	 * A tag indicating whether an <code>OutputSequence</code> has been
	 * started.
	 */
	protected boolean m_isStarted;
	
	/**
	 * The <code>StringBuffer</code> used to store attribute and
	 * namespace values when appending to chunks.
	 */
	protected UnsyncStringBuffer m_buffer;
	
	/**
	 * A tag indicating whether an <code>OutputSequence</code> has been
	 * completed.
	 */
	protected boolean m_isEnded;
	
        /**
	 * A string constant representing the type of the attributes currently
	 * supported, i.e., CDATA.
	 */    
    	protected static final String CDATA = "CDATA";
   
    	/**
	 * Constructs an "OutputSequence" on top of a SAX
	 * "ContentHandler".
	 * 
	 * @param contentHandler The "ContentHandler" used to forward events.
	 */
	
	public ContentHandlerOutputSequence ( ContentHandler contentHandler )
	{
		assert contentHandler != null : "ContentHandlerOutputSequence(): contentHandler is null.";
		
		m_contentHandler = contentHandler;
		m_elements = new Stack ();
		m_prefixes = new Stack ();
		m_attributes = new AttributesImpl ();
		// -1 means no element is open. m_depth is the depth of the innermost started element, so
		// starting a root element at depth 0 raises it to 0.
		m_depth = -1;
		m_isStarted = false;
		m_buffer = new UnsyncStringBuffer();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#getNameTable()
	 */
	public final QNameTable getNameTable() { 
    	// No name table is offered, so OutputSequenceContentHandler builds its own QNameTable.
    	return null; 
    	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#identify(com.drabenix.util.CharArrayReference)
	 */
	public void identify ( CharArrayReference documentURI ) throws TLException
	{
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storeDocument(com.drabenix.util.CharArrayReference)
	 */
	public final void storeDocument ( CharArrayReference documentURI )
	{
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storeNamespace(int, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, int, com.drabenix.parser.markup.AttributeMarkup, boolean)
	 */
	public final void storeNamespace ( int nodeId,
									   CharArrayReference prefix,
									   CharArrayReference namespaceURI,
									   int depth,
									   AttributeMarkup attributeMarkup,
									   boolean isComplete ) throws TLException
	{
		assert namespaceURI != null : "ContentHandlerOutputSequence::storeNamespace(): namespaceURI is null.";
		
		if ( isComplete )
		{
        		String convertedPrefix = ( prefix != null ) ? prefix.toString() : "";
        		String convertedNamespace;
        		
        		// Earlier incomplete chunks of this value are waiting in m_buffer; the final chunk
        		// is appended and the buffer emptied. The buffer is shared with attribute values,
        		// so chunks of two different values must not interleave.
        		if ( m_buffer.length () > 0 )
        		{
        			m_buffer.append ( namespaceURI );
        			convertedNamespace = m_buffer.toString();
        			m_buffer.clear ();
        		}
        		else 
        		{
        			convertedNamespace = namespaceURI.toString();
        		}
			
			try
			{
				// Mappings stored after storeElement are reported here, before the deferred
				// startElement, which is the order SAX requires.
				m_contentHandler.startPrefixMapping ( convertedPrefix, convertedNamespace );
				
				// Pushed only once startPrefixMapping has succeeded, so closeElements ends only
				// mappings that were started. The prefix goes first, so closeElements pops the URI
				// and then the prefix.
				m_prefixes.push ( convertedPrefix );
				m_prefixes.push ( convertedNamespace );
			}
			catch ( SAXException saxException )
			{
				throw new InvalidOperationException("", saxException );
			}
		}
		else 
		{
			// Incomplete chunk: kept until the call that has isComplete set.
			m_buffer.append ( namespaceURI );
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storeAttribute(int, com.drabenix.util.CharArrayReference, com.drabenix.util.xml.QName, com.drabenix.util.CharArrayReference, int, com.drabenix.validation.TypeAnnotation, com.drabenix.parser.markup.AttributeMarkup, boolean)
	 */
	public final void storeAttribute ( int nodeId,
									   CharArrayReference prefix,
									   QName name,
									   CharArrayReference value,
									   int depth,
									   TypeAnnotation annotation,
									   AttributeMarkup markup,
									   boolean isComplete )
	{
		assert name != null && name.getLocalName() != null : "ContentHandlerOutputSequence::storeAttribute(): name is null.";
		assert value != null : "ContentHandlerOutputSequence::storeAttribute(): value is null.";
		
		if ( isComplete )
		{
        		CharArrayReference namespaceURI = name.getNamespaceURI();
        		CharArrayReference localName = name.getLocalName();
        		StringBuffer stringBuffer = new StringBuffer ();
			
        		if ( prefix != null )
        		{
        			stringBuffer.append ( prefix.getArray(), prefix.getOffset(), prefix.getLength() );
        			stringBuffer.append(':');
        		}
			
        		stringBuffer.append ( localName.getArray(), localName.getOffset(), localName.getLength() );
			
        		String attributeValue;
        		
        		if ( m_buffer.length () > 0 )
        		{
        			m_buffer.append ( value );
        			attributeValue = m_buffer.toString();
        			m_buffer.clear ();
        		}
        		else 
        		{
        			attributeValue = value.toString();
        		}
			
        		// Collected until closeElements starts the pending element. Every attribute is
        		// reported as CDATA, and an empty URI stands for no namespace.
        		m_attributes.addAttribute ( ( namespaceURI != null ) ? namespaceURI.toString() : "",
        									localName.toString(),
        									stringBuffer.toString(),
        									CDATA,
        									attributeValue
			);
		}
		else 
		{
			m_buffer.append ( value );
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storeBinary(int, com.drabenix.util.CharArrayReference, byte[], int, int, int, boolean)
	 */
	public final void storeBinary ( int nodeId,
									CharArrayReference contentType,
									byte[] data,
									int offset,
									int length,
									int depth,
									boolean isComplete )
	{
		// Binary data is not forwarded.
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storeCData(int, com.drabenix.util.CharArrayReference, int, boolean)
	 */
	public final void storeCData ( int nodeId,
								   CharArrayReference data,
								   int depth,
								   boolean isComplete ) throws TLException
	{	
		assert data != null : "ContentHandlerOutputSequence::storeCData(): data is null.";
		
		// Starts any pending element and closes open elements at this depth or deeper, so the data
		// lands in its parent at depth - 1.
		closeElements ( depth );
		
		try
		{
			// CDATA sections reach the handler as plain characters, and each chunk is a separate
			// call whatever isComplete says.
			m_contentHandler.characters ( data.getArray(), data.getOffset(), data.getLength() );
		}
		catch ( SAXException saxException )
		{
			throw new InvalidOperationException("", saxException );
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storeComment(int, com.drabenix.util.CharArrayReference, int, boolean)
	 */
	public final void storeComment ( int nodeId,
									 CharArrayReference data,
									 int depth,
									 boolean isComplete ) throws TLException
	{
		// Elements are still closed so the depth bookkeeping and element order stay right, even
		// though the comment itself is dropped.
		closeElements ( depth );
		
		// Comments are not forwarded.
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storeElement(int, com.drabenix.util.CharArrayReference, com.drabenix.util.xml.QName, int, com.drabenix.validation.ElementAnnotation, boolean)
	 */
	public final void storeElement ( int nodeId,
									 CharArrayReference prefix,
									 QName name,
									 int depth,
									 ElementAnnotation annotation,
									 boolean isNil ) throws TLException
	{
		// The element is not started here. It waits in m_lastName until the next event, so
		// namespaces and attributes stored in between reach its startElement call.
		closeElements(depth);
		
		// Copied because callers may reuse the prefix buffer for later names. The copy is released
		// once the element is started.
		m_lastPrefix = ( prefix != null ) ? prefix.copy ( false ) : null;
		m_lastName = name;
		
		// Marks where this element's prefix mappings begin on m_prefixes; closeElements pops back
		// to this marker.
		m_prefixes.push ( null );
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storePI(int, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, int, com.drabenix.util.CharArrayReference, boolean)
	 */
	public final void storePI ( int nodeId,
								CharArrayReference target,
								CharArrayReference data,
								int depth,
								CharArrayReference whiteSpace,
								boolean isComplete ) throws TLException
	{
		assert target != null : "ContentHandlerOutputSequence::storePI(): target is null.";
		assert data != null : "ContentHandlerOutputSequence::storePI(): data is null.";
		
		closeElements ( depth );
		
		try
		{
			m_contentHandler.processingInstruction ( target.toString(), data.toString() );
		}
		catch ( SAXException saxException )
		{
			throw new InvalidOperationException("", saxException );
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storeText(int, com.drabenix.util.CharArrayReference, int, boolean)
	 */
	public final void storeText ( int nodeId,
				      			  CharArrayReference data,
				      			  int depth,
				      			  boolean isComplete ) throws TLException
	{
		assert data != null : "ContentHandlerOutputSequence::storeText(): data is null.";
			
		closeElements ( depth );
		
		try
		{
			m_contentHandler.characters ( data.getArray(), data.getOffset(), data.getLength() );
		}
		catch ( SAXException saxException )
		{
			throw new InvalidOperationException("", saxException );
		}
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storeWhiteSpace(int, com.drabenix.util.CharArrayReference, int, boolean)
	 */
	public final void storeWhiteSpace ( int nodeId,
										CharArrayReference data,
										int depth,
										boolean isComplete ) throws TLException
	{
		assert data != null : "ContentHandlerOutputSequence::storeWhiteSpace(): data is null.";
		
		closeElements ( depth );
		
		try
		{
			m_contentHandler.ignorableWhitespace ( data.getArray(), data.getOffset(), data.getLength() );
		}
		catch ( SAXException saxException )
		{
			throw new InvalidOperationException("", saxException );
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storeXMLDeclaration(int, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference)
	 */
	public final void storeXMLDeclaration ( int nodeId,
											CharArrayReference version,
											CharArrayReference encoding,
											CharArrayReference standalone,
											CharArrayReference original )
	{
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storeDocTypeDeclaration(int, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, com.drabenix.util.CharArrayReference, com.drabenix.parser.markup.DocTypeMarkup, boolean)
	 */
	public final void storeDocTypeDeclaration ( int nodeId,
												CharArrayReference name,
												CharArrayReference externalId,
												CharArrayReference declarations,
												DocTypeMarkup markup,
												boolean isComplete )
	{ 
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#storeTypedValue(com.drabenix.xml.types.TypedValue)
	 */
	public final void storeTypedValue ( TypedValue typedValue )
	{ 
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.OutputSequence#setComplete()
	 */
	public final void setComplete () throws TLException
	{
		if ( !m_isEnded )
		{
			try
			{
				// Depth 0 starts any pending element and closes every open element, leaving
				// m_depth at -1.
				closeElements ( 0 );
				
				m_contentHandler.endDocument ();
				
				// Set only after endDocument has returned, so repeated calls send endDocument
				// once.
				m_isEnded = true;
			}
			catch ( SAXException saxException )
			{
				throw new InvalidOperationException("", saxException );
			}
		}
	}


	public final void notify ( Priority notification, 
							   TLException exception )
	{
	}

	/**
	 * Starts the pending element, if any, and closes open elements
	 * down to the given depth.
	 */
	protected void closeElements ( int depth ) throws TLException
	{
		try
		{
			// startDocument is sent by the first event, before any prefix mapping.
			if ( !m_isStarted )
			{
				m_contentHandler.startDocument ();
				
				m_isStarted = true;
			}
			
			if ( m_lastName != null )
			{
				CharArrayReference namespaceURI = m_lastName.getNamespaceURI ();
				CharArrayReference localName = m_lastName.getLocalName ();
				
				String convertedLocal = localName.toString ();
				String convertedURI = ( namespaceURI != null ) ? namespaceURI.toString () : "";
				
				StringBuffer stringBuffer = new StringBuffer ();
				
				if ( m_lastPrefix != null )
				{
					stringBuffer.append ( m_lastPrefix.getArray(), m_lastPrefix.getOffset(), m_lastPrefix.getLength() );
					stringBuffer.append(':');
				}
				
				stringBuffer.append ( localName.getArray(), localName.getOffset(), localName.getLength() );
				
				String convertedQName = stringBuffer.toString ();
				
				// m_attributes is reused for every element and cleared right after this call, so a
				// handler that keeps attributes past startElement must copy them.
				m_contentHandler.startElement ( convertedURI, convertedLocal, convertedQName, m_attributes );
				
				// Three entries per element, popped in reverse order when it ends.
				m_elements.push ( convertedQName );
				m_elements.push ( convertedLocal );
				m_elements.push ( convertedURI );
				
				m_depth++;
				
				m_attributes.clear ();
				m_lastName = null;
				
				if ( m_lastPrefix != null )
				{
					m_lastPrefix.release ();
					m_lastPrefix = null;
				}
			}
			
			// Closes every element whose depth is at least the given one. Example: m_depth 2 and
			// depth 1 end the elements at depths 2 and 1, leaving m_depth 0.
			while ( m_depth >= depth )
			{
				m_depth--;
				
				String namespaceURI = ( String ) m_elements.pop();
				String localName = ( String ) m_elements.pop();
				String name = ( String ) m_elements.pop();
				
				m_contentHandler.endElement ( namespaceURI, localName, name );
				
				// Pops URI-prefix pairs until the null marker pushed by storeElement; each pair
				// ends one mapping.
				for ( String namespace = ( String ) m_prefixes.pop(); namespace != null; namespace = ( String ) m_prefixes.pop() )
				{
					String prefix = ( String ) m_prefixes.pop();
					
					m_contentHandler.endPrefixMapping ( prefix );
				}
			}
		}
		catch ( SAXException saxException )
		{
			throw new InvalidOperationException("", saxException );
		}
	}
}
