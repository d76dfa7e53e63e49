package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * Internal use only.
 *
 * <p>This is the <code>xsd:untypedAtomic</code>
 * representation.</p>
 *
 */
public class XSUntypedAtomic extends XSAnyAtomicType {

    /**
     * Internal use only.
     */
    public XSUntypedAtomic() {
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
    public XSUntypedAtomic(char[] charArray, int startIndex,
            int lengthToAttach) {
        super(charArray, startIndex, lengthToAttach);
    }

    /**
     * Internal use only.
     *
     * @param charArrayRef a <code>CharArrayReference</code> object containing
     *                     the data to attach to this object.
     */
    public XSUntypedAtomic(CharArrayReference charArrayRef) {
        super(charArrayRef);
    }

    /**
     * Internal use only.
     */
    protected XSUntypedAtomic(XSUntypedAtomic other, boolean newMemory) {
        super(other, newMemory);
    }


    /**
     * This method will construct this object with the value of the specified
     * <code>TypedValue</code>.
     *
     * @param item <code>TypedValue</code> object to have its value
     *             copied to this object.
     * @exception com.drabenix.error.TLException Unable to cast the type
     */
    public void castFrom(TypedValue item) throws TLException {

        switch (item.getTypeId()) {
            case 18: // xsd:double
                // Ids 18 and 22 go through the numeric attach with the primitive value. The item
                // must really be an XSDouble or XSFloat, or the casts throw ClassCastException.
                attachNumeric((XSNumeric) item, ((XSDouble) item).getDoubleValue());
                break;
            case 22: // xsd:float
                attachNumeric((XSNumeric) item, ((XSFloat) item).getFloatValue());
                break;
            default:
                castAttach((AbstractTypedValue) item, false);
                break;
        }
        // An empty result skips all validation.
        if (!isEmpty()) {
            // validate() runs only when m_isDirty is set, and a failure reports an invalid cast.
            // validateExtended runs on every non-empty result.
            if (m_isDirty) {
                if (!validate())
                    invalidCast(item);
            }
            validateExtended();
        }
    }

    public TypedValue copyValue(boolean newMemory) {
        return new XSUntypedAtomic(this, newMemory);
    }

    public final boolean effectiveBooleanValue() {
        // Only length counts: an empty object or zero-length text is false, and any other text,
        // even "0" or "false", is true.
        return !isEmpty() && m_length != 0;
    }

    protected void initialize() {
        // type id of xsd:untypedAtomic
        m_typeId = 4;
    }

}
