/*
 * Records XML nodes into a char buffer and later replays them into an OutputSequence. The
 * protected write methods append each value as 16-bit chars: single shorts, strings as a length
 * char followed by their chars, and bytes packed two per char. store walks the buffer from the
 * start and reads one header per node. It passes each node's fields, read in a fixed order, to the
 * matching OutputSequence method and adds the offset set by offsetDepth to most depths. reset
 * empties the buffer so capture can begin again.
 */
package com.drabenix.xml.parser.nodes;

import com.drabenix.error.TLException;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractMarshaller;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

public class CaptureSequence extends AbstractMarshaller
{  
	/**
	 * Turns the name indices stored for elements and attributes back into QName objects during
	 * replay. It comes from the parser context.
	 */
	private final QNameTable m_nameTable;

	/**
	 * Stores all the bytes of output as couples of short.
     *
     * The high-order short corresponds to the high order byte, and the low-order short to the low order byte.
     *
	 */
	private final UnsyncStringBuffer m_buffer;
	/**
	 * The read position in m_buffer during store. Each read helper advances it by the chars it
	 * consumes, so every field of a record must be read, even an ignored one, to keep the next
	 * header aligned.
	 */
	private int m_readOffset;
	/**
	 * Added to the recorded depth of most replayed nodes. Zero leaves depths unchanged.
	 */
	private int m_depthOffset;
		
	/**
	 * Strips the incomplete flag (bit 0x8000) from a header and leaves the node type. For example,
	 * header 0x8003 gives type 3, text, marked incomplete.
	 */
	private static final int HEADER_MASK = 0x7FFF;
	
	/**
	 * Creates a new CaptureSequence instance.
	 */
	public CaptureSequence(ParserContext parserContext)
	{
		m_nameTable = parserContext.getNameTable();			
		m_buffer = new UnsyncStringBuffer(256);	
	}

	/**
	 * Capture keeps no marks, so this does nothing.
	 */
	protected final void doMark()
	{
		// N/A
	}

	protected final void writeShort(int data)
	{
		// Only the low 16 bits of data survive the cast. The value 0xFFFF reads back as -1 in
		// readShort.
		m_buffer.append((char)data);
	}
   
	protected final void writeString(CharArrayReference data)
	{
		// A null string is written as the single marker char 0xFFFF with no body, which readString
		// later returns as null. A non-null length must stay under 0xFFFF: the char cast truncates
		// larger lengths, and 0xFFFF itself would read back as null.
		if (data == null)
		{
			m_buffer.append((char)0xFFFF);	
		}
		else
		{
			m_buffer.append((char)data.length());	
			m_buffer.append(data);
		}	
	}
	
	
	protected final void writeString(char[] data, int offset, int length)
	{
		// This uses the same layout as the other writeString, a length char then the chars, but it
		// has no null case.
		m_buffer.append((char)length);	
		m_buffer.append(data, offset, length);
	}
	
	/**
	 * Nothing is recorded for names here.
	 */
	protected final void writeName(QName value)
	{
		// N/A
	}

	/**
	 * Packs two bytes per char with the first byte in the high half, and pads an odd trailing byte
	 * with a zero low half. For example, bytes 0x12 0x34 0x56 become chars 0x1234 and 0x5600. No
	 * byte count is written.
	 */
	protected final void writeBinary(byte[] data, int sourceOffset, int length)
	{
		int max = sourceOffset + length;
		for (int i = sourceOffset; i < max; i++)
		{
			// The i++ inside this expression and the loop's own i++ together step through the
			// bytes two at a time.
			m_buffer.append((char)((data[i++] & 0xFF) << 8 | (i < max ? (data[i] & 0xFF) : 0)));
		}		
	}
	
	/**
	 * The value is read while store replays, so it must be set before calling store.
	 */
	public final void offsetDepth(int depthOffset)
	{
		m_depthOffset = depthOffset;
	}
   	
	/**
	 * Replays every recorded node into output, starting from the beginning of the buffer, and
	 * returns whether the buffer held anything. The buffer is left intact, so calling store again
	 * replays the same nodes; only reset empties it.
	 */
	public final boolean store(OutputSequence output) 
      throws TLException
   	{
   		// reset read offset.
   		m_readOffset = 0;

        int max = m_buffer.length();        
		// This is computed before the loop, so an empty buffer gives false and makes no output
		// calls.
		boolean hasContent = m_readOffset < max;
                
        while (m_readOffset < max)
        {
            int nextShort = readShort();
            
            // if high order bit set, then incomplete
            boolean isComplete = (nextShort & 0x8000) == 0;
            
            // The low 15 bits pick the node type. XML declaration, whitespace, document type and
            // document records replay with depth offset 0, and the rest get m_depthOffset. For
            // elements, the flag is passed as the nil argument instead of as completeness.
            switch (nextShort & HEADER_MASK)
            {
				case 0:		// XML declaration
					readXMLDeclaration(output, 0, isComplete);
					break;	
					
		        case 1:		// element
	    	        readElement(output, m_depthOffset, !isComplete);
	    			break;

				case 2:		// attribute
					readAttribute(output, m_depthOffset, isComplete);
					break;

				case 3:		// text
					readText(output, m_depthOffset, isComplete);
					break;

				case 8:		// comment
					readComment(output, m_depthOffset, isComplete);
					break;	
	
				case 4:		// CDATA
					readCData(output, m_depthOffset, isComplete);
					break;				

				case 7:		// processing instruction
					readProcessingInstruction(output, m_depthOffset, isComplete);
					break;	

				case 13:	// namespace
					readNamespace(output, m_depthOffset, isComplete);
					break;	
					
				case 16:	// typed value
					readAtomicValue(output, m_depthOffset, isComplete);
					break;	
					
				case 19:	// whitespace
					readWhiteSpace(output, 0, isComplete);
					break;		
					
				case 10:	// document type
					readDocumentType(output, 0, isComplete);
					break;					

				case 9:		// document
					readDocument(output, 0);
					break;	
					
				default:
					// With assertions disabled, an unknown type reads no body, and the loop takes
					// the next char as a header.
					assert false : "CaptureSequence::output(): unrecognized node type: " + nextShort;

            }				
        }		
        
        return hasContent;
   	}
   	
	/**
	 * Consumes a name record, made of a namespace index short and two strings. It releases the
	 * strings so the read offset moves past the whole record.
	 */
	protected void readName()
	{
		readShort();	// namespaceURIIndex
		release(readString());	// name
		release(readString());	// namespaceURI	
	}	

	/**
	 * Reads the flags, then the version, encoding, standalone and data strings in that order.
	 * store passes depth offset 0, so from there the declaration is always emitted.
	 */
	protected void readXMLDeclaration(OutputSequence output, int depthOffset, boolean isComplete)
		throws TLException
	{
		assert (output != null) : "OutputUnmarshaller::readXMLDeclaration(): outputSequence is null.";

		int subFlags = readInt();
		
		CharArrayReference	version = null;
		CharArrayReference	encoding = null;
		CharArrayReference	standAlone = null;	
		CharArrayReference data = null;
		
		// The finally block releases whichever strings were already read, even if a later read or
		// the output call throws.
		try
		{
			version = readString();
			encoding = readString();
			standAlone = readString();
			data = readString();
		
			if (depthOffset == 0)
		    {
                output.storeXMLDeclaration(subFlags, version, encoding, standAlone, data);
            }
        }
		finally
		{
			if (version != null)
			{
				release(version);
			}
			if (encoding != null)
			{
				release(encoding);
			}
			if (standAlone != null)
			{
				release(standAlone);
			}			
			if (data != null)
			{
				release(data);
			}			
		}
	}
   	
	/**
	 * The record layout is a flags int, depth, name index, namespace index, then the prefix
	 * string. The output gets depth plus depthOffset: for example, a recorded depth of 1 with an
	 * offset of 2 is stored at 3.
	 */
	protected void readElement(OutputSequence output, int depthOffset, boolean isNil)
		throws TLException
	{	
		int blockInfo = readInt();

		int depth = readShort();		// depth
		int nameIndex = readShort();  // name
		// This is read only to move past it.
		readShort();	// namespaceURIIndex
		
		CharArrayReference prefix = null;
		
		try
		{
			prefix = readString();	// prefix
            output.storeElement(blockInfo, prefix, m_nameTable.get(nameIndex), depthOffset + depth, null, isNil);			
		}
		finally
		{
			if (prefix != null)
			{
				release(prefix);		
			}
		}
	}
	
	/**
	 * The layout is flags, prefix, namespace URI and depth, then one more short that is read and
	 * discarded to keep the offset aligned.
	 */
	protected void readNamespace(OutputSequence output, int depthOffset, boolean isComplete)
		throws TLException
	{
		int subFlags = readInt();
		
		CharArrayReference prefix = null;
		CharArrayReference namespaceURI = null;
		
		try
		{
			prefix = readString();	// prefix		
			namespaceURI = readString();	// namespaceURI	
			int depth = readShort();	// depth	
			readShort();  // zValue
            output.storeNamespace(subFlags, prefix, namespaceURI, depthOffset + depth, null, isComplete);				
		}
		finally
		{
			if (prefix != null)
			{
				release(prefix);		
			}
			if (namespaceURI != null)
			{
				release(namespaceURI);		
			}		
		}		
	}

	/**
	 * The layout is flags, prefix, name index, value and depth, then two shorts that are read only
	 * to skip them.
	 */
	protected void readAttribute(OutputSequence output, int depthOffset, boolean isComplete)
		throws TLException
	{	
		int subFlags = readInt();	// subFlags
		
		CharArrayReference prefix = null;
		CharArrayReference	value = null;	
		
		try
		{
			prefix = readString();	// prefix
			int name = readShort();	// name
			value = readString();	// value
			int depth = readShort();	// depth
			readShort();	// nodeTypeDeclaration
			readShort();  // zValue
			
            output.storeAttribute(subFlags, prefix, m_nameTable.get(name), value, depthOffset + depth, null, null, isComplete);
		}
		finally
		{
			if (prefix != null)
			{
				release(prefix);		
			}
			if (value != null)
			{
				release(value);		
			}		
		}
	}	

	/**
	 * In text-like records the depth short comes before the string, unlike in elements, where the
	 * prefix comes last.
	 */
	protected void readText(OutputSequence output, int depthOffset, boolean isComplete)
		throws TLException
	{		
		int subFlags = readInt();	// subFlags
		int depth = readShort();	// depth	
		
		CharArrayReference	text = null;	
		
		try
		{
			text = readString();	// text	
            output.storeText(subFlags, text, depth + depthOffset, isComplete);
		}
		finally
		{
			if (text != null)
			{
				release(text);		
			}
		}
	}
	
	/**
	 * store passes offset 0 here, so whitespace keeps its recorded depth.
	 */
	protected void readWhiteSpace(OutputSequence output, int depthOffset, boolean isComplete)
		throws TLException
	{	
		int subFlags = readInt();
		int depth = readShort();
		
		CharArrayReference whiteSpace = null;

		try
		{
			whiteSpace = readString();	// text	
            output.storeWhiteSpace(subFlags, whiteSpace, depth + depthOffset, isComplete);
		}
		finally
		{
			if (whiteSpace != null)
			{
				release(whiteSpace);		
			}
		}		
	}	
		
	protected void readComment(OutputSequence output, int depthOffset, boolean isComplete)
		throws TLException
	{
		int subFlags = readInt();	// subFlags
		int depth = readShort();	// depth	
		
		CharArrayReference text = null;
		
		try
		{
			text = readString();	// text	
            output.storeComment(subFlags, text, depth + depthOffset, isComplete);
        }
		finally
		{
			if (text != null)
			{
				release(text);		
			}
		}
	}
	
	private void readCData(OutputSequence output, int depthOffset, boolean isComplete)
		throws TLException
	{		
		int subFlags = readInt();	// subFlags
		int depth = readShort();	// depth
		
		CharArrayReference	text = null;	

		try
		{
			text = readString();	// text	
            output.storeCData(subFlags, text, depth + depthOffset, isComplete);
		}
		finally
		{
			if (text != null)
			{
				release(text);		
			}
		}
	}

	/**
	 * Reads the target, the whitespace between the target and the data, and then the data. storePI
	 * takes the data before the space argument.
	 */
	protected void readProcessingInstruction(OutputSequence output, int depthOffset, boolean isComplete)
		throws TLException
	{
		int subFlags = readInt();	// subFlags
		int depth = readShort();	// depth
		
		CharArrayReference target = null;
		CharArrayReference	space = null;		
		CharArrayReference	data = null;
		
		try
		{
			target = readString();	// text
			space = readString();	
			data = readString();	// text
			
            output.storePI(subFlags, target, data, depth + depthOffset, space, isComplete);
		}
		finally
		{
			if (target != null)
			{
				release(target);		
			}			
			if (space != null)
			{
				release(space);		
			}			
			if (data != null)
			{
				release(data);		
			}
		}
	}
	
	
	/**
	 * A document record is just one URI string, with no flags or depth.
	 */
	protected void readDocument(OutputSequence output, int depthOffset)
		throws TLException
	{
		CharArrayReference uri = null;
		
		try
		{
			uri = readString();	// uri
			output.storeDocument(uri);
		}
		finally
		{
			if (uri != null)
			{
				release(uri);		
			}
		}		
	}
	
	/**
	 * If store's depth offset is positive, the value goes out as a complete text node at that
	 * offset as its depth. Otherwise it is stored as a standalone typed value.
	 */
	protected void readAtomicValue(OutputSequence output, int depthOffset, boolean isComplete)
		throws TLException
	{
		assert (output != null) : "OutputUnmarshaller::readAtomicValue(): outputSequence is null.";
		
		CharArrayReference charRef = null;
		
		try
		{
			int valueType = readShort();				
			charRef = readString();	// value

			TypedValue typedValue = TypedValueFactory.typedValueFor(valueType, charRef);
			if (depthOffset > 0)
			{
				output.storeText(0, typedValue, depthOffset, true);
			}
			else
			{
				output.storeTypedValue(TypedValueFactory.typedValueFor(valueType, charRef));
			}
		}
		finally
		{
			if (charRef != null)
			{
				release(charRef);		
			}
		}
	}	
   
	/**
	 * A trailing short after the three strings is read and dropped. store passes offset 0, so from
	 * there the declaration is emitted.
	 */
	protected void readDocumentType(OutputSequence output, int depthOffset, boolean isComplete)
		throws TLException
	{		
		
		int subFlags = readInt();	// subFlags
		
		CharArrayReference name = null;
		CharArrayReference extId = null;
		CharArrayReference internalSubset = null;	
		
		try
		{
			name = readString();
			extId = readString();
			internalSubset = readString();
			readShort();

			if (depthOffset == 0)
		    {
                output.storeDocTypeDeclaration(subFlags, name, extId, internalSubset, null, isComplete);
		    }
		}
		finally
		{
			if (name != null)
			{
				release(name);		
			}
			if (extId != null)
			{
				release(extId);		
			}
			if (internalSubset != null)
			{
				release(internalSubset);		
			}			
		}
		
	}
	
	/**
	 * A length of -1 (the 0xFFFF marker) returns null and consumes only the length char. Otherwise
	 * it returns the subsequence of the next length chars and moves past them. Every caller
	 * releases the result.
	 */
	private CharArrayReference readString()
	{
		CharArrayReference returnRef = null;
		
		int length = readShort();	// length of string 
		
		if (length >= 0)
		{
			returnRef = m_buffer.getSubSequence(m_readOffset, m_readOffset + length);
			m_readOffset += length;		
		}
		
		return (returnRef);
	}
 
	/**
	 * Values from 0 to 0xFFFE come back as they are, and 0xFFFF maps to -1, the null-string
	 * marker.
	 */
	private int readShort()
	{
		int returnValue = m_buffer.charAt(m_readOffset++) & 0xffff;
		
		if (returnValue == 0xffff)
		{
			returnValue = -1;
		}
		
		return(returnValue);
	}

	/**
	 * Rebuilds an int from two chars, high half first. For example, chars 0x0001 and 0x0002 give
	 * 0x00010002.
	 */
	private int readInt()
	{
		int returnValue = ((m_buffer.charAt(m_readOffset++) & 0xffff) << 16);
		returnValue |= (m_buffer.charAt(m_readOffset++) & 0xffff);

		return(returnValue);
	}

	/**
	 * Clears the recorded nodes and the read position, but leaves m_depthOffset as it was.
	 */
	public final void reset()
	{
		// flush all pending data out.
		m_buffer.clear();
		m_readOffset = 0;
	}	

	/**
	 * No header is recorded, so the encoding is ignored.
	 */
	protected final void writeHeader(CharArrayReference encoding)
	{
		// N/A
	}

	/**
	 * Accepts null, so it can take any result from readString.
	 */
	private void release(CharArrayReference charRef)
	{
		if (charRef != null)
		{
			charRef.release();
		}
	}
	
}
