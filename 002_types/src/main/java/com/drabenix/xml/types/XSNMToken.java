package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;

/**
 * The NMTOKEN data type represents NMTOKEN attribute values from [XML 1.0 (Second Edition)].
 *
 */
public class XSNMToken extends XSToken
{
    /**
     * Every character must be a name character, with no special rule for the first one; a zero
     * length returns true.
     */
    protected static final boolean validate(char[] source, int offset, int length)
    {
        int end = offset + length;

        int index = offset;
        boolean value = true;
        while (value && index < end)
            value = CharacterClasses.isNameCharacter(source[index++]);
        return value;
    }

    /** Construct an empty XSNMToken. */
    public XSNMToken() {}

    /**
     * Construct a XSNMToken attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param source  The buffer to be attached.
     * @param offset  The index to the first character.
     * @param length  The number of characters to be attached.
     */
    public XSNMToken(char[] source, int offset, int length) { super(source, offset, length); }

    /**
     * Construct a XSNMToken attached to the specified buffer.
     * The type will not be validated at this time.
     *
     * @param value  The buffer to be attached.
     */
    public XSNMToken(CharArrayReference value) { super(value); }

    /** Copy constructor */
    protected XSNMToken(XSNMToken value, boolean bind)
    {
        super(value, bind);
    }
    
    public TypedValue copyValue(boolean bind)
    {
        return new XSNMToken(this, bind);
    }

    public final boolean validate()
    {
        // The dirty flag is cleared whether or not the text is valid.
        m_isDirty = false;
        return validate(m_source, m_offset, m_length);
    }

    protected void initialize()
    {
        m_typeId = 39;
    }

    protected void castFrom(TypedValue value, boolean nov2003) throws TLException
    {
        switch (value.getTypeId())
        {
            case 1:
            case 2:
            case 4:
            case 20:
            case 21:
            case 29:
            case 30:
            case 31:
            case 34:
            case 36:
            case 37:
            case 40:
            case 43:
            case 48:
            case 50:
            case 57:
            case 58:
                attach(value);
                break;
            // Id 46 reuses the source's internal state instead of attaching its raw text.
            case 46:
                castAttach((AbstractTypedValue)value, false);
                break;
            // 39 is this type's own id.
            case 39:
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
