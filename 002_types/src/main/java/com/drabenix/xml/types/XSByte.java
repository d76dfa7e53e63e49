package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;

/**
 * Represents all forms of XML schema byte's. The basic
 * definition of XML schema byte is
 *
 * <simpleType name="byte"
 *       <restriction base="short">
 *           <minInclusive value="-128"/>
 *           <maxInclusive value="127"/>
 *       </restriction>
 * </simpleType>
 *
 * The value of byte is limited to the range [-128, 127].
 */

public class XSByte extends XSShort
{
	public XSByte()
	{
	}

	/**
	 * Create a new <code>XSByte</code> from a sequence of
	 * characters that represent a byte value.
	 *
	 * @param source <code>char</code> array to read from.
	 * @param offset offset into <code>source</code> at which to begin attaching.
	 * @param length the number of characters to attach to this value.
	 */
	public XSByte(char[] source, int offset, int length)
	{
		super(source,offset,length);
	}


	/**
	 * Create a new <code>XSByte</code> from a sequence of
	 * characters that represent a byte value.
	 *
	 * @param array <code>CharArrayReference</code> to read from.
	 */
	public XSByte(CharArrayReference array)
	{
		super(array);
	}

	/**
	 * Create a new <code>XSByte</code> from a string.
	 *
	 * @param str	The string representing the value.
	 */
	protected XSByte(String str)
	{
		// The string's characters are copied into a new array before attaching.
		super(str.toCharArray(),0,str.length());
	}

	/**
	 * Copy constructor.
	 */
	protected XSByte(XSByte xsByte,boolean ignoreReadOnly)
	{
		super(xsByte,ignoreReadOnly);
	}

	public boolean validate()
	{
		// The lexical integer check runs first. The range check then holds the value to -128
		// through 127.
		return validateInteger() && validateIntegerRange(MIN_BYTE, MAX_BYTE);
	}

	public Comparable getMinInclusiveValue()
	{
		return MIN_VALUE;
	}

	public Comparable getMaxInclusiveValue()
	{
		return MAX_VALUE;
	}

	protected void initialize()
	{
		// 13 is also one of the ids XSBoolean.castFrom treats as numeric.
		m_typeId = 13;
	}
	
	public final void attach(byte n) throws TLException
	{
		attachInteger(n);
	}

	public final void attach(Byte n) throws TLException
	{
		if(n == null)
		{
			makeEmpty();
		}
		else
		{
			attach(n.byteValue());
		}
	}

	/**
	 * Return the <code>byte</code> value.
	 */
	public byte getByte()
	{
		// validate() keeps values within -128..127, so the narrowing cast loses nothing for valid
		// values.
		return (byte) getIntegerValue();
	}

	public TypedValue copyValue(boolean ignoreReadOnly)
	{
		return new XSByte(this,ignoreReadOnly);
	}

	// BIG numbers representing the minimum and maximum value of a byte.
	public static final Comparable MIN_VALUE = new BigDecimal("-128");
	public static final Comparable MAX_VALUE = new BigDecimal("127");

	// strings representing the maximum value of a byte and the minimum without its sign.
	protected static final char[] MAX_BYTE =
			Short.toString((short) 127).toCharArray();

	/**
	 * MAX_BYTE holds "127" and MIN_BYTE holds "128", because substring(1) removes the minus sign
	 * of -128.
	 */
	protected static final char[] MIN_BYTE =
			Short.toString((short) -128).substring(1).toCharArray();

}
