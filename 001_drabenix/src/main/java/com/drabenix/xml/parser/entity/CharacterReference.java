/*
 * Decodes a numeric character reference, text starting with '#' such as #65 or #x41, into one code
 * point and serves it as a parsed, already resolved Entity whose replacement text is that
 * character. interpret() must run first: it parses the digits into m_character and writes its low
 * 16 bits into the one-character buffer inherited from CharString. Both getValue() methods then
 * hand out that buffer, or a surrogate pair built from m_character when the code point lies above
 * 0xFFFF.
 */
package com.drabenix.xml.parser.entity;

import com.drabenix.error.TLException;
import com.drabenix.parser.ErrorListener;
import com.drabenix.parser.ParserContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.xml.parser.Entity;
import com.drabenix.xml.parser.io.CharacterIterator;

public class CharacterReference extends CharString implements Entity
{
	// Constants
	private static final char HEX_MARKER = 'x';
	/**
	 * Maps a hex digit to its value, sized to index up to 'f'; other entries stay zero, so callers
	 * test the digit class first.
	 */
	private static final byte[] HEX_LOOKUP =
	new byte[ Math.max(
		(byte) '0', Math.max( (byte) 'f', (byte) 'F' ) ) + 1 ];
	static
	{
		HEX_LOOKUP[ '0' ] = 0;
		HEX_LOOKUP[ '1' ] = 1;
		HEX_LOOKUP[ '2' ] = 2;
		HEX_LOOKUP[ '3' ] = 3;
		HEX_LOOKUP[ '4' ] = 4;
		HEX_LOOKUP[ '5' ] = 5;
		HEX_LOOKUP[ '6' ] = 6;
		HEX_LOOKUP[ '7' ] = 7;
		HEX_LOOKUP[ '8' ] = 8;
		HEX_LOOKUP[ '9' ] = 9;
		HEX_LOOKUP[ 'a' ] = 10;
		HEX_LOOKUP[ 'b' ] = 11;
		HEX_LOOKUP[ 'c' ] = 12;
		HEX_LOOKUP[ 'd' ] = 13;
		HEX_LOOKUP[ 'e' ] = 14;
		HEX_LOOKUP[ 'f' ] = 15;
		HEX_LOOKUP[ 'A' ] = 10;
		HEX_LOOKUP[ 'B' ] = 11;
		HEX_LOOKUP[ 'C' ] = 12;
		HEX_LOOKUP[ 'D' ] = 13;
		HEX_LOOKUP[ 'E' ] = 14;
		HEX_LOOKUP[ 'F' ] = 15;
	}

	// the code point read last
	private int m_character;

	public CharacterReference()
	{
		// One-character buffer that interpret() overwrites with the decoded character.
		super( "\0" );
	}

	// Entity implementation
	public final boolean isFromExternalSubset()
	{ return false; }
	public final boolean isGeneral()
	{ return false; }
	public final boolean isParameter()
	{ return false; }
	public final boolean isFinal()
	{ return false; }
	public final boolean isExternal()
	{ return false; }
	public final boolean isParsed()
	{ return true; }
	public final CharArrayReference getName()
	{ return null; }
	/**
	 * The decoded character is its own replacement text, so the reference returns itself; one
	 * beyond the BMP is returned as its surrogate pair.
	 */
	public CharArrayReference getValue
		( ErrorListener errorListener, ParserContext context, int offset,
		  int length, boolean includeWhitespace )
		  throws TLException
	{
		assert( includeWhitespace == false )
			: "CharacterReference::getValue(): whitespace should not be included around character references.";
		
		// The parsed string will itself be the replacement text
        return m_character > 0xFFFF ? new CharString( Character.toChars( m_character ) ) : this;
	}
	public final CharacterIterator getValue( ParserContext context, boolean isWhitespace )
	{
		return new CharacterIterator()
		{
			final char[] m_chars = m_character > 0xFFFF ? Character.toChars( m_character )
				: new char[] { CharacterReference.this.charAt( 0 ) };
			int m_index = 0;
			public boolean hasNext() { return m_index < m_chars.length; }
			// Yields the character, or its surrogate pair, once; backup() makes the last one
			// readable again.
			public char next() { return m_chars[ m_index++ ]; }
			// Yields -1 instead of throwing when the offset falls outside the one or two
			// characters.
			public int peek( int offset ) { return m_index + offset >= 0 &&
				m_index + offset < m_chars.length ? m_chars[ m_index + offset ] : -1; }
			public void backup() { if( m_index > 0 ) m_index--; }
		};
	}
	public final boolean isBuiltIn()
	{ return false; }

	// The character is always fully resolved.
	public final boolean isResolved()
	{ return true; }
	public final boolean isIncludedAsMarkup()
	{ return false; }

	public final boolean interpret( CharArrayReference ref )
	{
		assert( ref != null )
			: "CharacterReference::interpret(): value is null.";

		char[] characters = ref.getArray();
		int start = ref.getOffset();
		int length = ref.getLength();
		boolean isValid = false;

		// Needs '#' plus at least one more character; shorter input leaves isValid false.
		if( length > 1 )
		{
			
			assert( characters[ start ] == '#' ) :
				"CharacterReference::interpret(): not a character reference.";
	
			// The pre-increment skips '#'. For #x41 the offset then also passes 'x' and length
			// drops from 4 to 2, leaving the digits 41; for #65 length drops from 3 to 2.
			if ( characters[ ++start ] == HEX_MARKER )
			{
				start++;
				length -= 2;
				isValid = interpretHex( characters, start, length );
			}
			else
			{
				length--;
				isValid = interpretBase10( characters, start, length );
			}
		}

		// Check if character is a valid string character, or one beyond the BMP
		getArray()[ 0 ] = (char) m_character;
		// Above the BMP only the upper bound is checked, since the buffer holds just the low 16
		// bits; BMP values must pass the string-character test.
		return isValid && ( m_character > 0xFFFF ? m_character <= 0x10FFFF
			: CharacterClasses.isSimpleStringCharacter( getArray()[ 0 ] ) );

	}
	
	private boolean interpretHex( char[] characters, int start, int length )
	{
		int c = 0;
		int base = 1;
		boolean isValid = true;

		int end = start + length;
		// Digits are read from least significant upward, so each is scaled by its place value at
		// once: for 41, '1' adds 1 at base 1, then '4' adds 4*16, giving 65.
		for( int i = end - 1; isValid && i >= start; i-- )
		{
			isValid = CharacterClasses.isHexidecimalCharacter(
				characters[ i ] );
			// Once the place value passes 0x10FFFF it stops growing and each higher digit must be
			// zero, so leading zeros are allowed but at most six significant digits count, keeping
			// c from overflowing.
			if( isValid && base > 0x10FFFF )
				isValid = HEX_LOOKUP[ characters[ i ] ] == 0;
			if( isValid )
			{
				c += HEX_LOOKUP[ characters[ i ] ] * base;
				if( base <= 0x10FFFF )
					base *= 16;
			}
		}
		
		m_character = c;

		return isValid;
	}
	
	private boolean interpretBase10( char[] characters, int start, int length )
	{
		int c = 0;
		int base = 1;
		boolean isValid = true;

		int end = start + length;
		for( int i = end - 1; isValid && i >= start; i-- )
		{
			isValid = CharacterClasses.isDecimalDigit( characters[ i ] );
			// Same cap as the hex parser: the place value stops at 10^7, so only seven significant
			// digits may be non-zero.
			if( isValid && base > 0x10FFFF )
				isValid = characters[ i ] == '0';
			if( isValid )
			{
				c += (characters[ i ] - '0') * base;
				if( base <= 0x10FFFF )
					base *= 10;
			}
		}
		
		m_character = c;

		return isValid;
	}
}
