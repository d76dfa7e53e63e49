package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;

/**
 * XMLSchema built-in derived type: The NCName data type represents an
 * XML name without colons in it.
 *
 */
public class XSNCName extends XSName
{
    /**
     * Static so callers can check characters without an instance; the first character is read
     * unconditionally, so length must be at least 1.
     */
    protected static boolean validate(char[] source, int offset, int length)
    {
        int index = offset;
        final int end   = offset + length;
        boolean value = true;

        // First character
        char c = source[index++];
        // A colon is rejected at every position, where XSName allows one.
        value = c != ':' && CharacterClasses.isLegalNameStart(c);

        // Subsequent characters
        while (value && index < end)
        {
            c = source[index++];
            value = c != ':' && CharacterClasses.isNameCharacter(c);
        }
        
        return value;
    }

    /** Construct an empty XSNCName. */
    public XSNCName() {}

    /**
     * Construct a XSNCName attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param source  The buffer to be attached.
     * @param offset  The index to the first character.
     *
     * @param length The number of characters to be attached.
     */
    public XSNCName(char[] source, int offset, int length) { super(source, offset, length); }

    /**
     * Construct a XSNCName attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param value  The buffer to be attached.
     */
    public XSNCName(CharArrayReference value) { super(value); }

    /** Copy constructor */
    protected XSNCName(XSNCName value, boolean bind)
    {
        super(value, bind);
    }
    
    public TypedValue copyValue(boolean bind)
    {
        return new XSNCName(this, bind);
    }

    public boolean validate()
    {
        // The dirty flag is cleared whether or not the text is valid.
        m_isDirty = false;
        return validate(m_source, m_offset, m_length);
    }

    protected void initialize()
    {
        m_typeId = 37;
    }

    /**
     * Type ids 21, 29, 30 and 37 (this type's own) reuse the source's internal state via
     * castAttach; other accepted ids either attach raw text or write their canonical form, and
     * both are validated below.
     */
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
            case 36:
            case 39:
            case 40:
            case 43:
            case 46:
            case 48:
            case 50:
            case 57:
            case 58:
                attach(value);
                break;
            case 21:
            case 29:
            case 30:
            case 37:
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

        // An empty result is never validated; only freshly attached text, which is still dirty, is
        // checked.
        if (!isEmpty())
        {
            if (m_isDirty && !validate())
                invalidCast(value);
            
            validateExtended();
        }
    }
}
