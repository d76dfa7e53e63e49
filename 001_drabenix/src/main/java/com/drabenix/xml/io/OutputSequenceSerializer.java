package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.exception.ApplicationException;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.XML;
import com.drabenix.util.xml.XMLEncoder;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * An output sequence that serializes an output sequence as XML to an
 * <code>OutputStream</code> using a specified <code>Writer</code>.
 * <p />
 * This output sequence implementation is <b>not thread safe</b>.
 */

public class OutputSequenceSerializer extends AbstractOutputSequence
{
	// =================================================================================================
	// Constants
	// =================================================================================================
	
	private static final String XMLNS = "xmlns";
	
	/** Starting sequence for the XML declaration. */
	private static final CharArrayReference XMLDECL_START = new CharString("<?xml ");
	
	/** Starting sequence for the XML version. */
	private static final CharArrayReference XMLDECL_VERSION = new CharString("version");
	
	/** Starting sequence for the XML encoding. */
	private static final CharArrayReference XMLDECL_ENCODING = new CharString("encoding");
	
	/** Starting sequence for the XML standalone flag. */
	private static final CharArrayReference XMLDECL_SA = new CharString("standalone");

	/** Closing sequence for the XML declaration. */
	private static final CharArrayReference XMLDECL_END = new CharString("?>");

	
	// =================================================================================================
	// Members
	// =================================================================================================
	
	/** Output stream for writing binary raw data to the document */
	protected OutputStream m_outputStream;

	/** Output stream to use for writing */
	protected Writer m_writer;
	
	/** Stack used to track element depths and names */
	protected Stack m_stack;
	
	/** Flag to indicate whether we are streaming characters. */
	protected boolean m_streaming;
	
	/** Last observed element depth */
	protected int m_depth;
	
	/** Flag to indicate we need to write the > of the start tag */
	protected Boolean m_needGT;

	/** Flag to indicate whether or not to use spaces for typed-values. */
	private boolean m_storeSpacesForTypedValues;

	/** The parts of an internal subset stored before its last part, or null. */
	private UnsyncStringBuffer m_docTypeParts;
	
	// =================================================================================================
	// Constructors
	// =================================================================================================
	
	/**
	 * Create an instance of <code>OutputSequenceSerializer</code> that uses a
	 * <code>Writer</code> of the specified encoding.
	 * @param outputStream Stream to write to.
	 * @param encoding Character encoding.
	 * @exception UnsupportedEncodingException Thrown if the character
	 *                         encoding is not supported.
	 */
	public OutputSequenceSerializer(OutputStream outputStream, String encoding)
		throws UnsupportedEncodingException
	{		
		// The writer wraps the same stream stored as m_outputStream, which is what lets
		// storeBinary interleave characters and raw bytes.
		this(outputStream, new OutputStreamWriter(outputStream, encoding));
	}
	
	
	/**
	 * Create an instance of <code>OutputSequenceSerializer</code> that uses a
	 * <code>Writer</code> of the specified encoding.
	 * @param outputStream Stream to write to.
	 * @param encoding Character encoding.
	 * @param storeSpacesForTypedValues True to store spaces for typed-values, false otherwise.
	 * @exception UnsupportedEncodingException Thrown if the character
	 *                         encoding is not supported.
	 */
	public OutputSequenceSerializer(OutputStream outputStream, String encoding, boolean storeSpacesForTypedValues)
		throws UnsupportedEncodingException
	{		
		this(outputStream, new OutputStreamWriter(outputStream, encoding));
		// This must come after this(...), because that constructor sets the flag to true.
		m_storeSpacesForTypedValues = storeSpacesForTypedValues;
	}
	
	
	/**
	 * Create an instance of <code>OutputSequenceSerializer</code> that uses the
	 * specified <code>Writer</code>.
	 * @param outputStream Stream to write to.
	 * @param writer Character writer for writing text data.
	 */
	public OutputSequenceSerializer(OutputStream outputStream, Writer writer)
	{
		m_outputStream = outputStream;
		m_writer = writer;
		m_stack = new Stack();
		m_streaming = false;
		// A depth of -1 means no element has been opened yet. closeElements returns early in that
		// state and writes no end tags.
		m_depth = -1;
		m_storeSpacesForTypedValues = true;
	}
	
	
	// =================================================================================================
	// Public Methods
	// =================================================================================================	
	
	/**
	 * Completes the sequence: closes all open elements and flushes the writer.
	 */
	public void setComplete()
		throws TLException
	{
		// Closing to depth 0 writes any pending '>' or '/>' and every remaining end tag before the
		// flush.
		closeElements(0, null);

		// Flush writer
		try
		{
			m_writer.flush();
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}

		// These hold only if element depths start at 0 and no item was left incomplete.
		assert m_depth == -1 : "OutputSequenceSerializer::setComplete(): m_depth has not been reset.";		
		assert m_stack.isEmpty() : "OutputSequenceSerializer::setComplete(): m_stack is not empty.";
		assert m_streaming == false : "OutputSequenceSerializer::setComplete(): m_streaming is true.";
	}


	/**
	 * Store an attribute in the event sequence.
	 * @param prefix Prefix associated with the attribute.
	 * @param name Qualified name of the attribute.
	 * @param value Attribute value.
	 * @param depth Element depth of the attribute.
	 * @param typeAnnotation Attribute type annotation.
	 * @param attributeMarkup Markup of the attribute, or null to use default formatting.
	 * @param isComplete Flag to indicate whether the attribute is complete.
	 */
	public void storeAttribute(
	    int nodeId,
		CharArrayReference prefix,
		QName name,
		CharArrayReference value,
		int depth,
		TypeAnnotation typeAnnotation,		
		AttributeMarkup attributeMarkup,
		boolean isComplete)
		throws TLException
	{
	    // If this is a top-level attribute, or one that is sewn into the top-level,
		// close any open elements
		try
		{
			// A depth 0 attribute is top-level, so all open elements are closed before it.
			// Attributes at deeper depths do not call closeElements, so the pending '>' stays
			// unwritten and they are emitted inside the open start tag.
			if (depth == 0 && m_depth != -1)
			{
				closeElements(0, null);
			}

			// Write markup
			if (attributeMarkup != null)
			{
				// The value is escaped for the quote character given by the markup, so the same
				// quote must be used to open and close it.
				char quote = attributeMarkup.getQuoteType();
				
				// Write whitespace before name
				if (m_streaming == false)
				{
					CharArrayReference wsBeforeName = attributeMarkup.getWhiteSpaceBeforeName();
					CharArrayReference wsBeforeEquals = attributeMarkup.getWhiteSpaceBeforeEquals();
					CharArrayReference wsAfterEquals = attributeMarkup.getWhiteSpaceAfterEquals();
					m_writer.write(wsBeforeName.getArray(), wsBeforeName.getOffset(), wsBeforeName.getLength());
					
					if (prefix != null)
					{
						m_writer.write(prefix.getArray(), prefix.getOffset(), prefix.getLength());
						m_writer.write(':');
					}		
					CharArrayReference localName = name.getLocalName();
					m_writer.write((localName).getArray(), localName.getOffset(), localName.getLength());
					
					// Write whitespace before equals and after equals.
					m_writer.write(wsBeforeEquals.getArray(), wsBeforeEquals.getOffset(), wsBeforeEquals.getLength());
					m_writer.write('=');
					m_writer.write(wsAfterEquals.getArray(), wsAfterEquals.getOffset(), wsAfterEquals.getLength());

					// Write opening quote
					m_writer.write(quote);
				}
					
				// Write value
				if (quote == '"')
				{
					XMLEncoder.encodeDoubleQuote(m_writer, value);
				}
				else
				{
					XMLEncoder.encodeSingleQuote(m_writer, value);
				}
				
				// Write closing quote
				if (isComplete)
				{
					m_writer.write(quote);
				}
			}
			else
			{
				if (m_streaming == false)
				{
					// Default formatting uses a single leading space and double quotes.
					m_writer.write(' ');
					if (prefix != null)
					{
						m_writer.write(prefix.getArray(), prefix.getOffset(), prefix.getLength());
						m_writer.write(':');
					}		
					CharArrayReference localName = name.getLocalName();
					m_writer.write((localName).getArray(), localName.getOffset(), localName.getLength());
					m_writer.write('=');
					m_writer.write('"');
				}
				XMLEncoder.encodeDoubleQuote(m_writer, value);
				if (isComplete)
				{
					m_writer.write('"');
				}
			}
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}
		
		// While an item is incomplete, the next call only appends more encoded value. The leading
		// whitespace, name, '=' and opening quote are written only on the first chunk. The closing
		// quote is written only when isComplete is true.
		m_streaming = !isComplete;
		
		return;
	}


	/**
	 * Store a namespace in the event sequence.
	 * @param prefix Prefix for the namespace.
	 * @param namespaceURI URI for the namespace.
	 * @param depth Element depth of the namespace.
	 * @param attributeMarkup Markup of the namespace declaration, or null to use default formatting.
	 * @param isComplete Flag to indicate whether the namespace is complete.
	 */
	public void storeNamespace(
	    int nodeId,
		CharArrayReference prefix,
		CharArrayReference namespaceURI,
		int depth,
		AttributeMarkup attributeMarkup,
		boolean isComplete)
		throws TLException
	{
		try
		{
		    // Close open elements
			if (depth == 0 && m_depth != -1)
			{
				closeElements(0, null);
			}

			if (attributeMarkup != null)
			{
				char quote = attributeMarkup.getQuoteType();
				
				// Write whitespace before name
				if (m_streaming == false)
				{
					CharArrayReference wsBeforeName = attributeMarkup.getWhiteSpaceBeforeName();
					CharArrayReference wsBeforeEquals = attributeMarkup.getWhiteSpaceBeforeEquals();
					CharArrayReference wsAfterEquals = attributeMarkup.getWhiteSpaceAfterEquals();
					m_writer.write(wsBeforeName.getArray(), wsBeforeName.getOffset(), wsBeforeName.getLength());
					
					// The prefix follows "xmlns:", unlike element and attribute names where it
					// precedes the local name. A null prefix produces a default namespace
					// declaration "xmlns=".
					m_writer.write(XMLNS);
					if (prefix != null)
					{
						m_writer.write(':');
						m_writer.write(prefix.getArray(), prefix.getOffset(), prefix.getLength());
					}
					
					// Write whitespace before equals and after equals.
					m_writer.write(wsBeforeEquals.getArray(), wsBeforeEquals.getOffset(), wsBeforeEquals.getLength());
					m_writer.write('=');
					m_writer.write(wsAfterEquals.getArray(), wsAfterEquals.getOffset(), wsAfterEquals.getLength());

					// Write opening quote
					m_writer.write(quote);
				}
					
				// Write value
				if (quote == '"')
				{
					XMLEncoder.encodeDoubleQuote(m_writer, namespaceURI);
				}
				else
				{
					XMLEncoder.encodeSingleQuote(m_writer, namespaceURI);
				}
				
				// Write closing quote
				if (isComplete)
				{
					m_writer.write(quote);
				}
			}
			else
			{
				if (m_streaming == false)
				{
					m_writer.write(' ');
					m_writer.write(XMLNS);
					if (prefix != null)
					{
						m_writer.write(':');
						m_writer.write(prefix.getArray(), prefix.getOffset(), prefix.getLength());
					}
					m_writer.write('=');
					m_writer.write('"');
				}
				XMLEncoder.encodeDoubleQuote(m_writer, namespaceURI);
				if (isComplete)
				{
					m_writer.write('"');
				}
			}
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}

		m_streaming = !isComplete;
		
		return;
	}

	
	/** 
	 * Store binary data in the event sequence.
	 * @param contentType Content specified by this binary data.
	 * @param data Binary data bytes.
	 * @param start Offset of the first byte to write.
	 * @param length Number of bytes to write.
	 * @param depth Element depth of the binary data.
	 * @param isComplete Flag to indicate whether the binary data is complete.
	 */
	public void storeBinary(int nodeId, CharArrayReference contentType, byte[] data, int start, int length, int depth, boolean isComplete) 
		throws TLException
	{
		// Close open elements
		closeElements(depth, null);

		try
		{		    
		    // Flush the writer
		    m_writer.flush();

		    // write the binary data
	        m_outputStream.write(data,start,length);
		}
		catch(IOException e)
		{
		    handleIOException(e);
		}
	}
	
	
	/** 
	 * Store character data in the event sequence as CDATA.
	 * @param data CDATA.
	 * @param depth Element depth of the CDATA.
	 * @param isComplete Flag to indicate whether the CDATA is complete.
	 */
	public void storeCData(
	    int nodeId,
		CharArrayReference data,
		int depth, 
		boolean isComplete)
		throws TLException
	{
		// Close open elements
		closeElements(depth, null);
		
		try
		{
			if (m_streaming == false)
			{
				m_writer.write(XML.CDATA_OPENER.getArray(), XML.CDATA_OPENER.getOffset(), XML.CDATA_OPENER.getLength());
			}
			XMLEncoder.encodeCDATASection(m_writer, data);
			if (isComplete)
			{
				m_writer.write(XML.CDATA_CLOSER.getArray(), XML.CDATA_CLOSER.getOffset(), XML.CDATA_CLOSER.getLength());
			}
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}

		m_streaming = !isComplete;

		return;
	}


	/**
	 * Store a comment in the document.
	 * @param data Comment text to insert.
	 * @param depth Element depth of the comment.
	 * @param isComplete Flag to indicate whether the comment is complete.
	 */
	public void storeComment(
	    int nodeId,
		CharArrayReference data,
		int depth, 
		boolean isComplete)
		throws TLException
	{
		// Close open elements
		closeElements(depth, null);
		
		try
		{
			if (m_streaming == false)
			{
				m_writer.write(XML.COMMENT_OPENER.getArray(), XML.COMMENT_OPENER.getOffset(), XML.COMMENT_OPENER.getLength());
			}
			XMLEncoder.encodeComment(m_writer, data);
			if (isComplete)
			{
				m_writer.write(XML.COMMENT_CLOSER.getArray(), XML.COMMENT_CLOSER.getOffset(), XML.COMMENT_CLOSER.getLength());
			}
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}

		m_streaming = !isComplete;

		return;
	}


	/**
	 * Store an element in the document.
	 * @param prefix Prefix associated with the element.
	 * @param name Qualified name of the element.
	 * @param startDepth Element depth of the element.
	 * @param typeAnnotation Element type annotation.
	 * @param isEmpty Flag to indicate whether the element contains any content.
	 */
	public void storeElement(
	    int nodeId,
		CharArrayReference prefix,
		QName name, 
		int startDepth, 
		ElementAnnotation typeAnnotation,		
		boolean isEmpty)
		throws TLException
	{
	    // If we are emitting a child of the current element
		// then close the parent tag.
		closeElements(startDepth, isEmpty ? Boolean.FALSE : Boolean.TRUE);

		// Sanity check
		assert m_depth + 1 >= startDepth : "OutputSequenceSerializer::storeElement - " + name.toString() + " has no parent.";
		
		// Update the element under construction
		m_depth = startDepth;

		// Emit the element under construction
		try
		{
			m_writer.write('<');
			if (prefix != null)
			{
				m_writer.write(prefix.getArray(), prefix.getOffset(), prefix.getLength());
				m_writer.write(':');
			}		
			CharArrayReference localName = name.getLocalName();
			m_writer.write((localName).getArray(), localName.getOffset(), localName.getLength());
			
			// Push the element name on the stack (null values indicate empty element)
			m_stack.push(isEmpty ? null : (prefix == null) ? null : prefix.copy(false));
			m_stack.push(isEmpty ? null : localName);
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}

		return;
	}


	/**
	 * Store a processing instruction in the document.
	 * @param target Processing instruction target.
	 * @param data Processing instruction data.
	 * @param depth Element depth of the processing instruction.
	 * @param markup XML markup string defining the PI.
	 * @param isComplete Flag to indicate whether the PI is complete.
	 */
	public void storePI(
	    int nodeId,
	    CharArrayReference target, 
	    CharArrayReference data, 
	    int depth, 
	    CharArrayReference markup, 
	    boolean isComplete)
		throws TLException
	{
		// Close open elements
		closeElements(depth, null);

		try
		{
			if (m_streaming == false)
			{
				m_writer.write(XML.PI_OPENER.getArray(), XML.PI_OPENER.getOffset(), XML.PI_OPENER.getLength());
				m_writer.write(target.getArray(), target.getOffset(), target.getLength());
				// The markup is written between the target and the data, before any data chunk. It
				// is written only on the first chunk of the PI. Without markup (a PI from SAX or
				// DOM) one space separates target and data.
				if (markup != null)
					m_writer.write(markup.getArray(), markup.getOffset(), markup.getLength());
				else if (data.length() > 0)
					m_writer.write(' ');
			}

			XMLEncoder.encodeProcessingInstruction(m_writer, data);
			if (isComplete)
			{
				m_writer.write(XML.PI_CLOSER.getArray(), XML.PI_CLOSER.getOffset(), XML.PI_CLOSER.getLength());
			}
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}

		m_streaming = !isComplete;
		
		return;
	}

	
	/** 
	 * Store character data in the document.
	 * @param data Character data to insert.
	 * @param depth Element depth of the character data node.
	 * @param isComplete Flag to indicate whether the character data is complete.
	 */
	public void storeText(
		int nodeId,
		CharArrayReference data,
		int depth, 
		boolean isComplete)
		throws TLException
	{
	    // Sanity check
		assert data != null : "OutputSequenceSerializer::storeText(): data is null.";
		
		// Close open elements
		closeElements(depth, null);
	
		// Send the text
		try
		{
		    // Text does not change m_streaming, so each chunk is escaped and appended the same way
		    // whether or not it is complete.
		    XMLEncoder.encodeXMLValue(m_writer, data);
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}

		return;
	}

	
	/** 
	 * Store white space in the document.
	 * @param data White space to insert.
	 * @param depth Element depth of the white space node.
	 * @param isComplete Flag to indicate whether the white space is complete.
	 */
	public void storeWhiteSpace(
		int nodeId,
		CharArrayReference data,
		int depth, 
		boolean isComplete)
		throws TLException
	{
		// Close open elements
		closeElements(depth, null);

		try
		{
		    // Print the whitespace.
			m_writer.write(data.getArray(), data.getOffset(), data.getLength());
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}

		return;
	}
	

	/**
	 * Store an XML declaration in the document. If markup is given, it is
	 * written as is.
  	 * @param version XML version string (required).
	 * @param encoding Encoding declaration (optional).
	 * @param standalone Standalone document declaration (optional).
	 * @param markup XML markup string defining the declaration.
	 */
	public void storeXMLDeclaration(
	    int nodeId,
		CharArrayReference version, 
		CharArrayReference encoding, 
		CharArrayReference standalone, 
		CharArrayReference markup)
		throws TLException
	{
	    try
		{
			if (markup != null)
			{
				// Given markup is copied as is. The version, encoding and standalone arguments are
				// then not written.
				m_writer.write(markup.getArray(), markup.getOffset(), markup.getLength());
			}
			else
			{
				// TODO: Write the whitespace appropriately

				m_writer.write(XMLDECL_START.getArray());
				
				assert version != null : "OutputSequenceSerializer::storeXMLDeclaration(): version is null.";
				// XMLDECL_START ends with a space, so "version" follows it directly. Each later
				// pseudo-attribute writes its own leading space.
				m_writer.write(XMLDECL_VERSION.getArray());
				m_writer.write('=');
				m_writer.write('"');
				m_writer.write((version).getArray(), version.getOffset(), version.getLength());
				m_writer.write('"');

				if (encoding != null)
				{
					m_writer.write(' ');
					m_writer.write(XMLDECL_ENCODING.getArray());
					m_writer.write('=');
					m_writer.write('"');
					m_writer.write((encoding).getArray(), encoding.getOffset(), encoding.getLength());
					m_writer.write('"');
				}

				if (standalone != null)
				{
					m_writer.write(' ');
					m_writer.write(XMLDECL_SA.getArray());
					m_writer.write('=');
					m_writer.write('"');
					m_writer.write((standalone).getArray(), standalone.getOffset(), standalone.getLength());
					m_writer.write('"');
				}

				m_writer.write(XMLDECL_END.getArray());
			}
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}

		return;
	}
	

	/**
	 * Store a DTD declaration in the document.
	 * @param name Top level element name.
	 * @param externalId External ID.
	 * @param declarations Entity declarations.
	 * @param markup XML markup defining the declaration.
	 * @param isComplete Flag to indicate whether the DTD is complete.
	 */
	public void storeDocTypeDeclaration(
		int nodeId,
	    CharArrayReference name, 
	    CharArrayReference externalId,
	    CharArrayReference declarations, 
	    DocTypeMarkup markup,
	    boolean isComplete)
		throws TLException
	{
		// An internal subset handed on in parts is gathered and written as one declaration with
		// its last part.
		if (m_docTypeParts != null || !isComplete)
		{
			if (m_docTypeParts == null)
			{
				m_docTypeParts = new UnsyncStringBuffer();
			}
			if (declarations != null)
			{
				m_docTypeParts.append(declarations);
			}
			if (!isComplete)
			{
				return;
			}
			declarations = m_docTypeParts;
			m_docTypeParts = null;
		}
		try
		{
			if (markup != null)
			{
				CharArrayReference stackwhiteSpaceBeforeName = markup.getWhiteSpaceBeforeName();
				CharArrayReference whiteSpaceBeforeMarkup = markup.getWhiteSpaceBeforeMarkup();
				CharArrayReference whiteSpaceBeforeExternalId = markup.getWhiteSpaceBeforeExternalId();
				CharArrayReference whiteSpaceBeforeClosingtag = markup.getWhiteSpaceBeforeClosingtag();
				                                                               
				// Write opening tag
				m_writer.write("<!DOCTYPE");
				
				
				//write whitespace before Name
				m_writer.write(stackwhiteSpaceBeforeName.getArray(), stackwhiteSpaceBeforeName.getOffset(), stackwhiteSpaceBeforeName.getLength());
				
				//write Name
				m_writer.write(name.getArray(), name.getOffset(), name.getLength());
				
				//write whitespace After Name
				m_writer.write(whiteSpaceBeforeExternalId.getArray(), whiteSpaceBeforeExternalId.getOffset(), whiteSpaceBeforeExternalId.getLength());
				
				//write external Id
				if (externalId != null)
				    m_writer.write(externalId.getArray(), externalId.getOffset(), externalId.getLength());
				
				//write whitespace before decls
				m_writer.write(whiteSpaceBeforeMarkup.getArray(), whiteSpaceBeforeMarkup.getOffset(), whiteSpaceBeforeMarkup.getLength());
				
				//write decls
				if (declarations != null)
				{
					m_writer.write('[');
					m_writer.write(declarations.getArray(), declarations.getOffset(), declarations.getLength());
					m_writer.write(']');
				}
				
				//write whitespace before closing tag
				m_writer.write(whiteSpaceBeforeClosingtag.getArray(), whiteSpaceBeforeClosingtag.getOffset(), whiteSpaceBeforeClosingtag.getLength());
				
				//write closing tag
				m_writer.write('>');
			}
			else
			{
				// Write opening tag
				m_writer.write("<!DOCTYPE");
				// Without markup the parts are separated by single spaces. The internal subset is
				// wrapped in brackets only when declarations are present.
				m_writer.write(' ');
				m_writer.write(name.getArray(), name.getOffset(), name.getLength());
				
				if (externalId != null)
				{
					m_writer.write(' ');
					m_writer.write(externalId.getArray(), externalId.getOffset(), externalId.getLength());
				}
				
				// Write declarations
				if (declarations != null)
				{
					m_writer.write(' ');
					m_writer.write('[');
					m_writer.write(declarations.getArray(), declarations.getOffset(), declarations.getLength());
					m_writer.write(']');
				}

				m_writer.write('>');
			}
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}

		return;
	}
	
	public void storeTypedValue(TypedValue typedValue) throws TLException
	{
	    // Close open elements
		closeElements(0, null);
		
		try
		{
		    m_writer.write(typedValue.getArray(), typedValue.getOffset(), typedValue.getLength());
			// When enabled, a single space follows each typed value, so consecutive values stay
			// separated.
			if (m_storeSpacesForTypedValues)
			{
				m_writer.write(' ');
			}
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}
	}

	/**
	 * Redirect of the output sequence to a different output stream. 
	 * @param outputStream Stream to write to.
	 * @param encoding Character encoding.
	 * @throws UnsupportedEncodingException Thrown if the character
	 *                         encoding is not supported.
	 */
	public final void retarget(
	    OutputStream outputStream, 
	    String encoding)
	    	throws UnsupportedEncodingException
	{
		// Only the destination changes. The open-element stack, m_depth and the pending close
		// carry over to the new stream.
		try
		{
			m_writer.flush();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		m_outputStream = outputStream;
		m_writer = new OutputStreamWriter(outputStream, encoding);

	}
	
	
	// =================================================================================================
	// Protected Methods
	// =================================================================================================
	
	/** Handles an IOException by rethrowing it wrapped in an
	 * <code>ApplicationException</code>.
	 * @param e The IO exception.
	 */
	protected void handleIOException(IOException e) throws TLException
	{
		// This method always throws, so code after each catch block runs only when the write
		// succeeded.
		throw new ApplicationException (e.getMessage(), e);
	} // handleIOException(IOException)
	
	/**
	 * Close open elements, from top of stack to the specified depth. This method
	 * assumes that attributes are still open, if they exist.
	 * @param depth New depth of open elements.
	 * @param newTopNeedsGT What the next close must write for the newly opened start tag:
	 *                      TRUE for '>', FALSE for '/>', null for nothing.
	 */
	protected void closeElements(int depth, Boolean newTopNeedsGT)
	    throws TLException
	{
		try
		{			
			// Write the closing > for the last element if we previously had attributes
			if (m_needGT != null)
			{
				// TRUE means the element has content, so only '>' is written and the end tag is
				// written later from the stack.
				if (m_needGT.booleanValue())
				{
					m_writer.write('>');
				}
				else
				{	
					m_writer.write('/');
					m_writer.write('>');
				}
			}
			// m_needGT is a three-state pending close for the most recent start tag. TRUE writes
			// '>' (content follows), FALSE writes '/>' (empty element), and null means nothing is
			// pending. It is written lazily so that attributes and namespaces stored after
			// storeElement still land inside the start tag.
			m_needGT = newTopNeedsGT;

			// Return if we have not yet seen an element
			if (m_depth == -1)
			{
				return;
			}
			
			// m_depth is the depth of the element on top of the stack. Each pass pops one element
			// and steps m_depth down, until the stack is empty or the top is shallower than the
			// target depth. Closing to depth 0 therefore closes every element and leaves m_depth
			// at -1.
			while (m_stack.isEmpty() == false && depth <= m_depth)
			{
				// Get the element name from the stack
				CharArrayReference localName = (CharArrayReference)m_stack.pop();
				CharArrayReference prefix = (CharArrayReference)m_stack.pop();				
				
				// A null local name marks an empty element. Its '/>' was already written through
				// m_needGT, so no end tag is emitted, but the level is still counted off.
				if (localName != null)
				{
					// Send the closing tag
					m_writer.write('<');
					m_writer.write('/');
					if (prefix != null)
					{
						m_writer.write(prefix.getArray(), prefix.getOffset(), prefix.getLength());
						m_writer.write(':');
					}
					m_writer.write(localName.getArray(), localName.getOffset(), localName.getLength());
					m_writer.write('>');
				}
				
				m_depth--;
			}
		}
		catch (IOException e)
		{
		    handleIOException(e);
		}

	}
	
}
