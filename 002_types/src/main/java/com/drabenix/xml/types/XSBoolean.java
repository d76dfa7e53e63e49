/*
 * Represents xs:boolean, keeping the lexical characters plus a cached m_boolean. That flag is
 * filled lazily by parse, or eagerly by validate, while the inherited dirty flag is set. Shared
 * immutable TRUE, FALSE and EMPTY instances back the factory methods and logical operators.
 * attach(boolean) and castFrom point values at TRUE or FALSE, so their text becomes "true" or
 * "false". Comparison and hashing go through getBooleanValue, so they parse on first use.
 */
package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.jni.NativeShort;

public class XSBoolean extends XSAnyAtomicType
{

	public XSBoolean()
	{
	}
	
	public XSBoolean(char[] source, int offset, int length)
	{
		super(source,offset,length);
	}

	public XSBoolean(CharArrayReference array)
	{
		super(array);
	}

	protected XSBoolean(XSBoolean nodeBoolean,boolean ignoreReadOnly)
	{
		super(nodeBoolean,ignoreReadOnly);
		// The cached flag lives only in this class, so it is copied here alongside the base state.
		m_boolean = nodeBoolean.m_boolean;
	}

	public void makeEmpty()
	{
		super.makeEmpty();
		// Resets the cache so an emptied value reads as false.
		m_boolean = false;
	}

	public byte[] toNativeBytes()
	{
		// The native form is a short holding 1 or 0.
		NativeShort x = new NativeShort((short) (getBooleanValue()?1:0));
		return x.getCanonicalForm();
	}

	public int compare(TypedValue typedValue)
	{
		assert typedValue != null : "XSBoolean::compare(): typedValue is null.";
		assert typedValue instanceof XSBoolean : "XSBoolean::compare(): typedValue is not a boolean.";

		boolean leftValueTrue = getBooleanValue();
		boolean rightValueTrue = ((XSBoolean) typedValue).getBooleanValue();

		// Orders false before true: TRUE compared with FALSE returns 1.
		if (leftValueTrue == rightValueTrue)
		{
			return 0;
		}
		else if (leftValueTrue)
		{
			return 1;
		}
		else
		{
			return -1;
		}
	}

	public final boolean effectiveBooleanValue()
	{
		// Empty values count as false before the flag is read.
		return !isEmpty() && getBooleanValue();
	}

	public static XSBoolean getBoolean(boolean n)
	{
		return n?TRUE:FALSE;
	}

	public static XSBoolean getBoolean(Boolean n)
	{
		if (n == null)
		{
			// A null Boolean maps to the shared EMPTY instance, not to FALSE.
			return EMPTY;
		}
		else
		{
			return n.booleanValue()?TRUE:FALSE;
		}
	}

	public final void attach(boolean n)
	{
		m_boolean = n;
		// The flag is set directly, so no parse is needed; the characters then come from the
		// shared constant.
		m_isDirty = false;
		attach(n?TRUE:FALSE);
	}

	public final void attach(Boolean n)
	{
		if (n == null)
		{
			makeEmpty();
		}
		else
		{
			this.attach(n.booleanValue());
		}
	}

	public boolean getBooleanValue()
	{
		if (m_isDirty)
		{
			parse();
		}
		return m_boolean;
	}

	private void parse()
	{
		int start = leftTrim();
		// Only the first non-blank character is checked, which is enough for already-validated
		// forms: '1' and "true" start with '1' or 't', while '0' and "false" do not.
		char c = m_source[start];
		m_boolean = (c == '1' || c == 't');
		m_isDirty = false;
	}

	public boolean validate()
	{
		boolean result = false;
		int startPos = leftTrim();
		// The dirty flag is cleared whatever the outcome; on success m_boolean holds the value
		// matched below.
		m_isDirty = false;
		if (startPos != -1)
		{
			int len = rightTrim() - startPos + 1;
			// A single character must be '0' or '1'. Longer forms must equal "true" or "false"
			// exactly, matched by length first, then by content.
			if (len == 1)
			{
				char c = m_source[startPos];
				if (c == '0' || c == '1')
				{
					result = true;
					m_boolean = c == '1';
				}
			}
			else if (len == TRUE_LIT.length)
			{
				if (Strings.equalsSubsequence(
					m_source,
					startPos,
					startPos + len,
					TRUE_LIT))
				{
					m_boolean = true;
					result = true;
				}
			}
			else if (len == FALSE_LIT.length)
			{
				if (Strings.equalsSubsequence(
					m_source,
					startPos,
					startPos + len,
					FALSE_LIT))
				{
					m_boolean = false;
					result = true;
				}
			}
		}
		return result;
	}

	protected void initialize()
	{
		m_typeId = 12;
	}
	
	public void castFrom(TypedValue typedValue) throws TLException
	{
		switch (typedValue.getTypeId())
		{
			case 12:
			{
				XSBoolean xsBoolean = (XSBoolean) typedValue;
				// Parse the source first so the flag copied below is current.
				if (xsBoolean.m_isDirty)
				{
					xsBoolean.parse();
				}
				castAttach(xsBoolean,false);
				m_boolean = xsBoolean.m_boolean;
				break;
			}
			// numeric types
			case 13:
			case 17:
			case 18:
			case 22:
			case 32:
			case 33:
			case 35:
			case 47:
			{
				XSNumeric xsNumeric = (XSNumeric) typedValue;
				// Numeric sources become TRUE or FALSE through the number's own boolean
				// conversion.
				attach(xsNumeric.booleanValue() ? TRUE : FALSE);
				break;
			}
			// textual types: attach the lexical form directly
			case 1:
			case 2:
			case 4:
			case 20:
			case 21:
			case 29:
			case 30:
			case 31:
			case 34:
			case 36:
			case 37:
			case 39:
			case 40:
			case 43:
			case 48:
			case 50:
			case 57:
			case 58:
			{
				attach(typedValue.getArray(),typedValue.getOffset(),typedValue.getLength());
				break;
			}
			default :
			{
				illegalCast(typedValue);
			}
		}

		if (!isEmpty())
		{
			if (m_isDirty)
			{
				if (!validate())
				{
					invalidCast(typedValue);
				}
			}
			validateExtended();
			// Re-attaches the constant for the parsed value, so textual input such as " 1 " ends
			// up as the characters "true".
			attach(getBooleanValue() ? TRUE : FALSE);
		}
	}

	public void inCanonicalForm(TypedValue canonicalForm)
	{
		if (m_isDirty)
		{
			parse();
		}
		if (m_boolean)
		{
			// Writes the literal rather than this value's text, so "0" yields "false".
			canonicalForm.attach(TRUE_LIT,0,TRUE_LIT.length);
		}
		else
		{
			canonicalForm.attach(FALSE_LIT,0,FALSE_LIT.length);
		}
	}

	public TypedValue copyValue(boolean ignoreReadOnly)
	{
		return new XSBoolean(this,ignoreReadOnly);
	}

	public final int hashCode()
	{
		// One hash per truth value, matching compare's notion of equality.
		return (getBooleanValue() ? 1 : -1);
	}

	public final XSBoolean and(XSBoolean n)
	{
		return getBooleanValue() && n.getBooleanValue() ? TRUE : FALSE;
	}

	public final XSBoolean or(XSBoolean n)
	{
		return getBooleanValue() || n.getBooleanValue() ? TRUE : FALSE;
	}

	public final XSBoolean xor(XSBoolean n)
	{
		return getBooleanValue() ^ n.getBooleanValue() ? TRUE : FALSE;
	}

	/**
	 * These literals are declared before TRUE and FALSE because static initializers run in textual
	 * order and the constructors below read them.
	 */
	private static final char[] TRUE_LIT = "true".toCharArray();
	private static final char[] FALSE_LIT = "false".toCharArray();

	public static final XSBoolean TRUE = new StaticXSBoolean(TRUE_LIT,0,TRUE_LIT.length);
	static
	{
		((XSBoolean) TRUE).m_isImmutable = true;
		TRUE.markAsCanonical();
	}

	public static final XSBoolean FALSE = new StaticXSBoolean(FALSE_LIT,0,FALSE_LIT.length);
	static
	{
		((XSBoolean) FALSE).m_isImmutable = true;
		FALSE.markAsCanonical();
	}

	public static final XSBoolean EMPTY = new XSBoolean();
	static
	{
		((XSBoolean) EMPTY).m_isImmutable = true;
	}

	private boolean	m_boolean;

	/**
	 * Subclass for the shared constants: makeEmpty and release do nothing, so callers holding TRUE
	 * or FALSE cannot clear them.
	 */
	private static final class StaticXSBoolean extends XSBoolean
	{
		StaticXSBoolean(char[] source, int offset, int length)
		{
			super(source,offset,length);
		}
		
		public final void makeEmpty()
		{}
		
		public final void release()
		{}
	}

}
