/*
 * Holds an xs:base64Binary value as its lexical characters in the shared source array, decoding to
 * bytes only when asked and encoding bytes back to text on attach. getComputedLength caches the
 * decoded byte count behind the inherited dirty flag. validate checks the trimmed characters, and
 * castFrom runs conversion, then lexical validation, then validateExtended, in that order. Hex
 * binary input passes through getBytes and attach(byte[]), so it is stored as base64 text.
 */
package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.Base64Decoder;
import com.drabenix.util.io.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class XSBase64Binary extends XSAnyAtomicType
{
	/**
	 * Decoded byte count cached by getComputedLength; it is meaningful only once m_isDirty has
	 * been cleared.
	 */
	private int		m_computedLength;

	public XSBase64Binary()
	{
	}

	public XSBase64Binary(char[] source, int offset, int length)
	{
		super(source,offset,length);
	}

	public XSBase64Binary(CharArrayReference array)
	{
		super(array);
	}

	protected XSBase64Binary(String str)
	{
		super(str);
	}

	protected XSBase64Binary(XSBase64Binary nodeBinary,boolean ignoreReadOnly)
	{
		super(nodeBinary,ignoreReadOnly);
	}

	public int getComputedLength()
	{
		if (m_isDirty)
		{
			int len = m_length;
			// Trailing '=' padding carries no data, so it is left out of the count, walking back
			// from the end of the stored range.
			for (int i = m_offset + m_length - 1; i >= m_offset && m_source[i] == PAD; --i)
			{
				--len;
			}
			// Every four encoded characters carry three bytes.
			m_computedLength = ((len << 1) + len) >> 2;
			// Clearing the flag makes later calls return the cached count. For example, "AQ==" has
			// length 4, two pads leave 2, and (2*3)>>2 gives 1 byte, while "AQID" gives (4*3)>>2 =
			// 3.
			m_isDirty = false;
		}
		return m_computedLength;
	}

	public final boolean validate()
	{
		int startPos = leftTrim();
		// leftTrim gives -1 when the range holds only whitespace, so such a value is rejected.
		if (startPos == -1)
		{
			return false;
		}

		int endPos = rightTrim() + 1;

		boolean result = true;
		// Stops at the first character that isBase64Character rejects.
		for (;result && startPos < endPos; ++startPos)
		{
			result = CharacterClasses.isBase64Character(m_source[startPos]);
		}
		return result;
	}

	protected void initialize()
	{
		m_typeId = 11;
	}

	public void castFrom(TypedValue typedValue) throws TLException
	{
		switch (typedValue.getTypeId())
		{
			case 11:
			{
				// Same type: share the other value's characters rather than re-encode them.
				castAttach((XSBase64Binary) typedValue,false);
				break;
			}
			case 28:
			{
				try
				{
					XSHexBinary xsHexBinary = (XSHexBinary) typedValue;
					// Hex binary: decode to raw bytes and re-encode them as base64; a decoding
					// failure becomes invalidCast.
					attach(xsHexBinary.getBytes());
				}
				catch (IOException e)
				{
					invalidCast(typedValue);
				}
				break;
			}
			// textual types: attach the lexical form directly
			case 1 :
			case 2 :
			case 4 :
			case 20 :
			case 21 :
			case 29 :
			case 30 :
			case 31 :
			case 34 :
			case 36 :
			case 37 :
			case 39 :
			case 40 :
			case 43 :
			case 48 :
			case 50 :
			case 57 :
			case 58 :
			{
				attach(typedValue.getArray(),typedValue.getOffset(),typedValue.getLength());
				break;
			}
			default :
			{
				illegalCast(typedValue);
			}
		}

		// Empty results skip validation; the lexical check runs only while the value is still
		// dirty, and validateExtended then applies further checks.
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
		}
	}

	public TypedValue copyValue(boolean ignoreReadOnly)
	{
		return new XSBase64Binary(this,ignoreReadOnly);
	}

	public byte[] getBytes() throws IOException
	{
		if (isEmpty())
		{
			// An empty value decodes to a zero-length array rather than null.
			return new byte[0];
		}
		Base64Decoder decoder = new Base64Decoder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int bytesLeft = m_length;
		int bytesProcessed = m_offset;
		// The decoder may consume only part of the input per call, so the loop advances by the
		// count it reports and appends each chunk of decoded output until every character is used.
		while (bytesLeft > 0)
		{
			int numProcessed = decoder.decode(m_source,bytesProcessed,bytesLeft);
			bytesProcessed += numProcessed;
			bytesLeft -= numProcessed;
			ByteArrayReference b = decoder.getEncodedCharacters();
			bytes.write(b.getArray(),b.getOffset(),b.getLength());
		}
		return bytes.toByteArray();
	}

	public final void attach(byte[] n)
	{
		if (n == null)
		{
			// A null byte array clears the value instead of encoding anything.
			makeEmpty();
		}
		else
		{
			Base64Encoder encoder = new Base64Encoder();
			int bytesProcessed = 0;
			UnsyncStringBuffer encoded = new UnsyncStringBuffer();
			CharArrayReference chars = null;
			while (bytesProcessed < n.length)
			{
				// The encoder may take the input in pieces; each pass appends its output chunk,
				// and end() then flushes whatever the encoder still holds.
				bytesProcessed += encoder.encode(n,bytesProcessed,n.length - bytesProcessed);
				chars = encoder.getEncodedBytes();
				encoded.write(chars.getArray(),chars.getOffset(),chars.getLength());
			}
			encoder.end();
			chars = encoder.getEncodedBytes();
			encoded.write(chars.getArray(),chars.getOffset(),chars.getLength());

			attach(encoded);
		}
	}

	private static final char PAD = '=';
}
