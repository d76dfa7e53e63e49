package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * The <code>OutputSequenceContentHandler</code> class is a SAX
 * <code>ContentHandler</code> that forwards its events to an
 * <code>OutputSequence</code>.
 */

public class OutputSequenceContentHandler implements ContentHandler

{
	/**
	 * The <code>OutputSequence</code> used by this
	 * <code>OutputSequenceContentHandler</code>.
	 */
	protected OutputSequence m_outputSequence;
	
	/**
	 * The <code>OutputSequenceContentHandler</code> depth counter.
	 */
	protected int m_depth;

	/**
	 * The <code>OutputSequenceContentHandler</code> node counter.
	 */
	protected int m_counter;
	
	/**
	 * The <code>List</code> used to store the pending prefix-URI pairs.
	 */
	private List m_namespaces;

	/**
	 * The name table used for storing names.
	 */
	private QNameTable m_names;
	
	/**
	 * The <code>UnsyncStringBuffer</code> used to convert
	 * strings to character references.
	 */
	private UnsyncStringBuffer m_convert1;
	
	/**
	 * The <code>UnsyncStringBuffer</code> used to convert
	 * strings to character references.
	 */
	private UnsyncStringBuffer m_convert2; 
	
	/**
	 * Constructs an "OutputSequenceContentHandler".
	 * 
	 * @param outputSequence The "OutputSequence" used to store events.
	 */
    public OutputSequenceContentHandler ( OutputSequence outputSequence )
    {
        assert outputSequence != null : "OutputSequenceContentHandler(): outputSequence is null.";
		
		m_outputSequence = outputSequence;
		m_depth = 0;
		m_namespaces = new ArrayList ();
		m_convert1 = new UnsyncStringBuffer();
		m_convert2 = new UnsyncStringBuffer();
		
		// Names are looked up in the sequence's own table when it offers one; otherwise a private
		// table is used.
		m_names = outputSequence.getNameTable (); 
			
		if ( m_names == null )
		{
			m_names = new QNameTable ();
		}
		
    }
    
	/**
	 * Constructs an "OutputSequenceContentHandler" without an
	 * "OutputSequence".
	 */
    
	protected OutputSequenceContentHandler ()
    {
		// m_outputSequence stays null here, so setOutputSequence must be called before any event
		// arrives.
		m_depth = 0;
		m_namespaces = new ArrayList ();
		m_convert1 = new UnsyncStringBuffer();
		m_convert2 = new UnsyncStringBuffer();
		m_names = new QNameTable (); 
	}
    
    /**
     * Receives a document locator object for application document
     * event callbacks.
     * 
     * @param locator A locator for all application document events.
     * @see org.xml.sax.ContentHandler#setDocumentLocator
     */
    
    public void setDocumentLocator ( Locator locator )
    {
    }
    
	/**
	 * Resets the node counter and invokes the "storeDocument" method.
	 * 
	 * @throws SAXException A standard "SAXException."
	 * @see org.xml.sax.ContentHandler#startDocument
	 */
	public void startDocument ()
			throws SAXException
	{
		try
		{
			// Node ids start at 1 because every store call pre-increments the counter.
			m_counter = 0;
			m_outputSequence.storeDocument ( null );
		}
		catch ( TLException tlException )
		{
        		throw new SAXException ( tlException );
		}
	}

	/**
	 * Completes the output by invoking the "setComplete" method
	 * and releases the conversion buffers.
	 * 
	 * @throws SAXException A standard "SAXException."
	 * @see org.xml.sax.ContentHandler#endDocument
	 */
	public void endDocument ()
			throws SAXException
    {
    		try
    		{
    			m_outputSequence.setComplete ();
    		}
    		catch ( TLException tlException )
    		{
    			throw new SAXException ( tlException );
    		}
    		finally
    		{
    			// Released in finally, so the buffers are freed even when setComplete fails.
    			m_convert1.release ();
    			m_convert2.release ();
    		}
    }

	/**
	 * Begins the scope of a prefix-URI Namespace mapping.
	 * 
	 * @param prefix The Namespace prefix being declared.
	 * @param uri The Namespace URI the prefix is mapped to.
	 * @throws SAXException A standard "SAXException".
	 * @see org.xml.sax.ContentHandler#startPrefixMapping
	 */
    public void startPrefixMapping ( String prefix, String uri )
    		throws SAXException
	{
		// SAX reports mappings before startElement, while the output sequence expects them after
		// storeElement, so they are queued as prefix, URI pairs.
		m_namespaces.add ( prefix );
		m_namespaces.add ( uri );
	}

	/**
	 * Ends the scope of a prefix-URI mapping.
	 * 
	 * @param prefix The prefix that was being mapped.
	 * @throws SAXException A standard "SAXException".
	 * @see org.xml.sax.ContentHandler#endPrefixMapping
	 */
	public void endPrefixMapping ( String prefix )
			throws SAXException
    {
    }
    
	/**
	 * Receives notification of the beginning of an element.
	 * 
	 * @param namespaceURI The Namespace URI of the element.
	 * @param localName The local name of the element without prefix.
	 * @param qName The qualified XML 1.0 name of the element.
	 * @param atts The attributes attached to the element.
	 * @throws SAXException A standard "SAXException"
	 * @see org.xml.sax.ContentHandler#startElement
	 */
	public void startElement ( String namespaceURI,
	        				   String localName,
	        				   String qName,
	        				   Attributes atts )
			throws SAXException
	{
		assert qName != null : "OutputSequenceContentHandler::startElement(): qName is null.";
		assert localName != null : "OutputSequenceContentHandler::startElement(): localName is null.";
		assert atts != null : "OutputSequenceContentHandler::startElement(): atts is null.";
		
		try
		{
			CharArrayReference prefix = null;
			
			int index = qName.indexOf ( ':' );
			
			// The prefix is the text before the first colon; index > 0 skips unprefixed names.
			// Example: "x:item" gives prefix "x".
			if ( index > 0 )
			{
				m_convert1.clear ();
				prefix = m_convert1.append ( qName, 0, index );
			}
			
			// SAX uses an empty string for no namespace, while the output sequence expects null.
			if ( namespaceURI != null && namespaceURI.length () == 0 )
			{
				namespaceURI = null;
			}
			
			// Elements are stored at the current depth, and their namespaces and attributes at
			// depth + 1.
			m_outputSequence.storeElement ( ++m_counter,
					   				prefix,
					   				m_names.get ( namespaceURI, localName ),
					   				m_depth,
					   				null,
					   				false
			);
					
			if ( !m_namespaces.isEmpty () )
			{
				int length = m_namespaces.size ();
				
				for ( int i = 0; i < length; i += 2 )
				{
					m_convert2.clear ();
					
					String nsPrefixString = ( String ) m_namespaces.get ( i ); 
					CharArrayReference nsPrefix;
					
					// The empty prefix of a default namespace is passed as null.
					if ( nsPrefixString != null && nsPrefixString.length () == 0 )
					{
						nsPrefix = null;
					}
					else
					{
						// m_convert1 is cleared here although it may still hold the element
						// prefix, so storeElement must not keep that reference;
						// ContentHandlerOutputSequence copies it.
						m_convert1.clear ();
						nsPrefix = m_convert1.append ( nsPrefixString );
					}
						
					// isComplete is true, so each URI is passed whole rather than in chunks.
					m_outputSequence.storeNamespace ( ++m_counter,
		    						  nsPrefix,
		    						  m_convert2.append ( ( String ) m_namespaces.get ( i + 1 ) ),
		    						  m_depth + 1,
						  			  null,
						  			  true
					);
				}
				
				// Cleared so the next element does not declare these mappings again.
				m_namespaces.clear ();
			}
			
			int length = atts.getLength ();
			
			for ( int i = 0; i < length; i++ )
			{
				String attrQName = atts.getQName ( i );
				
				prefix = null;
				index = attrQName.indexOf ( ':' );
				
				if ( index > 0 )
				{
					m_convert1.clear ();
					prefix = m_convert1.append ( attrQName, 0, index );
				}
				
				namespaceURI = atts.getURI ( i );
				
				if ( namespaceURI != null && namespaceURI.length () == 0 )
				{
					namespaceURI = null;
				}
				
				// m_convert2 is cleared for each attribute, so the value reference is only valid
				// during storeAttribute.
				m_convert2.clear();
				
				m_outputSequence.storeAttribute ( ++m_counter,
								  prefix,
								  m_names.get ( namespaceURI, atts.getLocalName ( i ) ),
								  m_convert2.append ( atts.getValue ( i ) ),
								  m_depth + 1,
								  null,
								  null,
								  true
				);
			}
				
			// Raised only after all stores have succeeded; the content of this element is stored
			// at the new depth.
			m_depth++;
		}
		catch ( TLException tlException )
		{
        		throw new SAXException ( tlException );
		}
	}
    
	/**
	 * Receives notification of the end of an element.
	 * 
	 * @param namespaceURI The Namespace URI of the element.
	 * @param localName The local name of the element without prefix.
	 * @param qName The qualified XML 1.0 name of the element.
	 * @throws SAXException A standard "SAXException".
	 * @see org.xml.sax.ContentHandler#endElement
	 */
    public void endElement ( String namespaceURI, 
    						 String localName, 
    						 String qName )
    		throws SAXException
	{
		// Only the depth changes here. The output sequence closes the element when a later event
		// arrives at a lower depth, or at setComplete.
		m_depth--;
	}
    
	/**
	 * Receives notification of character data inside an element.
	 * 
	 * @param ch The characters.
	 * @param start The start position in the character array.
	 * @param length The number of characters to use from the
	 *        character array.
	 * @throws SAXException A standard "SAXException".
	 * @see org.xml.sax.ContentHandler#characters
	 */
    public void characters ( char[] ch,
							 int start, 
							 int length ) 
   			throws SAXException
    {
    		try
    		{
    			// Every SAX chunk is stored as a complete text node of its own.
    			m_outputSequence.storeText ( ++m_counter, new CharArraySequence ( ch, start, length ), m_depth, true );
    		}
    		catch ( TLException tlException )
    		{
    			throw new SAXException ( tlException );
    		}
    }
    
	/**
	 * Receives notification of ignorable whitespace in element
	 * content.
	 * 
	 * @param ch The characters.
	 * @param start The start position in the character array.
	 * @param length The number of characters to use from the
	 *        character array.
	 * @throws SAXException A standard "SAXException".    
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace
	 */
    public void ignorableWhitespace ( char[] ch,
    								  int start,
    								  int length )
    		throws SAXException
    {
    		try
    		{
    			m_outputSequence.storeWhiteSpace ( ++m_counter, new CharArraySequence ( ch, start, length ), m_depth, true );
    		}
    		catch ( TLException tlException )
    		{
    			throw new SAXException ( tlException );
    		}
    }
    
	/**
	 * Receives notification of a processing instruction.
	 * 
	 * @param target The processing instruction target.
	 * @param data The processing instruction data, or null if none
	 *        was supplied.
	 * @throws SAXException A standard "SAXException".
	 * @see org.xml.sax.ContentHandler#processingInstruction
	 */
    public void processingInstruction ( String target, 
    									String data )
    		throws SAXException
    {
		assert target != null : "OutputSequenceContentHandler::processingInstruction(): target is null.";
		assert data != null : "OutputSequenceContentHandler::processingInstruction(): target is null.";
		
		try
		{
			m_convert1.clear ();
			// Two buffers are needed because target and data must both stay valid during storePI.
			m_convert2.clear ();
			
			m_outputSequence.storePI ( ++m_counter, m_convert1.append ( target ), m_convert2.append ( data ), m_depth, null, true );
		}
		catch ( TLException tlException )
		{
			throw new SAXException ( tlException );
		}
    }
    
	/**
	 * Receives notification of a skipped entity.
	 * 
	 * @param name The name of the skipped entity.
	 * @throws SAXException A standard "SAXException".
	 * @see org.xml.sax.ContentHandler#skippedEntity
	 */
    public void skippedEntity ( String name )
    		throws SAXException
    {
    }

    public void setOutputSequence(OutputSequence a_toSetOutputSequence)
    {
      this.m_outputSequence = a_toSetOutputSequence;
    }
}
