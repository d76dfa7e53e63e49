/*
 * Keeps how one attribute was written: the quote character around its value, and the whitespace
 * before its name, before the equals sign and after it. The values are only stored and returned
 * here, and nothing combines or checks them beyond the quote assertion.
 */
package com.drabenix.xml.parser.markup;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public class AttributeMarkup 
{	
	/**
	 * Every instance built with the default constructor refers to this one object, so they all
	 * share the same reference rather than each holding its own.
	 */
	public static final CharArrayReference SPACE = new CharString(" ");

	/**
	 * Expected to be a single or a double quote. Only setQuoteType asserts this; the full
	 * constructor accepts any char.
	 */
	private char m_quoteType;
	private CharArrayReference m_whiteSpaceBeforeName;
	private CharArrayReference m_whiteSpaceBeforeEquals;
	private CharArrayReference m_whiteSpaceAfterEquals;	
		
	/**
	 * The default is a single quote and one space before the name. NULL_REFERENCE is used, not
	 * null, on both sides of the equals sign.
	 */
	public AttributeMarkup()
	{
		this('\'', SPACE, CharArrayReference.NULL_REFERENCE, CharArrayReference.NULL_REFERENCE);			
	}
	
	public AttributeMarkup(char quoteType,
		CharArrayReference whiteSpaceBeforeName, 
		CharArrayReference whiteSpaceBeforeEquals, 
		CharArrayReference whiteSpaceAfterEquals)
	{
		m_whiteSpaceBeforeName = whiteSpaceBeforeName; 
		m_quoteType = quoteType; 
		m_whiteSpaceBeforeEquals = whiteSpaceBeforeEquals; 
		m_whiteSpaceAfterEquals = whiteSpaceAfterEquals;
	}
	
	public final CharArrayReference getWhiteSpaceBeforeName() 
	{
		return m_whiteSpaceBeforeName;
	}

	public final void setWhiteSpaceBeforeName(CharArrayReference whiteSpaceBeforeName) 
	{
		m_whiteSpaceBeforeName = whiteSpaceBeforeName;
	}

	public final CharArrayReference getWhiteSpaceBeforeEquals() 
	{
		return m_whiteSpaceBeforeEquals;
	}

	public final void setWhiteSpaceBeforeEquals(CharArrayReference whiteSpaceBeforeEquals) 
	{
		m_whiteSpaceBeforeEquals = whiteSpaceBeforeEquals;
	}

	public final CharArrayReference getWhiteSpaceAfterEquals() 
	{
		return m_whiteSpaceAfterEquals;
	}

	public final void setWhiteSpaceAfterEquals(CharArrayReference whiteSpaceAfterEquals) 
	{
		m_whiteSpaceAfterEquals = whiteSpaceAfterEquals;
	}

	public final char getQuoteType()
	{
		return m_quoteType;
	}
	
	public final void setQuoteType(char quoteType)
	{
		// This is checked only when assertions are enabled. Otherwise any char is stored.
		assert (quoteType == '\'' || quoteType == '\"');
			
		m_quoteType = quoteType;
	}


}
