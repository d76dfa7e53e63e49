package com.drabenix.xml.types;

import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;

public class XSNonPositiveInteger extends XSInteger
{
    public static final Comparable MAX_VALUE = new BigDecimal("0");

    /** Construct an empty XSNonPositiveInteger */
    public XSNonPositiveInteger() {}

    /**
     * Construct an XSNonPositiveInteger attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param source  The buffer to be attached.
     * @param offset  The index to the first character.
     * @param length  The number of characters to be attached.
     */
    public XSNonPositiveInteger(char[] source, int offset, int length) { super(source, offset, length); }

    /**
     * Construct an XSNonPositiveInteger attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * */
    public XSNonPositiveInteger(CharArrayReference value) { super(value); }

    /**
     * Constructs an XSNonPositiveInteger from a String representation.
     */
    protected XSNonPositiveInteger(String value) { super(value); }

    /** Copy constructor */
    protected XSNonPositiveInteger(XSNonPositiveInteger value, boolean bind)
    {
        super(value, bind);
    }

    public TypedValue copyValue(boolean bind)
    {
        return new XSNonPositiveInteger(this, bind);
    }

    /**
     * Override XSInteger
     */
    public boolean validate()
    {
        if (m_isDirty)
            parse();
        // Requires an explicit '-' or a zero value: "0", "+0" and "-5" pass, "5" fails.
        final int signOffset = m_offsets[0];
        return super.validate()
            && ((signOffset != -1 && m_source[signOffset] == '-') || isZero());
    }

    protected void initialize()
    {
        m_typeId = 42;
    }

}
// XSNonPositiveInteger
