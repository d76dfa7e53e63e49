package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.error.TypeException;

import java.math.BigInteger;

/**
 * Represents xs:integer
 *
 * Note that xs:long is derived from this.
 *
 */
public class XSInteger extends XSDecimal {
	/**
	 * Shared lexical forms handed out by getTrue() and getFalse().
	 */
	private static final CharArrayReference TRUE = new CharString("1");
	private static final CharArrayReference FALSE = new CharString("0");

	/**
	 * Compares the digit run a[start..start+len) with all of b and returns -1, 0 or 1. A longer
	 * run always counts as larger, and equal lengths are compared char by char. So "123" against
	 * "99" gives 1 on length alone.
	 */
	static int compareIntegers(char[] a, int start, int len, char[] b) {
		int c = 0;

		if (len > b.length)
			c = 1;
		else if (len < b.length)
			c = -1;
		else {
			for (int i = 0; i < len; i++) {
				char x = a[start + i];
				if (x > b[i]) {
					c = 1;
					break;
				} else if (x < b[i]) {
					c = -1;
					break;
				}
			}
		}
		return c;
	}

	/**
	 * Constructor
	 */
	public XSInteger() {
		super();
	}

	/**
	 * Constructor
	 *
	 * <p>Note: valide() should be called to have this xs instance be validated
	 * after calling this.
	 *
	 * @param a A char array containing the lexical representation of an xs:integer.
	 * @param start Start offset
	 * @param len Length
	 */
	public XSInteger(char[] a, int start, int len) {
		super(a, start, len);
	}

	public XSInteger(CharArrayReference c) {
		super(c);
	}

	protected XSInteger(String a) {
		super(a);
	}

	protected XSInteger(XSInteger v, boolean ref) {
		super(v, ref);
	}

	public XSInteger(int i) throws TLException {
		super();
		attachInteger(i);
	}

	/**
	 * Type ids 17, 18 and 22 go to XSDecimal.compare. Any other argument is cast to XSInteger, so
	 * it must be one or a ClassCastException is thrown.
	 */
	public int compare(TypedValue v) throws TLException {
		assert (v != null) : "XSInteger::compare(): typedValue is null.";
		int id = v.getTypeId();
		int c;

		switch (id) {
			case 17 :
			case 18 :
			case 22 :
				c = super.compare(v);
				break;
			default :
				c = integerCompare((XSInteger) v);
				break;
		}
		return c;
	}

	public TypedValue copyValue(boolean ref) {
		return new XSInteger(this, ref);
	}

	/**
	 * Attach the specified integer value onto this TypedValue.
	 *
	 * @param value The integer to attach to this TypedValue.
	 * @exception TLException This exception is thrown if the 
	 *            integer to be attached has a value out of range.
	 */
	public final void attachInteger(int value) throws TLException {
		int v = value;

		if (v != 0) {
			boolean isNegative = (v < 0);

			// Reserve room for the widest text, the digit count of XSInt.MAX_INT, plus one char
			// when a minus sign is needed.
			m_length = isNegative ? XSInt.MAX_INT.length + 1 : XSInt.MAX_INT.length;

			allocate(m_length);
			// Digits come out lowest first. The offset is moved past the reserved span, and each
			// char is written just below it.
			m_offset += m_length;
			m_lastOffset = m_offset - 1;

			while (true) {
				if (v == 0) {
					if (isNegative) {
						m_source[--m_offset] = '-';
					}
					// Recompute the length from the chars actually written, which can be fewer
					// than were reserved.
					m_length = m_lastOffset - m_offset + 1;
					break;
				}
				// v is never negated. For negative v the remainder is zero or negative and
				// Math.abs turns it into the digit, so Integer.MIN_VALUE works where -v would
				// overflow. Example: -305 yields 5, 0, 3, then '-'.
				m_source[--m_offset] = (char) ('0' + Math.abs(v % 10));
				v = v / 10;
			}
		} else {
			attach(XSNumeric.ZERO, 0, 1);
		}
		// validate() can be overridden, so a subclass range check also runs here.
		if (!validate()) {
			throw TypeException.invalidCast(toString(), DataTypes.NAMES[m_typeId].toString());
		}
	}

	/**
	 * Attach the specified long value onto this TypedValue.
	 *
	 * @param value The long to attach to this TypedValue.
	 * @exception TLException This exception is thrown if the 
	 *            long to be attached has a value out of range.
	 */
	public final void attachInteger(long value) throws TLException {
		long v = value;
		
		if (v != 0)
		{
			boolean isNegative = (v < 0);


			// Same scheme as the int version, sized from XSLong.MAX_LONG. Math.abs on the
			// remainder lets Long.MIN_VALUE pass without overflow.
			m_length = isNegative ? XSLong.MAX_LONG.length+1 : XSLong.MAX_LONG.length;

			allocate(m_length);
			m_offset += m_length;
			m_lastOffset = m_offset - 1;

			while (true)
			{
				if (v == 0)
				{
					if (isNegative)
					{
						m_source[--m_offset] = '-';
					}
					m_length = m_lastOffset - m_offset + 1;
					break;
				}
				m_source[--m_offset] = (char) ('0' + (int) Math.abs(v % 10));
				v = v / 10;
			}
		}
		else
		{
			attach(XSNumeric.ZERO, 0, 1);
		}
		if (!validate())
		{
			throw TypeException.invalidCast(toString(), DataTypes.NAMES[m_typeId].toString());
		}
	}

	/**
	 * Validates xs:integer.
	 */
	protected boolean validateInteger() {
		m_isDirty = false;

		// Left trim and right trim, and get the location of the last
		// digit.
		int start = leftTrim();
		// A value that is all blank fails here.
		if (start == -1) {
			return false;
		}

		if (m_offsets == null) {
			m_offsets = new int[8];
		}

		int end = (m_lastOffset = rightTrim()) + 1;

		// integerPart -- [0-9]*
		start = scanInteger(start, end);

		// Make sure we are at the end of the string
		if (start < end) {
			return false;
		}

		// Make sure there is either a sign or an integerPart
		if (m_offsets[1] + m_offsets[3] == 0) {
			return false;
		}

		// Sorry there is no fraction part in xs:integer.  Just to make it
		// consistant to its base type, let's set these values such that
		// we don't have fraction or exponential parts.
		m_offsets[4] = -1;
		m_offsets[5] = 0;
		m_offsets[6] = -1;
		m_offsets[7] = 0;

		return true;
	}

	/**
	 * Validates that the integer value is in range, represented by
	 * minLong and maxLong.
	 *
	 * @param minLong The a char array representation of the minimum 
	 *                value allowed.
	 * @param maxLong The a char array representation of the maximum 
	 *                value allowed.
	 *
	 */
	protected final boolean validateIntegerRange(char[] minLong, char[] maxLong) {
		char[] range;
		// The bound is chosen by sign and compared with the digits only, so bounds must hold no
		// minus sign. A result below 1 means the magnitude is at most the bound.
		int s = m_offsets[0];

		if (s != -1 && m_source[s] == '-') {
			range = minLong;
		} else {
			range = maxLong;
		}
		// Example: -9223372036854775808 passes the minimum bound, while 9223372036854775808 fails
		// the maximum bound on its last digit.
		return (compareIntegers(m_source, m_offsets[2], m_offsets[3], range) < 1);
	}

	/**
	 * Initializes this XSInteger's member variables.
	 */
	protected void initialize() {
		m_typeId = 33;
	}

	/**
	 * Casts the XSNumeric into this.
	 *
	 * @param v The XSNumeric being casted.
	 */
	protected void castFromDecimal(XSNumeric v, boolean ref) {
		if (v.isEmpty()) {
			makeEmpty();
		} else {
			super.castFromDecimal(v, ref);

			// Because fraction part is not allowed in xs:integer, it is
			// truncated out.
			m_offsets[4] = -1;
			m_offsets[5] = 0;

			if (m_offsets[2] != -1) {
				// The new length covers the integer digits plus one char for a sign when there is
				// one.
				m_length = m_offsets[3] + (m_offsets[0] != -1 ? 1 : 0);

				// This set the correct record for the last character since
				// we removed the fractionpart.
				m_lastOffset = m_offsets[2] + m_offsets[3] - 1;
				if (isZero() && !getSign()) {
					// Remove the sign if the value is zero
					m_offsets[0] = m_offsets[1] = -1;
					m_offset++;
					m_length--;
				}
			}
		}
	}

	/**
	 * Construction from XSFloat.  This method lets the base class cast the
	 * value first and then adjusts the offsets to keep only the integer part.
	 * 
	 * @param v The XSFloat being casted.
	 * @exception TLException This exception is thrown if an invalid
	 *            cast is attempted. 
	 */
	protected void castFromFloat(XSNumeric v, boolean ref) throws TLException {
		if (v.isEmpty()) {
			makeEmpty();
		} else {
			super.castFromFloat(v, ref);

			// Drop the sign of a negative zero
			if (m_offsets[0] != -1 && m_source[m_offsets[0]] == '-' && m_source[m_offsets[2]] == '0') {
				m_offsets[0] = -1;
				m_offset++;
				m_length--;
			}
			m_offsets[4] = -1;
			m_offsets[5] = 0;

			// The view is cut after the last integer digit, dropping any fraction or exponent
			// text. When the integer length is 0, the view ends at the integer offset itself.
			int lastRecord = m_offsets[2];

			// Chop the rest of the number includence 'e+nn' if there is any,
			// or anything up to the decimal part.
			if (lastRecord != -1) {
				if (m_offsets[3] > 0) {
					lastRecord += m_offsets[3] - 1;
				}
				m_lastOffset = lastRecord;
				m_length = m_lastOffset - m_offset + 1;
			}
		}
	}

	/**
	 * Validates the lexical space.
	 *
	 * @return <code>true</code> if the valueSpace is valid.  Otherwise,
	 *         <code>false</code>.
	 */
	public boolean validate() {
		return validateInteger();
	}

	/**
	 * Converts this to CanonicalForm.
	 *
	 * @param v The TypedValue's representing this in the Canonical Form.
	 *          The result is returned via v.
	 */
	public void inCanonicalForm(TypedValue v) {
		if (m_isDirty) {
			parse();
		}

		// Get sign, integerPart and fractionPart offsets.
		int s = m_offsets[0];
		int start = m_offsets[2];
		int len = m_offsets[3];

		// sign = '+' | '-'
		boolean isNegative = ((s != -1) && (m_source[s] == '-'));

		// Reuse the existing characters by adjusting the offsets.
		if (m_offsets[1] == 0) {
			// Fast path when m_offsets[1] is 0: the existing chars are reused. A negative value
			// starts at the sign, and the length grows by the gap between sign and digits.
			start = isNegative ? s : start;
			len += m_offsets[2] - start;
			// When v is this, only the view is narrowed and no chars are copied.
			if (v == this) {
				m_offset = start;
				m_length = len;
				return;
			} else {
				v.attach(m_source, start, len);
				return;
			}
		}

		// Otherwise a new buffer holds '-' when negative, then the digits. An empty integer part
		// becomes "0", and a '+' is never copied.
		UnsyncStringBuffer b = new UnsyncStringBuffer();

		// sign = '+' | '-'
		if (isNegative) {
			b.append('-');
		}

		// integerPart = (digit)*
		if ((start != -1) && (len != 0)) {
			b.append(m_source, start, len);
		} else {
			b.append('0');
		}

		v.attach(b.getArray(), b.getOffset(), b.getLength());
		return;
	}

	/**
	 * Presets the data to zero
	 */
	public void assumeZero() {
		attach(XSNumeric.ZERO, 0, XSNumeric.ZERO.length);
	}

	/**
	 * @see com.drabenix.xml.types.XSNumeric#getLongValue()
	 */
	public long getLongValue() {
		// An xs:integer beyond the long range throws, as no checked exception is declared here.
		try {
			return super.getLongValue();
		} catch (OverflowException e) {
			throw new ArithmeticException("XSInteger::getLongValue - " + this + " overflows a long.");
		}
	}

	public final void attach(BigInteger integer) {
		if (integer == null) {
			makeEmpty();
		} else {
			attach(integer.toString());
		}
	}

	public BigInteger getInteger() {
		// Trimmed first because BigInteger rejects surrounding whitespace.
		return new BigInteger(toString().trim());
	}

	public void increment() {
		if (m_isDirty) {
			parse();
		}

		// Adds one in place on the digit text. For a negative value that means taking one off the
		// magnitude.
		int start = getIntegerOffset();
		int end = getIntegerOffset() + getIntegerLength() - 1;

		if (isNegative()) {
			// Borrow: a digit that drops below '0' becomes '9' and the digit to its left is
			// decremented next. If that would turn a leading '1' into '0', the '1' is overwritten
			// by the sign and the old sign char becomes a space. So -100 becomes " -99".
			while (--m_source[end] < '0') {
				m_source[end] = '9';
				if (--end == start && m_source[end] == '1') {
					// Chop the leading '1' and move the negative sign to the front of 'start'
					m_source[start] = '-';
					m_offsets[0]++;
					m_offsets[2]++;
					m_offsets[3]--;

					// Blank out the old sign position
					m_source[start - 1] = 32;

					// Cannonical form is invalid
					m_inCanonicalForm = false;
					break;
				}
			}

			// Since the digits before this might be all zeros, then -0 is not allowed, thus
			// chop both the 0 and the sign
			if (getIntegerLength() == 1 && m_source[getIntegerOffset()] == '0') {
				// So -1 ends as " 0": the sign char is blanked and the sign offsets cleared.
				m_source[m_offsets[0]] = 32;
				m_offsets[0] = -1;
				m_offsets[1] = -1;
				m_inCanonicalForm = false;
			}
		} else {
			// inc
			while (++m_source[end] > '9') {
				m_source[end] = '0';
				if (--end < start)
					break;
			}

			if (end < start) {
				// ensure we have enough room
				if (end < m_offset) {
					// No free char before the view. The old array and offset are kept because
					// allocate may replace m_source and m_offset. The digits are then copied one
					// place right of the new offset, behind a leading '1'.
					char[] t = m_source;
					int off = m_offset;
					int len = getIntegerLength();

					//Expand the buffer.
					allocate(getIntegerLength() + 1);

					// move the buffer to make room for the last carry
					System.arraycopy(t, off, m_source, m_offset + 1, len);

					// set the first digit
					m_source[m_offset] = '1';

					// move integer offset and increase its length
					m_offsets[2] = m_offset;
					m_offsets[3]++;

				} else {
					// set the new first bit
					m_source[start - 1] = '1';

					// decrement offset and increment length
					m_offsets[2]--;
					m_offsets[3]++;
				}
			}
		}
	}

	/**
	 * Get the true value for this typed value.
	 *
	 * @return A String with "1".
	 * @see #FALSE
	 */
	protected CharArrayReference getTrue() {
		return TRUE;
	}

	/**
	 * Get the false value for this typed value.
	 *
	 * @return A String with "0".
	 * @see #TRUE
	 */
	protected CharArrayReference getFalse() {
		return FALSE;
	}

	/**
	 * Compare integers.
	 *
	 * @param right An XSInteger to be compared to this.
	 * @return An int value
	 */
	protected final int integerCompare(XSInteger right) {
		// Equal signs compare by digit count, then digit by digit, and every result is reversed
		// for two negatives. With different signs the negative one is always smaller.
		boolean ln = isNegative();
		boolean rn = right.isNegative();

		// Compared differently based on the signs
		if (!(ln ^ rn)) {
			int ls = getIntegerLength();
			int rs = right.getIntegerLength();

			// If one is shorter the it is smaller
			if (ls < rs) {
				return (ln) ? 1 : -1;
			} else if (ls > rs) {
				return (ln) ? -1 : 1;
			} else {
				// The length is the same.  Compare digit by digit
				int lx = getIntegerOffset();
				int rx = right.getIntegerOffset();
				char[] y = right.getArray();
				for (int i = 0; i < ls; i++) {
					char lt = m_source[lx + i];
					char rt = y[rx + i];

					if (lt > rt) {
						return (ln) ? -1 : 1;
					} else if (lt < rt) {
						return (ln) ? 1 : -1;
					}
				}
				return 0;
			}

		} else {
			// the signs are different.  return according to which one is negative
			return (ln) ? -1 : 1;
		}
	}
}
