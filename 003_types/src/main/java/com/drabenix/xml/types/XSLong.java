package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.jni.NativeLong;

/**
 * Represents xs:long.
 *
 */
public class XSLong extends XSInteger {

	public static final Comparable MAX_VALUE = new BigDecimal("9223372036854775807");
	public static final Comparable MIN_VALUE = new BigDecimal("-9223372036854775808");
	protected static final char[] MAX_LONG = Long.toString(Long.MAX_VALUE).toCharArray();
	/**
	 * Digits of Long.MIN_VALUE without the minus sign, because validateIntegerRange compares
	 * magnitudes only. It ends in 8 where MAX_LONG ends in 7.
	 */
	protected static final char[] MIN_LONG = (Long.toString(Long.MIN_VALUE)).substring(1).toCharArray();

	/**
	 * Default no-arg Constructor
	 */
	public XSLong() {
		super();
	}

	/**
	 * Constructor
	 *
	 * <p>Note: valide() should be called to have this xs instance be validated
	 * after calling this.
	 *
	 * @param a A char array containing the lexical representation of an xs:long.
	 * @param start Start offset
	 * @param len Length
	 */
	public XSLong(char[] a, int start, int len) {
		super(a, start, len);
	}

	public XSLong(CharArrayReference r) {
		super(r);
	}

	protected XSLong(XSLong v, boolean ref) {
		super(v, ref);
	}

	/**
	 * @see com.drabenix.xml.types.AbstractTypedValue#toNativeBytes()
	 */
	public byte[] toNativeBytes() {
		NativeLong val = new NativeLong(getLongValue());
		return val.getCanonicalForm();
	}

	public TypedValue copyValue(boolean ref) {
		return new XSLong(this, ref);
	}

	/**
	 * This method returns the minimum value of this datatype.
	 * This value is the constrained inclusive minimum value as specified
	 * in XMLSchema Part 2.
	 *
	 * @returns the minimum value for this datatype
	 */
	public Comparable getMinInclusiveValue() {
		return MIN_VALUE;
	}

	/**
	 * This method returns the maximum value of this datatype.
	 * This value is the constrained inclusive maximum value as specified
	 * in XMLSchema Part 2.
	 *
	 * @returns the maximum value for this datatype
	 */
	public Comparable getMaxInclusiveValue() {
		return MAX_VALUE;
	}

	/**
	 * Attaches xs:long value
	 *
	 * @param a A long to be attached.
	 */
	public final void attach(long a) {
		// Every long lies within MIN_LONG and MAX_LONG, so attachInteger is not expected to fail
		// validation here.
		try {
			attachInteger(a);
		} catch (TLException e) {
			assert false : "XSLong::attach(): DynamicTypeException should never be thrown here.";
		}
	}

	/**
	 * Attaches xs:long value
	 *
	 * @param a A Long to be attached.
	 */
	public final void attach(Long a) {
		// A null Long becomes an empty value.
		if (a == null) {
			makeEmpty();
		} else {
			attach(a.longValue());
		}
	}

	public boolean validate() {
		// && runs the range check only after a successful lexical pass, which sets the offsets it
		// reads.
		return (validateInteger() && validateIntegerRange(MIN_LONG, MAX_LONG));
	}

	/**
	 * Initializes this XSLong's member variables.
	 */
	protected void initialize() {
		m_typeId = 35;
	}
}
