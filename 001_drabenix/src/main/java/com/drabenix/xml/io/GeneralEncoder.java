package com.drabenix.xml.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import sun.io.CharToByteConverter;
import sun.io.ConversionBufferFullException;

/**
 * The <code>GeneralEncoder</code> class uses the Java runtime's character
 * converters to render UTF-8 data into a <code>byte</code> array of the
 * given encoding. 
 */

public class GeneralEncoder extends AbstractEncoder
{
	/**
	 * The encoding used by this <code>GeneralEncoder</code>.
	 */
	private String m_encoding;
	
    	/**
         * An object to convert characters into bytes of the encoding.
         */
	private CharToByteConverter m_converter;
	
    	/**
         * A <code>char</code> array used to store intermediate decoded data.
         */
	private char[] m_charBuffer;

    	/**
         * A <code>byte</code> array used to store encoded data.
         */
	private byte[] m_byteBuffer;
	
	/**
	 * The default size of the internal buffer of this
	 * <code>GeneralEncoder</code>, which is used for temporarily
	 * storing encoded data.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 2048;  
	
	/**
	 * Constructs a default <code>GeneralEncoder</code> using the
	 * given encoding. 
	 * 
	 * @param encoding The encoding
	 * @throws UnsupportedEncodingException If the encoding is not supported
	 */
	
	public GeneralEncoder ( String encoding ) throws UnsupportedEncodingException
	{
		assert encoding != null : "GeneralEncoder(): encoding is null.";
		
		m_encoding = encoding;
		// Throws UnsupportedEncodingException for an unknown encoding name, so a constructed
		// encoder always has a converter.
		m_converter = CharToByteConverter.getConverter (encoding);
		// Both buffers are reused by every render call, so one instance must not be used by
		// several threads at once.
		m_charBuffer = new char[GeneralEncoder.DEFAULT_BUFFER_SIZE];
		m_byteBuffer = new byte[GeneralEncoder.DEFAULT_BUFFER_SIZE];
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.AbstractEncoder#render(com.drabenix.util.ByteArrayReference, com.drabenix.util.UnsyncByteBuffer, byte[], int, int)
	 */
	public int render ( ByteArrayReference byteArrayReference,
					    UnsyncByteBuffer secondary,
					    byte[] string,
					    int offset,
					    int length ) throws IOException
	{
		assert byteArrayReference != null : "GeneralEncoder::render(): byteArrayReference is null.";
		assert secondary != null : "GeneralEncoder::render(): secondary is null.";
		
		byte[] resultArray = byteArrayReference.getArray();
		int resultOffset = byteArrayReference.getOffset();
		int resultLength = byteArrayReference.getLength();
		
		int processed = offset;
		// From here on, length is the end index of the input range.
		length += offset;
		
		while ( processed < length )
		{
			int accumulated = 0;
			
			// Decodes at most 2048 characters per batch before converting them. Each lead byte
			// consumes its continuation bytes, so the range must end on a sequence boundary.
			while ( processed < length && accumulated < m_charBuffer.length )
			{
				byte next = string[processed++];
				
				if ( ( next & 0x80 ) == 0 ) // UTF-8: 0XXXXXXX is single byte
				{
					m_charBuffer[accumulated] = ( char )next;
				}
				else if ( ( next & 0xF0 ) == 0xE0 ) // UTF-8: 1110XXXX starts 3 bytes
				{
					// Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
					m_charBuffer[accumulated] = ( char )( ( ( ( next & 0x0F ) << 12 ) | ( ( string[processed++] & 0x3F ) << 6 ) | ( string[processed++] & 0x3F ) ) );
				}
				else
				{
					// Two-byte form. Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
					m_charBuffer[accumulated] = ( char )( ( ( ( next & 0x1F ) << 6 ) | ( string[processed++] & 0x3F ) ) );
				}
				
				accumulated++;
			}
			
			int count = 1;
			
			int current = 0;
			
			while ( count > 0 )
			{
				try
				{
					count = m_converter.convert ( m_charBuffer, current, accumulated, m_byteBuffer, 0, m_byteBuffer.length );
				}
				catch ( ConversionBufferFullException conversionBufferFullException )
				{
					count = m_converter.nextByteIndex ();
				}
			
				current = m_converter.nextCharIndex ();
				
				// Output fills the caller's array first, and whatever does not fit goes to
				// secondary. Example: 6 free bytes and 10 produced put 6 in the array and 4 in
				// secondary.
				if ( resultArray != null && resultLength != 0 )
				{
					if ( count < resultLength )
					{
						System.arraycopy ( m_byteBuffer, 0, resultArray, resultOffset, count );
						
						resultOffset += count;
						resultLength -= count;
					}
					else
					{
						System.arraycopy ( m_byteBuffer, 0, resultArray, resultOffset, resultLength );
			
						secondary.append ( m_byteBuffer, resultLength, count - resultLength );
				
						resultLength = 0;
					}
				}
				else
				{
					secondary.append ( m_byteBuffer, 0, count );
				}
			}
		}
		
		// Returns the number of bytes written into the caller's array, not counting bytes sent to
		// secondary.
		return byteArrayReference.getLength() - resultLength;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xml.io.AbstractEncoder#render(com.drabenix.util.ByteArrayReference, com.drabenix.util.UnsyncByteBuffer, char)
	 */
	public int render ( ByteArrayReference byteArrayReference,
						UnsyncByteBuffer secondary,
						char string )
			throws IOException
	{
		assert byteArrayReference != null : "GeneralEncoder::render(): byteArrayReference is null.";
		assert secondary != null : "GeneralEncoder::render(): secondary is null.";
		
		m_charBuffer[0] = string;
		
		int count = m_converter.convert ( m_charBuffer, 0, 1, m_byteBuffer, 0, m_byteBuffer.length );
		
		byte[] array = byteArrayReference.getArray();
		int offset = byteArrayReference.getOffset();
		int length = byteArrayReference.getLength();
		
		// With no array or no free space, every byte goes to secondary and 0 is returned.
		if ( array != null && length != 0 )
		{
			if ( count <= length )
			{
				System.arraycopy ( m_byteBuffer, 0, array, offset, count );
			}
			else
			{
				System.arraycopy ( m_byteBuffer, 0, array, offset, length );
			
				secondary.append ( m_byteBuffer, length, count - length );
				
				count = length;
			}
		}
		else
		{
			secondary.append ( m_byteBuffer, 0, count );
		
			count = 0;
		}
		
		return count;
	}

	/**
	 * Converts a UTF-8 encoded name to bytes of this encoding.
	 * 
	 * @param expectedLength Not used
	 * @param name The UTF-8 encoded name
	 * @return The encoded bytes, or null if the encoding is not supported
	 */
	
	public byte[] encode ( int expectedLength, byte[] name )
	{
		try
		{
			// expectedLength is ignored. Null is returned when the runtime does not know the
			// encoding name.
			return new String ( name, "UTF-8" ).getBytes ( m_encoding );
		}
		catch ( UnsupportedEncodingException unsupportedEncodingException )
		{
		}
		
		return null;
	}
}
