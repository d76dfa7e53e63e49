/*
 * Holds a typed value's lexical form as a window of m_length characters starting at m_offset in
 * m_source, optionally backed by a CharArrayReference that the value owns and releases whenever
 * its contents are replaced. The attach, allocate and castAttach methods install new contents and
 * mark the value dirty, which clears the canonical flag; canonicalize then lazily rewrites the
 * window through inCanonicalForm, whose default is a whitespace trim. A null m_source stands for
 * the empty sequence, which is distinct from a zero-length string. Subclasses supply initialize
 * and the cast methods, and the castable variants turn a failing cast into false.
 */
package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.error.TypeException;

public abstract class AbstractTypedValue
	implements TypedValue
{
	/**
	 * Owned reference obtained through copy(false) in attach; it is released and cleared by every
	 * method that replaces the contents, and it is null whenever the window points at a plain
	 * array.
	 */
	private CharArrayReference m_charArrayReference;
	/**
	 * The value is the range m_source[m_offset .. m_offset + m_length); all index-based methods
	 * shift their arguments by m_offset.
	 */
	protected char[] m_source;
	protected int m_offset;
	protected int m_length;
	protected int m_typeId;
	protected boolean m_isDirty;
	/**
	 * Checked only by assertions in the mutators; getArray also reads it to decide whether to hand
	 * out a copy.
	 */
	protected boolean m_isImmutable;
	protected boolean m_inCanonicalForm;
	private Type m_type;
	/**
	 * Sentinel returned by leftTrim and rightTrim when nothing but whitespace remains, and passed
	 * through unchanged by check.
	 */
	protected static final int UNSET = -1;
	protected static final String NULL_STRING = "<null>";
	protected static final char[] EMPTY_STRING =  new char[0];
	/**
	* The literal used to indicate that 
	* this value uses the empty XDM sequence value.
	**/
	private static final String EMPTY_LITERAL = "{empty}";

	public AbstractTypedValue()
	{
		initialize();
	}
	
	/**
	 * Contents and flags come from castAttach, then the type id is copied; the Type annotation is
	 * not carried over and initialize is not called.
	 */
	protected AbstractTypedValue(AbstractTypedValue typedValue, boolean deepCopy)
	{
		castAttach(typedValue, deepCopy);
		m_typeId = typedValue.getTypeId();
	}
	
	/**
	* To be compliant with <code>Comparable</code> interface, {@link #compare(TypedValue)} throws
	* an exception when the two values cannot be compared (i.e., different types).
	**/
	public int compareTo(Object o)
	{
		// A TLException from compare is mapped to -1, while an argument that is not a TypedValue
		// fails at the cast with ClassCastException.
		try
		{
			return compare((TypedValue)o);
		}
		catch (TLException e)
		{
			return -1;
		}
	}
	
	public final int length()
	{
		return m_length;
	}

	public final CharSequence subSequence(int start, int finish)
	{
		// Start and finish are relative to the window and are shifted by m_offset before the
		// CharString is built over m_source.
		assert finish - start <= m_length : "AbstractTypedValue::subSequence(): end past end of buffer.";
		return new CharString(m_source, m_offset + start, finish - start);
	}

	public final char charAt(int index)
	{
		assert index >= 0 && index < m_length : "AbstractTypedValue::charAt(): index out of bounds.";
		return m_source[m_offset + index];
	}
	
	public CharArrayReference copy(boolean deepCopy)
	{
		// With an owned reference the copy is delegated to it so deepCopy is honoured; otherwise
		// the raw window is wrapped in a new CharString.
		return m_charArrayReference != null ? 
			m_charArrayReference.copy(deepCopy) : 
			new CharString(m_source, m_offset, m_length);
	}
	
	public void release()
	{
		if (m_charArrayReference != null)
		{
			m_charArrayReference.release();
			m_charArrayReference = null;	
		}
		// Clearing m_source makes isEmpty true afterwards, and makeDirty drops any canonical flag.
		m_source = null;
		m_length = 0;
		makeDirty();
	}
	
	public final CharArrayReference getSubSequence(int start, int finish)
	{
		assert finish - start <= m_length : "AbstractTypedValue::getSubSequence(): end past end of buffer.";
		return new CharString(m_source, m_offset + start, finish - start);
	}

	public final int indexOf(char c)
	{
		// The returned index is relative to the window: with m_offset 4 and the match at
		// m_source[6], the result is 2.
		int end = m_offset + m_length;
		for (int i = m_offset; i < end; i++)
			if (m_source[i] == c)
				return i - m_offset;
		return -1;
	}

	public final int indexOf(char c, int offset)
	{
		int end = m_offset + m_length;
		// The start position is also relative to the window, so the scan begins at
		// m_source[m_offset + offset].
		for (int i = m_offset + offset; i < end; i++)
			if (m_source[i] == c)
				return i - m_offset;
		return -1;
	}
	
	public final boolean equals(Object o)
	{
		return o instanceof CharSequence && equals((CharSequence)o);
	}

	/**
	 * Compares length, then each character, against any CharSequence, so a String with the same
	 * characters is equal; an empty value (length 0) equals any zero-length sequence.
	 */
	public final boolean equals(CharSequence cs)
	{
		boolean isChained = false;
		if (cs != null)
		{
			int theirLength = cs.length();
			if (m_length == theirLength)
			{
				isChained = true;
				for (int i = 0; i < theirLength; i++)
					if (m_source[m_offset + i] != cs.charAt(i))
					{
						isChained = false;
						break;
					}
			}
		}
		return isChained;
	}

	public int hashCode()
	{
		// Computes result * 31 + c per character, the same formula as String.hashCode, so equal
		// character content hashes alike: "ab" gives 97 * 31 + 98 = 3105.
		int result = 0;
		for (int i = 0; i < m_length; i++)
			result = (result << 5) - result + m_source[i + m_offset];
		return result;
	}

	public final Type getType()
	{
		return m_type;
	}
	
	protected abstract void initialize();

	public final void attach(String string)
	{
		assert string != null : "AbstractTypedValue::attach(): string is null.";
		attach(string, 0, string.length());
	}

	public final void attach(String string, int offset, int length)
	{
		// toCharArray yields a new array, so offset and length select a window within it.
		attach(string.toCharArray(), offset, length);
	}
	
	public final void attach(char[] source)
	{
		// A null array makes the value empty rather than attaching a window over nothing.
		if (source != null)
			attach(source, 0, source.length);
		else
			makeEmpty();
	}
	
	public final void attach(char[] source, int offset, int length)
	{
		// The previous owned reference is released first, leaving the value pointing at the
		// caller's array with no owner.
		assert !m_isImmutable : "AbstractTypedValue::attach(): value is immutable.";
		if (m_charArrayReference != null)
		{
			m_charArrayReference.release();
			m_charArrayReference = null;	
		}
		m_source = source;
		m_offset = offset;
		m_length = length;
		makeDirty();
	}
	
	public final void attach(CharArrayReference charArrayReference)
	{
		assert !m_isImmutable : "AbstractTypedValue::attach(): value is immutable.";
		assert charArrayReference != null : "AbstractTypedValue::attach(): charArrayReference is null.";
		if (m_charArrayReference != null)
			m_charArrayReference.release();
		// The value keeps its own copy of the reference and reads array, offset and length from
		// that copy.
		m_charArrayReference = charArrayReference.copy(false);
		m_source = m_charArrayReference.getArray();
		m_offset = m_charArrayReference.getOffset();
		m_length = m_charArrayReference.getLength();
		makeDirty();
	}
	
	public final void allocate(int length)
	{
		allocate(length, true);
	}
	
	/**
	 * Replaces the contents with a fresh zero-filled array of the given length at offset 0;
	 * passing false for makeDirty leaves the dirty and canonical flags untouched.
	 */
	public final void allocate(int length, boolean makeDirty)
	{
		assert !m_isImmutable : "AbstractTypedValue::allocate(): value is immutable.";
		assert length >= 0 : "AbstractTypedValue::allocate(): size is negative";
		if (m_charArrayReference != null)
		{
			m_charArrayReference.release();
			m_charArrayReference = null;	
		}
		m_source = new char[length];
		m_offset = 0;
		m_length = length;
		if (makeDirty)
			makeDirty();
	}
	
	protected void castAttach(AbstractTypedValue value, boolean deepCopy)
	{
		assert !m_isImmutable : "AbstractTypedValue::castAttach(): value is immutable.";
		if (m_charArrayReference != null)
		{
			m_charArrayReference.release();
			m_charArrayReference = null;
		}
		CharArrayReference charArrayReference = value.m_charArrayReference;
		// A source without a reference is copied into a newly allocated array whatever deepCopy
		// says; an empty source goes through allocate(0) and then makeEmpty so that m_source ends
		// up null again.
		if (charArrayReference == null)
		{
			m_charArrayReference = null;	
			allocate(value.m_length);
			if (value.isEmpty())
				makeEmpty();
			else
				System.arraycopy(value.m_source, value.m_offset, m_source, m_offset, m_length);
		}
		else
			attach(deepCopy ? charArrayReference.copy(true) : charArrayReference);
		// These flags are copied last because allocate and attach just marked the value dirty.
		m_isDirty = value.m_isDirty;
		m_inCanonicalForm = value.m_inCanonicalForm;
	}
	
	public final void annotate(Type type)
	{
		m_type = type;
	}
	
	public final TypedValue getTypedValue()
	{
		return this;
	}
	
	public final UniqueId getUniqueId()
	{
		return null;
	}
	
	public final TypedValue canonicalize()
	{
		// Runs the trim once per change of contents; empty values are skipped and this value is
		// returned either way.
		if (!m_inCanonicalForm && !isEmpty())
		{
			inCanonicalForm(this);
			m_inCanonicalForm = true;
		}
		return this;
	}
	
	/**
	* Default canonalize method trims leading and trailing whitespace.
	**/
	public void inCanonicalForm(TypedValue result)
	{
		// Example: "  ab " at offset 0 gives newLeft 2 and newRight 3, so newLength is 3 - 2 + 1 =
		// 2 and the result is attached to m_source at 2 for 2; an all-whitespace window gives
		// UNSET and a zero-length, non-empty array.
		int newLeft = leftTrim();
		if (newLeft == UNSET)
			result.attach(EMPTY_STRING);
		else
		{
			int newRight = rightTrim();
			int newLength = newRight - newLeft + 1;
			// If there's no trimming.
			if (newLeft == m_offset && newLength == m_length)
			{
				// When nothing is trimmed and the result is this value, the window already
				// matches, so attach is skipped and the owned reference and dirty flag stay as
				// they are.
				if (result != this)
					result.attach(m_source, newLeft, newLength);
			}
			else
				result.attach(m_source, newLeft, newLength);			
		}
	}
	
	public final int getTypeId()
	{
		return m_typeId;
	}

	public final CharArrayReference getTypeName()
	{
		// m_typeId must be a valid index into DataTypes.NAMES.
		return DataTypes.NAMES[m_typeId];
	}

	public final char[] getArray()
	{
		// Immutable values hand out a fresh array holding only the m_length characters at m_offset,
		// so callers cannot write into the shared buffer.
		if (m_isImmutable)
		{
			// The copy keeps the same offset so getOffset and getLength still index it correctly;
			// slots before m_offset are left zero.
			char[] copy = new char[m_offset + m_length];
			System.arraycopy(m_source, m_offset, copy, m_offset, m_length);
			return copy;
		}
		return m_source;
	}
	
	public final int getOffset()
	{
		return m_offset;
	}
	
	public final int getLength()
	{
		return m_length;
	}
	
	/**
	 * Emptiness means a null array, not zero length: a value attached to a zero-length array is
	 * not empty.
	 */
	public boolean isEmpty()
	{
		return m_source == null;		
	}
	
	/**
	 * The dirty and canonical flags are left as they were.
	 */
	public void makeEmpty()
	{
		if (m_charArrayReference != null)
		{
			m_charArrayReference.release();
			m_charArrayReference = null;	
		}
		m_source = null;
		m_offset = 0;	
		m_length = 0;	
	}
	
	public boolean effectiveBooleanValue()
	{
		// Any non-empty value is true here, including a zero-length string.
		return !isEmpty();
	}

	public String asString()
	{
		String result = null;
		// Empty gives null; otherwise this value is canonicalized in place before the string is
		// built.
		if (!isEmpty())
		{
			TypedValue value = canonicalize();
			result = String.valueOf(value.getArray(), value.getOffset(), value.getLength());		
		}
		return result;
	}
	
	public String toString()
	{
		// Shows the raw window, not the canonical form, and NULL_STRING for an empty value.
		return m_source == null ? NULL_STRING : new String(m_source, m_offset, m_length);
	}

	/**
	 * The cast really runs into this value, so on success this value holds the cast result.
	 */
	public boolean castableFrom(TypedValue from)
	{
		boolean result = true;
		try
		{
			castFrom(from);			
		}
		catch (TLException e)
		{
			result = false;
		}
		return result;
	}
	
	public void castFromNov2003(TypedValue from) throws TLException
	{
		castFrom(from);
	}
	
	public boolean castableFromNov2003(TypedValue from)
	{
		boolean result = true;
		try
		{
			castFromNov2003(from);			
		}
		catch (TLException e)
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * Shortens the window to its first length characters; with an owned reference, the reference
	 * is swapped for a subsequence of itself and the array and offset are re-read from it.
	 */
	protected final void reduceLength(int length)
	{
		assert length <= m_length : "AbstractTypedValue::reduceLength(): method should not be called with a larger length.";
		assert length >= 0 : "AbstractTypedValue::reduceLength(): method should not be called with a negative length.";
		if (length < m_length)
		{
			m_length = length;
			if (m_charArrayReference != null)
			{
				CharArrayReference charArrayReference = m_charArrayReference.getSubSequence(0, m_length);
				m_charArrayReference.release();
				m_charArrayReference = charArrayReference;
				m_source = m_charArrayReference.getArray();
				// Goes through moveBaseOffset so a subclass overriding it sees the offset change.
				moveBaseOffset(m_charArrayReference.getOffset());
			}
		}
	}
	
	protected void moveBaseOffset(int newOffset)
	{
		m_offset = newOffset;
	}

	protected final void validateExtended() throws TLException
	{
		// Without an annotated type, or with a type that has no validator, nothing is checked.
		if (m_type != null && m_type.getValidator() != null)
			m_type.getValidator().validate(this);
	}
	
	protected static int check(int value, int offset)
	{
		// Example: check(3, 10) returns 13, while check(UNSET, 10) stays UNSET.
		return value != UNSET ? value + offset : UNSET;
	}
	
	protected int leftTrim()
	{
		// Returns an absolute index into m_source: with m_offset 4 and window "  x" the result is
		// 6; an empty or all-whitespace window gives UNSET.
		int result = m_offset;
		int end = result + m_length - 1;
		for (int i = result; 
			 i <= end && CharacterClasses.isWhitespace(m_source[i]); i++)
		{
			result = i + 1;
		}
		return result > end ? UNSET : result;				
	}
	
	protected int rightTrim()
	{
		// Mirrors leftTrim from the right end and returns the absolute index of the last
		// non-whitespace character, or UNSET.
		int result = m_offset + m_length - 1;
		for (int i = result; 
			 i >= m_offset && CharacterClasses.isWhitespace(m_source[i]); i--)
		{
			result = i - 1;
		}
		return result < m_offset ? UNSET : result;				
	}
	
	protected void makeDirty()
	{
		m_isDirty = true;
		// New contents can no longer be assumed canonical, so canonicalize will trim again.
		m_inCanonicalForm = false;
	}
	
	public final void markAsCanonical()
	{
		// Lets a caller that produced canonical text skip the trim in canonicalize.
		m_inCanonicalForm = true;
	}
	
	public boolean validate()
	{
		return true;
	}
	
	public void coerceFrom(TypedValue value) throws TLException
	{
		// Copies the contents as a shallow castAttach, then relies on the validate hook; the base
		// validate returns true, so the base coercion fails only when the argument is not an
		// AbstractTypedValue.
		castAttach((AbstractTypedValue)value, false);
		if (false == validate())
			invalidCast(value);
	}
	
	protected final void illegalCast(TypedValue fromValue) throws TLException
	{
		// An empty source is reported as "{empty}"; this message names both the source and target
		// type, while invalidCast names only the target.
		throw TypeException.illegalDynamicCast(
			fromValue.isEmpty() ? EMPTY_LITERAL : fromValue.toString(), 
			DataTypes.NAMES[fromValue.getTypeId()].toString(),
			DataTypes.NAMES[m_typeId].toString());
	}

	protected final void invalidCast(TypedValue fromValue) throws TLException
	{
		throw TypeException.invalidCast(
			fromValue.isEmpty() ? EMPTY_LITERAL : fromValue.toString(), 
			DataTypes.NAMES[m_typeId].toString());
	}
}
