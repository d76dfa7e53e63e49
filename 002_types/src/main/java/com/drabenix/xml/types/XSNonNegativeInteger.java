package com.drabenix.xml.types;

import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public class XSNonNegativeInteger extends XSInteger
{
    public static final Comparable MIN_VALUE = new BigDecimal(new CharString("0"));

    /** Construct an empty XSNonNegativeInteger */
    public XSNonNegativeInteger() {}

    /**
     * Construct an XSNonNegativeInteger attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param source  The buffer to be attached.
     * @param offset  The index to the first character.
     * @param length  The number of characters to be attached.
     */
    public XSNonNegativeInteger(char[] source, int offset, int length) { super(source, offset, length); }

    /**
     * Construct an XSNonNegativeInteger attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * */
    public XSNonNegativeInteger(CharArrayReference value) { super(value); }

    /**
     * Constructs an XSNonNegativeInteger from a String representation.
     */
    protected XSNonNegativeInteger(String value) { super(value); }

    /** Copy constructor */
    protected XSNonNegativeInteger(XSNonNegativeInteger value, boolean bind)
    {
        super(value, bind);
    }

    public TypedValue copyValue(boolean bind)
    {
        return new XSNonNegativeInteger(this, bind);
    }

    /**
     * Override XSInteger.
     */
    public boolean validate()
    {
        if (m_isDirty)
            parse();
        // m_offsets[0] holds the sign's index, or -1 when there is no sign; it is valid only after
        // parse.
        final int signOffset = m_offsets[0];
        // An unsigned or '+' value passes; a '-' passes only for zero, so "-0" is accepted and
        // "-5" is not.
        return super.validate()
            && (signOffset == -1 || (signOffset != -1 && m_source[signOffset] == '+') || isZero());
    }

    protected void initialize()
    {
        m_typeId = 41;
    }
}

// XSNonNegativeInteger
