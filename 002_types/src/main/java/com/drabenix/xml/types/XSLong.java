package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.jni.NativeLong;

/**
 * XMLSchema built-in type: long
 *
 */
public class XSLong extends XSInteger
{
    /**
     * Inclusive bounds as decimals, returned by getMinInclusiveValue and getMaxInclusiveValue.
     */
    public static final Comparable MAX_VALUE = new BigDecimal("9223372036854775807");
    public static final Comparable MIN_VALUE = new BigDecimal("-9223372036854775808");

    /**
     * Digit arrays for validateIntegerRange, so the range is checked on characters without
     * converting to a long.
     */
    protected static final char[] MAX_LONG = String.valueOf(Long.MAX_VALUE).toCharArray();
    /**
     * The leading '-' is dropped, so this holds digits only; its magnitude is one more than
     * MAX_LONG (...808 against ...807).
     */
    protected static final char[] MIN_LONG = String.valueOf(Long.MIN_VALUE).substring(1).toCharArray();

    /** Construct an empty XSLong */
    public XSLong() {}

    /**
     * Construct an XSLong attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param source  The buffer to be attached.
     * @param offset  The index to the first character.
     * @param length  The number of characters to be attached.
     */
    public XSLong(char[] source, int offset, int length) { super(source, offset, length); }

    /**
     * Construct an XSLong attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param value  The buffer to be attached.
     */
    public XSLong(CharArrayReference value) { super(value); }

    /** Copy constructor */
    protected XSLong(XSLong value, boolean bind)
    {
        super(value, bind);
    }
    
    /**
     * Return a binary form for representing a value efficiently.
     */
    public byte[] toNativeBytes()
    {
        // The binary form is built from the numeric value, not from the attached text.
        NativeLong result = new NativeLong(getLongValue());
        return result.getCanonicalForm();
    }

    public TypedValue copyValue(boolean bind)
    {
        return new XSLong(this, bind);
    }

    /**
     * Return the Minimum value.
     */
    public Comparable getMinInclusiveValue()  { return MIN_VALUE; }
    /**
     * Return the Maximum value.
     */
    public Comparable getMaxInclusiveValue() { return MAX_VALUE; }

    /**
     * Attach a long making the internal data an exact copy.
     */
    public final void attach(long value)
    {
        try
        {
            attachInteger(value);
        }
        catch (TLException ty)
        {
            // Any long is within this type's range, so attachInteger is not expected to fail here.
            assert false : "XSLong::attach(): DynamicTypeException should never be thrown here.";
        }
    }

    /**
     * Attach a Long making the internal data an exact copy.
     */
    public final void attach(Long value)
    {
        // A null Long makes the value empty.
        if (value == null)
            makeEmpty();
        else
            attach(value.longValue());
    }

    /**
     * Override XSInteger.
     */
    public boolean validate()
    {
        // The lexical integer check runs first; only then is the magnitude compared with the long
        // bounds.
        return validateInteger() && validateIntegerRange(MIN_LONG, MAX_LONG);
    }

    protected void initialize()
    {
        m_typeId = 35;
    }
    
} // XSLong
