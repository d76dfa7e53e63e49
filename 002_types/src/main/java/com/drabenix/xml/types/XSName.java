package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;

/**
 * XMLSchema built-in derived type: The Name data type is a token that begins with a letter, a colon or an underscore.
 *
 */
public class XSName extends XSToken
{
    /**
     * Construct an empty XSName.
     */
    public XSName() {}
    
    /**
     * Construct an XSName attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param source  The buffer to be attached.
     * @param offset  The index to the first character.
     * @param length  The number of characters to be attached.
     */
    public XSName(char[] source, int offset, int length) { super(source, offset, length); }
    
    /**
     * Construct a XSName attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param value  The buffer to be attached.
     */
    public XSName(CharArrayReference value) { super(value); }
    
    /** Copy constructor */
    protected XSName(XSName value, boolean bind)
    {
        super(value, bind);
    }
    
    public TypedValue copyValue(boolean bind)
    {
        return new XSName(this, bind);
    }
    
    /**
     * Reads the first character unconditionally, so the value must hold at least one character.
     */
    public boolean validate()
    {
        m_isDirty = false;
        
        int index = m_offset;
        final int end   = m_offset + m_length;
        boolean value = true;
        
        // First character
        char c = m_source[index++];
        // A letter, ':' or '_' may start a name; later characters only need to be name characters.
        value = CharacterClasses.isLetter(c) || c == ':' || c == '_';
        
        // Subsequent characters
        while (value && index < end)
            value = CharacterClasses.isNameCharacter(m_source[index++]);
        
        return value;
    }
    
    protected void initialize()
    {
        m_typeId = 36;
    }
    
    protected void castFrom(TypedValue value, boolean nov2003) throws TLException
    {
        switch (value.getTypeId())
        {
            case 1:
            case 2:
            case 4:
            case 20:
            case 31:
            case 34:
            case 39:
            case 40:
            case 43:
            case 48:
            case 50:
            case 57:
            case 58:
                attach(value);
                break;
            // Ids 36 (this type) and 37 (XSNCName, a subclass) share this representation, so
            // castAttach reuses their internal state.
            case 21:
            case 29:
            case 30:
            case 36:
            case 37:
                castAttach((AbstractTypedValue)value, false);
                break;
            case 46:
                castAttach((AbstractTypedValue)value, false);
                break;
            case 10:
                castAnyURI((XSAnyURI)value);
                break;
            case 11:
                castAttach((XSBase64Binary)value, false);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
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
        
        // An empty result is never validated; text attached raw above is still dirty and is
        // checked here.
        if (!isEmpty())
        {
            if (m_isDirty && !validate())
                invalidCast(value);
            
            validateExtended();
        }
    }
}
