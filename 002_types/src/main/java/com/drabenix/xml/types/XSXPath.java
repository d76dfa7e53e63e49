package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * Internal use only.
 *
 */
public class XSXPath extends XSString {

    /**
     * Internal use only.
     */
    public XSXPath() {
        super();
    }

    /**
     * Internal use only.
     *
     * @param charArray      the character array to attach to this
     *                       object.
     * @param startIndex     the index in the array at which to begin copying.
     * @param lengthToAttach the number of characters to attach from the array.
     */
    public XSXPath(char[] charArray, int startIndex, int lengthToAttach) {
        super(charArray, startIndex, lengthToAttach);
    }

    /**
     * Internal use only.
     *
     * @param charArrayRef a <code>CharArrayReference</code> object containing
     *                     the data to attach to this object.
     */
    public XSXPath(CharArrayReference charArrayRef) {
        super(charArrayRef);
    }

    /**
     * Internal use only.
     */
    protected XSXPath(XSXPath other, boolean newMemory) {
        super(other, newMemory);
    }


    public TypedValue copyValue(boolean newMemory) {
        return new XSXPath(this, newMemory);
    }

    protected void initialize() {
        // type id of xsd:XPath
        m_typeId = 58;
    }

    /**
     * Internal use only.
     *
     * @param item items to be cast into this object.  Invalid casts will be
     *             indicated by the appropriate TLException being thrown.
     * @throws com.drabenix.error.TLException if the casting can't be done
     */
    protected void castFrom(TypedValue item,
            boolean fromNativePM)
            throws TLException {

        // Dispatch on the source type id. A fixed set attaches directly, anyURI has its own
        // conversion, a larger set writes its canonical form into this object, and anything
        // unlisted is an illegal cast.
        switch (item.getTypeId()) {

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
            case 39:
            case 40:
            case 43:
            case 46:
            case 48:
            case 50:
                // Direct attach.
                attach(item);
                break;
            case 10:
                castAnyURI((XSAnyURI) item);
                break;
            case 11:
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
                item.inCanonicalForm(this);
                break;
            case 57:
            case 58:
                // 58 is this type's own id, so XSXPath to XSXPath goes through castAttach like 57.
                castAttach((AbstractTypedValue) item, false);
                break;
            // Id 19 is castable only when fromNativePM is false. Otherwise it falls through to
            // default and is rejected, so this case must stay directly above default.
            case 19:
                if (!fromNativePM) {
                    item.inCanonicalForm(this);
                    break;
                }// else fall through
            default:
                illegalCast(item);
                break;
        }
        if (!isEmpty()) {
            // A cast result is treated as already valid: m_isDirty is cleared and only
            // validateExtended runs, never validate().
            m_isDirty = false;
            validateExtended();
        }

    }
}
