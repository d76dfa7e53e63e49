package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * XMLSchema xssimpleType built-in derived string type:
 * The normalizedString represents white space normalized strings.
 *
 */
public class XSNormalizedString extends XSString
{
    /**
     * Construct an empty XSNormalizedString.
     */
    public XSNormalizedString() {}
    
    /**
     * Construct an XSNormalizedString attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param source  The buffer to be attached.
     * @param offset  The index to the first character.
     * @param length  The number of characters to be attached.
     */
    public XSNormalizedString(char[] source, int offset, int length) { super(source, offset, length); }
    
    /**
     * Construct an XSNormalizedString attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param value  The buffer to be attached.
     */
    public XSNormalizedString(CharArrayReference value) { super(value); }
    
    /** Copy constructor */
    protected XSNormalizedString(XSNormalizedString value, boolean bind)
    {
        super(value, bind);
    }
    
    public TypedValue copyValue(boolean bind)
    {
        return new XSNormalizedString(this, bind);
    }
    
    /**
     * Only line feed, carriage return and tab are rejected; spaces, runs of spaces and the empty
     * string are valid.
     */
    public boolean validate()
    {
        // The dirty flag is cleared whether or not the text is valid.
        m_isDirty = false;
        
        final int end = m_offset + m_length; 
        char c;
        int index = m_offset;
        boolean value = true;
        while (value && index < end)
        {
            c = m_source[index++];
            value = c != '\n' && c != '\r' && c != '\t';
        }
        
        return value;
    }
    
    protected void initialize()
    {
        m_typeId = 43;
    }
    
    /**
     * Initialize an xsNormalizedString using the specified TypedValue.
     */
    protected void castFrom(TypedValue value, boolean nov2003) throws TLException
    {
        // These ids reuse the source's internal state via castAttach; 44 is accepted by this type
        // and not by the token types.
        switch (value.getTypeId())
        {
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
            case 44:
            case 50:
                castAttach((AbstractTypedValue)value, false);
                break;
            case 10:
                castAnyURI((XSAnyURI)value);
                break;
            case 1:
            case 2:
            case 4:
            case 46:
            case 48:
            case 57:
            case 58:
                attach(value);
                break;
            // Unlike the token types, id 11 is converted through its canonical form here rather
            // than attached.
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 22:
            case 28:
            case 32:
            case 33:
            case 35:
            case 38:
            case 41:
            case 42:
            case 45:
            case 47:
            case 49:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                value.inCanonicalForm(this);
                break;
            case 19:
                // Id 19 casts only when nov2003 is false; otherwise control falls through to the
                // illegal cast.
                if (!nov2003)
                {
                    value.inCanonicalForm(this);
                    break;
                }
                // Otherwise an illegal cast.
            default:
                illegalCast(value);
                break;
        }
        
        // An empty result is never validated; only dirty text is rechecked for line breaks and
        // tabs.
        if (!isEmpty())
        {
            if (m_isDirty && !validate())
                invalidCast(value);
            
            validateExtended();
        }
    }
}
