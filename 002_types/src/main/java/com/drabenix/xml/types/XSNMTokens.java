package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

/**
 * xs:NMTOKENS - The data model accepts and returns
 * lists of NMTOKENS any sequence of length one or greater.
 */
public class XSNMTokens extends XSList
{    
    /** Construct an empty XSNMTokens. */
    public XSNMTokens() {}
    
    /**
     * Construct a XSNMTokens attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param source  The buffer to be attached.
     * @param offset  The index to the first character.
     * @param length  The number of characters to be attached.
     */
    public XSNMTokens(char[] source, int offset, int length) { super(source, offset, length); }
    
    /**
     * Construct a XSNMTokens attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param value  The buffer to be attached.
     */
    public XSNMTokens(CharArrayReference value) { super(value); }
    
    /** Copy constructor */
    protected XSNMTokens(XSNMTokens value, boolean bind)
    {
        super(value, bind);
    }
    
    public TypedValue copyValue(boolean bind)
    {
        return new XSNMTokens(this, bind);
    }
    
    protected void initialize()
    {
        m_typeId = 40;
    }
    
    /**
     * Return the common base type of items.
     */
    public final int getItemType()
    {
        // 39 is the id XSNMToken sets, so compare and getItemAt build items of that type.
        return 39;
    }
    
    /**
     * start is an absolute index into m_source, as recorded in m_offsets.
     */
    public boolean validate(int start, int length)
    {
        return XSNMToken.validate(m_source, start, length);
    }
    
}
