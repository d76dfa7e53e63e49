package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

public class XSAnyType extends AbstractTypedValue {

    /**
     * Create an uninitialized TypedValue object.
     */
    public XSAnyType () {
        super();
    }

    /**
     * Special constructor meant to be called from base classes
     * that have more data to initialize (as part of a deep copy
     * or binary value for instance).
     */
    public XSAnyType (char source[], int offset, int length) {
        super();
        // Only an assertion checks source. With assertions off, null reaches attach.
        assert source != null : "XSAnyType(): source is null.";
        attach (source, offset, length);
    }

    public XSAnyType (CharArrayReference value) {
        super();
        if (value != null) {
            // A null reference gives an empty value, not a NullPointerException.
            attach (value.getArray(), value.getOffset(), value.getLength());
        }
        else {
            makeEmpty();
        }
    }

    public XSAnyType (String lexical) {
        super();
        if (lexical != null) {
            // toCharArray gives a new array, so this value shares no storage with the String.
            attach (lexical.toCharArray(), 0, lexical.length());
        }
        else {
            makeEmpty();
        }
    }

    public XSAnyType (XSAnyType anyType, boolean sharing) {
        super (anyType, sharing);
    }

    /**
     * Compares two instances of xl:anyType lexicographically with other instances of the same type.
     *
     * @param typedValue The value to compare against
     * @exception <CODE>ClassCastException</CODE> Object passed in is not of the correct type
     */
    public int compare (TypedValue typedValue) throws TLException {
        assert typedValue != null : "XSAnyType::compare(): typedValue is null.";
        // With assertions off, a value of another class fails at the cast below with
        // ClassCastException.
        assert typedValue instanceof XSAnyType : "XSAnyType::compare(): typedValue is not an XSAnyType.";
        XSAnyType rightValue = (XSAnyType)typedValue;

        int offsetLeft = m_offset;
        // lengthLeft and lengthRight hold end indices (offset plus length), not lengths.
        int lengthLeft = offsetLeft + m_length;
        int offsetRight = rightValue.m_offset;
        int lengthRight = offsetRight + rightValue.m_length;
        char[] source = rightValue.m_source;
        char left, right;
        // Chars are compared by their UTF-16 code, so case and locale play no part, e.g. "B" sorts
        // before "a".
        while (offsetLeft < lengthLeft && offsetRight < lengthRight) {
            left = m_source[offsetLeft];
            right = source[offsetRight];
            if (left < right) {
                return -1;
            }
            else if (left > right) {
                return 1;
            }
            else {
                offsetLeft++;
                offsetRight++;
            }
        }

        // Reached when one value is a prefix of the other, and the shorter sorts first, e.g. "ab"
        // before "abc".
        if (m_length < rightValue.m_length) {
            return -1;
        }
        else if (m_length > rightValue.m_length) {
            return 1;
        }

        return 0;
    }

    /**
     * (Deep pool allocation) Initialize this object.
     */
    protected void initialize () {
        m_typeId = 1;
    }

    public void castFrom (TypedValue value) throws TLException {
        // Any TypedValue is accepted, but it must be an AbstractTypedValue or the cast throws
        // ClassCastException.
        castAttach ((AbstractTypedValue)value, false);
        validateExtended();
    }

    public TypedValue copyValue (boolean sharing) {
        return new XSAnyType (this, sharing);
    }

    public byte[] toNativeBytes() {
        // This type has no native byte form, so callers get null.
        return null;
    }
}
