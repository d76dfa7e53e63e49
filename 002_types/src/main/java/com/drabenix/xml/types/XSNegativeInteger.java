package com.drabenix.xml.types;

import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;

/**
 * XMLSchema built-in derived type: negativeInteger
 *
 */
public class XSNegativeInteger extends XSNonPositiveInteger
{
    /**
     * Inclusive upper bound; there is no lower bound.
     */
    public static final Comparable MAX_VALUE = new BigDecimal("-1");

    /** Construct an empty XSNegativeInteger */
    public XSNegativeInteger() {}

    /**
     * Construct an XSNegativeInteger attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param source  The buffer to be attached.
     * @param offset  The index to the first character.
     * @param length  The number of characters to be attached.
     */
    public XSNegativeInteger(char[] source, int offset, int length) { super(source, offset, length); }

    /**
     * Construct an XSNegativeInteger attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * */
    public XSNegativeInteger(CharArrayReference value) { super(value); }

    /**
     * Constructs an XSNegativeInteger from a String representation.
     */
    protected XSNegativeInteger(String value) { super(value); }

    /** Copy constructor */
    protected XSNegativeInteger(XSNegativeInteger value, boolean bind)
    {
        super(value, bind);
    }

    public TypedValue copyValue(boolean bind)
    {
        return new XSNegativeInteger(this, bind);
    }

    /**
     * Override NonPositiveInteger.
     */
    public boolean validate()
    {
        if (m_isDirty)
            parse();
        // Zero passes the non-positive check, so it is rejected here: both "0" and "-0" fail.
        return super.validate() && !isZero();
    }

    protected void initialize()
    {
        m_typeId = 38;
    }
}
